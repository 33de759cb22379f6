package unnamed;

// Static data tables shared by the game
public interface LookupTables {

    /**
     * Sized to match the glyph tables, which have 67 entries each.
     */
    int[] glyphChars = new int[67];

    /**
     * glyphWidths and glyphAdvances are indexed in parallel and must keep the same length.
     */
    int[] glyphWidths   = {7,7,7,7,7,7,7,7,7,3,7,7,7,9,7,7,7,7,7,7,7,7,7,9,7,7,7,7,7,7,3,7,7,7,7,7,7,7,7,3,6,6,6,6,6,5,6,6,6,4,3,3,5,4,3,7,7,8,10,4,4,7,7,7,3,7,7};
    int[] glyphAdvances = {7,7,7,7,7,7,7,7,7,4,7,7,7,10,7,7,7,7,7,7,8,7,7,10,7,7,7,7,7,7,5,7,7,7,7,7,7,7,7,5,7,7,7,7,7,7,7,7,7,5,4,4,6,5,4,7,6,8,10,6,6,7,7,7,3,7,7};
    /**
     * digitChars, smallDigitWidths and bigDigitWidths are parallel, one entry per character.
     */
    int[] digitChars       = {48,49,50,51,52,53,54,55,56,57,58,32};
    int[] smallDigitWidths = {7,4,7,7,8,7,7,7,7,7,3,7};
    int[] bigDigitWidths   = {11,7,11,11,11,11,11,11,11,10,4,3};

    String[] defaultNames = new String[10];

    short[] defaultScores = {100,100,100,100,100,100,100,100,100,100};
}
