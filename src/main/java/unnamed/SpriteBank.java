/*
 * Holds a bank of PNG images packed into one byte array with an offset table, and decodes them on
 * demand into Images that can be plain, greyscaled, recoloured or alpha-scaled. loadBin reads the
 * table and data, and initArrays sets up a cache of count slots. Each fetch goes through
 * fetchImage, which looks up an id, style and alpha key, decodes on a miss through createImage,
 * and evicts the least recently used slot. The fetched image is kept in the inherited image field,
 * which drawFrame and drawFrameAt draw, while currentIndex records the last requested id for size
 * queries.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class SpriteBank extends BinData {
   protected byte[] data;
   private int[] offsets;
   protected boolean ready = false;
   protected boolean singleImage = false;
   private int currentIndex = 0;
   protected short count = 0;
   private Image[] images;
   private short[] indices;
   private short[] lruOrder;
   private byte[] styles;
   private int[] alphas;

   protected SpriteBank() {
   }

   /**
    * Stream layout: an unsigned byte originX, then an unsigned short from which originX is
    * subtracted to give originY, the number of offsets, then originY ints, then the data. There
    * are originY - 1 entries, because the last offset marks the end of the data. A negative
    * amountOfImages makes the cache as large as the entry count. Example: originX 3 and a short of
    * 13 give 10 offsets and 9 entries.
    */
   protected void loadBin(DataInputStream stream, int amountOfImages) throws IOException {
      this.count = (short)amountOfImages;
      this.originX = stream.readUnsignedByte();
      this.originY = stream.readUnsignedShort() - this.originX;
      if (this.count < 0) {
         this.count = (short)(this.originY - 1);
      }

      this.offsets = new int[this.originY];

      for(int t = 0; t < this.originY; ++t) {
         // Each offset is corrected by originX times its position, and each data byte below has
         // originX subtracted; both steps are needed before the offsets or the PNG bytes are
         // usable.
         this.offsets[t] = stream.readInt() - this.originX * t;
      }

      // The last offset is the total data length, so readFully throws if the stream is shorter
      // than that.
      this.data = new byte[this.offsets[this.originY - 1]];
      stream.readFully(this.data);

      for(int t = 0; t < this.data.length; ++t) {
         this.data[t] -= this.originX;
      }

      this.initArrays();
      System.out.println(new StringBuffer().append("Load Bin ").append(this.resourceName).append(" OK!").toString());
   }

   /**
    * After the cache is released and the data dropped, every fetch returns null until loadBin runs
    * again, because createImage catches the resulting exception.
    */
   public final void unload(boolean arg) {
      this.release();
      this.data = null;
      this.offsets = null;
   }

   protected final void initArrays() {
      // A count of 0 leaves the cache arrays unallocated, and fetchImage then decodes every
      // request anew.
      if (this.count > 0) {
         this.images = new Image[this.count];
         this.indices = new short[this.count];
         this.lruOrder = new short[this.count];
         this.styles = new byte[this.count];
         this.alphas = new int[this.count];
         this.release();
      }
   }

   public final void release() {
      this.image = null;

      // Empties every slot: an id and style of -1 match no request, alpha goes back to 100, and
      // lruOrder becomes 0, 1, 2 and so on, so slot 0 is evicted first.
      for(short i = 0; i < this.count; ++i) {
         this.indices[i] = -1;
         this.lruOrder[i] = i;
         this.styles[i] = -1;
         this.alphas[i] = 100;
         this.images[i] = null;
      }
   }

   public Image getTileImage(int id) {
      this.currentIndex = id;
      return this.fetchImage(id, (byte)-1, 100);
   }

   public final Image getFrameImage(int imgID, byte imgType) {
      this.currentIndex = imgID;
      return this.getFrameImageAt(imgID, imgType, 100);
   }

   public final Image getFrameImageAt(int imgID, byte imgType, int imgAlpha) {
      this.currentIndex = imgID;
      return this.fetchImage(imgID, imgType, imgAlpha);
   }

   protected Image fetchImage(int imgID, byte imgType, int imgAlpha) {
      this.currentIndex = imgID;
      // A single-image bank maps every id to 0, though currentIndex keeps the requested id.
      if (this.singleImage) {
         imgID = 0;
      }

      this.image = null;
      if (this.count > 0) {
         int requestedId = imgID;
         short index = 0;

         short lruIndex;
         while(true) {
            if (index >= this.count) {
               // not cached: replace the least recently used slot
               lruIndex = 0;

               for(short i = 0; i < this.count; ++i) {
                  if (this.lruOrder[i] == 0) {
                     lruIndex = i;
                     break;
                  }
               }

               this.images[lruIndex] = this.createImage(requestedId, imgType, imgAlpha);
               this.indices[lruIndex] = (short)requestedId;
               this.styles[lruIndex] = imgType;
               this.alphas[lruIndex] = imgAlpha;
               break;
            }

            if (this.indices[index] == requestedId && this.styles[index] == imgType && this.alphas[index] == imgAlpha) {
               lruIndex = index;
               break;
            }

            ++index;
         }

         // Moves the slot to the newest rank, count, and shifts every rank above its old one down
         // by one, so the ranks stay a permutation of 0 to count - 1. Example: ranks [0, 1, 2]
         // with a hit on slot 0 become [2, 0, 1], so slot 1 is evicted next.
         short oldOrder = this.lruOrder[lruIndex];
         this.lruOrder[lruIndex] = this.count;

         for(short i = 0; i < this.count; ++i) {
            if (this.lruOrder[i] > oldOrder) {
               --this.lruOrder[i];
            }
         }

         this.image = this.images[lruIndex];
      } else {
         this.image = this.createImage(imgID, imgType, imgAlpha);
      }

      return this.image;
   }

   private Image createImage(int imgID, byte imgType, int imgAlpha) {
      Image img = null;

      try {
         // An entry spans offsets[id] to offsets[id + 1]. An id outside the table throws, and the
         // outer catch logs it, giving null.
         int start = this.singleImage ? 0 : this.offsets[imgID];
         int len;
         if ((len = this.singleImage ? this.data.length : this.offsets[imgID + 1] - this.offsets[imgID]) == 0) {
            return null;
         }

         // A negative type decodes the PNG plainly, and 100 means greyscale. Any other value
         // indexes GameScreen.colorStyles, whose mode chooses between replacing pure black with
         // defaultValue, replacing key colours with values, or tinting.
         if (imgType < 0) {
            img = Image.createImage(this.data, start, len);
         } else {
            try {
               byte[] temp = new byte[len];
               System.arraycopy(this.data, start, temp, 0, len);
               if (imgType == 100) {
                  img = ImageUtils.decode(temp);
               } else {
                  switch(GameScreen.colorStyles[imgType].mode) {
                  case 0:
                     img = ImageUtils.decodeRecolored(temp, 0, GameScreen.colorStyles[imgType].defaultValue);
                     break;
                  case 1:
                     img = ImageUtils.decodeRecolored(temp, GameScreen.colorStyles[imgType].keys, GameScreen.colorStyles[imgType].values);
                     break;
                  case 2:
                     img = ImageUtils.decodeTinted(temp, GameScreen.colorStyles[imgType].defaultValue);
                  }
               }
            } catch (Exception ex) {
               // If decoding fails, the plain image is fetched through the cache instead, and the
               // alpha step is skipped.
               return this.getTileImage(imgID);
            }
         }

         if (imgAlpha != 100) {
            img = ImageUtils.withAlpha(img, imgAlpha);
         }
      } catch (Exception ex) {
         Animation.logTagged(new StringBuffer().append("ERR ").append(this.resourceName).toString(), new StringBuffer().append("createRawTemp @ ").append(imgID).toString());
      }

      return img;
   }

   // big-endian int at byte 16 of the entry (the PNG's IHDR width)
   public int getWidth(int imgID) {
      // originY - 1 is the entry count, so an id at or past the last entry gives 0.
      if (imgID >= this.originY - 1) {
         return 0;
      } else {
         int offset = this.offsets[imgID];
         return (255 & this.data[offset + 16]) << 24 | (255 & this.data[offset + 16 + 1]) << 16 | (255 & this.data[offset + 16 + 2]) << 8 | 255 & this.data[offset + 16 + 3];
      }
   }

   // big-endian int at byte 20 of the entry (the PNG's IHDR height)
   public int getHeight(int imgID) {
      if (imgID >= this.originY - 1) {
         return 0;
      } else {
         int offset = this.offsets[imgID];
         return (255 & this.data[offset + 20]) << 24 | (255 & this.data[offset + 20 + 1]) << 16 | (255 & this.data[offset + 20 + 2]) << 8 | 255 & this.data[offset + 20 + 3];
      }
   }

   public void drawFrame(int x, int y, int anchor) {
      // Draws whatever the last fetch produced; if there was no fetch or it failed, nothing is
      // drawn.
      if (this.image != null) {
         GameCanvas.graphics.drawImage(this.image, x, y, anchor);
      }
   }

   public void drawFrameAt(int x, int y, int anchor, int transform) {
      if (this.image != null) {
         ImageUtils.drawRotatedImage(this.image, x, y, anchor, transform);
      }
   }

   public final int getCurrentIndex() {
      return this.currentIndex;
   }

   public final DataInputStream openStream(int index) {
      return null;
   }

   public final int getOffset(int index) {
      return 0;
   }

   public final byte[] getData() {
      return null;
   }
}
