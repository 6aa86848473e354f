/*
 * Each test loads small fixtures or builds byte streams by hand and asserts exact sizes, pixels,
 * strings and frame numbers. Tests that draw run on the paint thread, with GameCanvas.graphics
 * pointed at an off-screen image and set back to null afterwards. lines reads a text entry through
 * TextBox, pixel reads one ARGB value, and trickle splits reads into small pieces.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The data layer on small files made for it (src/test/resources/testdata): the containers BinData.load reads, the
 * text tables, the image styles, sequence timing, sprite placement and text wrapping that the screens rest on.
 */
@RunWith(MidletRunner.class)
public class DataLayerTest {
    private static String[] lines(BinData file, int entry) {
        // Parses one entry as TextBox text and returns its lines in order, for comparing whole
        // arrays.
        TextBox box = new TextBox();
        box.loadText(file.openStream(entry));
        String[] lines = new String[box.lineCount];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = box.getLine(i);
        }
        return lines;
    }

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        // One pixel with a scanlength of 1 comes back as 0xAARRGGBB, so alpha can be taken with
        // >>> 24.
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    @Test
    public void readsAnImageBankAndATextTableBackThroughBinDataLoad() {
        // The second argument differs between the two loads; the asserts pin which subclass each
        // call returns.
        BinData bank = BinData.load("testdata/bank", -1);
        assertTrue(bank instanceof SpriteBank);
        Image image = bank.getTileImage(1);
        assertEquals(4, image.getWidth());
        assertEquals(1, image.getHeight());
        // Pixel (3, 0) of tile 1 is opaque red.
        assertEquals(0xffff0000, pixel(image, 3, 0));
        assertEquals(5, bank.getTileImage(2).getHeight());
        assertEquals(1, bank.getWidth(2));
        assertEquals(5, bank.getHeight(2));

        BinData text = BinData.load("testdata/text", 0);
        assertTrue(text instanceof BinFile);
        assertArrayEquals(new String[] {"炸弹人", "星之精灵"}, lines(text, 0));
        // An empty middle line is kept as an empty string, not dropped.
        assertArrayEquals(new String[] {"你好", "", "炸开砖块"}, lines(text, 1));
    }

    /** A stream that hands over at most three bytes a read and reports none ready. */
    private static DataInputStream trickle(InputStream in) {
        return new DataInputStream(new FilterInputStream(in) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each read at 3 bytes and reporting 0 available makes readers loop until
                // they have the full length.
                return super.read(b, off, Math.min(len, 3));
            }

            public int available() {
                return 0;
            }
        });
    }

    @Test
    public void streamsThatDeliverTheirBytesAFewAtATimeAreReadWhole() throws IOException {
        TextBox box = new TextBox();
        box.loadText(trickle(BinData.load("testdata/text", 0).openStream(0)));
        assertEquals("星之精灵", box.getLine(1));

        FrameTable frames = new FrameTable();
        // The last five bytes are expected back as the frame data, with width 4 and height 1.
        frames.loadBin(trickle(new ByteArrayInputStream(new byte[] {0, 0, 2, 0, 0, 0, 0, 4, 1, 0, 0, 0, 5, 9, 8, 7, 6, 5})), 1);
        assertArrayEquals(new byte[] {9, 8, 7, 6, 5}, frames.data);
        assertEquals(4, frames.getWidth(0));
        assertEquals(1, frames.getHeight(0));

        SoundClip clip = new SoundClip(trickle(new ByteArrayInputStream(new byte[] {1, 10, 20, 30, 40, 50})));
        assertArrayEquals(new byte[] {10, 20, 30, 40, 50}, clip.data);
    }

    @Test
    public void aNumberedFileOpensEachEntryFromItsOwnFileNamedWithThreeDigits() {
        // Entries are fetched by number; entries 7 and 42 each hold one line.
        BinData numbered = BinData.load("testdata/num", 0);
        assertTrue(numbered instanceof NumberedBinData);
        assertArrayEquals(new String[] {"第七"}, lines(numbered, 7));
        assertArrayEquals(new String[] {"第四十二"}, lines(numbered, 42));
    }

    @Test
    public void styleMinusOneKeepsTheColoursHundredGreysOthersRecolourAndTheCacheKeepsThemApart() {
        BinData bank = BinData.load("testdata/bank", 2);
        // The second round reads the same frames again, so cached images for styles -1, 100, 1 and
        // 2 must stay apart and not return the first one cached.
        for (int round = 0; round < 2; round++) {
            assertEquals(0xff002a3c, pixel(bank.getFrameImage(0, (byte) -1), 1, 2));
            assertEquals(0xff1f1f1f, pixel(bank.getFrameImage(0, (byte) 100), 1, 2));
            assertEquals(0xffffffff, pixel(bank.getFrameImage(0, (byte) 1), 1, 2));
            // Style 1 leaves the transparent pixel (0, 0) at alpha 0.
            assertEquals(0, pixel(bank.getFrameImage(0, (byte) 1), 0, 0) >>> 24);
            assertEquals(0xff400078, pixel(bank.getFrameImage(0, (byte) 2), 1, 2));
            // A third argument of 50 gives alpha 0x7f, about half, with the colour unchanged.
            assertEquals(0x7f002a3c, pixel(bank.getFrameImageAt(0, (byte) -1, 50), 1, 2));
            assertEquals(4, bank.getTileImage(1).getWidth());
            assertEquals(5, bank.getTileImage(2).getHeight());
        }
    }

    @Test
    public void aSequenceShowsEachFrameItsTimePlusOneTicksAndLoops() {
        BinData pages = BinData.load("testdata/pages", 0);
        // getOffset returns -1 past the last page and for a negative index.
        assertEquals(-1, pages.getOffset(2));
        assertEquals(-1, pages.getOffset(-1));
        Animation anim = new Animation(new TileCache(null, "testdata/pages", 1), 1, 0);
        anim.load(pages.getData(), pages.getOffset(1));
        assertEquals(3, anim.getFrameCount());
        // Frame 1 stays for three ticks and frame 2 for two, then the sequence wraps to 0 and on
        // to 1; isFinished is true only at tick 4, the last tick of the last frame.
        int[] expected = {1, 1, 1, 2, 2, 0, 1};
        for (int i = 0; i < expected.length; i++) {
            anim.nextFrame();
            assertEquals("tick " + i, expected[i], anim.frameIndex);
            assertEquals("tick " + i, i == 4, anim.isFinished());
        }
    }

    @Test
    public void aSpriteStandsOnItsPivotAndMirrorsAroundIt() throws Exception {
        BinProvider banks = new BinProvider() {
            public BinData getBin(int type, int bank) {
                // Every request returns the same test bank, whatever the type or bank number.
                return BinData.load("testdata/bank", -1);
            }
        };
        final Animation anim = new Animation(new TileCache(banks, "testdata/pages", 4), 1, 0);
        BinData pages = BinData.load("testdata/pages", 0);
        anim.load(pages.getData(), pages.getOffset(1));
        final Image screen = Image.createImage(40, 40);
        Phone.onPaintThread(new Runnable() {
            public void run() {
                GameCanvas.graphics = screen.getGraphics();
                anim.draw(20, 20, 0, 0, 0);
                // Drawn 10 px lower with 2 as the fourth argument; the asserts show it mirrored
                // about x 20.
                anim.draw(20, 30, 0, 2, 0);
                GameCanvas.graphics = null;
            }
        });
        // frame 0 moves tile 0 by (1,-1); the tile's pivot (2,4) stands on (x,y); its part is 1 px right in the box
        for (int x = 14; x < 26; x++) {
            // Unmirrored red spans x 20 to 23 on row 15; mirrored it spans 16 to 19 on row 25, the
            // same four pixels reflected about x 20.
            assertEquals("x " + x, x >= 20 && x <= 23, pixel(screen, x, 15) == 0xffff0000);
            assertEquals("mirrored x " + x, x >= 16 && x <= 19, pixel(screen, x, 25) == 0xffff0000);
        }
        // Row 16 is clear, so the part is one pixel tall.
        assertFalse(pixel(screen, 20, 16) == 0xffff0000);
    }

    @Test
    public void textWrapsWithinItsWidthAndAtTheDelimiterWithoutLosingCharacters() throws Exception {
        // Waits for screen state 4 before using the game's fonts.
        Phone.waitScreen(4);
        String first = "炸开砖块获得道具，消灭敌人收集星之碎片，完成挑战任务。";
        String second = "在道具商店购买道具。";
        for (int pass = 0; pass < 2; pass++) {
            boolean charMap = pass == 1;
            // Pass 0 measures with the platform font and pass 1 with the game's character map;
            // both must fit within 141 px.
            String[] wrapped = TextBox.wrapText(first + "\n" + second, null, 141, charMap);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < wrapped.length; i++) {
                int width = charMap ? 0 : GameCanvas.font.stringWidth(wrapped[i]);
                for (int c = 0; charMap && c < wrapped[i].length(); c++) {
                    width += TextBox.font.lookup(wrapped[i].charAt(c));
                }
                assertTrue(wrapped[i] + " " + width, width <= 141 && width > 0);
                joined.append(wrapped[i]);
            }
            // The joined lines equal the input without the newline, so no characters are lost, and
            // the second sentence starts its own line.
            assertEquals(first + second, joined.toString());
            assertEquals(second, wrapped[wrapped.length - 1]);
        }
    }

    @Test
    public void textInTheGamesOwnFontLeavesTheBackgroundBetweenItsStrokes() throws Exception {
        Phone.waitScreen(4);
        final Image screen = Image.createImage(40, 16);
        Phone.onPaintThread(new Runnable() {
            public void run() {
                GameCanvas.graphics = screen.getGraphics();
                GameCanvas.graphics.setColor(0xff0000);
                TextBox.drawFontString("炸弹", 2, 2, 20, true);
                GameCanvas.graphics = null;
            }
        });
        int strokes = 0;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 40; x++) {
                int p = pixel(screen, x, y);
                // A fresh mutable image is white, so any other colour would mean blending or a
                // filled background behind the glyphs.
                assertTrue(x + "," + y + " " + Integer.toHexString(p), p == 0xffffffff || p == 0xffff0000);
                strokes += p == 0xffff0000 ? 1 : 0;
            }
        }
        // More than 20 red pixels shows that the glyphs were actually drawn.
        assertTrue(strokes > 20);
    }
}
