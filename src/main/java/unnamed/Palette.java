/*
 * Holds two shared RGB colours, pure red and pure green.
 */
package unnamed;

public final class Palette {
    public static final int[] colors = new int[] {0xff0000, 0x00ff00};
}
