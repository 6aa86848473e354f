/*
 * Copies a square width×width ARGB image into a static buffer padded by one pixel on every side,
 * and marks outline pixels next to each nonzero source pixel. The neighbours marked depend on
 * outlineMode.
 */
package unnamed;

public final class OutlineRenderer
{
    OutlineRenderer()
    {
    }

    public static void drawOutline(int[] source, int width, int outlineMode)
    {
        // The buffer is sized from the first call's width only, so later calls must pass the same
        // width.
        if(pixels == null)
        {
            stride = width + 2;
            pixels = new int[stride * stride];
        }
        for(int i = 0; i < pixels.length; i++) { pixels[i] = 0; }

        int offs = 0;
        int index = stride + 1;
        for(int i = 0; i < width; i++)
        {
            for(int p = 0; p < width; p++)
            {
                if(source[offs + p] == 0) { continue; }
                int curIdx = index + p;
                pixels[curIdx] = source[offs + p];
                // Mode 4 marks the four edge neighbours; modes 0–3 each mark one diagonal:
                // down-right, down-left, up-left and up-right in that order.
                if(outlineMode == 4)
                {
                    paintOutlinePixel(curIdx - 1);
                    paintOutlinePixel(curIdx + 1);
                    paintOutlinePixel(curIdx - stride);
                    paintOutlinePixel(curIdx + stride);
                }
                else if(outlineMode == 0)
                {
                    paintOutlinePixel(curIdx + stride + 1);
                }
                else if(outlineMode == 1)
                {
                    paintOutlinePixel(curIdx + stride - 1);
                }
                else if(outlineMode == 2)
                {
                    paintOutlinePixel(curIdx - stride - 1);
                }
                else if(outlineMode == 3)
                {
                    paintOutlinePixel(curIdx - stride + 1);
                }
            }
            offs += width;
            index += stride;
        }
    }

    private static void paintOutlinePixel(int idx)
    {
        // Only buffer pixels with zero alpha are marked, so the outline never covers opaque pixels
        // already copied, though a source pixel copied later overwrites it.
        if((pixels[idx] & 0xff000000) == 0) { pixels[idx] = outlineColor; }
    }

    public static int pixels[];
    public static int stride;
    /**
     * -16777216 is 0xFF000000, opaque black.
     */
    private static int outlineColor = -16777216;
}
