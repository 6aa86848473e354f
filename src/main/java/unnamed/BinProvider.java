/*
 * Supplies a BinData chosen by type code and sub-index.
 */
package unnamed;

public interface BinProvider
{
    BinData getBin(int binType, int subIndex);
}
