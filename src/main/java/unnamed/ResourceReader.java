/*
 * Loads classpath resources into byte arrays and splits decoded text into a fixed number of lines,
 * dropping a trailing carriage return from each; readResource and splitLines both go through
 * readAll, which drains a stream in 256-byte chunks.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads the game's text files: UTF-8 text with one record or line per line.
 */
public final class ResourceReader {

    public static byte[] readResource(String name) {
        return readAll(ResourceReader.class.getResourceAsStream(name));
    }

    public static String[] splitLines(DataInputStream in, int count) {
        return splitRecords(readAll(in), count);
    }

    /**
     * Returns the first count lines; lines the data does not hold are empty.
     */
    public static String[] splitRecords(byte[] data, int count) {
        String[] records = new String[count];
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            // If UTF-8 decoding throws, every record comes out empty.
            text = "";
        }
        int start = 0;
        // For "A\r\nB" and count 3 this gives "A", "B" and "": once start passes the end of the
        // text, end stays at the length and start < end is false.
        for (int i = 0; i < count; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            records[i] = start < end ? text.substring(start, end) : "";
            if (records[i].endsWith("\r")) {
                records[i] = records[i].substring(0, records[i].length() - 1);
            }
            start = end + 1;
        }
        return records;
    }

    public static String replace(String text, String from, String to) {
        int index;
        // Each pass rescans from the start and replaces the first match, so replace("a%%b%%",
        // "%%", "-") gives "a-b-".
        while ((index = text.indexOf(from)) >= 0) {
            text = text.substring(0, index) + to + text.substring(index + from.length());
        }
        return text;
    }

    private static byte[] readAll(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[256];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            in.close();
        } catch (Exception e) {
            System.out.println("ERROR: read resource");
        }
        return out.toByteArray();
    }
}
