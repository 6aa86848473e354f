/*
 * Maps characters to glyph widths: keys holds sorted characters, widths the matching widths, and a
 * one-entry memo answers repeated lookups of one character.
 */
package unnamed;

public final class CharMap
{
  public char[]  keys;
  public short[]  widths;
  public int[]    cache;
  private char    lastKey;
  private int     lastIndex;
  public byte[][] table;
  public byte     defaultWidth;
  public int      glyphSize;
  public boolean  fixedWidth;
  public boolean  cacheValid = false;
  
  /**
   * Binary search over ascending keys; a miss returns -(insertion point + 1), e.g. -3 between
   * keys[1] and keys[2].
   */
  public final int indexOf(char c)
  {
    int i = 0;
    
    if (c != lastKey)
    {
      char[] keys = this.keys;
      int low = 0, high = keys.length - 1;
      while (low <= high)
      {
        int mid = (low + high) >> 1;
        if (keys[mid] < c) low = mid + 1;
        else if (keys[mid] > c) high = mid - 1;
        else
        {
          lastKey = c;
          lastIndex = mid;
          return mid;
        }
      }
      i = -(low + 1);
    }
    else i = lastIndex;
    
    lastKey = c;
    lastIndex = i;
    return i;
  }
  
  public final int lookup(char c)
  {
    if (fixedWidth) return defaultWidth;
    // Absent characters get width 0; the second indexOf call hits the memo.
    return 0 > indexOf(c) ? 0 :widths[indexOf(c)];
  }

}
