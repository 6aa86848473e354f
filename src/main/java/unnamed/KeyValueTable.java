/*
 * Holds either parallel key and value arrays (mode 1) or a single default value (mode 2); mode
 * records which constructor built it.
 */
package unnamed;

public final class KeyValueTable {
    public KeyValueTable(int[] keys, int[] values) {
        mode = 1;
        this.keys = keys;
        this.values = values;
    }

    public KeyValueTable(int defaultValue) {
        mode = 2;
        this.defaultValue = defaultValue;
    }

    public int defaultValue;
    public int[] keys;
    public int[] values;
    public int mode = -1;
}
