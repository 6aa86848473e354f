/*
 * Loads text as a line count, one length per line and a UTF-8 block, rewraps it to a pixel width,
 * then draws it each frame and moves its scroll position from key presses. loadText must run
 * first; setText or initText then joins the loaded lines, wraps them with wrapText or, when a
 * colour tag marker is given, wrapWithTags, and replaces lines and lineCount with the wrapped
 * pieces. drawLines reads the wrapped lines, the box size and the scroll state in topLine or
 * scrollOffset. It draws through GameCanvas.graphics with the device font or the static CharMap,
 * and updates the scroll state from GameCanvas key fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 
 * This class is responsible for loading the game text, wrapping it and drawing it, optionally with colour tags and scrolling.
 *
 */
public final class TextBox
{
  /**
   * After setText this is the number of wrapped pieces.
   */
  public int lineCount;
  String[] lines;
  
  /**
   * Starting colour for every draw and the scroll bar colour.
   */
  public int textColor;
  
  public int boxWidth;
  public int boxHeight;
  /**
   * First visible line in modes 2 and 3; the key handling keeps it at 0 or above.
   */
  public int topLine;
  /**
   * Pixel shift of the text in mode 1; kept at 0 or below, 0 showing the top.
   */
  int scrollOffset;
  
  public static CharMap font;
  
  public int scrollBarWidth = 10;  //how fat the scroll bar is
  
  /**
   * Marker that starts a colour tag; null turns off tag handling in both wrapping and drawing.
   */
  private String colorTag;
  private boolean shortTags;
  
  //colour state while drawing tagged text
  private int currentColor, previousColor;
  
  /**
   * Reads an unsigned short count, one unsigned byte length per line, an int byte count and that
   * many UTF-8 bytes, then cuts the decoded text into lines; box size and scroll state are reset
   * to 0 afterwards, even when reading fails.
   */
  public final void loadText(DataInputStream stream)
  {
    try
    {
      this.lineCount = stream.readUnsignedShort();
      System.out.println("lines = " + this.lineCount);
      
      int[] lineOffsets = new int[this.lineCount + 1];
      for (int i = 1; i <= this.lineCount; i++)
      {
        lineOffsets[i] = stream.readUnsignedByte() + lineOffsets[i - 1];
      }
      
      byte[] containerByte = new byte[stream.readInt()];
      stream.readFully(containerByte, 0, containerByte.length);
      
      String totalString = new String(containerByte, 0, containerByte.length, "UTF-8");
      
      this.lines = new String[lineCount];
      for(int i = 0; i<lineCount; i++)
      {
        this.lines[i] = totalString.substring(lineOffsets[i], lineOffsets[i+1]);
      }
      
      Animation.logTagged("Load", "Text File End, Lines = "+lineCount);
      System.gc();
    }
    catch (Exception e)
    {
      Animation.logTagged("setText", "setText error!");
      e.printStackTrace();
    }
    this.boxWidth = 0;
    this.topLine = this.boxWidth;
    this.scrollOffset = 0;
    this.boxHeight = this.boxWidth;
  }
  
  /**
   * Draws at (43, 68), anchored top-left, with the device font, 5 pixels of spacing, vertical
   * centring, tags not interpreted, in page mode 3.
   */
  public final void drawText(int x, int y, int anchor, boolean useCharMap, int lineSpacing)
  {
    drawLines(43, 68, Graphics.TOP | Graphics.LEFT, false, 5, false, false, 3, null);
  }
  
  //length of a colour tag: the tag marker plus its colour digits
  private int tagLength()
  {
    // For a one-character marker this is 3 with short tags and 7 with long ones; colorTag must be
    // non-null.
    return this.colorTag.length() + (this.shortTags ? 2 : 6);
  }
  
  
  
  /**
   * Wraps the loaded text to w by h with newline as delimiter and no colour tags, keeping each
   * original line break.
   */
  public final void initText(int w, int h)
  {    
    String delimiter = "\n";
    setText(w, h, delimiter, null, true, true);
  }
  
  /**
   * Needs lines from a completed loadText or an earlier setText. Calling it again rejoins already
   * wrapped pieces, so with keepDelimiters the earlier wraps become hard breaks.
   */
  public final void setText(int width, int height, String delimiter, String colorTag, boolean shortTags, boolean keepDelimiters)
  {
    this.boxWidth = width;
    this.boxHeight = height;
    
    String wholetext = "";
    int i;
    for(i = 0; i<lineCount; i++)
    {
      wholetext = wholetext + lines[i];
      if(keepDelimiters && i!=lineCount -1)
        wholetext = wholetext + delimiter;
    }

    for(i = 0; i<lines.length; i++)
    {
      lines[i] = null;
    }
    lines = null;
    
    this.shortTags = shortTags;
    this.colorTag = colorTag;
    // Both wrappers measure with the device font; with a marker, tags are passed over instead of
    // counted as width.
    if(colorTag == null) lines = wrapText(wholetext, delimiter, width, false);
    else lines = wrapWithTags(wholetext, delimiter, width, false);
    lineCount = lines.length;
  }
  
  /**
   * Works like wrapText, but each colour tag it meets is stepped over whole, tagLength characters
   * at once, so tags add no width.
   */
  private String[] wrapWithTags(String text, String delim, int wrapWidth, boolean useCharMap)
  {
    Vector vWrappedLines = new Vector();

    int strLen = text.length();
    int delimLen = delim.length();
    int tagLength = tagLength();
    int lastDelim = 0;
    int nextDelim = 0;
    int nextTag = 0;

    //if there was no string, return a single empty string
    if (strLen == 0)
    {
            vWrappedLines.addElement(text);
    }

    //wrap the string...
    while (nextDelim < strLen)  //as long as nextDelim has not hit the end of the string
    {
            //first find the end of the current "line"
            nextDelim = text.indexOf(delim, lastDelim);
            if (nextDelim == -1) nextDelim = strLen; //if there are no more lines, set the "end" to the end of the string

            nextTag = text.indexOf(colorTag, lastDelim);
            if (nextTag == -1) nextTag = strLen; //if there are no more tags

            boolean atEndOfString = false;  //this keeps track of whether we've gone to the end of this "line" with our fitting
            while (!atEndOfString)
            {
                    int currentWidth = 0;
                    int nextLimit = lastDelim;
                    while (currentWidth < wrapWidth && nextLimit < nextDelim)
                    {
                            if (nextLimit < nextTag)
                            {
                                    currentWidth += charWidth(text.charAt(nextLimit), useCharMap);
                                    nextLimit++;
                            }
                            else //now we're in a tag: fast-forward
                            {
                                    // The tag is passed without measuring, and the search moves on
                                    // to the next tag after it.
                                    nextLimit += tagLength;
                                    nextTag = text.indexOf(colorTag, nextLimit);
                                    if (nextTag == -1) nextTag = strLen;
                            }
                    }
                    if (nextLimit == nextDelim && currentWidth <= wrapWidth) atEndOfString = true;
                    else if (currentWidth > wrapWidth) nextLimit--;
                    vWrappedLines.addElement(text.substring(lastDelim, nextLimit));
                    if(atEndOfString && nextLimit<strLen)
                    {
                      nextLimit += delimLen;
                    }
                    lastDelim = nextLimit; //the next piece starts where this one ended
            }
    }


    String[] wrappedString = new String[vWrappedLines.size()];
    for (int i = 0; i < wrappedString.length; i++)
    {
            wrappedString[i] = (String)vWrappedLines.elementAt(i);
    }
    return wrappedString;
  }

  /**
   * Splits only at delimiters, with no width limit; a trailing delimiter adds an empty last line.
   */
  public static String[] splitLines(String text, String delim)
  {
    //use a vector to hold the strings as they are created
    Vector vWrappedLines = new Vector();

    //use the standard delimiter ("\n") if no delimiter was passed in
    if (delim == null) delim = "\n";

    int strLen = text.length();
    int delimLen = delim.length();
    int currDelim = 0;
    int lastDelim = 0;

    //if there was no string, return a single empty string
    if (strLen == 0)
    {
            vWrappedLines.addElement(text);
    }

    //break string into lines
    while (currDelim < strLen)  //as long as currDelim has not hit the end of the string
    {
            //first find the next delimiter
            currDelim = text.indexOf(delim, lastDelim);
            if (currDelim == -1) currDelim = strLen; //if no delimiter was found, set to end of string

            //split at the delimiter
            vWrappedLines.addElement(text.substring(lastDelim, currDelim));

            //next line starts at the last delimiter plus its length
            lastDelim = currDelim + delimLen;
    }

    String[] lines = new String[vWrappedLines.size()];
    for (int i = 0; i < lines.length; i++)
    {
            lines[i] = (String)vWrappedLines.elementAt(i);
    }
    return lines;
  }

  /**
   * Cuts each delimiter-separated paragraph into pieces no wider than wrapWidth pixels, breaking
   * at any character rather than at spaces. Empty paragraphs and a trailing delimiter yield empty
   * pieces. No single character may be wider than wrapWidth, since each piece must take at least
   * one character to move on.
   */
  public static String[] wrapText(String text, String delim, int wrapWidth, boolean useCharMap)
  {
    Vector vWrappedLines = new Vector();

    if (delim == null) delim = "\n";

    int strLen = text.length();
    int delimLen = delim.length();
    int lastDelim = 0;
    int nextDelim = 0;

    //if there was no string, return a single empty string
    if (strLen == 0)
    {
            vWrappedLines.addElement(text);
    }

    //wrap the string...
    while (nextDelim < strLen)  //as long as nextDelim has not hit the end of the string
    {
            //first find the end of the current "line"
            nextDelim = text.indexOf(delim, lastDelim);
            if (nextDelim == -1) nextDelim = strLen; //if there are no more lines, set the "end" to the end of the string

            boolean atEndOfString = false;  //this keeps track of whether we've gone to the end of this "line" with our fitting
            while (!atEndOfString)
            {
                    int currentWidth = 0;
                    int nextLimit;
                    for (nextLimit = lastDelim; currentWidth < wrapWidth && nextLimit < nextDelim; nextLimit++)
                    {
                            currentWidth += charWidth(text.charAt(nextLimit), useCharMap);
                    }
                    // With 4 pixel characters and wrapWidth 10, abcdef adds a, b, c to 12, steps
                    // back to 2 and yields ab, then cd, then ef ends at 8 and closes the
                    // paragraph. A width exactly equal to the limit keeps the last character.
                    if (nextLimit == nextDelim && currentWidth <= wrapWidth) atEndOfString = true;
                    else if (currentWidth > wrapWidth) nextLimit--;
                    vWrappedLines.addElement(text.substring(lastDelim, nextLimit));
                    // Only the last piece of a paragraph skips the delimiter, and only when one
                    // follows.
                    if(atEndOfString && nextLimit<strLen)
                    {
                      nextLimit += delimLen;
                    }
                    lastDelim = nextLimit; //the next piece starts where this one ended
            }
    }


    String[] wrappedString = new String[vWrappedLines.size()];
    for (int i = 0; i < wrappedString.length; i++)
    {
            wrappedString[i] = (String)vWrappedLines.elementAt(i);
    }
    return wrappedString;
  }



  
  public static void drawString(String string, int x, int y, int anchor)
  {
    drawFontString(string, x, y, anchor, false);
  }
  
  /**
   * With useCharMap, measures by CharMap widths, moves the start point to honour the anchor and
   * draws each glyph as its own image; otherwise hands the string to Graphics.drawString.
   */
  public static void drawFontString(String string, int x, int y, int anchor, boolean useCharMap)
  {
    if(useCharMap)
    {
      CharMap charMap = TextBox.font;
      Graphics graphics = GameCanvas.graphics;
      if(string != null)
      {
        char[] chars = string.toCharArray();
        int totalWidth = 0;
        for(int i = 0; i<chars.length; i++)
        {
          totalWidth += charMap.lookup(chars[i]);
        }
        // A 30 pixel string centred at 100 starts at 85; vertical anchors use glyphSize as the
        // height.
        if((anchor & Graphics.RIGHT) > 0) x -= totalWidth;
        else if((anchor & Graphics.HCENTER) > 0) x -= totalWidth >> 1;
        if((anchor & Graphics.BOTTOM) > 0) y -= charMap.glyphSize;
        else if((anchor & Graphics.VCENTER) > 0) y -= charMap.glyphSize >> 1;
        
        int penX = 0;
        for(int i = 0; i<chars.length; i++)
        {
          int glyph;
          // Characters missing from the map, or all of them while the cache is invalid, are not
          // drawn but still advance the pen.
          if(charMap.cacheValid && (glyph = charMap.indexOf(chars[i])) >= 0)
          {
            // Glyphs are stacked in table, glyphSize rows each, so glyph 3 at size 12 starts at
            // row 36.
            int firstRow = glyph * charMap.glyphSize;
            try
            {
              int rotation = -1;
              int outline = 0;
              int color = graphics.getColor() | 0xff000000;
              int pixel = 0;
              //expand the 1-bit glyph rows into the pixel buffer
              for(int row = firstRow; row < firstRow + charMap.glyphSize; row++)
              {
                for(int col = 0; col < charMap.glyphSize; col++)
                {
                  // Each row packs 8 pixels per byte, high bit first: column 0 tests byte 0 with
                  // mask 0x80, column 9 tests byte 1 with mask 0x40; unset pixels become
                  // transparent 0.
                  charMap.cache[pixel + col] = (charMap.table[row][col / 8] & 1 << 8 - col % 8 - 1) != 0 ? color : 0;
                }
                pixel += charMap.glyphSize;
              }
              int[] rgb = charMap.cache;
              int size = charMap.glyphSize;
              if(outline > 0)
              {
                ColorCycler.cycleColors(charMap.cache, charMap.glyphSize, charMap.glyphSize, color, outline);
              }
              if(rotation > -1)
              {
                OutlineRenderer.drawOutline(charMap.cache, charMap.glyphSize, rotation);
                size = OutlineRenderer.stride;
                rgb = OutlineRenderer.pixels;
              }
              // Alpha processing is on so cleared pixels let the background show; a failure drops
              // only this glyph.
              graphics.drawImage(Image.createRGBImage(rgb, size, size, true), x + penX, y, Graphics.TOP | Graphics.LEFT);
            }
            catch(Exception e) {}
          }
          penX += charMap.lookup(chars[i]);
        }
      }
      return;
    }
    GameCanvas.graphics.drawString(string, x, y, anchor);
  }
  
  /**
   * For w 10, h 100, top 2, showLines 5 and totalLines 15: arrows 5, trough 88, inner 84, slider
   * 28 long at offset 11. totalLines must exceed showLines.
   */
  private void drawScrollBar(int x, int y, int w, int h, int top, int showLines, int totalLines)
  {
    //w: width of the bar; the arrows are w/2 (rounded up) long
    //h: total length of the bar, arrows included
    
    int arrowLength = ((w / 2) + (w % 2));
    // One pixel of gap sits beside each arrow, and the slider is inset 2 pixels inside the trough.
    int rootLength = h - (arrowLength << 1) - 2;
    int innerLength = rootLength - 4;
    int sliderLength = ((innerLength) * showLines) / totalLines;
    int sliderPos = (((innerLength - sliderLength) * top) / (totalLines - showLines));
    
    GameCanvas.graphics.setColor(this.textColor);
    
    for(int i = 0; i<arrowLength; i++)
    {
      // Each pass draws one row of both triangles, one pixel narrower at each side, so the top
      // arrow points up and the bottom arrow down.
      GameCanvas.graphics.drawLine(x + i, y + arrowLength - 1 - i, x + w - 1 - i, y + arrowLength - 1 - i);
      GameCanvas.graphics.drawLine(x + i, y + h - arrowLength + i, x + w - 1 - i, y + h - arrowLength + i);
    }
    
    GameCanvas.graphics.drawRect(x, y + arrowLength + 1, w - 1, rootLength - 1);
    GameCanvas.graphics.fillRect(x + 2, y + arrowLength + 1 + 2 + sliderPos, w - 4, sliderLength);
  }
  
  /**
   * When more lines exist than fit and mode is not 0, it also draws a bar for modes 1 and 2 if
   * item is null, and moves the scroll state from the current key.
   */
  public final void drawLines(int x, int y, int anchor, boolean useCharMap, int lineSpacing, boolean topAligned, boolean useColorTags, int mode, Object item)
  {
    //modes: 0 = plain, 1 = scrolling by pixels, 2 = scrolling by lines, 3 = scrolling by pages
    int yOffset;
    // Box 110 high with line height 25 fits 4 lines; unless topAligned, the leftover 10 pixels
    // become 5 above and 5 below.
    int ipl = boxHeight / lineHeight(useCharMap, lineSpacing);
    int altOffset = 0;
    if(!topAligned)
    {
      altOffset = ((boxHeight - (lineHeight(useCharMap, lineSpacing) * ipl)) >> 1);
    }
    yOffset = altOffset;
    
    if(mode==1)//clip to the visible area while scrolling by pixels
    {
      GameCanvas.graphics.setClip(0, y + yOffset, 240, boxHeight - (yOffset << 1));
    }
    
    // Each draw starts again from textColor, so tag colours do not carry into the next frame.
    this.currentColor = this.textColor;
    GameCanvas.graphics.setColor(this.currentColor);
    
    for (int i = 0; i < lineCount; i++)
    {
      int w = stringWidth(lines[i], useCharMap);
      
      int xo = 0;
      // Only these exact anchors shift the line; any other anchor leaves it left-aligned at x.
      if (anchor == (Graphics.TOP | Graphics.HCENTER)) xo = -(w >> 1);
      else if (anchor == (Graphics.TOP | Graphics.RIGHT)) xo = -w;
      
      if(this.colorTag == null)
      {
        if(mode==1)
        {
          if(y + altOffset + scrollOffset + lineHeight(useCharMap, lineSpacing)*i < y + boxHeight - altOffset && scrollOffset + lineHeight(useCharMap, lineSpacing) * i + lineHeight(useCharMap, lineSpacing) - lineSpacing> 0)
          {
            yOffset = altOffset + scrollOffset;
            drawFontString(lines[i], x + xo, y + yOffset + lineHeight(useCharMap, lineSpacing)*i, Graphics.TOP | Graphics.LEFT, useCharMap);
          }
        }
        else if(mode==2)
        {
    
          // Modes 2 and 3 draw lines topLine to topLine plus ipl minus 1, shifted up so topLine
          // sits at the box top.
          if (i >= topLine && i < topLine + ipl)
          {
            yOffset = altOffset - (lineHeight(useCharMap, lineSpacing) * (topLine));
            drawFontString(lines[i], x + xo, y + yOffset + lineHeight(useCharMap, lineSpacing)*i, Graphics.TOP | Graphics.LEFT, useCharMap);
          }
        }
        else if(mode==3)
        {
          if (i >= topLine && i < topLine + ipl)
          {
            yOffset = altOffset - (lineHeight(useCharMap, lineSpacing) * (topLine));
            drawFontString(lines[i], x + xo, y + yOffset + lineHeight(useCharMap, lineSpacing)*i, Graphics.TOP | Graphics.LEFT, useCharMap);
          }
        }
        else if(mode==0)
        {
          if(i >= ipl + topLine) break;
          drawFontString(lines[i], x + xo, y + yOffset + lineHeight(useCharMap, lineSpacing)*i, Graphics.TOP | Graphics.LEFT, useCharMap);
        }
        else
        {
          drawFontString(lines[i], x + xo, y + yOffset + lineHeight(useCharMap, lineSpacing)*i, Graphics.TOP | Graphics.LEFT, useCharMap);
        }
      }
      else
      {
        int width = lines[i].length();
        int l = tagLength();
        int startIndex = 0;
        int endIndex = 0;
        
        while(endIndex < width)
        {
          // Each pass draws the text up to the next tag or the line end; the following segment
          // starts after its width, and tag characters are never drawn.
          endIndex = lines[i].indexOf(this.colorTag, startIndex);
          if(endIndex == -1) endIndex = width;

          if(mode==2)
          {
            if(i>=topLine && i<topLine+ipl)
            {
              yOffset = altOffset - (lineHeight(useCharMap, lineSpacing) * (topLine));
              drawFontString(lines[i].substring(startIndex, endIndex), x + xo, y + yOffset + lineHeight(useCharMap, lineSpacing)*i, Graphics.TOP | Graphics.LEFT, useCharMap);
            }
          }
          else if(mode==3)
          {
            if(i>=topLine && i<topLine+ipl)
            {
              yOffset = altOffset - (lineHeight(useCharMap, lineSpacing) * (topLine));
              drawFontString(lines[i].substring(startIndex, endIndex), x + xo, y + yOffset + lineHeight(useCharMap, lineSpacing)*i, Graphics.TOP | Graphics.LEFT, useCharMap);
            }
          }
          else if(mode==0)
          {
            if(i < ipl + topLine)
            {
              drawFontString(lines[i].substring(startIndex, endIndex), x + xo, y + yOffset + lineHeight(useCharMap, lineSpacing)*i, Graphics.TOP | Graphics.LEFT, useCharMap);
            }
          }
          else if(mode==1)
          {
            if(y + altOffset + scrollOffset + lineHeight(useCharMap, lineSpacing)*i < y + boxHeight - altOffset && scrollOffset + lineHeight(useCharMap, lineSpacing) * i + lineHeight(useCharMap, lineSpacing) - lineSpacing> 0)
            {
              yOffset = altOffset + scrollOffset;
              drawFontString(lines[i].substring(startIndex, endIndex), x + xo, y + yOffset + lineHeight(useCharMap, lineSpacing)*i, Graphics.TOP | Graphics.LEFT, useCharMap);
            }
          }
  
          if(endIndex < width)
          {
            int tw = stringWidth(lines[i].substring(startIndex, endIndex), useCharMap);
            xo += tw;
            startIndex = endIndex + l;

            // Without useColorTags the tags stay hidden but the colour is unchanged.
            if(useColorTags)
            {
              int newColor = 0;
              String tag = (lines[i].substring(endIndex, startIndex));
              String hex = tag.substring(colorTag.length());
              //short tags hold a palette index, long tags a hex colour
              if(shortTags) {
                // Short tags give a decimal palette index, out of range keeping the current
                // colour; long tags are hex, so FF0000 gives 0xFF0000.
                int i2 = Integer.parseInt(hex);
                if(i2 >= 0 && i2 < Palette.colors.length)
                  newColor = Palette.colors[i2];
                else
                  newColor = this.currentColor;
              }
              else newColor = Integer.parseInt(hex, 0x10);
              //repeating the current colour switches back to the previous one
              if(currentColor == newColor) this.currentColor = this.previousColor;
              else
              {
                // A red tag while drawing white stores white; a second red tag then returns to
                // white.
                previousColor = currentColor;
                currentColor = newColor;
              }
              GameCanvas.graphics.setColor(this.currentColor);
            }
          }
        }
      }
    }
    if(mode==1) GameCanvas.graphics.setClip(0, 0, 240, 320);
    
    if(this.lineCount > ipl && mode!=0)
    {
      //rendering the scrolling drag bar here:
      
      if(item==null)
      {
        if(mode==1)
        {
          int xo = 0;
          if (anchor == (Graphics.TOP | Graphics.HCENTER)) xo = -(boxWidth >> 1);
          else if (anchor == (Graphics.TOP | Graphics.RIGHT)) xo = -boxWidth;
          
          // Mode 1 works in pixels: scrolled distance, visible height, and text height without the
          // last spacing.
          drawScrollBar(x + xo + boxWidth, y + altOffset, scrollBarWidth, boxHeight - (altOffset << 1), Math.abs(scrollOffset), boxHeight - (altOffset << 1), (lineCount * lineHeight(useCharMap, lineSpacing)) - lineSpacing);
        }
        else if(mode==2)
        {
            int xo = 0;
            if (anchor == (Graphics.TOP | Graphics.HCENTER)) xo = -(boxWidth >> 1);
            else if (anchor == (Graphics.TOP | Graphics.RIGHT)) xo = -boxWidth;
            
            drawScrollBar(x + xo + boxWidth, y + altOffset, scrollBarWidth, boxHeight - (altOffset << 1), topLine, ipl, lineCount);
        }
        
      }
      
      // pressedKey is read once more than 5 frames have passed, lastKey before that.
      int keyCode = (GameCanvas.frameCount > 5 ? GameCanvas.pressedKey : GameCanvas.lastKey);
      switch(keyCode)
      {
        case -1:
        case Canvas.KEY_NUM2:
          // Mode 2 moves up one line, stopping at 0; mode 1 moves 5 pixels toward the top,
          // stopping at 0.
          if(mode==2) {topLine--; if(topLine < 0) topLine = 0;}
          else if(mode==1) {scrollOffset += 5; if(scrollOffset>0) {scrollOffset = 0;}}
          break;
        case Canvas.KEY_NUM8:
        case -2:
          // 10 lines with 4 fitting cap topLine at 6.
          if(mode==2) {topLine++; if(topLine + ipl >= lineCount ){topLine = lineCount - ipl; }}
          else if(mode==1) {scrollOffset -= 5;
            
            // Box 100, no margin, 6 lines of 25 with spacing 5: text is 145 tall, so the lowest
            // offset is -45.
            if(scrollOffset < boxHeight - (altOffset << 1) - (((lineCount * lineHeight(useCharMap, lineSpacing)) - lineSpacing)))
            {
              scrollOffset = boxHeight - (altOffset << 1) - (((lineCount * lineHeight(useCharMap, lineSpacing)) - lineSpacing));
            }
          }
          break;
        case -4:
        case Canvas.KEY_NUM6:
          // With 10 lines and 4 per page topLine goes 0, 4, 8 and stays at 8, leaving a 2-line
          // last page.
          if(mode==3)
          {topLine += ipl;
            
            if(topLine >= lineCount){topLine -= ipl; }
          }
          break;
        case -3:
        case Canvas.KEY_NUM4:
          if(mode==3) {topLine -= ipl;if(topLine < 0) {topLine = 0;}}
          break;
        default:
          break;
      }
      
    }
  }
  
  /**
   * Returns an empty string for any index outside 0 to lineCount minus 1.
   */
  public final String getLine(int i)
  {
    if(i>=0 && i<lineCount)
    {
      return lines[i];
    }
    else return "";
  }
  
  private static int charWidth(char c, boolean useCharMap)
  {
    if(useCharMap) return font.lookup(c);
    else return GameCanvas.font.charWidth(c);
  }

  /**
   * The CharMap width sums character widths; the device font measures the whole string.
   */
  private static int stringWidth(String string, boolean useCharMap)
  {
    if(useCharMap)
    {
        int width = 0;
        for(int i = 0; i<string.length(); i++)
        {
                width += charWidth(string.charAt(i), useCharMap);
        }
        return width;
    }
    else return GameCanvas.font.stringWidth(string);
  }
  
  /**
   * Device font lines count as a fixed 20 pixels, CharMap lines as glyphSize; spacing 5 gives 25.
   */
  public static int lineHeight(boolean useCharMap, int lineSpacing)
  {
    int height;
    
    if (useCharMap) height = ((TextBox.font)).glyphSize;
    else height = 20;
    
    return height + lineSpacing;
  }
  
}
