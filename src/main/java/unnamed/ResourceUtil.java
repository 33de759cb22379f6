/*
 * Static helpers for loading resource images and pausing the current thread, which log failures
 * instead of throwing them.
 */
package unnamed;

import com.raldania.street.Midlet;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceUtil implements LookupTables
{
	public ResourceUtil(Midlet midlet)
	{
	}

    public static Image loadImage(String name)
    {
        try
        {
			// The leading slash resolves the name from the root of the application's resources.
			return Image.createImage("/" + name);
        }
        catch(IOException e)
        {
            System.out.println("ERROR: loadfile: " + name);
        }
        // Callers receive null when the image cannot be loaded.
        return null;
    }
    
    public static void sleep(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException interruptedexception)
        {
            // An interrupted sleep returns early after logging.
            System.out.println("ERROR: sleep(int)");
        }
    }
}
