/*
 * Loads a sound resource as one type byte plus the rest as raw data, and sets volume through the
 * static Player shared by every clip.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundClip
{
  public static Player player;
  VolumeControl volumeControl;
  
  int type = 1;
  
  byte[] data;
  
  public SoundClip(InputStream input) throws IOException
  {
    // An empty stream leaves type at -1 and data empty.
    type = input.read();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] chunk = new byte[1024];
    for (int n = input.read(chunk); n > 0; n = input.read(chunk))
      bytes.write(chunk, 0, n);
    data = bytes.toByteArray();
    input.close();
  }
  
  public final void setVolume(int i)
  {
    try
    {
      // Fetched on first use and kept; if the player has no volume control, the level is not set.
      if((volumeControl) == null)
      {
        (volumeControl) = (VolumeControl)player.getControl("VolumeControl");
      }
      if((volumeControl) != null)  ((volumeControl)).setLevel(i);
    }
    
    catch(final Exception e)
    {
      e.printStackTrace();
    }
  }
  
}
