/*
 * Checks that each resource file the game reads loads through the game's own readers and holds
 * what the code indexes. Every test first waits until GameScreen reaches state 4, the first state
 * a fresh start settles in. The tile test draws every tile onto an off-screen image on the paint
 * thread and gathers all faults in one StringBuffer, so a single run lists every bad tile. The
 * other tests assert bank sizes, sequence frame counts, font glyphs for every text table, sine
 * values and standalone PNGs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Every resource file the game opens, loaded through the game's own reading code, holding the entries, frames and
 * tiles the code asks for.
 */
@RunWith(MidletRunner.class)
public class ResourcesTest {
    /** image bank, images the code indexes (the highest index asked for, plus one) */
    private static final Object[][] BANKS = {
        {"uipic", 22}, {"uipic1", 159}, {"teach", 78}, {"load", 8}, {"npc00", 72}, {"npc08", 18}, {"npc27", 3},
        {"npc32", 17}, {"map00", 6}, {"map01", 8}, {"map02", 2}, {"map03", 1},
    };
    /**
     * Each index is walked tile by tile in the draw test and also loaded with BinData.load(name,
     * 0) to find where its ids end.
     */
    private static final String[] INDEXES = {
        "uidata", "npcdata", "skilldata", "bossdata", "organdata", "cjdata", "enemydata", "baozhadata",
    };
    /** tile index, its base tile, the least frame count, the sequences drawn through it (first, last pairs) */
    private static final Object[][] SEQUENCES = {
        {"npcdata", 0, 1, new int[] {152, 157, 171, 171, 174, 174, 176, 176}},
        {"skilldata", 0, 11, new int[] {148, 151}},
        {"uidata", 85, 1, new int[] {189, 192}},
        {"enemydata", 0, 1, new int[] {1, 84}},
        {"enemydata", 0, 2, new int[] {85, 85}},
        {"bossdata", 0, 6, new int[] {136, 136}},
        {"bossdata", 0, 16, new int[] {142, 142}},
        {"bossdata", 0, 9, new int[] {143, 143}},
        {"bossdata", 0, 1, new int[] {0, 0, 2, 3, 85, 92, 94, 108, 110, 118, 122, 130, 133, 133, 135, 135, 137, 141}},
        {"organdata", 0, 6, new int[] {179, 179}},
        {"organdata", 0, 1, new int[] {184, 187}},
        {"cjdata", 0, 1, new int[] {144, 147}},
        {"baozhadata", 0, 1, new int[] {0, 0}},
    };

    /**
     * Reports the bank last handed out only if it came back without an image; a null bank means
     * nothing was fetched, so nothing is recorded.
     */
    private static void imageFound(BinData bank, StringBuffer missing) {
        if (bank != null && bank.image == null) {
            missing.append(" image ").append(bank.getCurrentIndex());
        }
    }

    /**
     * Runs before every test, so no resource is read before the game has reached screen state 4.
     */
    @Before
    public void loaded() throws InterruptedException {
        Phone.waitScreen(4);
    }

    @Test
    public void eachImageBankHoldsEveryImageTheCodeIndexes() {
        for (int b = 0; b < BANKS.length; b++) {
            String name = (String) BANKS[b][0];
            // The count is one past the highest index, so uipic with 22 checks index 21.
            int last = ((Integer) BANKS[b][1]).intValue() - 1;
            BinData bank = BinData.load(name, -1);
            assertNotNull(name, bank);
            assertNotNull(name + " " + last, bank.getTileImage(last));
            assertTrue(name + " " + last, bank.getWidth(last) > 0);
        }
    }

    @Test
    public void everyTileOfEachIndexDrawsFromImagesThatExist() throws Exception {
        final StringBuffer missing = new StringBuffer();
        final BinData[] lastBank = new BinData[1];
        // Each fetch checks the bank fetched just before it, so every bank used in one draw is
        // checked; the last one is checked after the draw returns.
        final BinProvider banks = new BinProvider() {
            public BinData getBin(int type, int bank) {
                imageFound(lastBank[0], missing);
                lastBank[0] = GameController.cursor.getBin(type, bank);
                return lastBank[0];
            }
        };
        // 240 by 320, so drawing at 120, 160 lands in its centre.
        final Image screen = Image.createImage(240, 320);
        // Runs between frames because GameCanvas.graphics is shared with the game's painting; it
        // is set here and cleared to null at the end.
        Phone.onPaintThread(new Runnable() {
            public void run() {
                GameCanvas.graphics = screen.getGraphics();
                for (int i = 0; i < INDEXES.length; i++) {
                    TileCache tiles = new TileCache(banks, INDEXES[i], 1);
                    BinData index = BinData.load(INDEXES[i], 0);
                    // Ids are walked from 0 up to the first one with a negative offset, so any id
                    // after a gap is never drawn.
                    for (int id = 0; index.getOffset(id) >= 0; id++) {
                        int before = missing.length();
                        // Cleared so a tile that fetches no bank cannot report the previous tile's
                        // bank.
                        lastBank[0] = null;
                        tiles.getTile(id);
                        try {
                            tiles.draw(120, 160, 0);
                            imageFound(lastBank[0], missing);
                        } catch (RuntimeException e) {
                            // The exception is recorded, not thrown, so the remaining tiles are
                            // still checked.
                            missing.append(' ').append(e);
                        }
                        // A location is appended only when this tile added a fault.
                        if (missing.length() > before) {
                            missing.append(" in ").append(INDEXES[i]).append(" tile ").append(id).append(';');
                        }
                    }
                }
                GameCanvas.graphics = null;
            }
        });
        // An empty string means no tile reported a missing image or an exception.
        assertEquals("", missing.toString());
    }

    @Test
    public void theTilesAndSequenceFramesTheCodeAsksForExist() {
        BinData seqData = BinData.load("seqdata", -1);
        // seqdata must have an entry for each id from 0 to 192.
        for (int id = 0; id < 193; id++) {
            assertTrue("seq " + id, seqData.getOffset(id) >= 0);
        }
        for (int s = 0; s < SEQUENCES.length; s++) {
            TileCache tiles = new TileCache(null, (String) SEQUENCES[s][0], 1);
            int[] ranges = (int[]) SEQUENCES[s][3];
            // Ranges are inclusive pairs: npcdata's {152, 157, 171, 171, ...} covers 152 to 157,
            // then 171 alone.
            for (int r = 0; r < ranges.length; r += 2) {
                for (int id = ranges[r]; id <= ranges[r + 1]; id++) {
                    Animation anim = new Animation(tiles, id, ((Integer) SEQUENCES[s][1]).intValue());
                    anim.load(seqData.getData(), seqData.getOffset(id));
                    // For skilldata, sequences 148 to 151 must each have at least 11 frames.
                    assertTrue("seq " + id, anim.getFrameCount() >= ((Integer) SEQUENCES[s][2]).intValue());
                    // frameIndex is set directly to step through every frame, each needing a
                    // positive tile width.
                    for (anim.frameIndex = 0; anim.frameIndex < anim.getFrameCount(); anim.frameIndex++) {
                        assertTrue("seq " + id + " frame " + anim.frameIndex, anim.getTileWidth() > 0);
                    }
                }
            }
        }
        int[] uiTiles = {32, 140, 33, 84};
        TileCache uiData = new TileCache(null, "uidata", 1);
        for (int i = 0; i < uiTiles.length; i++) {
            uiData.getTile(uiTiles[i]);
            assertTrue("uidata " + uiTiles[i], uiData.getWidth() > 0);
        }
        int[] npcTiles = {0, 4, 8, 140, 146};
        TileCache npcData = new TileCache(null, "npcdata", 1);
        for (int i = 0; i < npcTiles.length; i++) {
            npcData.getTile(npcTiles[i]);
            assertTrue("npcdata " + npcTiles[i], npcData.getWidth() > 0);
        }
    }

    @Test
    public void theFontHasAGlyphForEveryCharacterOfTheTextTables() {
        CharMap font = TextBox.font;
        assertTrue(font.cacheValid);
        assertEquals(12, font.glyphSize);
        StringBuffer text = new StringBuffer("挑战任务未开放杀敌数:最大连击获得星级同时击杀积分0123456789/");
        // Thirteen text tables, streams 0 to 12, each needing at least one line.
        for (int n = 0; n <= 12; n++) {
            TextBox table = new TextBox();
            table.loadText(GameScreen.resources.openStream(n));
            assertTrue("raw " + n, table.lineCount > 0);
            for (int i = 0; i < table.lineCount; i++) {
                text.append(table.getLine(i));
            }
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            assertTrue("glyph " + c, font.indexOf(c) >= 0);
            // Each advance must be between 1 and glyphSize, which is 12.
            assertTrue("advance " + c, font.lookup(c) > 0 && font.lookup(c) <= font.glyphSize);
        }
    }

    @Test
    public void theSineTableAndTheLooseImagesLoad() throws Exception {
        // The asserts take the argument in degrees and 1024 as one: sin(30) is half of 1024, 512,
        // and sin(330) is -512.
        assertEquals(0, GameCanvas.sin(0));
        assertEquals(512, GameCanvas.sin(30));
        assertEquals(1024, GameCanvas.sin(89));
        assertEquals(1024, GameCanvas.cos(0));
        assertEquals(512, GameCanvas.sin(150));
        assertEquals(-512, GameCanvas.sin(330));
        assertEquals(-512, GameCanvas.cos(120));
        assertEquals(512, GameCanvas.cos(300));
        assertNotNull(ImageHolder.loadImage("0"));
        assertNotNull(ImageHolder.loadImage("1"));
        String[] names = {"/tip.png", "/tip2.png", "/dx.png", "/copyright.png"};
        for (int i = 0; i < names.length; i++) {
            assertNotNull(names[i], Image.createImage(names[i]));
        }
        // Nineteen images, /moregame/0.png to /moregame/18.png.
        for (int i = 0; i < 19; i++) {
            assertNotNull("moregame " + i, Image.createImage("/moregame/" + i + ".png"));
        }
    }
}
