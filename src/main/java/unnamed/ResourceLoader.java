/*
 * Opens a classpath resource, resolved from the root, as a DataInputStream, returning null if that
 * throws.
 */
package unnamed;

import java.io.DataInputStream;

public final class ResourceLoader {

    public final DataInputStream openResource(String name) {
        try {
            return new DataInputStream(getClass().getResourceAsStream("/" + name));
        } catch (Exception e) {
            return null;
        }
    }
}
