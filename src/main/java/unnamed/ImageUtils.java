/*
 * Static drawing helpers for the MIDP Graphics object held by GameCanvas. They cover anchored
 * image drawing, drawing of transformed whole images or image regions, alpha scaling and
 * recolouring of decoded PNGs, and filling rectangles with a translucent colour. Anchor arguments
 * use the Graphics bit values 0x01 HCENTER, 0x02 VCENTER, 0x08 RIGHT and 0x20 BOTTOM, and the
 * image helpers turn anchored points into top-left ones before drawing. drawClippedTransformed and
 * drawTransformed work out where a whole transformed image must sit, then pass it to
 * drawRotatedImage or to the bank's drawFrameAt. The translucent fill keeps a five-slot cache of
 * 30x30 images in static fields, and initSlots must allocate those fields before drawTiledClip is
 * called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtils {
    // Cached 30x30 fill images
    private static Image[] slotImages = null;
    // Pixel buffer used to build a fill image
    private static int[] pixelBuffer = null;
    // Color of each cached fill
    private static int[] slotColors = null;
    // Alpha percent of each cached fill
    private static int[] slotAlphas = null;
    // Slot drawn by drawTiledClip
    private static int drawSlot = -1;
    // Slot built by rebuildSlot
    private static int buildSlot = -1;
    // Next slot to overwrite when no slot is free
    private static int nextSlot = 0;

    static {
        byte[] palette = {0, 0, 0, 0, 0, 0, 1, 0, 1, 2, 0, 1, 2, 0, 2, 3, 0, 2, 4, 1, 3, 5, 1, 4, 5, 1, 4, 6, 1, 5, 7, 1, 5,
                8, 2, 6, 8, 2, 7, 9, 2, 7, 10, 2, 8, 11, 3, 9, 12, 3, 9, 12, 4, 8, 13, 4, 8, 14, 4, 8, 15, 4, 8, 16, 5,
                8, 16, 5, 8, 17, 5, 8, 18, 5, 8, 19, 6, 7, 20, 6, 7, 20, 6, 7, 21, 6, 7, 22, 7, 7, 23, 7, 7, 24, 7, 7,
                25, 7, 7, 25, 8, 6, 26, 8, 6, 27, 8, 6, 28, 8, 6, 29, 9, 6, 29, 9, 6, 30, 9, 6, 31, 9, 6, 32, 10, 5, 33,
                10, 5, 33, 10, 5, 34, 11, 5, 35, 11, 5, 36, 11, 5, 37, 11, 5, 37, 12, 5, 38, 12, 4, 39, 12, 4, 40, 12,
                4, 41, 13, 4, 41, 13, 4, 42, 13, 4, 43, 13, 4, 44, 14, 4, 45, 14, 3, 45, 14, 3, 46, 14, 3, 47, 15, 3,
                48, 15, 3, 49, 15, 3, 50, 15, 3, 50, 16, 3, 51, 16, 2, 52, 16, 2, 53, 16, 2, 54, 17, 2, 54, 17, 2, 55,
                17, 2, 56, 17, 2, 57, 18, 1, 58, 18, 1, 58, 18, 1, 59, 18, 1, 60, 19, 1, 61, 19, 1, 62, 19, 1, 63, 20,
                0, 63, 21, 0, 63, 21, 0, 63, 22, 0, 63, 22, 0, 63, 23, 0, 63, 24, 0, 63, 24, 0, 63, 25, 0, 63, 25, 0,
                63, 26, 0, 63, 26, 0, 63, 27, 0, 63, 27, 0, 63, 28, 0, 63, 28, 0, 63, 29, 0, 63, 29, 0, 63, 30, 0, 63,
                30, 0, 63, 31, 0, 63, 31, 0, 63, 32, 0, 63, 32, 0, 63, 33, 0, 63, 33, 0, 63, 34, 0, 63, 34, 0, 63, 35,
                0, 63, 35, 0, 63, 36, 0, 63, 36, 0, 63, 37, 0, 63, 38, 0, 63, 38, 0, 63, 39, 0, 63, 39, 0, 63, 40, 0,
                63, 40, 0, 63, 41, 0, 63, 41, 0, 63, 42, 0, 63, 42, 0, 63, 43, 0, 63, 43, 0, 63, 44, 0, 63, 44, 0, 63,
                45, 0, 63, 45, 0, 63, 46, 0, 63, 46, 0, 63, 47, 0, 63, 47, 0, 63, 48, 0, 63, 48, 0, 63, 49, 0, 63, 49,
                0, 63, 50, 0, 63, 50, 0, 63, 51, 0, 63, 52, 0, 63, 52, 0, 63, 52, 0, 63, 52, 0, 63, 52, 0, 63, 53, 0,
                63, 53, 0, 63, 53, 0, 63, 53, 0, 63, 54, 0, 63, 54, 0, 63, 54, 0, 63, 54, 0, 63, 54, 0, 63, 55, 0, 63,
                55, 0, 63, 55, 0, 63, 55, 0, 63, 56, 0, 63, 56, 0, 63, 56, 0, 63, 56, 0, 63, 57, 0, 63, 57, 0, 63, 57,
                0, 63, 57, 0, 63, 57, 0, 63, 58, 0, 63, 58, 0, 63, 58, 0, 63, 58, 0, 63, 59, 0, 63, 59, 0, 63, 59, 0,
                63, 59, 0, 63, 60, 0, 63, 60, 0, 63, 60, 0, 63, 60, 0, 63, 60, 0, 63, 61, 0, 63, 61, 0, 63, 61, 0, 63,
                61, 0, 63, 62, 0, 63, 62, 0, 63, 62, 0, 63, 62, 0, 63, 63, 0, 63, 63, 1, 63, 63, 2, 63, 63, 3, 63, 63,
                4, 63, 63, 5, 63, 63, 6, 63, 63, 7, 63, 63, 8, 63, 63, 9, 63, 63, 10, 63, 63, 10, 63, 63, 11, 63, 63,
                12, 63, 63, 13, 63, 63, 14, 63, 63, 15, 63, 63, 16, 63, 63, 17, 63, 63, 18, 63, 63, 19, 63, 63, 20, 63,
                63, 21, 63, 63, 21, 63, 63, 22, 63, 63, 23, 63, 63, 24, 63, 63, 25, 63, 63, 26, 63, 63, 27, 63, 63, 28,
                63, 63, 29, 63, 63, 30, 63, 63, 31, 63, 63, 31, 63, 63, 32, 63, 63, 33, 63, 63, 34, 63, 63, 35, 63, 63,
                36, 63, 63, 37, 63, 63, 38, 63, 63, 39, 63, 63, 40, 63, 63, 41, 63, 63, 42, 63, 63, 42, 63, 63, 43, 63,
                63, 44, 63, 63, 45, 63, 63, 46, 63, 63, 47, 63, 63, 48, 63, 63, 49, 63, 63, 50, 63, 63, 51, 63, 63, 52,
                63, 63, 52, 63, 63, 53, 63, 63, 54, 63, 63, 55, 63, 63, 56, 63, 63, 57, 63, 63, 58, 63, 63, 59, 63, 63,
                60, 63, 63, 61, 63, 63, 62, 63, 63, 63};
    }

    /**
     * Helper to draw an image with alignment.
     */
    public static void drawAligned(Image img, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
        // Converts the anchored point to the top-left corner of a width x height region. The four
        // tests are independent, so RIGHT together with HCENTER subtracts both the width and half
        // the width. Example: width 40 with anchor 0x01 gives drawX = x - 20.
        int drawX = x;
        int drawY = y;
        if ((anchor & 0x08) == 0x08) {
            drawX = x - width;
        }
        if ((anchor & 0x20) == 0x20) {
            drawY = y - height;
        }
        if ((anchor & 0x01) == 0x01) {
            drawX -= width >> 1;
        }
        if ((anchor & 0x02) == 0x02) {
            drawY -= height >> 1;
        }
        GameCanvas.drawImageClipped(img, drawX, drawY, srcX, srcY, width, height);
    }

    // Draws a region of a transformed image, clipped to that region.
    public static void drawClippedTransformed(Image src, int x, int y, int srcX, int srcY, int width, int height, int anchor, int transform) {
        // Saves the caller's clip so it can be put back after the temporary clipRect below narrows
        // it.
        int originalClipX = GameCanvas.graphics.getClipX();
        int originalClipY = GameCanvas.graphics.getClipY();
        int originalClipWidth = GameCanvas.graphics.getClipWidth();
        int originalClipHeight = GameCanvas.graphics.getClipHeight();
        // tmpX and tmpY are where the whole untransformed image's top-left must go so that its
        // srcX, srcY region lands at x, y. The cases below redo this for each transform's flipped
        // or rotated layout.
        int tmpX = x - srcX;
        int tmpY = y - srcY;
        int imgWidth = src.getWidth();
        int imgHeight = src.getHeight();
        boolean rotated = false;
        switch (transform) {
            case 1:
                // Vertical flip: the region's rows now start at imgHeight - srcY - height in the
                // flipped image. Example: imgHeight 100, srcY 10, height 20 and y 50 give tmpY =
                // -20, so flipped rows 70 to 90 cover screen rows 50 to 70.
                tmpY = y + height + srcY - imgHeight;
                break;
            case 2:
                // Horizontal flip, with the same reasoning applied along x.
                tmpX = x + width + srcX - imgWidth;
                break;
            case 3:
                // Both axes are flipped, so both corrections apply.
                tmpX = x + width + srcX - imgWidth;
                tmpY = y + height + srcY - imgHeight;
                break;
            case 4:
                // Transforms 4 to 7 exchange the axes, so the source y offset moves the image
                // along screen x and the source x offset moves it along screen y.
                tmpX = x - srcY;
                tmpY = y - srcX;
                rotated = true;
                break;
            case 5:
                tmpX = x + height + srcY - imgHeight;
                tmpY = y - srcX;
                rotated = true;
                break;
            case 6:
                tmpX = x - srcY;
                tmpY = y + srcX + width - imgWidth;
                rotated = true;
                break;
            case 7:
                tmpX = x + height + srcY - imgHeight;
                tmpY = y + width + srcX - imgWidth;
                rotated = true;
                break;
        }
        // transforms 4 to 7 swap width and height
        if (rotated) {
            int tmpWidth = width;
            width = height;
            height = tmpWidth;
        }
        // The clip origin and the image position shift by the same amount. Here RIGHT takes
        // precedence over HCENTER and BOTTOM over VCENTER, unlike in drawAligned, where both would
        // apply.
        if ((anchor & 0x08) == 0x08) {
            x -= width;
            tmpX -= width;
        } else if ((anchor & 0x01) == 0x01) {
            x -= width >> 1;
            tmpX -= width >> 1;
        }
        if ((anchor & 0x20) == 0x20) {
            y -= height;
            tmpY -= height;
        } else if ((anchor & 0x02) == 0x02) {
            y -= height >> 1;
            tmpY -= height >> 1;
        }
        // clipRect intersects the existing clip, so nothing is drawn outside the area the caller
        // already allowed. Anchor 0x14 contains none of the bits drawRotatedImage tests, so the
        // precomputed top-left is used unchanged.
        GameCanvas.graphics.clipRect(x, y, width, height);
        drawRotatedImage(src, tmpX, tmpY, 0x14, transform);
        // Restores the saved clip; without this, later drawing would stay confined to this region.
        GameCanvas.graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }

    /**
     * Draws the current frame of a bank, combining the frame's own transform with an outer transform.
     */
    public static void drawTransformed(BinData frames, int offsetX, int offsetY, int x, int y, int width, int height, int frameTransform, int transform) {
        // Untransformed placement: the frame sits at its offset inside a box at x, y whose size is
        // width x height.
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        // The frame size is read at the bank's current index, so the frame must already have been
        // fetched, which sets that index, before this call.
        int frameHeight = frames.getHeight(frames.getCurrentIndex());
        int frameWidth = frames.getWidth(frames.getCurrentIndex());
        // Frame transforms 4 to 7 exchange the axes, so the placement below uses the frame's
        // on-screen size.
        switch (frameTransform) {
            case 4:
            case 5:
            case 6:
            case 7:
                int tmp = frameHeight;
                frameHeight = frameWidth;
                frameWidth = tmp;
                break;
        }
        int realTransformFlag;
        // Composes the two transforms through the table below. 0 is the identity, so if either
        // operand is 0 the result is the other one. Applying the same flip twice cancels out:
        // frameTransform 1 with transform 1 gives 0, and 4 with 4 also gives 0. Values outside 1
        // to 7 reach the default branches, which simply add the two numbers.
        if (frameTransform == 0) {
            realTransformFlag = transform;
        } else if (transform == 0) {
            realTransformFlag = frameTransform;
        } else {
            switch (frameTransform) {
                case 1:
                    switch (transform) {
                        case 1:
                            realTransformFlag = 0;
                            break;
                        case 2:
                            realTransformFlag = 3;
                            break;
                        case 3:
                            realTransformFlag = 2;
                            break;
                        case 4:
                            realTransformFlag = 5;
                            break;
                        case 5:
                            realTransformFlag = 4;
                            break;
                        case 6:
                            realTransformFlag = 7;
                            break;
                        case 7:
                            realTransformFlag = 6;
                            break;
                        default:
                            realTransformFlag = frameTransform + transform;
                            break;
                    }
                    break;
                case 2:
                    switch (transform) {
                        case 1:
                            realTransformFlag = 3;
                            break;
                        case 2:
                            realTransformFlag = 0;
                            break;
                        case 3:
                            realTransformFlag = 1;
                            break;
                        case 4:
                            realTransformFlag = 6;
                            break;
                        case 5:
                            realTransformFlag = 7;
                            break;
                        case 6:
                            realTransformFlag = 4;
                            break;
                        case 7:
                            realTransformFlag = 5;
                            break;
                        default:
                            realTransformFlag = frameTransform + transform;
                            break;
                    }
                    break;
                case 3:
                    switch (transform) {
                        case 1:
                            realTransformFlag = 2;
                            break;
                        case 2:
                            realTransformFlag = 1;
                            break;
                        case 3:
                            realTransformFlag = 0;
                            break;
                        case 4:
                            realTransformFlag = 7;
                            break;
                        case 5:
                            realTransformFlag = 6;
                            break;
                        case 6:
                            realTransformFlag = 5;
                            break;
                        case 7:
                            realTransformFlag = 4;
                            break;
                        default:
                            realTransformFlag = frameTransform + transform;
                            break;
                    }
                    break;
                case 4:
                    switch (transform) {
                        case 1:
                            realTransformFlag = 6;
                            break;
                        case 2:
                            realTransformFlag = 5;
                            break;
                        case 3:
                            realTransformFlag = 7;
                            break;
                        case 4:
                            realTransformFlag = 0;
                            break;
                        case 5:
                            realTransformFlag = 2;
                            break;
                        case 6:
                            realTransformFlag = 1;
                            break;
                        case 7:
                            realTransformFlag = 3;
                            break;
                        default:
                            realTransformFlag = frameTransform + transform;
                            break;
                    }
                    break;
                case 5:
                    switch (transform) {
                        case 1:
                            realTransformFlag = 7;
                            break;
                        case 2:
                            realTransformFlag = 4;
                            break;
                        case 3:
                            realTransformFlag = 6;
                            break;
                        case 4:
                            realTransformFlag = 1;
                            break;
                        case 5:
                            realTransformFlag = 3;
                            break;
                        case 6:
                            realTransformFlag = 0;
                            break;
                        case 7:
                            realTransformFlag = 2;
                            break;
                        default:
                            realTransformFlag = frameTransform + transform;
                            break;
                    }
                    break;
                case 6:
                    switch (transform) {
                        case 1:
                            realTransformFlag = 4;
                            break;
                        case 2:
                            realTransformFlag = 7;
                            break;
                        case 3:
                            realTransformFlag = 5;
                            break;
                        case 4:
                            realTransformFlag = 2;
                            break;
                        case 5:
                            realTransformFlag = 0;
                            break;
                        case 6:
                            realTransformFlag = 3;
                            break;
                        case 7:
                            realTransformFlag = 1;
                            break;
                        default:
                            realTransformFlag = frameTransform + transform;
                            break;
                    }
                    break;
                case 7:
                    switch (transform) {
                        case 1:
                            realTransformFlag = 5;
                            break;
                        case 2:
                            realTransformFlag = 6;
                            break;
                        case 3:
                            realTransformFlag = 4;
                            break;
                        case 4:
                            realTransformFlag = 3;
                            break;
                        case 5:
                            realTransformFlag = 1;
                            break;
                        case 6:
                            realTransformFlag = 2;
                            break;
                        case 7:
                            realTransformFlag = 0;
                            break;
                        default:
                            realTransformFlag = frameTransform + transform;
                            break;
                    }
                    break;
                default:
                    realTransformFlag = frameTransform + transform;
                    break;
            }
        }
        // Mirrors or rotates the frame's offset inside the box to follow the outer transform, and
        // transform 0 keeps the plain position. Example: transform 2 with x 0, width 100, offsetX
        // 10 and frameWidth 20 gives drawX 70, so the frame's right edge sits 10 pixels from the
        // box's right edge. Cases 4 to 7 swap the roles of offsetX and offsetY.
        switch (transform) {
            case 1:
                drawY = y + height - offsetY - frameHeight;
                break;
            case 2:
                drawX = x + width - offsetX - frameWidth;
                break;
            case 3:
                drawX = x + width - offsetX - frameWidth;
                drawY = y + height - offsetY - frameHeight;
                break;
            case 4:
                drawX = x + offsetY;
                drawY = y + offsetX;
                break;
            case 5:
                drawX = x + height - offsetY - frameHeight;
                drawY = y + offsetX;
                break;
            case 6:
                drawX = x + offsetY;
                drawY = y + width - frameWidth - offsetX;
                break;
            case 7:
                drawX = x + height - offsetY - frameHeight;
                drawY = y + width - offsetX - frameWidth;
                break;
        }
        // The bank draws the image from its last fetch at the computed top-left, using the
        // combined transform.
        frames.drawFrameAt(drawX, drawY, 0x14, realTransformFlag);
    }

    /**
     * Draws the whole image with a transform. The anchored point is first turned into a top-left
     * corner using the image's on-screen size, which is height x width for transforms 4 to 7.
     * Transform 0 goes straight to Graphics.drawImage, and any other transform goes through
     * GameCanvas.drawSprite.
     */
    public static void drawRotatedImage(Image img, int x, int y, int anchor, int transform) {
        int originalWidth = img.getWidth();
        int originalHeight = img.getHeight();
        if (transform == 4 || transform == 7 || transform == 6 || transform == 5) {
            int tmp = originalWidth;
            originalWidth = originalHeight;
            originalHeight = tmp;
        }
        // As in drawAligned, the four anchor tests are independent of each other.
        if ((anchor & 0x08) == 0x08) {
            x -= originalWidth;
        }
        if ((anchor & 0x20) == 0x20) {
            y -= originalHeight;
        }
        if ((anchor & 0x01) == 0x01) {
            x -= originalWidth >> 1;
        }
        if ((anchor & 0x02) == 0x02) {
            y -= originalHeight >> 1;
        }
        if (transform == 0) {
            GameCanvas.graphics.drawImage(img, x, y, 0x14);
            return;
        }
        GameCanvas.drawSprite(img, x, y, transform);
    }

    // Returns a copy of the image with its alpha scaled to the given percent.
    public static Image withAlpha(Image sourceImage, int alpha) {
        if (sourceImage == null) {
            return null;
        }
        if (alpha < 0) {
            alpha = 0;
        }
        if (alpha > 100) {
            alpha = 100;
        }
        try {
            int width = sourceImage.getWidth();
            int height = sourceImage.getHeight();
            int[] rgbData = new int[width * height];
            sourceImage.getRGB(rgbData, 0, width, 0, 0, width, height);
            // Only pixels with a nonzero alpha are rescaled, so fully transparent pixels stay as
            // they are. Example: an alpha byte of 255 at 50 percent becomes 255 * 50 / 100 = 127,
            // and 0 percent makes every pixel fully transparent.
            for (int i = 0; i < rgbData.length; i++) {
                if (rgbData[i] >>> 24 != 0) {
                    int tmp = rgbData[i] >>> 24;
                    rgbData[i] = rgbData[i] & 0xFFFFFF;
                    rgbData[i] |= tmp * alpha / 100 << 24;
                }
            }
            return Image.createRGBImage(rgbData, width, height, true);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("create rgb img error : ").append(ex.getMessage()).toString());
            return null;
        }
    }

    // Decodes a PNG as a greyscale copy.
    public static Image decode(byte[] png) {
        return recolor(png, 0, null, null, 0);
    }

    // Decodes a PNG, replacing each colour from[k] with to[k].
    public static Image decodeRecolored(byte[] png, int[] from, int[] to) {
        return recolor(png, 1, from, to, 0);
    }

    /**
     * Single-colour form: from and to are wrapped in one-element arrays.
     */
    public static Image decodeRecolored(byte[] png, int from, int to) {
        return recolor(png, 1, new int[]{from}, new int[]{to}, 0);
    }

    // Decodes a PNG, painting every visible pixel in the given colour.
    public static Image decodeTinted(byte[] png, int color) {
        return recolor(png, 2, null, null, color);
    }

    /**
     * Decodes the PNG and rewrites every pixel in one pass according to mode: 0 is greyscale, 1 is
     * colour replacement and anything else is tint. It then builds a new image with alpha
     * processing on. Data that Image.createImage cannot decode raises an exception to the caller.
     */
    private static Image recolor(byte[] png, int mode, int[] from, int[] to, int color) {
        Image img = Image.createImage(png, 0, png.length);
        int width = img.getWidth();
        int height = img.getHeight();
        int[] rgbData = new int[width * height];
        img.getRGB(rgbData, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgbData.length; i++) {
            // Alpha and colour are kept apart so that each mode changes only the RGB bits and
            // keeps the pixel's original transparency.
            int alpha = rgbData[i] & 0xFF000000;
            int rgb = rgbData[i] & 0xFFFFFF;
            if (mode == 0) {
                // Weighted sum with weights of 30, 59 and 11 percent. Example: pure red 0xFF0000
                // gives 255 * 30 / 100 = 76, so the pixel becomes 0x4C4C4C with its alpha kept.
                int grey = ((rgb >> 16) * 30 + (rgb >> 8 & 0xFF) * 59 + (rgb & 0xFF) * 11) / 100;
                rgbData[i] = alpha | grey << 16 | grey << 8 | grey;
            } else if (mode == 1) {
                // Matches on the exact 24-bit colour and ignores alpha. The first matching entry
                // wins, and unmatched pixels are left unchanged. to needs at least as many entries
                // as from.
                for (int k = 0; k < from.length; k++) {
                    if (rgb == from[k]) {
                        rgbData[i] = alpha | to[k];
                        break;
                    }
                }
            } else if (alpha != 0) {
                // Tint mode leaves fully transparent pixels alone and paints every other pixel in
                // color, keeping its alpha.
                rgbData[i] = alpha | color;
            }
        }
        return Image.createRGBImage(rgbData, width, height, true);
    }

    // Some caching methods.
    public static void initSlots() {
        // Allocation happens only once; later calls keep the existing buffer and the cached
        // images. 900 ints hold one 30x30 image.
        if (pixelBuffer == null) {
            pixelBuffer = new int[900];
        }
        if (slotImages == null) {
            slotImages = new Image[5];
            slotColors = new int[5];
            slotAlphas = new int[5];
        }
    }

    /**
     * Fills the shared buffer with the colour and alpha stored for buildSlot and turns it into
     * that slot's image, so buildSlot and its colour and alpha must be set first.
     */
    private static void rebuildSlot() {
        for (int i = 0; i < pixelBuffer.length; i++) {
            // The percent is scaled to a byte: 50 gives 50 * 255 / 100 = 127, so the top byte is
            // 0x7F. The colour is ORed in unchanged, so it is expected to fit in 24 bits.
            pixelBuffer[i] = slotColors[buildSlot] | slotAlphas[buildSlot] * 255 / 100 << 24;
        }
        try {
            slotImages[buildSlot] = Image.createRGBImage(pixelBuffer, 30, 30, true);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("create rgb img error : ").append(ex.getMessage()).toString());
        }
    }

    /**
     * Fills a rectangle with a translucent colour by tiling a cached 30x30 image inside a clip.
     * initSlots must have run first, because the slot arrays are read here.
     */
    public static void drawTiledClip(int x, int y, int width, int height, int color, int alpha) {
        // Alpha is clamped to the range 10 to 100 before the lookup, so cached alphas always lie
        // in that range.
        if (alpha < 10) {
            alpha = 10;
        }
        if (alpha > 100) {
            alpha = 100;
        }
        boolean found = false;
        if (color != buildSlot || alpha != drawSlot) {
            // Looks for a slot that was already built for this colour and alpha; a hit needs no
            // new image.
            for (int i = 0; i < 5 && !found; i++) {
                if (slotColors[i] == color && slotAlphas[i] == alpha) {
                    drawSlot = i;
                    buildSlot = i;
                    found = true;
                }
            }
            if (!found) {
                boolean freeSlot = false;
                // Otherwise the first slot whose colour is -1 counts as free, and it is filled and
                // built.
                for (int i = 0; i < 5; i++) {
                    if (slotColors[i] == -1) {
                        slotAlphas[i] = alpha;
                        slotColors[i] = color;
                        drawSlot = i;
                        buildSlot = i;
                        rebuildSlot();
                        freeSlot = true;
                        break;
                    }
                }
                if (!freeSlot) {
                    // With no free slot, slots are overwritten in round-robin order through
                    // nextSlot, cycling from 0 to 4 no matter how recently a slot was used.
                    slotAlphas[nextSlot] = alpha;
                    slotColors[nextSlot] = color;
                    drawSlot = nextSlot;
                    buildSlot = nextSlot;
                    rebuildSlot();
                    nextSlot = ++nextSlot % 5;
                }
            }
        }
        // Sets the clip rather than intersecting it, so the tiles stay inside the rectangle even
        // where the last row or column overshoots it.
        GameCanvas.graphics.setClip(x, y, width, height);
        // Tile counts: width 75 gives 75 / 30 = 2, which the next test raises to 3, covering 90
        // pixels that the clip trims to 75. Width 0 stays 0 here and is forced to one tile below.
        int xCount = width / 30;
        if (xCount % 30 != 0) {
            xCount++;
        }
        int yCount = height / 30;
        if (yCount % 30 != 0) {
            yCount++;
        }
        if (xCount <= 0) {
            xCount = 1;
        }
        if (yCount <= 0) {
            yCount = 1;
        }
        for (int i = 0; i < xCount; i++) {
            for (int j = 0; j < yCount; j++) {
                GameCanvas.graphics.drawImage(slotImages[drawSlot], x + i * 30, y + j * 30, 0x14);
            }
        }
        // The clip is reset to a fixed 240x320 rectangle, not to the caller's earlier clip.
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    // Draws a string with a black outline.
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int color, int shadowColor) {
        // Four black copies, each offset diagonally by one pixel, form the outline. The main copy
        // is drawn last in color so it covers the outline's centre.
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(0);
        g.drawString(s, x - 1, y + 1, anchor);
        g.setColor(0);
        g.drawString(s, x + 1, y - 1, anchor);
        g.setColor(0);
        g.drawString(s, x - 1, y - 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
