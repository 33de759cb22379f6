/*
 * Runs the game's front-end screens on a fixed 176x208 canvas as a state machine keyed by
 * screenState: splash images, language choice, the main menu, two-choice settings and exit
 * dialogs, scrolling text pages, a high-score table with name entry, a six-entry selection grid, a
 * two-choice panel over running play and a loading bar. setScreen loads the images and fonts a
 * state needs, sets screenState and then sets ready, and paint draws nothing while ready is false.
 * keyPressed reacts to the current screenState and usually moves on by calling setScreen. Several
 * screens share one set of fonts, one highlight-bar image and the menuPhase/cursor/waitTicks
 * fields that animate items in and out, so each setScreen case rebuilds what it needs. Some
 * transitions route through the loading state, where updateLoading loads resources step by step as
 * progress advances; the chosen language is kept in a record store as a decimal string.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements LookupTables for the glyph tables and defaultNames, which this class reads and, in
 * initNameLabels, overwrites with translated text.
 */
public final class MenuScreen implements LookupTables {
    /**
     * Filled by checkMoreGames from an application property; null whenever moreGamesEnabled is
     * false, and passed to platformRequest when main-menu item 4 is chosen.
     */
    public String moreGamesUrl;
    /**
     * Decides the main-menu layout: true gives six items with item 4 opening moreGamesUrl and item
     * 5 opening the exit dialog; false gives five items with item 4 opening the exit dialog.
     */
    public boolean moreGamesEnabled;
    /**
     * Four prompts, indexed by languageCursor; the language screen shows the prompt for whichever
     * entry the cursor is on.
     */
    public static final String[] languagePrompts;
    public static final String[] languageNames;
    /**
     * Cursor in the six-entry grid of state 242, laid out as two rows of three; it indexes
     * optionLabels and difficultyLabels and is copied into game.teamIndex on confirm.
     */
    public int selectedStreet;
    /**
     * Set to 3 by setScreen(242), so up and down move a whole row of the grid at a time.
     */
    private int rowStep;
    /**
     * With six labels and visibleRows 6, every key in state 242 leaves rowIndex equal to
     * selectedStreet and scrollOffset at 0.
     */
    private int rowIndex;
    private int scrollOffset;
    private Image frameImage;
    private Image backgroundImage;
    private Image ronalImage;
    private int visibleRows;
    /**
     * -1 means no saved language could be read; otherwise the languageCursor value chosen on the
     * language screen and written by saveOptions.
     */
    private int language;
    /**
     * Highlighted entry on the language screen, always kept in 0..3 by the up and down handlers.
     */
    private int languageCursor;
    private int previousScreen;
    private boolean showingNames;
    private boolean showingEntry;
    /**
     * Where the Back key returns from text page state 3: 5 or 9 reopen that screen, any other
     * value resumes play.
     */
    public int nextScreen;
    /**
     * Six grid labels each, filled from texts by initOptionLabels and initDifficultyLabels in the
     * constructor; the static arrays are shared by every instance.
     */
    public static String[] optionLabels;
    public static String[] optionValues;
    public static String[] difficultyLabels;
    public MatchCanvas game;
    public ResourceUtil resourceUtil;
    /**
     * Frame delay for the item reveal and hide steps; each check is a post-decrement against zero,
     * so starting from 0 a step fires on every second frame.
     */
    private int waitTicks;
    /**
     * Full-screen background; drawBackground falls back to a black fill when it is null.
     */
    private Image screenImage;
    /**
     * Cleared at the start of setScreen and set at its end; paint returns at once while it is
     * false so a half-built screen is never drawn.
     */
    private boolean ready;
    public int screenState;
    /**
     * Target state of the latest setScreen call; the loading screen and the menu hide animation
     * both read it to know which screen to open next.
     */
    public int nextState;
    private boolean soundOn;
    /**
     * Highlighted menu row, clamped by scrollMenu to firstItem..itemCount-1 without wrap-around.
     */
    private int selectedItem;
    /**
     * Highlighted row in settings state 14, starting at 1. It flips together with flag, so flag is
     * true exactly when row 0 (texts[29]) is highlighted.
     */
    private int selectedOption;
    /**
     * Highlighted row in exit state 225, starting at 1. It flips together with exitSelected, so
     * confirming on row 0 (texts[29]) stops the game loop.
     */
    private int exitOption;
    private int itemCount;
    private int firstItem;
    /**
     * Holds the single highlight-bar image drawn behind the selected row; its height centres text
     * in the bar.
     */
    private Image[] menuImages;
    private String[] menuLabels;
    private String[] settingLabels;
    private String[] exitLabels;
    /**
     * Per-item label position; six slots cover the largest menu, the main menu with
     * moreGamesEnabled.
     */
    private int[] itemX;
    private int[] itemY;
    /**
     * Index of the last item currently drawn by drawMenuItems; items 0..cursor appear, so -1 draws
     * none.
     */
    private int cursor;
    /**
     * Animation phase shared by the three menu drawers: 236 awaits layout, 237 reveals items, 238
     * hides them and then opens nextState, 239 is idle.
     */
    private int menuPhase;
    /**
     * Rebuilt by many setScreen cases, either as a plain glyph renderer or as a boxed text page
     * with its own position and size, so its current shape depends on the last screen set up.
     */
    public PagedText fontBig;
    public PagedText fontSmall;
    /**
     * Same glyph tables as fontSmall with a different image; drawn over plain labels to mark the
     * selected or edited one.
     */
    private PagedText fontSmallRed;
    /**
     * Loading percentage; the bar is drawn from it, and updateLoading keeps adding past 100 until
     * it exceeds 120 before switching screens.
     */
    public int progress;
    public int imageX;
    public int imageY;
    private int targetY;
    /**
     * Entry time of the timed splash states 13, 15 and 241, compared against
     * System.currentTimeMillis in paint.
     */
    private long startTime;
    /**
     * drawFrame flips blink once every six calls: blinkCounter runs 4, 3, 2, 1, 0, -1 and is reset
     * to 4 when the check finds it below zero.
     */
    private boolean blink;
    private int blinkCounter;
    /**
     * Choice of settings state 14, written to game.registry.enabled when confirmed.
     */
    public boolean flag;
    public boolean exitSelected;
    /**
     * Selection in the state 8 panel: true makes the left label texts[29] blink and choose
     * quitting to the menu, false selects the right label texts[30].
     */
    public boolean yesSelected;
    /**
     * Label positions for the two-choice panels; every setup puts both labels at y 126 and
     * right-aligns texts[30] to x 146, the right edge of the 29..146 text box.
     */
    private int leftX;
    private int rightX;
    private int leftY;
    private int rightY;
    /**
     * Static key-repeat state for text pages 3 and 4; keyPressed records the press time and
     * direction, and paint keeps scrolling once the press is more than 500 ms old.
     */
    public static long lastKeyTime;
    public static boolean downHeld;
    public static boolean upHeld;
    /**
     * Score table opened by setScreen(6) on record store "hs", sized to the length of
     * defaultNames.
     */
    private RecordTable highScores;
    /**
     * scrollFirst stays 0 and visibleCount is 10 in state 6; selectedRow is the table slot for the
     * new score, or -1 when nothing is being entered.
     */
    private int scrollFirst;
    private int visibleCount;
    private int selectedRow;
    /**
     * Score waiting to be entered, taken from game.bonusPoints by updateLoading and cleared after
     * the name is stored.
     */
    private int score;
    /**
     * The six characters of the name being entered; each is drawn from
     * MatchCanvas.characterData[0].
     */
    public static char[] nameChars;
    /**
     * Position in characterData[0] of the character under charCursor; up and down move it and copy
     * the character into nameChars.
     */
    private int charIndex;
    private int charCursor;
    /**
     * The 75 lines of lang.dat; screens, labels and soft keys index into it by fixed positions up
     * to 73.
     */
    public String[] texts;
    /**
     * Sprite drawn beside the highlighted main-menu item, horizontally at animX, which the loading
     * step sets to 88.
     */
    public AnimatedSprite menuAnimation;
    public int animX;
    public Image tileImage;
    /**
     * Sprite drawn above the selected grid cell in state 242, positioned by arrowX and arrowY.
     */
    public AnimatedSprite arrowAnimation;
    public int arrowX;
    public int arrowY;

    public MenuScreen(MatchCanvas main) {
        // visibleRows, language -1 and the first-row defaults of the two-choice dialogs are set
        // before loadOptions, which may replace language with the saved value.
        this.visibleRows = 6;
        this.language = -1;
        this.languageCursor = 0;
        this.previousScreen = -1;
        this.showingNames = false;
        this.showingEntry = false;
        this.nextScreen = -1;
        this.selectedOption = 1;
        this.exitOption = 1;
        this.exitSelected = false;
        this.yesSelected = false;
        this.charIndex = 1;
        this.menuAnimation = null;
        this.animX = 0;
        this.tileImage = null;
        this.arrowAnimation = null;
        // game must be assigned before loadTexts and checkMoreGames, which read
        // game.resourceLoader and game.midlet.
        this.game = main;
        this.loadOptions();
        this.resourceUtil = new ResourceUtil(this.game.midlet);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.itemX = new int[6];
        this.itemY = new int[6];
        this.flag = false;
        // No screen is chosen here; paint draws nothing until a later setScreen call sets ready.
        this.ready = false;
        // loadTexts must run before the three init calls below, which copy texts entries 40..51,
        // 52..61 and 65..70 into the label tables.
        this.loadTexts();
        this.initOptionLabels();
        this.initNameLabels();
        this.initDifficultyLabels();
        this.checkMoreGames();
    }

    /**
     * Stores the language as a decimal string, for example 2 becomes "2", which loadOptions parses
     * back with Integer.parseInt.
     */
    private void saveOptions() {
        StringBuffer buffer = new StringBuffer("");
        buffer.append(this.language);
        saveRecord("streetoptions", buffer.toString());
    }

    /**
     * Every existing record is deleted before the new one is added, so the store ends with only
     * this value; writeUTF prefixes the string with its two-byte length. Exceptions are printed
     * and swallowed, so callers never learn of a failed write.
     */
    private static void saveRecord(String s, String utf) {
        try {
            RecordStore open = RecordStore.openRecordStore(s, true);
            RecordEnumeration enumerateRecords = open.enumerateRecords(null, null, false);
            while (enumerateRecords.hasNextElement()) {
                open.deleteRecord(enumerateRecords.nextRecordId());
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(utf);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            open.addRecord(byteArray, 0, byteArray.length);
            dataOutputStream.close();
            open.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A missing record leaves language at its current value and still returns true; only an
     * unreadable or non-numeric record sets it to -1.
     */
    private boolean loadOptions() {
        try {
            final DataInputStream record = readRecord("streetoptions");
            if (record != null) {
                this.language = Integer.parseInt(record.readUTF());
                record.close();
            }
            return true;
        } catch (Exception ex) {
            this.language = -1;
            return false;
        }
    }

    /**
     * Opening with create set to false makes a missing store throw, and an empty store makes
     * nextRecord throw; both return null. The store can be closed before the stream is read
     * because nextRecord hands back the record bytes as an array.
     */
    private static DataInputStream readRecord(final String s) {
        try {
            final RecordStore open = RecordStore.openRecordStore(s, false);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(open.enumerateRecords(null, null, false).nextRecord());
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            open.closeRecordStore();
            return dataInputStream;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Right-aligns texts[12] 10 px from the right edge at y 196; a 30 px label starts at x 136.
     */
    private void drawSoftKeyRight(final Graphics graphics) {
        this.fontSmall.drawGlyphs(graphics, 176 - this.fontSmall.measureWidth(this.texts[12]) - 10, 196, this.texts[12], 0);
    }

    /**
     * Draws texts[73] left-aligned at x 20 on the same baseline as the right soft key.
     */
    private void drawSoftKeyLeft(final Graphics graphics) {
        this.fontSmall.drawGlyphs(graphics, 20, 196, this.texts[73], 0);
    }

    /**
     * The fallback also resets the clip to the whole screen before filling it black.
     */
    private void drawBackground(final Graphics graphics) {
        if (this.screenImage != null) {
            graphics.drawImage(this.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
    }

    public final void paint(final Graphics g) {
        if (!this.ready) {
            return;
        }
        switch (this.screenState) {
            case 3: {
                // Holding a key for more than 500 ms after the last press keeps scrolling once per
                // frame, down or up as keyPressed does.
                if (System.currentTimeMillis() - MenuScreen.lastKeyTime > 500L && MenuScreen.downHeld) {
                    this.fontSmall.scrollDown();
                }
                if (System.currentTimeMillis() - MenuScreen.lastKeyTime > 500L && MenuScreen.upHeld) {
                    this.fontSmall.scrollUp();
                }
                this.drawBackground(g);
                this.drawSoftKeyRight(g);
                // Shift binds more loosely than minus, so this is (176 - width) >> 1: a 60 px
                // title starts at x 58.
                this.fontBig.drawGlyphs(g, 176 - this.fontBig.measureWidth(this.texts[5]) >> 1, 25, this.texts[5], 0);
                this.fontSmall.paintLines(g);
                break;
            }
            case 4: {
                if (System.currentTimeMillis() - MenuScreen.lastKeyTime > 500L && MenuScreen.downHeld) {
                    this.fontSmall.scrollDown();
                }
                if (System.currentTimeMillis() - MenuScreen.lastKeyTime > 500L && MenuScreen.upHeld) {
                    this.fontSmall.scrollUp();
                }
                // Same page as state 3 with title texts[6]; the text itself is whatever
                // setScreen(4) loaded into fontSmall.
                this.drawBackground(g);
                this.drawSoftKeyRight(g);
                this.fontBig.drawGlyphs(g, 176 - this.fontBig.measureWidth(this.texts[6]) >> 1, 25, this.texts[6], 0);
                this.fontSmall.paintLines(g);
                break;
            }
            // Splash with a 4-second limit; since screenState is 15 here, setScreen(9) goes
            // through the loading bar before the main menu appears.
            case 15: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                this.drawBackground(g);
                if (System.currentTimeMillis() - this.startTime > 4000L) {
                    this.setScreen(9);
                }
                this.game.repaint();
                break;
            }
            // Table rows with a new name spliced in at selectedRow: stored entries below it are
            // shown one rank lower. With selectedRow 2, row 2 shows the name being edited as "3.",
            // and row 3 maps n from 3 to 2, so the stored third entry appears ranked 4.
            case 6: {
                this.drawBackground(g);
                this.highScores.getCapacity();
                this.fontBig.drawGlyphs(g, 176 - this.fontBig.measureWidth(this.texts[3]) >> 1, 25, this.texts[3], 0);
                for (int i = 0; i < this.visibleCount; ++i) {
                    int n = this.scrollFirst + i;
                    if (this.selectedRow > -1 && n > this.selectedRow) {
                        --n;
                    }
                    final String name = this.highScores.getName(n);
                    final String value = Integer.toString(this.highScores.getScore(n));
                    // Comparing the row i with selectedRow, a slot index, works because
                    // scrollFirst is 0 in this state.
                    if (i == this.selectedRow) {
                        // Ranks are right-aligned against the width of one digit: the offset is
                        // zero for single digits and negative for "10", pushing it left.
                        this.fontSmall.drawGlyphs(g, 20 + (this.fontSmall.measureWidth("2") - this.fontSmall.measureWidth(Integer.toString(n + 1))), 45 + 13 * i, String.valueOf(Integer.toString(n + 1)) + ". " + String.valueOf(MenuScreen.nameChars), 0);
                        this.fontSmall.drawGlyphs(g, 176 - this.fontSmall.measureWidth(Integer.toString(this.score)) - 20, 45 + 13 * i, Integer.toString(this.score), 0);
                        // x of the character being edited: start of the name after the rank and ".
                        // ", plus the widths of the characters before charCursor; the red font
                        // then redraws that one character on top.
                        int n2 = 20 + (this.fontSmall.measureWidth("2") - this.fontSmall.measureWidth(Integer.toString(n + 1))) + this.fontSmall.measureWidth(Integer.toString(n + 1)) + this.fontSmall.measureWidth(". ");
                        for (int j = 0; j < this.charCursor; ++j) {
                            n2 += this.fontSmall.measureWidth(String.valueOf(MenuScreen.nameChars[j]));
                        }
                        this.fontSmallRed.drawGlyphs(g, n2, 45 + 13 * i, String.valueOf(MenuScreen.nameChars[this.charCursor]), 0);
                    }
                    else if (this.selectedRow > -1 && n >= this.selectedRow) {
                        this.fontSmall.drawGlyphs(g, 20 + (this.fontSmall.measureWidth("2") - this.fontSmall.measureWidth(Integer.toString(n + 2))), 45 + 13 * i, String.valueOf(Integer.toString(n + 2)) + ". " + name, 0);
                        this.fontSmall.drawGlyphs(g, 176 - this.fontSmall.measureWidth(value) - 20, 45 + 13 * i, value, 0);
                    }
                    else {
                        this.fontSmall.drawGlyphs(g, 20 + (this.fontSmall.measureWidth("2") - this.fontSmall.measureWidth(Integer.toString(n + 1))), 45 + 13 * i, String.valueOf(Integer.toString(n + 1)) + ". " + name, 0);
                        this.fontSmall.drawGlyphs(g, 176 - this.fontSmall.measureWidth(value) - 20, 45 + 13 * i, value, 0);
                    }
                }
                // The right soft key is shown only while no name is being entered; during entry
                // the left one is shown instead.
                if (!this.showingNames && !this.showingEntry) {
                    this.drawSoftKeyRight(g);
                }
                if (this.showingEntry) {
                    this.drawSoftKeyLeft(g);
                    break;
                }
                break;
            }
            // A one-item menu that reuses drawMenuItems; since screenState is 5, labels there are
            // centred rather than drawn at itemX.
            case 5: {
                this.drawBackground(g);
                this.drawSoftKeyRight(g);
                this.drawMenuItems(g);
                break;
            }
            // The header image covers the top, tile.png fills the rest below it, and a line
            // separates the two; the texts under the title show the entries for selectedStreet.
            case 242: {
                this.drawBackground(g);
                drawTiled(g, 0, this.screenImage.getHeight(), 176, 208 - this.screenImage.getHeight(), this.tileImage, 32);
                g.drawLine(0, this.screenImage.getHeight(), 176, this.screenImage.getHeight());
                this.fontBig.drawCentered(g, 88, this.screenImage.getHeight() + 8, this.texts[37], 0);
                g.setClip(0, 0, 176, 208);
                this.fontSmall.drawCentered(g, 88, this.screenImage.getHeight() + 26, MenuScreen.difficultyLabels[this.selectedStreet], 0);
                this.fontBig.drawCentered(g, 88, this.screenImage.getHeight() + 39, MenuScreen.optionLabels[this.selectedStreet], 0);
                g.setClip(0, 0, 176, 208);
                // keyPressed positions the arrow only after a key, and setScreen(242) resets
                // selectedStreet to 0, so the first frame places it over cell 0 here.
                if (this.selectedStreet == 0) {
                    this.arrowX = 29;
                    this.arrowY = 27;
                }
                // Centres the arrow horizontally on arrowX and puts its bottom edge at arrowY,
                // just above the selected cell.
                this.arrowAnimation.draw(g, 0, System.currentTimeMillis(), this.arrowX - this.arrowAnimation.getSequenceWidth(0) / 2, this.arrowY - this.arrowAnimation.getSequenceHeight(0), true);
                this.drawSoftKeyRight(g);
                this.drawSoftKeyLeft(g);
                this.game.repaint();
                break;
            }
            // Shows the image for 3 seconds, then opens settings state 14.
            case 241: {
                g.setClip(0, 0, 176, 208);
                g.drawImage(this.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (System.currentTimeMillis() - this.startTime > 3000L) {
                    this.setScreen(14);
                }
                this.game.repaint();
                break;
            }
            case 14: {
                g.setClip(0, 0, 176, 208);
                this.drawBackground(g);
                this.drawSettingsMenu(g);
                this.game.repaint();
                break;
            }
            case 225: {
                g.setClip(0, 0, 176, 208);
                this.drawBackground(g);
                this.drawExitMenu(g);
                this.game.repaint();
                break;
            }
            case 9: {
                g.setClip(0, 0, 176, 208);
                this.drawBackground(g);
                this.drawMenuItems(g);
                break;
            }
            // Draws only the bottom strip y 188..203: black border, white rim, black trough and a
            // red bar 176 * progress / 100 px wide, so progress 50 fills 88 px. Each frame also
            // runs one loading step and requests the next frame.
            case 11: {
                g.setClip(0, 188, 176, 16);
                g.setColor(0);
                g.fillRect(0, 188, 176, 16);
                g.setColor(16777215);
                g.fillRect(0, 189, 176, 14);
                g.setColor(0);
                g.fillRect(0, 190, 176, 12);
                g.setColor(16711680);
                g.fillRect(0, 191, 176 * this.progress / 100, 10);
                this.updateLoading();
                this.game.repaint();
                break;
            }
            case 7: {
                break;
            }
            // The cursor is passed in so the prompt and highlight follow it; setScreen(243)
            // already built the prompt box.
            case 243: {
                this.drawLanguageMenu(g, this.languageCursor);
                break;
            }
            // The black backing matches the panel drawFrame draws for a 117x45 box at (29, 81): 8
            // px padding gives x 21, y 73, width 133, and the extra 16 px below gives height 69.
            case 8: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRoundRect(21, 73, 133, 69, 20, 20);
                this.drawFrame(g, 29, 81, 117, 45);
                break;
            }
            // White background with the image centred at the top; after 3 seconds the next screen
            // depends on whether a language was loaded.
            case 13: {
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(this.screenImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
                if (System.currentTimeMillis() - this.startTime > 3000L) {
                    // language is -1 only when no saved language could be read, so the first
                    // start shows the language menu and later starts skip it.
                    if (this.language != -1) {
                        this.setScreen(15);
                        break;
                    }
                    this.setScreen(243);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Fills the clip area with copies of image spaced step apart, and one extra row so that
     * partial tiles cover the bottom edge.
     */
    private static void drawTiled(final Graphics graphics, final int x, final int y, final int width, final int height, final Image image, final int step) {
        graphics.setClip(x, y, width, height);
        // Rows run to y + height + step and columns to width + step, so partial tiles at the edges
        // are covered and the clip trims them.
        for (int tileY = y; tileY <= y + height + step; tileY += step) {
            for (int tileX = x; tileX < width + step; tileX += step) {
                graphics.drawImage(image, tileX, tileY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Lists the four language names 25 px apart from y 84, with the highlight bar behind entry n.
     * Names are centred vertically in the bar using the 9 px small-font height: a 21 px bar gives
     * an offset of 6.
     */
    private void drawLanguageMenu(final Graphics graphics, final int n) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        // Resetting the text on every paint makes the prompt switch language as the cursor moves.
        this.fontSmall.setText(MenuScreen.languagePrompts[n], 0, 1, 1);
        int n2 = 84;
        for (int i = 0; i < 4; ++i) {
            graphics.setClip(0, 0, 176, 208);
            this.fontSmall.paintLines(graphics);
            if (i == n) {
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(this.menuImages[0], 88, n2, Graphics.TOP | Graphics.HCENTER);
            }
            final int measureWithSpacing = this.fontSmall.measureWithSpacing(MenuScreen.languageNames[i], 0);
            this.fontSmall.drawGlyphs(graphics, 88 - measureWithSpacing / 2, n2 + (this.menuImages[0].getHeight() - 9) / 2, MenuScreen.languageNames[i], 0);
            n2 += 25;
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * The old array is released and collected before the new 75 lines are read, so both never need
     * to be held at once; indices 5 to 73 are used across the class.
     */
    private void loadTexts() {
        this.texts = null;
        System.gc();
        this.texts = ResourceReader.splitLines(this.game.resourceLoader.openResource("lang.dat"), 75);
    }

    /**
     * Each screenState handles its own keys; keys not listed for the current state are ignored.
     */
    public final void keyPressed(final int keyCode) {
        switch (this.screenState) {
            case 11: {
                break;
            }
            // Grid navigation over six entries: up and down step by rowStep (3) and undo the step
            // when it would leave 0..5, so up from 1 stays on 1 and down from 4 stays on 4. Left
            // and right step by one across row ends, so right from 2 gives 3, and clamp at 0 and
            // 5.
            case 242: {
                switch (keyCode) {
                    case Canvas.UP:
                    case Canvas.KEY_NUM2: {
                        selectedStreet -= rowStep;
                        if (selectedStreet == 8) {
                            selectedStreet += rowStep;
                        }
                        selectedStreet = ((selectedStreet < 0) ? (selectedStreet + rowStep) : selectedStreet);
                        rowIndex -= rowStep;
                        if (rowIndex == 8) {
                            rowIndex += rowStep;
                        }
                        if (rowIndex < 0) {
                            scrollOffset -= rowStep;
                            rowIndex += rowStep;
                            scrollOffset = ((scrollOffset < 0) ? (scrollOffset + rowStep) : scrollOffset);
                            break;
                        }
                        break;
                    }
                    case Canvas.DOWN:
                    case Canvas.KEY_NUM8: {
                        selectedStreet += rowStep;
                        if (selectedStreet == 8) {
                            selectedStreet -= rowStep;
                        }
                        selectedStreet = ((selectedStreet > optionLabels.length - 1) ? (selectedStreet - rowStep) : selectedStreet);
                        rowIndex += rowStep;
                        if (rowIndex == 8) {
                            rowIndex -= rowStep;
                        }
                        if (rowIndex > visibleRows - 1) {
                            rowIndex -= rowStep;
                            scrollOffset += rowStep;
                            scrollOffset = ((scrollOffset > optionLabels.length - visibleRows) ? (scrollOffset - rowStep) : scrollOffset);
                            break;
                        }
                        break;
                    }
                    case Canvas.LEFT:
                    case Canvas.KEY_NUM4: {
                        --selectedStreet;
                        if (selectedStreet == 8) {
                            --selectedStreet;
                        }
                        selectedStreet = ((selectedStreet < 0) ? 0 : selectedStreet);
                        --rowIndex;
                        if (rowIndex == 8) {
                            --rowIndex;
                        }
                        if (rowIndex < 0) {
                            scrollOffset -= rowStep;
                            selectedStreet -= rowStep - 1;
                            selectedStreet = ((selectedStreet < 0) ? 0 : selectedStreet);
                            scrollOffset = ((scrollOffset < 0) ? 0 : scrollOffset);
                            rowIndex = 0;
                            break;
                        }
                        break;
                    }
                    case Canvas.RIGHT:
                    case Canvas.KEY_NUM6: {
                        ++selectedStreet;
                        if (selectedStreet == 8) {
                            ++selectedStreet;
                        }
                        selectedStreet = ((selectedStreet > optionLabels.length - 1) ? (optionLabels.length - 1) : selectedStreet);
                        ++rowIndex;
                        if (rowIndex == 8) {
                            ++rowIndex;
                        }
                        if (rowIndex > visibleRows - 1) {
                            scrollOffset += rowStep;
                            selectedStreet += rowStep - 1;
                            selectedStreet = ((selectedStreet > optionLabels.length - 1) ? (optionLabels.length - 1) : selectedStreet);
                            scrollOffset = ((scrollOffset > optionLabels.length - visibleRows) ? (optionLabels.length - visibleRows) : scrollOffset);
                            rowIndex = visibleRows - 1;
                            break;
                        }
                        break;
                    }
                    // Confirming hands the index to the game and opens loading state 12, which
                    // frees menu resources and starts play through game.initPhase.
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5:
                    case -6: {
                        this.game.teamIndex = (byte) this.selectedStreet;
                        this.setScreen(12);
                        break;
                    }
                    // Back reloads the menu background; screenState is 242 here, so setScreen(9)
                    // rebuilds the main menu directly without the loading bar.
                    case -7: {
                        this.screenImage = ResourceUtil.loadImage("menu.png");
                        this.setScreen(9);
                        break;
                    }
                }
                // Arrow position over the selected entry of the 3x2 grid
                switch (this.selectedStreet) {
                    case 0: {
                        this.arrowX = 29;
                        this.arrowY = 27;
                        break;
                    }
                    case 1: {
                        this.arrowX = 87;
                        this.arrowY = 27;
                        break;
                    }
                    case 2: {
                        this.arrowX = 145;
                        this.arrowY = 27;
                        break;
                    }
                    case 3: {
                        this.arrowX = 29;
                        this.arrowY = 91;
                        break;
                    }
                    case 4: {
                        this.arrowX = 87;
                        this.arrowY = 91;
                        break;
                    }
                    case 5: {
                        this.arrowX = 145;
                        this.arrowY = 91;
                        break;
                    }
                }
                break;
            }
            case 9: {
                // scrollMenu moves selectedItem for up and down first; only fire and key 5 are
                // then handled below.
                this.scrollMenu(keyCode);
                switch (keyCode) {
                    case Canvas.KEY_NUM5:
                    case Canvas.FIRE: {
                        switch (this.selectedItem) {
                            case 0: {
                                // Most choices set nextState and start the hide animation, and
                                // drawMenuItems opens nextState when the last item has gone.
                                // moveToSelection does nothing unless every item is fully shown,
                                // so a press during the reveal is ignored.
                                this.nextState = 242;
                                this.moveToSelection();
                                break;
                            }
                            case 1: {
                                this.nextScreen = 9;
                                this.nextState = 3;
                                // setScreen(3) resets menuPhase to 236, so the following
                                // moveToSelection returns at once and this page opens immediately;
                                // nextScreen 9 makes Back return to the main menu.
                                this.setScreen(3);
                                this.moveToSelection();
                                break;
                            }
                            case 2: {
                                this.nextState = 6;
                                this.moveToSelection();
                                break;
                            }
                            case 3: {
                                this.nextState = 4;
                                this.moveToSelection();
                                break;
                            }
                            case 4: {
                                if (this.moreGamesEnabled) {
                                    try {
                                        // Errors from the platform request are ignored and the
                                        // menu stays open.
                                        this.game.midlet.platformRequest(this.moreGamesUrl);
                                    }
                                    catch (Exception ex) {}
                                    break;
                                }
                                this.setScreen(225);
                                break;
                            }
                            case 5: {
                                if (this.moreGamesEnabled) {
                                    this.setScreen(225);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 243: {
                switch (keyCode) {
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5:
                    case -6:
                    case -7: {
                        // The chosen cursor becomes the language, the texts are reloaded and the
                        // choice is saved, then the splash state 15 follows.
                        this.language = this.languageCursor;
                        this.loadTexts();
                        this.saveOptions();
                        if (this.previousScreen == 5) {
                            this.setScreen(15);
                            break;
                        }
                        this.setScreen(15);
                        break;
                    }
                    case Canvas.UP:
                    case Canvas.KEY_NUM2: {
                        --this.languageCursor;
                        if (this.languageCursor < 0) {
                            this.languageCursor = 3;
                            break;
                        }
                        break;
                    }
                    case Canvas.DOWN:
                    case Canvas.KEY_NUM8: {
                        // Wraps from 3 back to 0, as up wraps from 0 to 3.
                        this.languageCursor = (this.languageCursor + 1) % 4;
                        if (this.languageCursor >= 4) {
                            this.languageCursor = 3;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                // setScreen(5) builds a single item, so scrollMenu keeps selectedItem at 0 and
                // fire takes case 0, which opens text page 3 with Back returning here.
                this.scrollMenu(keyCode);
                switch (keyCode) {
                    case Canvas.KEY_NUM5:
                    case Canvas.FIRE: {
                        switch (this.selectedItem) {
                            case 0:
                                this.nextState = 3;
                                this.nextScreen = 5;
                                this.moveToSelection();
                                break;
                            case 1:
                                this.setScreen(243);
                                break;
                            case 2:
                                this.soundOn = !this.soundOn;
                                this.menuLabels[2] = (this.soundOn ? this.texts[10] : this.texts[11]);
                                break;
                            case 3:
                                this.nextState = 9;
                                this.moveToSelection();
                                break;
                        }
                        break;
                    }
                    case -7: {
                        this.setScreen(9);
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (keyCode) {
                    case Canvas.KEY_NUM2:
                    case Canvas.UP: {
                        // Up sets upHeld and scrolls up; paint repeats the scroll while it is held.
                        MenuScreen.lastKeyTime = System.currentTimeMillis();
                        MenuScreen.upHeld = true;
                        this.fontSmall.scrollUp();
                        this.game.repaint();
                        return;
                    }
                    case Canvas.KEY_NUM8:
                    case Canvas.DOWN: {
                        MenuScreen.lastKeyTime = System.currentTimeMillis();
                        MenuScreen.downHeld = true;
                        this.fontSmall.scrollDown();
                        this.game.repaint();
                        return;
                    }
                    case -7: {
                        // Any nextScreen other than 5 or 9 resumes play: game.state becomes 1, the
                        // clock restarts unless it is stopped, and fontSmall is rebuilt as the
                        // boxed text that shows texts[26].
                        if (this.nextScreen == 5) {
                            this.setScreen(5);
                            return;
                        }
                        if (this.nextScreen == 9) {
                            this.setScreen(9);
                            return;
                        }
                        this.game.state = 1;
                        this.game.clearKeys();
                        if (!this.game.clockStopped) {
                            this.game.markActive();
                        }
                        this.fontSmall = null;
                        this.fontSmall = new PagedText(29, 81, 117, 45, 0, 0, 0, 0, 0);
                        final Image loadImage = ResourceUtil.loadImage("fontSmall.png");
                        this.fontSmall.setGlyphs(LookupTables.glyphChars, LookupTables.glyphWidths, (byte) 9, loadImage);
                        this.fontSmall.setText(this.texts[26], 0, 1, 1);
                        this.fontSmall.toggleBackground();
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (keyCode) {
                    case Canvas.KEY_NUM2:
                    case Canvas.UP: {
                        MenuScreen.lastKeyTime = System.currentTimeMillis();
                        MenuScreen.upHeld = true;
                        this.fontSmall.scrollUp();
                        this.game.repaint();
                        return;
                    }
                    case Canvas.KEY_NUM8:
                    case Canvas.DOWN: {
                        MenuScreen.lastKeyTime = System.currentTimeMillis();
                        MenuScreen.downHeld = true;
                        this.fontSmall.scrollDown();
                        this.game.repaint();
                        return;
                    }
                    case -7: {
                        this.setScreen(9);
                        break;
                    }
                }
                break;
            }
            case 241: {
                if (this.imageY >= this.targetY) {
                    this.targetY = 208;
                    break;
                }
                break;
            }
            // Any key after 2 seconds skips the rest of the splash; without a key paint moves on
            // after 4.
            case 15: {
                if (System.currentTimeMillis() - this.startTime > 2000L) {
                    this.setScreen(9);
                }
                break;
            }
            case 14: {
                switch (keyCode) {
                    case Canvas.KEY_NUM8:
                    case Canvas.KEY_NUM2:
                    case Canvas.DOWN:
                    case Canvas.UP: {
                        // Up and down both toggle between the two rows, since there are only two.
                        if (this.selectedOption == 0) {
                            this.selectedOption = 1;
                        }
                        else {
                            this.selectedOption = 0;
                        }
                        this.flag = !this.flag;
                        this.game.repaint();
                        return;
                    }
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5: {
                        // Confirming stores the choice and continues to splash state 15.
                        this.game.registry.enabled = this.flag;
                        this.setScreen(15);
                        return;
                    }
                }
                break;
            }
            case 225: {
                switch (keyCode) {
                    case Canvas.KEY_NUM8:
                    case Canvas.KEY_NUM2:
                    case Canvas.DOWN:
                    case Canvas.UP: {
                        if (this.exitOption == 0) {
                            this.exitOption = 1;
                        }
                        else {
                            this.exitOption = 0;
                        }
                        this.exitSelected = !this.exitSelected;
                        this.game.repaint();
                        return;
                    }
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5: {
                        // exitSelected true stops the game loop; otherwise the dialog returns to
                        // the main menu.
                        if (this.exitSelected) {
                            this.game.running = false;
                            return;
                        }
                        this.setScreen(9);
                        return;
                    }
                }
                break;
            }
            case 13: {
                if (this.imageY >= this.targetY) {
                    this.targetY = 208;
                    break;
                }
                break;
            }
            case 7: {
                break;
            }
            case 6: {
                // Back is accepted only when no name is being entered; during entry the keys below
                // edit the name.
                if (keyCode == -7 && !this.showingEntry) {
                    this.setScreen(9);
                    return;
                }
                if (this.selectedRow > -1) {
                    switch (keyCode) {
                        case Canvas.KEY_NUM8:
                        case Canvas.DOWN: {
                            ++this.charIndex;
                            if (this.charIndex >= MatchCanvas.characterData[0].length()) {
                                this.charIndex = 1;
                            }
                            if (this.charIndex >= 54) {
                                this.charIndex = MatchCanvas.characterData[0].length() - 1;
                            }
                            else if (MatchCanvas.characterData[0].charAt(this.charIndex) == '\u00c7') {
                                ++this.charIndex;
                            }
                            else if (this.charIndex >= 28 && this.charIndex < 40) {
                                this.charIndex = 40;
                            }
                            MenuScreen.nameChars[this.charCursor] = MatchCanvas.characterData[0].charAt(this.charIndex);
                            return;
                        }
                        case Canvas.KEY_NUM2:
                        case Canvas.UP: {
                            // Up walks the same sequence backwards: from 40 the index 39 drops to
                            // 27, from 1 it wraps to the last index, and from the last index it
                            // goes to 53.
                            --this.charIndex;
                            if (this.charIndex <= 0) {
                                this.charIndex = MatchCanvas.characterData[0].length() - 1;
                            }
                            if (this.charIndex == MatchCanvas.characterData[0].length() - 2) {
                                this.charIndex = 53;
                            }
                            else if (MatchCanvas.characterData[0].charAt(this.charIndex) == '\u00c7') {
                                --this.charIndex;
                            }
                            else if (this.charIndex >= 28 && this.charIndex < 40) {
                                this.charIndex = 27;
                            }
                            MenuScreen.nameChars[this.charCursor] = MatchCanvas.characterData[0].charAt(this.charIndex);
                            return;
                        }
                        case Canvas.FIRE:
                        case Canvas.KEY_NUM5:
                        case -6: {
                            // Stores the six characters with the pending score, then clears the
                            // entry state so the next visit starts again from charIndex 1.
                            this.highScores.insertScore(String.valueOf(MenuScreen.nameChars), this.score);
                            this.showingEntry = false;
                            this.selectedRow = -1;
                            this.score = 0;
                            this.charIndex = 1;
                            return;
                        }
                        case Canvas.RIGHT:
                        case Canvas.KEY_NUM6: {
                            // Moving along the name clamps to 0..5 and looks up the character
                            // already there, so up and down continue from it.
                            ++this.charCursor;
                            if (this.charCursor >= MenuScreen.nameChars.length) {
                                this.charCursor = MenuScreen.nameChars.length - 1;
                            }
                            this.charIndex = MatchCanvas.characterData[0].indexOf(MenuScreen.nameChars[this.charCursor]);
                            return;
                        }
                        case Canvas.LEFT:
                        case Canvas.KEY_NUM4: {
                            --this.charCursor;
                            if (this.charCursor < 0) {
                                this.charCursor = 0;
                            }
                            this.charIndex = MatchCanvas.characterData[0].indexOf(MenuScreen.nameChars[this.charCursor]);
                            return;
                        }
                    }
                    return;
                }
                break;
            }
            case 8: {
                switch (keyCode) {
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5: {
                        // yesSelected picks which answer blinks; the left answer quits the match
                        // and goes back to the menu through the loading screen, the right one
                        // resumes play.
                        if (this.yesSelected) {
                            // ready is cleared so paint draws nothing until setScreen(9) finishes.
                            this.ready = false;
                            this.game.releaseResources();
                            this.game.state = 2;
                            this.game.clearKeys();
                            // Setting screenState to 12 first makes setScreen(9) take the loading
                            // path, which reloads the menu resources freed for play.
                            this.screenState = 12;
                            this.game.bonusPoints = 0;
                            this.yesSelected = false;
                            this.setScreen(9);
                        }
                        else {
                            // Choosing the other side resumes play and restarts the clock unless
                            // it is stopped.
                            this.game.state = 1;
                            this.game.clearKeys();
                            this.game.clearKeys();
                            if (!this.game.clockStopped) {
                                this.game.markActive();
                            }
                        }
                        break;
                    }
                    case Canvas.LEFT:
                    case Canvas.KEY_NUM4: {
                        // Left and right both toggle, since the panel has exactly two answers.
                        this.yesSelected = !this.yesSelected;
                        this.game.repaint();
                        break;
                    }
                    case Canvas.RIGHT:
                    case Canvas.KEY_NUM6: {
                        this.yesSelected = !this.yesSelected;
                        this.game.repaint();
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * References are dropped before the collector runs twice around a 100 ms pause, letting the
     * freed images be reclaimed before play loads its own resources.
     */
    private void freeResources() {
        this.screenImage = null;
        this.backgroundImage = null;
        this.fontBig = null;
        this.fontSmallRed = null;
        this.menuAnimation = null;
        final Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        ResourceUtil.sleep(100);
        runtime.gc();
        this.tileImage = null;
    }

    /**
     * n centres the 11 px big-font text in the bar: a 21 px bar gives 5, so the bar starts 5 px
     * above the label. Only items up to cursor are drawn, so the phase logic below makes them
     * appear and vanish one by one.
     */
    private void drawMenuItems(final Graphics graphics) {
        final int n = this.menuImages[0].getHeight() - 11 >> 1;
        for (int i = 0; i <= this.cursor; ++i) {
            graphics.setClip(0, 0, 176, 208);
            if (i == this.selectedItem) {
                // A 2 px full-width line at the bar's mid-height runs behind the bar image for the
                // selected item.
                graphics.setColor(16711422);
                graphics.fillRect(0, this.itemY[i] - n + this.menuImages[0].getHeight() / 2, 176, 2);
                graphics.drawImage(this.menuImages[0], 176 - this.menuImages[0].getWidth() >> 1, this.itemY[i] - n, Graphics.TOP | Graphics.LEFT);
                this.menuAnimation.draw(graphics, 0, System.currentTimeMillis(), this.animX, this.itemY[i] - n - 1, true);
            }
            if (this.screenState == 5) {
                this.fontBig.drawCentered(graphics, 88, this.itemY[i], this.menuLabels[i], 0);
            }
            else {
                this.fontBig.drawGlyphs(graphics, this.itemX[i], this.itemY[i], this.menuLabels[i], 0);
            }
        }
        // 237: items appear one by one, 238: items disappear, then the pending screen is opened
        if (this.menuPhase == 237) {
            if (this.waitTicks-- < 0) {
                this.waitTicks = 0;
                if (++this.cursor >= this.itemCount) {
                    this.cursor = this.itemCount - 1;
                    this.menuPhase = 239;
                }
            }
        }
        else if (this.menuPhase == 238 && this.waitTicks-- < 0) {
            this.waitTicks = 0;
            if (--this.cursor < this.firstItem - 1) {
                this.cursor = this.firstItem - 1;
                this.menuPhase = 239;
                this.setScreen(this.nextState);
            }
        }
        this.game.repaint();
    }

    /**
     * Two rows of small text at y 104 and 126 below the heading texts[28]; both rows are always
     * drawn, and the 9 in n centres the small font in the bar.
     */
    private void drawSettingsMenu(final Graphics graphics) {
        final int n = this.menuImages[0].getHeight() - 9 >> 1;
        int n2 = 104;
        this.fontSmall.drawCentered(graphics, 88, 69, this.texts[28], 0);
        for (int i = 0; i < 2; ++i) {
            graphics.setClip(0, 0, 176, 208);
            if (i == this.selectedOption) {
                graphics.setColor(16711422);
                graphics.fillRect(0, n2 - n + this.menuImages[0].getHeight() / 2, 176, 2);
                graphics.drawImage(this.menuImages[0], 176 - this.menuImages[0].getWidth() >> 1, n2 - n, Graphics.TOP | Graphics.LEFT);
            }
            this.fontSmall.drawCentered(graphics, 88, n2, this.settingLabels[i], 0);
            n2 += 22;
        }
        if (this.menuPhase == 237) {
            if (this.waitTicks-- < 0) {
                this.waitTicks = 0;
                if (++this.cursor >= this.itemCount) {
                    this.cursor = this.itemCount - 1;
                    this.menuPhase = 239;
                }
            }
        }
        else if (this.menuPhase == 238 && this.waitTicks-- < 0) {
            this.waitTicks = 0;
            if (--this.cursor < this.firstItem - 1) {
                this.cursor = this.firstItem - 1;
                this.menuPhase = 239;
                this.setScreen(this.nextState);
            }
        }
        this.game.repaint();
    }
    
    /**
     * Same layout as the settings menu, with heading texts[71], labels from exitLabels and the
     * highlight following exitOption.
     */
    private void drawExitMenu(final Graphics graphics) {
        final int n = this.menuImages[0].getHeight() - 9 >> 1;
        int n2 = 104;
        this.fontSmall.drawCentered(graphics, 88, 69, this.texts[71], 0);
        for (int i = 0; i < 2; ++i) {
            graphics.setClip(0, 0, 176, 208);
            if (i == this.exitOption) {
                graphics.setColor(16711422);
                graphics.fillRect(0, n2 - n + this.menuImages[0].getHeight() / 2, 176, 2);
                graphics.drawImage(this.menuImages[0], 176 - this.menuImages[0].getWidth() >> 1, n2 - n, Graphics.TOP | Graphics.LEFT);
            }
            this.fontSmall.drawCentered(graphics, 88, n2, this.exitLabels[i], 0);
            n2 += 22;
        }
        if (this.menuPhase == 237) {
            if (this.waitTicks-- < 0) {
                this.waitTicks = 0;
                if (++this.cursor >= this.itemCount) {
                    this.cursor = this.itemCount - 1;
                    this.menuPhase = 239;
                }
            }
        }
        else if (this.menuPhase == 238 && this.waitTicks-- < 0) {
            this.waitTicks = 0;
            if (--this.cursor < this.firstItem - 1) {
                this.cursor = this.firstItem - 1;
                this.menuPhase = 239;
                this.setScreen(this.nextState);
            }
        }
        this.game.repaint();
    }

    /**
     * Runs only in phase 236 so a screen is laid out once. Rows sit 19 px apart from y 96, item 2
     * at y 134, and each x centres its label across the screen.
     */
    private void layoutMenu() {
        if (this.menuPhase != 236) {
            return;
        }
        this.cursor = this.firstItem;
        this.menuPhase = 237;
        this.waitTicks = 0;
        for (int i = 0; i < this.itemCount; ++i) {
            this.itemY[i] = 96 + 19 * i;
            this.itemX[i] = 176 - this.fontBig.measureWithSpacing(this.menuLabels[i], 0) >> 1;
        }
    }

    /**
     * Starting the hide only from phase 239 means a press during a running reveal or hide has no
     * effect.
     */
    private void moveToSelection() {
        if (this.menuPhase != 239) {
            return;
        }
        this.cursor = this.itemCount - 1;
        this.menuPhase = 238;
        this.waitTicks = 0;
    }

    /**
     * Moves the highlight without wrap-around: with five items, down on item 4 stays on 4 and up
     * on item 0 stays on 0.
     */
    private void scrollMenu(final int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2:
            case Canvas.UP: {
                --this.selectedItem;
                this.selectedItem = ((this.selectedItem < this.firstItem) ? this.firstItem : this.selectedItem);
                break;
            }
            case Canvas.KEY_NUM8:
            case Canvas.DOWN: {
                ++this.selectedItem;
                this.selectedItem = ((this.selectedItem >= this.itemCount) ? (this.itemCount - 1) : this.selectedItem);
                break;
            }
            default: {
            }
        }
    }

    /**
     * nextState is stored before the switch because the loading and hide paths read it later to
     * know where to go.
     */
    public final void setScreen(final int nextState) {
        this.ready = false;
        this.nextState = nextState;
        switch (nextState) {
            case 13: {
                ResourceUtil.loadImage("b.png");
                this.screenImage = ResourceUtil.loadImage("0.png");
                // Centres the image: a 120 px tall image gets targetY (208 - 120) >> 1 = 44.
                this.imageX = 176 - this.screenImage.getWidth() >> 1;
                this.targetY = 208 - this.screenImage.getHeight() >> 1;
                this.imageY = this.targetY;
                this.startTime = System.currentTimeMillis();
                this.screenState = 13;
                break;
            }
            case 15: {
                this.screenImage = ResourceUtil.loadImage("t.png");
                this.imageX = 176 - this.screenImage.getWidth() >> 1;
                this.imageY = 208 - this.screenImage.getHeight() >> 1;
                this.startTime = System.currentTimeMillis();
                this.screenState = 15;
                break;
            }
            case 9: {
                // Coming from loading, settings or splash shows the loading bar, which builds the
                // menu at progress 90; any other source builds it at once. The fonts and
                // background below are set in both cases.
                if (this.screenState == 12 || this.screenState == 14 || this.screenState == 15) {
                    this.showLoading();
                }
                else {
                    this.buildMainMenu();
                    this.screenState = 9;
                }
                this.fontBig = new PagedText(LookupTables.glyphChars, LookupTables.glyphAdvances, (byte) 11, ResourceUtil.loadImage("fontBig.png"));
                this.fontSmall = new PagedText(LookupTables.glyphChars, LookupTables.glyphWidths, (byte) 9, ResourceUtil.loadImage("fontSmall.png"));
                this.screenImage = ResourceUtil.loadImage("menu.png");
                break;
            }
            // Builds the exit dialog: the highlight bar, a boxed small font, the red font and the
            // label positions, with texts[29] and texts[30] as its two rows.
            case 225: {
                this.fontSmall = null;
                final Image loadImage = ResourceUtil.loadImage("fontSmall.png");
                this.menuImages = new Image[1];
                this.menuImages[0] = ResourceUtil.loadImage("menuitem1.png");
                this.fontSmall = new PagedText(29, 81, 117, 45, 0, 0, 0, 0, 0);
                this.fontSmall.setGlyphs(LookupTables.glyphChars, LookupTables.glyphWidths, (byte) 9, loadImage);
                this.fontSmall.toggleBackground();
                this.fontSmall.setText(this.texts[28], 0, 1, 1);
                this.fontSmallRed = null;
                this.fontSmallRed = new PagedText(LookupTables.glyphChars, LookupTables.glyphWidths, (byte) 9, ResourceUtil.loadImage("fontSmall_r.png"));
                this.screenState = nextState;
                this.rightY = 126;
                this.leftY = 126;
                this.leftX = 29;
                this.rightX = 146 - this.fontSmallRed.measureWidth(this.texts[30]);
                this.screenState = nextState;
                this.exitLabels = new String[2];
                this.exitLabels[0] = this.texts[29];
                this.exitLabels[1] = this.texts[30];
                this.screenImage = ResourceUtil.loadImage("menu2.png");
                break;
            }
            // Builds the settings dialog the same way as the exit dialog, with its two rows taken
            // from texts[29] and texts[30].
            case 14: {
                this.fontSmall = null;
                final Image loadImage = ResourceUtil.loadImage("fontSmall.png");
                this.menuImages = new Image[1];
                this.menuImages[0] = ResourceUtil.loadImage("menuitem1.png");
                this.fontSmall = new PagedText(29, 81, 117, 45, 0, 0, 0, 0, 0);
                this.fontSmall.setGlyphs(LookupTables.glyphChars, LookupTables.glyphWidths, (byte) 9, loadImage);
                this.fontSmall.toggleBackground();
                this.fontSmall.setText(this.texts[28], 0, 1, 1);
                this.fontSmallRed = null;
                this.fontSmallRed = new PagedText(LookupTables.glyphChars, LookupTables.glyphWidths, (byte) 9, ResourceUtil.loadImage("fontSmall_r.png"));
                this.screenState = nextState;
                this.rightY = 126;
                this.leftY = 126;
                this.leftX = 29;
                this.rightX = 146 - this.fontSmallRed.measureWidth(this.texts[30]);
                this.screenState = nextState;
                this.screenImage = ResourceUtil.loadImage("menu2.png");
                this.settingLabels = new String[2];
                this.settingLabels[0] = this.texts[29];
                this.settingLabels[1] = this.texts[30];
                break;
            }
            case 241: {
                this.screenImage = ResourceUtil.loadImage("t.png");
                this.imageX = 176 - this.screenImage.getWidth() >> 1;
                this.targetY = 208 - this.screenImage.getHeight() >> 1;
                this.imageY = this.targetY;
                this.startTime = System.currentTimeMillis();
                this.screenState = 241;
                break;
            }
            // Resets the grid cursor and loads the grid images and the arrow sprite; rowStep 3 is
            // the number of columns per row.
            case 242: {
                this.selectedStreet = 0;
                this.scrollOffset = 0;
                this.rowIndex = 0;
                this.rowStep = 3;
                this.blinkCounter = 0;
                this.backgroundImage = ResourceUtil.loadImage("vs.png");
                this.ronalImage = ResourceUtil.loadImage("b_ronal.png");
                this.frameImage = ResourceUtil.loadImage("f.png");
                this.tileImage = ResourceUtil.loadImage("tile.png");
                this.arrowAnimation = new AnimatedSprite(this.game.resourceLoader.openResource("flecha.lqa"));
                this.menuPhase = 236;
                this.screenState = nextState;
                this.screenImage = ResourceUtil.loadImage("barrios.png");
                break;
            }
            // Fills the placeholders in texts[23] in place, so later visits find nothing left to
            // replace, then shows it in a 158x114 box at (9, 59).
            case 4: {
                this.fontSmall = null;
                final Image loadImage = ResourceUtil.loadImage("fontSmall.png");
                this.fontSmall = new PagedText(9, 59, 158, 114, 0, 0, 0, 0, 5);
                this.fontSmall.setGlyphs(LookupTables.glyphChars, LookupTables.glyphWidths, (byte) 9, loadImage);
                this.texts[23] = ResourceReader.replace(this.texts[23], "%%VERSION%%", this.game.version);
                this.texts[23] = ResourceReader.replace(this.texts[23], "%%SERIAL%%", "LQNS62001");
                this.fontSmall.setText(this.texts[23], 0, 2, 1);
                this.fontSmall.toggleBackground();
                this.menuPhase = 236;
                this.screenState = nextState;
                this.screenImage = ResourceUtil.loadImage("menu2.png");
                break;
            }
            // Shows texts[24] in the same 158x114 box as state 4; paint draws title texts[5] above
            // it.
            case 3: {
                System.out.println("asd0");
                this.fontSmall = null;
                System.out.println("asd");
                final Image loadImage = ResourceUtil.loadImage("fontSmall.png");
                System.out.println("asd2");
                this.fontSmall = new PagedText(9, 59, 158, 114, 0, 0, 0, 0, 5);
                System.out.println("asd3");
                this.fontSmall.setGlyphs(LookupTables.glyphChars, LookupTables.glyphWidths, (byte) 9, loadImage);
                this.fontSmall.setText(this.texts[24], 0, 2, 1);
                this.fontSmall.toggleBackground();
                this.menuPhase = 236;
                this.screenState = nextState;
                this.screenImage = ResourceUtil.loadImage("menu2.png");
                break;
            }
            case 6: {
                this.fontBig = null;
                this.fontBig = new PagedText(LookupTables.glyphChars, LookupTables.glyphAdvances, (byte) 11, ResourceUtil.loadImage("fontBig.png"));
                this.fontSmall = null;
                this.fontSmall = new PagedText(LookupTables.glyphChars, LookupTables.glyphWidths, (byte) 9, ResourceUtil.loadImage("fontSmall.png"));
                this.fontSmallRed = null;
                this.fontSmallRed = new PagedText(LookupTables.glyphChars, LookupTables.glyphWidths, (byte) 9, ResourceUtil.loadImage("fontSmall_r.png"));
                // The table has as many slots as defaultNames; findSlot gives the slot the pending
                // score would take, or -1, and entry mode survives only when a slot exists.
                this.highScores = new RecordTable("hs", LookupTables.defaultNames.length);
                this.highScores.getCapacity();
                this.visibleCount = 10;
                this.scrollFirst = 0;
                this.selectedRow = this.highScores.findSlot(this.score);
                this.showingEntry = this.showingEntry && this.selectedRow > -1;
                for (int i = 0; i < 6; ++i) {
                    // Every character starts as characterData[0].charAt(1), matching the initial
                    // charIndex of 1.
                    MenuScreen.nameChars[i] = MatchCanvas.characterData[0].charAt(1);
                }
                this.charCursor = 0;
                this.menuPhase = 236;
                this.screenState = nextState;
                this.screenImage = ResourceUtil.loadImage("menu2.png");
                break;
            }
            // A one-item menu showing texts[5], laid out immediately because menuPhase is set to
            // 236 just before.
            case 5: {
                this.selectedItem = 0;
                this.firstItem = 0;
                this.menuPhase = 236;
                this.itemCount = 1;
                this.menuLabels = new String[this.itemCount];
                this.menuLabels[0] = this.texts[5];
                this.screenState = nextState;
                this.screenImage = ResourceUtil.loadImage("menu.png");
                this.layoutMenu();
                break;
            }
            case 12: {
                this.showLoading();
                break;
            }
            case 243: {
                this.menuImages = new Image[1];
                this.menuImages[0] = ResourceUtil.loadImage("menuitem1.png");
                final Image loadImage = ResourceUtil.loadImage("fontSmall.png");
                this.fontSmall = new PagedText(29, 50, 117, 22, 0, 0, 0, 0, 0);
                this.fontSmall.setGlyphs(LookupTables.glyphChars, LookupTables.glyphWidths, (byte) 9, loadImage);
                this.fontSmall.setText(MenuScreen.languagePrompts[this.languageCursor], 0, 1, 1);
                this.screenState = 243;
                break;
            }
            // Other values only record nextState and set ready, leaving screenState as it was.
            default: {
                break;
            }
        }
        this.ready = true;
    }

    /**
     * nextState was already stored by setScreen, and updateLoading uses it to pick which resources
     * to load.
     */
    private void showLoading() {
        this.progress = 0;
        this.game.state = 2;
        this.game.clearKeys();
        this.screenState = 11;
    }

    /**
     * Public so other code can advance the loading bar; in state 12 it is the only way progress
     * moves past 10.
     */
    public final void addProgress(final int n) {
        this.progress += n;
    }

    private void updateLoading() {
        // Above 120 the loading is over and screenState takes nextState. For 12 play begins with
        // game.state 1; otherwise a positive game.bonusPoints moves to the score-entry table.
        if (this.progress > 120) {
            this.screenImage = ResourceUtil.loadImage("menu.png");
            this.screenState = this.nextState;
            switch (this.nextState) {
                case 12: {
                    this.game.state = 1;
                    this.game.clearKeys();
                    break;
                }
                default: {
                    this.game.state = 2;
                    this.game.clearKeys();
                    if (this.game.bonusPoints > 0) {
                        this.score = this.game.bonusPoints;
                        this.game.bonusPoints = 0;
                        this.showingEntry = true;
                        this.setScreen(6);
                        break;
                    }
                    break;
                }
            }
        }
        ResourceUtil.sleep(10);
        // From 100 on, each frame adds 10 without loading anything: 100, 110, 120, 130, and the
        // frame that starts at 130 switches screens.
        if (this.progress >= 100) {
            this.addProgress(10);
            return;
        }
        // For the main menu each frame does one step keyed on exact values: 0 loads images and the
        // sprite to reach 20, then fonts at 40, plain steps at 60 and 80, and the menu is built at
        // 90, reaching 100.
        switch (this.nextState) {
            case 9: {
                if (this.progress < 10) {
                    this.screenImage = ResourceUtil.loadImage("t.png");
                    this.tileImage = ResourceUtil.loadImage("tile.png");
                    this.menuAnimation = new AnimatedSprite(this.game.resourceLoader.openResource("menu.lqa"));
                    this.addProgress(20);
                    return;
                }
                if (this.progress == 20) {
                    this.menuImages = new Image[1];
                    this.menuImages[0] = ResourceUtil.loadImage("menuitem1.png");
                    this.animX = 88;
                    this.addProgress(20);
                    return;
                }
                if (this.progress == 40) {
                    this.fontBig = new PagedText(LookupTables.glyphChars, LookupTables.glyphAdvances, (byte) 11, ResourceUtil.loadImage("fontBig.png"));
                    this.addProgress(20);
                    return;
                }
                if (this.progress == 60) {
                    this.addProgress(20);
                    return;
                }
                if (this.progress == 80) {
                    this.addProgress(10);
                    return;
                }
                if (this.progress == 90) {
                    this.buildMainMenu();
                    this.addProgress(10);
                    return;
                }
                break;
            }
            // The first step frees menu resources and prepares the boxed font and labels, reaching
            // 10. After that initPhase is called every frame, and only addProgress calls made
            // outside this method move progress on.
            case 12: {
                if (this.progress < 10) {
                    this.freeResources();
                    this.fontSmall = null;
                    this.fontSmall = new PagedText(29, 81, 117, 45, 0, 0, 0, 0, 0);
                    final Image loadImage = ResourceUtil.loadImage("fontSmall.png");
                    this.fontSmall.setGlyphs(LookupTables.glyphChars, LookupTables.glyphWidths, (byte) 9, loadImage);
                    this.fontSmall.setText(this.texts[26], 0, 1, 1);
                    this.fontSmall.toggleBackground();
                    this.fontSmallRed = null;
                    this.fontSmallRed = new PagedText(LookupTables.glyphChars, LookupTables.glyphWidths, (byte) 9, ResourceUtil.loadImage("fontSmall_r.png"));
                    this.rightY = 126;
                    this.leftY = 126;
                    this.leftX = 29;
                    this.rightX = 146 - this.fontSmallRed.measureWidth(this.texts[30]);
                    this.addProgress(10);
                    return;
                }
                this.game.initPhase();
                break;
            }
        }
    }

    /**
     * Label order matches the selection handling in keyPressed state 9: items 0..3 are texts[1],
     * [5], [3] and [6], followed by the optional texts[72] and the exit entry texts[7].
     */
    private void buildMainMenu() {
        this.selectedItem = 0;
        this.firstItem = 0;
        if (this.moreGamesEnabled) {
            this.itemCount = 6;
        }
        else {
            this.itemCount = 5;
        }
        this.menuPhase = 236;
        this.menuLabels = new String[this.itemCount];
        this.menuLabels[0] = this.texts[1];
        this.menuLabels[1] = this.texts[5];
        this.menuLabels[2] = this.texts[3];
        this.menuLabels[3] = this.texts[6];
        if (this.moreGamesEnabled) {
            this.menuLabels[4] = this.texts[72];
            this.menuLabels[5] = this.texts[7];
        }
        else {
            this.menuLabels[4] = this.texts[7];
        }
        ResourceUtil.sleep(100);
        // layoutMenu only acts in phase 236, which is set above, so the reveal restarts each time
        // the menu is built.
        this.layoutMenu();
    }

    /**
     * Draws a rounded panel around the text box, padded 8 px on each side and 16 px below. The box
     * bottom is y + height, 81 + 45 = 126, where both answer labels sit. The label chosen by
     * yesSelected is overdrawn in red while blink is on.
     */
    public final void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(4679792);
        graphics.fillRoundRect(x - 8, y - 8, width + 16, height + 24, 20, 20);
        graphics.setColor(16777215);
        graphics.drawRoundRect(x - 8, y - 8, width + 16, height + 24, 20, 20);
        this.fontSmall.paintLines(graphics);
        this.fontSmall.drawGlyphs(graphics, this.leftX, this.leftY, this.texts[29], 0);
        this.fontSmall.drawGlyphs(graphics, this.rightX, this.rightY, this.texts[30], 0);
        if (this.blinkCounter-- < 0) {
            this.blinkCounter = 4;
            this.blink = !this.blink;
        }
        if (this.yesSelected) {
            if (this.blink) {
                this.fontSmallRed.drawGlyphs(graphics, this.leftX, this.leftY, this.texts[29], 0);
            }
        }
        else if (this.blink) {
            this.fontSmallRed.drawGlyphs(graphics, this.rightX, this.rightY, this.texts[30], 0);
        }
    }

    /**
     * Prepares the fonts and label positions used by drawFrame, with texts[25] in the box; it sets
     * no screenState itself.
     */
    public final void setupConfirmDialog() {
        this.fontSmall = null;
        final Image loadImage = ResourceUtil.loadImage("fontSmall.png");
        this.fontSmall = new PagedText(29, 81, 117, 45, 0, 0, 0, 0, 0);
        this.fontSmall.setGlyphs(LookupTables.glyphChars, LookupTables.glyphWidths, (byte) 9, loadImage);
        this.fontSmall.toggleBackground();
        this.fontSmall.setText(this.texts[25], 0, 1, 1);
        this.fontSmallRed = null;
        this.fontSmallRed = new PagedText(LookupTables.glyphChars, LookupTables.glyphWidths, (byte) 9, ResourceUtil.loadImage("fontSmall_r.png"));
        this.rightY = 126;
        this.leftY = 126;
        this.leftX = 29;
        this.rightX = 146 - this.fontSmallRed.measureWidth(this.texts[30]);
    }
    
    public final void drawFrameTile(final Graphics graphics, final int x, final int y, final int cell) {
        // frameImage is a sheet of 33x26 cells, read left to right; the cell is clipped out at (x,
        // y). Example: with a 99-px-wide sheet, cell 4 is column 1, row 1, so the offset is (33,
        // 26).
        final int cellX = cell % (this.frameImage.getWidth() / 33) * 33;
        final int cellY = cell / (this.frameImage.getWidth() / 33) * 26;
        graphics.setClip(x, y, 33, 26);
        graphics.drawImage(this.frameImage, x - cellX, y - cellY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Uses frameImage's width for the cell grid but draws ronalImage, so ronalImage must use the
     * same 33x26 cell layout.
     */
    public final void drawFrameTileAlt(final Graphics graphics, final int x, final int y, final int cell) {
        final int cellX = cell % (this.frameImage.getWidth() / 33) * 33;
        final int cellY = cell / (this.frameImage.getWidth() / 33) * 26;
        graphics.setClip(x, y, 33, 26);
        graphics.drawImage(this.ronalImage, x - cellX, y - cellY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Copies texts[40..45] into optionLabels and texts[46..51] into optionValues; for i 2 these
     * are texts[42] and texts[48].
     */
    private void initOptionLabels() {
        int n = 40;
        for (int i = 0; i < 6; ++i) {
            MenuScreen.optionLabels[i] = this.texts[n];
            MenuScreen.optionValues[i] = this.texts[n + 6];
            ++n;
        }
    }

    /**
     * Copies texts[65..70] into the six difficultyLabels.
     */
    private void initDifficultyLabels() {
        int n = 65;
        for (int i = 0; i < 6; ++i) {
            MenuScreen.difficultyLabels[i] = this.texts[n];
            ++n;
        }
    }

    /**
     * Overwrites the first ten defaultNames with texts[52..61], so defaultNames needs at least ten
     * slots.
     */
    private void initNameLabels() {
        int n = 52;
        for (int i = 0; i < 10; ++i) {
            LookupTables.defaultNames[i] = this.texts[n];
            ++n;
        }
    }

    /**
     * Treats a missing property, one of five characters or fewer, or any exception as disabled,
     * and then clears moreGamesUrl.
     */
    private void checkMoreGames() {
        try {
            this.moreGamesUrl = this.game.midlet.getAppProperty("URL_ECAP_GMG");
            if (this.moreGamesUrl != null && this.moreGamesUrl.length() > 5) {
                this.moreGamesEnabled = true;
                System.out.println("MoreGames Enabled -> '" + this.moreGamesUrl + "'");
                return;
            }
            System.out.println("MoreGames DISABLED");
            this.moreGamesUrl = null;
            this.moreGamesEnabled = false;
        }
        catch (Exception ex) {
            System.out.println("MoreGames DISABLED");
            this.moreGamesUrl = null;
            this.moreGamesEnabled = false;
        }
    }

    static {
        // nameChars holds six characters, matching the six-character reset in setScreen(6) and the
        // charCursor clamp in keyPressed.
        languagePrompts = new String[] { "SELECCIONE IDIOMA:", "CHOOSE YOUR LANGUAGE:", "W\u00c4HLEN SIE IHRE SPRACHE:", "CHOISIR VOTRE LANGUE:" };
        // Order matches languagePrompts and the saved language index.
        languageNames = new String[] { "ESPA\u00d1OL", "ENGLISH", "DEUTSCH", "FRAN\u00c7AIS" };
        optionLabels = new String[6];
        optionValues = new String[6];
        difficultyLabels = new String[6];
        lastKeyTime = 0L;
        downHeld = false;
        upHeld = false;
        nameChars = new char[6];
    }
}
