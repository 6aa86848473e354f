package unnamed;

/**
 * Text tables loaded by GameScreen.loadStep; the binNColumnM arrays are raw N columns the game does not read.
 */
public final class Tables {

    // raw 5: map item name | tip text | tile | cap | gain
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static int[] bin5Column2, bin5Column3, bin5Column4;

    // raw 3: level mission type | kill target | world
    public static int[] bin3Column2;

    // raw 1: achievement name | condition | reward | parameters
    public static int[] bin1Column3, bin1Column4, bin1Column5, bin1Column6, bin1Column7, bin1Column8, bin1Column9,
            bin1Column10, bin1Column11, bin1Column12, bin1Column13, bin1Column14, bin1Column15, bin1Column16;

    // raw 6: mission name | time min | time max | stat min | stat max | combo min | combo max | ... | group | ...
    public static int[] bin6Column7, bin6Column8, bin6Column10, bin6Column11, bin6Column12;
    public static String[] bin6Column9;
}
