/*
 * Recolours an ARGB pixel buffer in place as a vertical gradient: opaque pixels take the current
 * row colour, transparent ones become 0, and each row steps every colour channel by 8.
 */
package unnamed;

public final class ColorCycler {
   private static int counter;

   static {
      counter = 0;
      System.currentTimeMillis();
   }

   ColorCycler() {
   }

   private static int adjustChannel(int color, int shift, boolean brighten) {
      int channel = color >> shift & 255;
      if (brighten) {
         // A step that would leave 0-255 is skipped, so 250 stays 250.
         channel += channel + 8 <= 255 ? 8 : 0;
      } else {
         channel -= channel < 8 ? 0 : 8;
      }

      return channel << shift;
   }

   private static boolean hasBit(int flags, int mask) {
      return (flags & mask) != 0;
   }

   public static void cycleColors(int[] pixels, int width, int height, int color, int flags) {
      int rowStart = 0;
      int rowColor = color;
      // Flag 4096 moves the turning row one step per call through the shared counter; otherwise it
      // is the row just above the middle.
      int flipRow = hasBit(flags, 4096) ? counter++ % height : (height >> 1) - 1;
      boolean brighten = !hasBit(flags, 1) && !hasBit(flags, 4);

      for(int row = 0; row < height; rowStart += width) {
         for(int col = 0; col < width; ++col) {
            pixels[rowStart + col] = (pixels[rowStart + col] & -16777216) == 0 ? 0 : rowColor;
         }

         rowColor = rowColor & -16777216 | adjustChannel(rowColor, 16, brighten) | adjustChannel(rowColor, 8, brighten) | adjustChannel(rowColor, 0, brighten);
         if (hasBit(flags, 4096) || hasBit(flags, 4) || hasBit(flags, 8)) {
            brighten = row == flipRow ? !brighten : brighten;
         }

         ++row;
      }

   }
}
