package unnamed;

/**
 * Shop, level, achievement and mission tables, filled by GameScreen.loadStep.
 */
public final class GameData {

    // raw 4: shop item name | description | price
    public static String[] itemNames;
    /**
     * Indexed like itemNames; the three item arrays run in parallel.
     */
    public static String[] itemDescriptions;
    public static int[] itemPrices;

    // raw 3: per level
    public static int[] missionTypeByLevel;
    /**
     * Indexed by level, in step with missionTypeByLevel.
     */
    public static int[] killTargets;

    // raw 1: per achievement
    public static String[] achievementNames;
    public static String[] achievementConditions;
    public static int[] achievementRewards;

    // raw 6: per mission type
    public static String[] missionNames;
    /**
     * Each Min and Max pair holds a range per mission type, indexed like missionNames.
     */
    public static int[] timeLimitMin;
    public static int[] timeLimitMax;
    public static int[] statTargetMin;
    public static int[] statTargetMax;
    public static int[] comboTargetMin;
    public static int[] comboTargetMax;
}
