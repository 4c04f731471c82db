package app.layout.flags;

/**
 * Type codes that Indenter keeps as typeA .. typeJ; nothing reads them, so each letter is simply
 * numbered by its place in the alphabet.
 */
public class ConstantEntry {
    public static final int A = 0;
    public static final int B = 1;
    /**
     * No constants exist for C (2) and F (5); D still takes 3, so each letter keeps its place.
     */
    public static final int D = 3;
    public static final int E = 4;
    public static final int G = 6;
    public static final int H = 7;
    public static final int I = 8;
    public static final int J = 9;
}
