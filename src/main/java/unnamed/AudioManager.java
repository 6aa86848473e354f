package unnamed;

import javax.microedition.media.control.VolumeControl;

/**
 * The sound manager. The game ships no sound files, so it plays nothing; the volume goes to the
 * MMAPI player when one exists.
 */
public final class AudioManager {

    public static void update() {
    }

    public static void start(int[] soundIds) {
    }

    public static void setState(int music) {
    }

    public static void show(int music) {
    }

    public static void focus(int sound) {
    }

    public static void stopMusic() {
    }

    public static void clear() {
    }

    public static void pause() {
    }

    public static void resume() {
    }

    /**
     * Only the music level reaches the player, through its MMAPI VolumeControl, whose levels run 0
     * to 100. With no player, or no such control, the call does nothing.
     */
    public static void setVolume(int music, int sound) {
        if (SoundClip.player != null) {
            VolumeControl control = (VolumeControl) SoundClip.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(music);
            }
        }
    }

    public static void openCommunity() {
    }
}
