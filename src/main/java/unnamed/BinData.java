/*
 * Base for binary resource containers, with a factory that reads a leading type byte from a
 * resource and builds the matching subclass. Subclasses answer image, size, drawing and sub-stream
 * requests through the abstract methods; originX and originY default to 0, and load sets
 * resourceName before the subclass reads its header.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public abstract class BinData
{
    protected int originX;
    protected int originY;
    public Image image;
    protected String resourceName;

    public BinData()
    {
        originX = 0;
        originY = 0;
    }

    /**
     * Opens /filename and dispatches on the first byte: types 0 and 2 load using index, while 1, 3
     * and 5 read only a header. resourceName is set first because subclasses such as
     * NumberedBinData build further resource names from it. An unlisted type byte returns null, as
     * does any exception, including a missing resource.
     */
    public static BinData load(String filename, int index)
    {
        BinData result = null;

        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(filename).toString()));
            byte type = stream.readByte();

            switch (type) {
                case 0:
                    SpriteBank bin = new SpriteBank();
                    bin.resourceName = filename;
                    bin.loadBin(stream, index);
                    result = bin;
                    break;
                case 1:
                    NumberedBinData binData = new NumberedBinData();
                    binData.resourceName = filename;
                    binData.readHeader(stream);
                    result = binData;
                    break;
                case 2:
                    FrameTable frameTable = new FrameTable();
                    frameTable.resourceName = filename;
                    frameTable.loadBin(stream, index);
                    result = frameTable;
                    break;
                case 3:
                    BinFile binFile = new BinFile();
                    binFile.resourceName = filename;
                    binFile.readHeader(stream);
                    result = binFile;
                    break;
                case 5:
                    PageIndex pageIndex = new PageIndex();
                    pageIndex.resourceName = filename;
                    pageIndex.readHeader(stream);
                    result = pageIndex;
            }

            stream.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Default for containers without a selectable index.
     */
    public int getCurrentIndex()
    {
        return 0;
    }

    public abstract void unload(boolean arg);
    public abstract void release();

    public abstract Image getFrameImage(int frameIndex, byte channel);

    public abstract Image getFrameImageAt(int frameIndex, byte channel, int stateIndex);

    public abstract Image getTileImage(int tileIndex);

    public abstract int getWidth(int tileIndex);

    public abstract int getHeight(int tileIndex);

    public abstract void drawFrame(int x, int y, int anchor);

    public abstract void drawFrameAt(int x, int y, int anchor, int transform);

    public abstract DataInputStream openStream(int fileIndex);

    public abstract int getOffset(int fileIndex);

    public abstract byte[] getData();
}
