/*
 * Holds an owning GameScreen, two images and frame and colour values; loadImage reads /logores/
 * plus the name plus .png, so title opens /logores/title.png, and it returns null after printing
 * the trace on IOException.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageHolder
{
    public GameScreen owner;
    public Image firstImage;
    public Image secondImage;
    public int frameCount;
    public int backgroundColor;

    public ImageHolder(GameScreen owner)
    {
        this.owner = owner;
    }

    public static Image loadImage(String imageName)
    {
        Image img = null;
        try {
            img = Image.createImage(new StringBuffer().append("/logores/").append(imageName).append(".png").toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }
}
