/*
 * Starts a phone, paints and presses fire to move the menu between screen states, then checks the
 * labels of the menu it lands on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartGoesFromSplashThroughLanguageAndTitleToMainMenu() throws Exception {
        Phone phone = Phone.start();
        assertEquals(13, phone.menu.screenState);
        phone.paintUntil(243);
        phone.press(Phone.FIRE);
        assertEquals(15, phone.menu.screenState);
        phone.paintUntil(9);
        // Reads the labels by field name through Phone.get, so the cast assumes that field holds a
        // String array.
        assertArrayEquals(new String[] {"PLAY", "HELP", "HIGH SCORES", "ABOUT", "EXIT"}, (String[]) Phone.get(phone.menu, "menuLabels"));
        phone.stop();
    }
}
