/*
 * Loads an animation from one binary stream and draws it with MIDP Graphics. Frame rectangles cut
 * pieces from a sprite sheet, sequences place several pieces at offsets to form one pose, and
 * timing tracks pick a sequence by elapsed time. The constructor fills all three tables and the
 * image in stream order. Afterwards draw maps a time to a sequence through findFrame and paints
 * that sequence's parts through drawSequence and drawPart, while the size methods read the same
 * tables without drawing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {

    private Image image;

    // Four bytes per frame: source x, source y, width, height
    private int frameCount;
    /**
     * Values 0..255 from unsigned reads are stored as signed bytes, so every reader masks with
     * 0xff to recover them.
     */
    private byte[] frameRects;

    // Three entries per part: frame index, x offset, y offset
    private int sequenceCount;
    private short[][] sequences;

    // Entry 0 is the total duration, followed by (sequence index, duration) pairs
    private int timingCount;
    private short[][] timings;

    /**
     * Reads frame rectangles, then sequences, then timing tracks, then image bytes up to end of
     * stream. Any exception is printed and swallowed, so later tables and the image stay unset.
     */
    public AnimatedSprite(DataInputStream in) {
        try {
            this.frameCount = in.readUnsignedByte();
            this.frameRects = new byte[4 * frameCount];

            int frame = 0;
            while (frame < frameCount) {
                byte fx = (byte) in.readUnsignedByte();
                byte fy = (byte) in.readUnsignedByte();
                byte fw = (byte) in.readUnsignedByte();
                byte fh = (byte) in.readUnsignedByte();

                frameRects[frame * 4 + 0] = fx;
                frameRects[frame * 4 + 1] = fy;
                frameRects[frame * 4 + 2] = fw;
                frameRects[frame * 4 + 3] = fh;
                frame++;
            }

            this.sequenceCount = in.readUnsignedByte();
            this.sequences = new short[sequenceCount][];

            int seq = 0;
            while (seq < sequenceCount) {
                int partCount = in.readUnsignedByte();
                sequences[seq] = new short[3 * partCount];

                int part = 0;
                while (part < partCount) {
                    short partFrame = (short) in.readUnsignedByte();
                    // Offsets are signed 16-bit values, so a part may sit left of or above the
                    // draw point.
                    short offsetX = in.readShort();
                    short offsetY = in.readShort();

                    sequences[seq][part * 3 + 0] = partFrame;
                    sequences[seq][part * 3 + 1] = offsetX;
                    sequences[seq][part * 3 + 2] = offsetY;
                    part++;
                }
                seq++;
            }

            this.timingCount = in.readUnsignedByte();
            this.timings = new short[timingCount][];

            int timing = 0;
            while (timing < timingCount) {
                short total = 0;
                // This local shadows the field and counts only this track's entries.
                int frameCount = in.readUnsignedByte();
                timings[timing] = new short[2 * frameCount + 1];

                int tf = 0;
                while (tf < frameCount) {
                    short frameIndex = (short) in.readUnsignedByte();
                    short frameTime = in.readShort();
                    timings[timing][1 + tf * 2 + 0] = frameIndex;
                    timings[timing][1 + tf * 2 + 1] = frameTime;
                    // The running sum is stored in slot 0 after the loop so that findFrame can
                    // wrap looping times.
                    total = (short) (total + frameTime);
                    tf++;
                }

                timings[timing][0] = total;
                timing++;
            }

            // The rest of the stream is the sprite sheet image
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[128];
            // Copies the rest of the stream in 128-byte chunks until read returns -1.
            int len = in.read(buf);
            while (len != -1) {
                out.write(buf, 0, len);
                len = in.read(buf);
            }

            byte[] data = out.toByteArray();
            image = Image.createImage(data, 0, data.length);
            out.close();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void draw(Graphics g, int sequence, long time, int x, int y, boolean loop) {
        try {
            // The sequence argument selects a timing track, and findFrame turns it into a sequence
            // index. Negative times are used by their magnitude, and any exception only prints the
            // time.
            int frame = findFrame(sequence, Math.abs(time), loop);
            drawSequence(g, frame, x, y);
        } catch (Exception ex) {
            System.out.println("Time = " + time);
        }
    }

    private void drawSequence(Graphics g, int s, int x, int y) {
        short[] seq = sequences[s];
        int part = 0;
        while (part < seq.length / 3) {
            short partFrame = seq[part * 3 + 0];
            short offsetX = seq[part * 3 + 1];
            short offsetY = seq[part * 3 + 2];
            drawPart(g, partFrame, x + offsetX, y + offsetY);
            part++;
        }
    }

    private void drawPart(Graphics g, int frame, int x, int y) {
        int fx = frameRects[4 * frame + 0] & 0xff;
        int fy = frameRects[4 * frame + 1] & 0xff;
        int fw = frameRects[4 * frame + 2] & 0xff;
        int fh = frameRects[4 * frame + 3] & 0xff;
        // Clipping to the frame's size at x,y and drawing the whole sheet shifted by the frame's
        // source corner shows just that rectangle. For example, source (16,8) drawn at (100,50)
        // places the sheet at (84,42).
        g.setClip(x, y, fw, fh);
        g.drawImage(image, x - fx, y - fy, Graphics.TOP | Graphics.LEFT);
    }

    // Returns the sequence index active at the given time in the timing track
    private int findFrame(int sequence, long time, boolean flag) {
        long totalTime = 0;

        // With looping, time wraps modulo the track total. Without it, times past the end keep the
        // last entry.
        if (flag) {
            time %= timings[sequence][0];
        }

        int i;
        // Sums durations until the sum passes the time. Example: entries (seq 2, 100) and (seq 5,
        // 50) with time 50 add 100 and stop at i=1, giving sequence 2. With time 120, i reaches 2,
        // giving sequence 5.
        for (i = 0; (totalTime <= time) && i < ((timings[sequence].length - 1) >> 1); i++) {
            totalTime += timings[sequence][1 + (i << 1) + 1];
        }

        // Shift binds looser than minus, so this is 1 + ((i - 1) << 1), the sequence slot of the
        // last entry reached.
        return timings[sequence][1 + (i - 1 << 1)];
    }

    /**
     * Spans from the leftmost part offset to the furthest right edge. Example: parts at x -4 width
     * 10 and x 3 width 8 give 11 - (-4) = 15.
     */
    public final int getSequenceWidth(int sequence) {
        short[] seq = sequences[sequence];
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;

        int part = 0;
        while (part < seq.length / 3) {
            short partFrame = seq[part * 3 + 0];
            short offsetX = seq[part * 3 + 1];
            int fw = frameRects[4 * partFrame + 2] & 0xff;

            minX = Math.min(minX, offsetX);
            maxX = Math.max(maxX, offsetX + fw);
            part++;
        }

        return Math.abs(maxX - minX);
    }

    /**
     * Same bounding computation as getSequenceWidth, applied to y offsets and frame heights.
     */
    public final int getSequenceHeight(int sequence) {
        short[] seq = sequences[sequence];
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        int part = 0;
        while (part < seq.length / 3) {
            short partFrame = seq[part * 3 + 0];
            short offsetY = seq[part * 3 + 2];
            int fh = frameRects[4 * partFrame + 3] & 0xff;

            minY = Math.min(minY, offsetY);
            maxY = Math.max(maxY, offsetY + fh);
            part++;
        }

        return Math.abs(maxY - minY);
    }
}
