/*
 * Checks the menus through the headless Phone: the language choice and its saved record, main-menu
 * movement and each screen it opens, help and about text with scrolling, the default high scores,
 * the exit prompt and the optional more-games item. Each test reaches a screen by pressing keys
 * and painting until menu.screenState matches, and it reads private fields by reflection through
 * Phone.get.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class MenuTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** Fire on the main menu item at index, after walking down to it. */
    private void open(int index, int screenState) throws Exception {
        // The index counts from the current selection, not from the top of the menu.
        for (int i = 0; i < index; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.paintUntil(screenState);
    }

    /**
     * The wrapped lines are joined with spaces, so a phrase that wraps across lines can still be
     * found.
     */
    private static String text(PagedText box) throws Exception {
        String[] lines = (String[]) Phone.get(box, "lines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]).append(' ');
        }
        return text.toString();
    }

    @Test
    public void languageChoiceIsSavedAndTheNextStartSkipsTheMenu() throws Exception {
        phone = Phone.start();
        // Screen 243 is the language menu on a first start. Three down presses from 3 reach 2, so
        // the cursor wraps after index 3, and soft right confirms the choice.
        phone.paintUntil(243);
        phone.press(Phone.UP);
        assertEquals(3, Phone.get(phone.menu, "languageCursor"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_RIGHT);
        RecordStore options = RecordStore.openRecordStore("streetoptions", false);
        // The choice is stored as the first record of streetoptions, written as a UTF string.
        assertEquals("2", new DataInputStream(new java.io.ByteArrayInputStream(options.getRecord(1))).readUTF());
        options.closeRecordStore();
        phone.stop();

        // A phone on the same store skips the language menu and goes through screen 15 to the main
        // menu.
        phone = new Phone(phone.store(), "");
        phone.paintUntil(15);
        phone.paintUntil(9);
    }

    @Test
    public void mainMenuMovesWithinItsItemsAndOpensEachScreen() throws Exception {
        phone = Phone.start().toMainMenu();
        assertArrayEquals(new String[] {"PLAY", "HELP", "HIGH SCORES", "ABOUT", "EXIT"}, (String[]) Phone.get(phone.menu, "menuLabels"));
        // Both ends stop the cursor: up at the first item stays at 0, and seven down presses end
        // on item 4.
        phone.press(Phone.UP);
        assertEquals(0, Phone.get(phone.menu, "selectedItem"));
        for (int i = 0; i < 7; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(4, Phone.get(phone.menu, "selectedItem"));
        phone.press(Phone.UP);
        assertEquals(3, Phone.get(phone.menu, "selectedItem"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.UP);

        // These are the screens the first four items open: the street grid for PLAY, 3 for HELP, 6
        // for HIGH SCORES and 4 for ABOUT. EXIT, at index 4, asks on screen 225.
        int[] screens = {242, 3, 6, 4};
        for (int i = 0; i < screens.length; i++) {
            open(i, screens[i]);
            phone.press(Phone.SOFT_RIGHT);
            phone.paintUntil(9);
        }
        open(4, 225);
    }

    @Test(timeout = 60000)
    public void helpShowsItsTextAndScrolls() throws Exception {
        phone = Phone.start().toMainMenu();
        open(1, 3);
        PagedText box = phone.menu.fontSmall;
        assertTrue(text(box).indexOf("TAP A DIRECTION TWICE TO SPRINT.") >= 0);
        // Up at the top stays at 0, and the last scroll index is lines - 10, so ten lines show at
        // a time.
        phone.press(Phone.UP);
        assertEquals(0, Phone.get(box, "scrollIndex"));
        phone.press(Phone.DOWN);
        assertEquals(1, Phone.get(box, "scrollIndex"));
        for (int i = 0; i < 30; i++) {
            phone.press(Phone.DOWN);
        }
        int lines = ((String[]) Phone.get(box, "lines")).length;
        assertEquals(lines - 10, Phone.get(box, "scrollIndex"));
        phone.press(Phone.UP);
        assertEquals(lines - 11, Phone.get(box, "scrollIndex"));
        // a '#' straight after a word, and a word wider than the box, end their lines there
        String wide = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        // setText wraps the new text at once: '#' ends a line even without a space before it, and
        // a word wider than the box gets a line of its own.
        box.setText("KEYS:#FIRE KICKS " + wide + " END", 0, 2, 1);
        assertArrayEquals(new String[] {"KEYS:", "FIRE KICKS", wide, "END"}, (String[]) Phone.get(box, "lines"));
        phone.press(Phone.SOFT_RIGHT);
        phone.paintUntil(9);
    }

    @Test
    public void aboutShowsTheVersionAndSerialAndScrolls() throws Exception {
        phone = Phone.start().toMainMenu();
        open(3, 4);
        String about = text(phone.menu.fontSmall);
        assertTrue(about, about.indexOf("VERSION 2.5.1") >= 0);
        assertTrue(about, about.indexOf("SERIAL LQNS62001") >= 0);
        // No '%%' marker is left in the about text.
        assertEquals(-1, about.indexOf("%%"));
        phone.press(Phone.DOWN);
        assertEquals(1, Phone.get(phone.menu.fontSmall, "scrollIndex"));
        phone.press(Phone.UP);
        assertEquals(0, Phone.get(phone.menu.fontSmall, "scrollIndex"));
        phone.press(Phone.SOFT_RIGHT);
        phone.paintUntil(9);
    }

    @Test
    public void highScoresOfANewStoreShowTheDefaultNames() throws Exception {
        // a new store, then a phone whose storage is full, so that no record can be written
        RecordStoreManager full = new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        };
        // With null each Phone gets a new memory store, while full replaces it with the store
        // above.
        RecordStoreManager[] stores = {null, full};
        for (int k = 0; k < stores.length; k++) {
            // The previous phone is stopped before the next one starts, and @After stops the last
            // one.
            if (phone != null) {
                phone.stop();
            }
            phone = new Phone(stores[k], "").toMainMenu();
            open(2, 6);
            assertEquals(10, Phone.get(phone.menu, "visibleCount"));
            RecordTable shown = (RecordTable) Phone.get(phone.menu, "highScores");
            RecordTable stored = new RecordTable("hs", 10);
            for (int i = 0; i < 10; i++) {
                // The shown names and the stored names both come from texts 52 to 61, each with a
                // score of 100, even on the store that reports no space.
                assertEquals(phone.menu.texts[52 + i], shown.getName(i));
                assertEquals(phone.menu.texts[52 + i], stored.getName(i));
                assertEquals(100, stored.getScore(i));
            }
            assertEquals("ACE", stored.getName(0));
            phone.press(Phone.SOFT_RIGHT);
            phone.paintUntil(9);
        }
    }

    @Test
    public void exitAnsweredNoReturnsAndYesEndsTheGameLoopAndTheMidlet() throws Exception {
        phone = Phone.start().toMainMenu();
        open(4, 225);
        // The first fire answers no and returns to the main menu with the game thread still alive;
        // down then fire answers yes.
        phone.press(Phone.FIRE);
        phone.paintUntil(9);
        assertTrue(phone.game.gameThread.isAlive());
        open(4, 225);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.game.gameThread.join(2000);
        assertFalse(phone.game.gameThread.isAlive());
        // MIDlet's private destroyed flag shows that the emulator destroyed the MIDlet.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(phone.midlet));
    }

    @Test
    public void moreGamesAppearsOnlyForAUrlLongerThanFiveCharacters() throws Exception {
        // A URL in URL_ECAP_GMG adds MORE GAMES before EXIT; opening it sends the URL through
        // platformRequest and stays on the main menu.
        phone = new Phone(null, "URL_ECAP_GMG: http://localhost/games\n").toMainMenu();
        String[] labels = (String[]) Phone.get(phone.menu, "menuLabels");
        assertEquals(6, labels.length);
        assertEquals("MORE GAMES", labels[4]);
        assertEquals("EXIT", labels[5]);
        open(4, 9);
        assertEquals(1, phone.requests.size());
        assertEquals("http://localhost/games", phone.requests.get(0));
        open(1, 225);
        phone.stop();

        // A five-character URL is not long enough, so only the five standard items show.
        phone = new Phone(null, "URL_ECAP_GMG: a.b/c\n").toMainMenu();
        assertEquals(5, ((String[]) Phone.get(phone.menu, "menuLabels")).length);
    }
}
