/*
 * Boots the game's MIDlet inside MicroEmulator's Common from a temporary .jad and hands the tests
 * its canvas and menu. press sends a key press and release followed by one paint, while paintUntil
 * and paintFor paint repeatedly into a 176 by 208 offscreen image; toMainMenu and toMatch chain
 * these into the common paths. The record store manager can be passed from one Phone to the next
 * through store(), which is how tests check what a restart reads. get and set reach private fields
 * by reflection, and platformRequest records URLs without opening them.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;

/**
 * Starts the suite in MicroEmulator without a window, as org.microemu.app.Headless does, with a
 * memory record store. The emulator's own repaints are dropped: the test paints the canvas into an
 * offscreen image and sends the keys itself, on one thread, as the phone's event thread would.
 */
final class Phone implements EmulatorContext {
    /**
     * These are the key codes passed to the canvas's keyPressed, and tests pass '*' and '#' as
     * their char values.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Each URL given to platformRequest is kept here in call order.
     */
    final List requests = new ArrayList();
    final Common emulator;
    final MIDlet midlet;
    final MatchCanvas game;
    final MenuScreen menu;
    private final Image image;
    private final DeviceDisplay display = new J2SEDeviceDisplay(this);
    private final InputMethod input = new J2SEInputMethod();
    private final FontManager fonts = new J2SEFontManager();
    /**
     * Drops every repaint the emulator asks for and offers no display image, so painting happens
     * only through paint().
     */
    private final DisplayComponent screen = new DisplayComponent() {
        public void addDisplayRepaintListener(DisplayRepaintListener listener) {
        }

        public void removeDisplayRepaintListener(DisplayRepaintListener listener) {
        }

        public MutableImage getDisplayImage() {
            return null;
        }

        public void repaintRequest(int x, int y, int width, int height) {
        }
    };

    /** Starts the suite with the given store (null for a new one) and extra .jad lines. */
    Phone(RecordStoreManager store, String jadLines) throws Exception {
        // The .jad holds the suite name, vendor and version plus the caller's lines, which the
        // MIDlet reads as properties such as CHEATS or URL_ECAP_GMG.
        File jad = File.createTempFile("street", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-Name: Street\nMIDlet-Vendor: Raldania\nMIDlet-Version: 2.5.1\n" + jadLines);
        writer.close();
        emulator = new Common(this);
        List args = new ArrayList();
        String[] words = {"--quiet", "--rms", "memory", "--usesystemclassloader", "com.raldania.street.Midlet",
                "--propertiesjad", jad.getPath()};
        for (int i = 0; i < words.length; i++) {
            args.add(words[i]);
        }
        // initParams loads the default device description. A given store then replaces the memory
        // store before the MIDlet starts, so the MIDlet's first record reads see the earlier run's
        // data.
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (store != null) {
            emulator.setRecordStoreManager(store);
        }
        image = Image.createImage(176, 208);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Waits up to 200 times 10 ms for the MIDlet to set its first screen, and the cast below
        // expects that screen to be the MatchCanvas.
        for (int i = 0; i < 200 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            Thread.sleep(10);
        }
        game = (MatchCanvas) Display.getDisplay(midlet).getCurrent();
        menu = game.menu;
    }

    static Phone start() throws Exception {
        return new Phone(null, "");
    }

    void paint() {
        game.paint(image.getGraphics());
    }

    /** Paints frame after frame, as the game thread asks, until the menu shows the screen. */
    void paintUntil(int screenState) throws Exception {
        long start = System.currentTimeMillis();
        // Both conditions must hold: the menu must show the wanted screen and the canvas must be
        // in state 2, where the menu is showing. The loop fails after 10 s, naming the screen it
        // reached.
        while (menu.screenState != screenState || game.state != 2) {
            assertTrue("screen " + screenState + " not reached, at " + menu.screenState,
                    System.currentTimeMillis() - start < 10000);
            paint();
            Thread.sleep(10);
        }
        // Thirty more frames are painted before the caller sends its keys.
        for (int i = 0; i < 30; i++) {
            paint();
        }
    }

    void press(int keyCode) {
        // Press and release are sent back to back and then one frame is painted, so no key is left
        // held.
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        paint();
    }

    /** From a first start: splash, language menu, title, loading bar, main menu. */
    Phone toMainMenu() throws Exception {
        // Works only on a first start: with a saved language the 243 screen never shows and
        // paintUntil fails after 10 s. The title gets 2.1 s before the next fire.
        paintUntil(243);
        press(FIRE);
        Thread.sleep(2100);
        press(FIRE);
        paintUntil(9);
        return this;
    }

    /** Main menu Play, the street at cell, fire: paints through the loading bar into the match. */
    Phone toMatch(int cell) throws Exception {
        // Needs the main menu with PLAY selected; each RIGHT moves one grid cell, and painting
        // goes on until the canvas enters state 1, the running match.
        press(FIRE);
        paintUntil(242);
        for (int i = 0; i < cell; i++) {
            press(RIGHT);
        }
        press(FIRE);
        long start = System.currentTimeMillis();
        while (game.state != 1) {
            assertTrue("no match", System.currentTimeMillis() - start < 10000);
            paint();
        }
        return this;
    }

    void paintFor(long millis) throws Exception {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < millis) {
            paint();
            Thread.sleep(10);
        }
    }

    /** Ends the game loop, so the next start finds no thread of this one. */
    void stop() throws Exception {
        // Clearing running lets the loop end; join waits at most 2 s and does not fail if the
        // thread is still alive.
        game.running = false;
        game.gameThread.join(2000);
    }

    RecordStoreManager store() {
        return emulator.getRecordStoreManager();
    }

    /**
     * The field is looked up on the owner's own class only, so inherited fields are not found;
     * primitives come back boxed, which is why tests compare against Integer and Boolean values.
     */
    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * An Integer value sets an int field by unwrapping.
     */
    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    public DisplayComponent getDisplayComponent() {
        return screen;
    }

    public InputMethod getDeviceInputMethod() {
        return input;
    }

    public DeviceDisplay getDeviceDisplay() {
        return display;
    }

    public FontManager getDeviceFontManager() {
        return fonts;
    }

    /**
     * Resources load from the test classpath through this class's loader.
     */
    public InputStream getResourceAsStream(String name) {
        return Phone.class.getResourceAsStream(name);
    }

    /**
     * Returning false tells the MIDlet that it need not exit for the request to be handled.
     */
    public boolean platformRequest(String url) {
        requests.add(url);
        return false;
    }
}
