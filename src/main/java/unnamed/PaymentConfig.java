/*
 * Holds static data for the purchasable items and the listed games; the item arrays are parallel
 * and indexed 0 to itemCount-1.
 */
package unnamed;

public final class PaymentConfig {
    public static final boolean mockPayment = false;
    /**
     * Must match the length of each item array below, here four.
     */
    public static int itemCount = 4;
    // 0 activation, 1 no skill cooldown, 2 star shards, 3 revive
    public static boolean[] oneTimeItems = { true, true, false, false };
    public static String[] itemIds = { "001", "002", "003", "004" };
    public static String[] itemNames = { "激活游戏", "技能无冷却", "星之碎片", "原地复活" };
    public static String[] itemDescriptions = { "激活正版游戏，开启全部关卡并获得星之碎片×500",
            "永久取消技能的冷却时间", "获得星之碎片×50000", "在原地复活并继续本关游戏" };
    /**
     * Prices follow the order of itemIds; their unit is not given here.
     */
    public static int[] itemPrices = { 4, 2, 2, 1 };
    public static String serviceUrl = "";
    public static String serviceKey = "";
    /**
     * Each game has a one-entry title row and a three-line description at the same outer index.
     */
    public static String[][] gameTitles = { { "极速狂飙" }, { "快乐消除" }, { "勇者传说" } };
    public static String[][] gameDescriptions = {
            { "驾驶赛车穿越城市街道", "躲避障碍，收集氮气加速", "挑战你的极限速度！" },
            { "交换相邻的宝石", "三个相同即可消除", "连锁消除得分翻倍！" },
            { "化身勇者踏上冒险之旅", "打败魔王，拯救公主", "丰富装备任你收集！" } };
}
