package unnamed;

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
    type = input.read();
    data = new byte[input.available()];
    input.read(data);
    input.close();
  }
  
  public final void setVolume(int i)
  {
    try
    {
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
