/*
 * Global settings: debug and cheat switches and a wide character width of 18.
 */
package unnamed;

public final class GameConfig {
    public static boolean debugMode = false;

    static {
        Runtime.getRuntime().totalMemory();
    }
    public static int wideCharWidth = 18;
    public static boolean cheatsEnabled = false;

}
