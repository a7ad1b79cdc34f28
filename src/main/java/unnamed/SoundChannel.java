package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundChannel {
    public Player player;
    public boolean active;

    /*
     * 0 = new
     * 1 = realized, preparing to prefetch
     * 2 = prefetched
     * 3 = started
     */
    private int state = 0;

    // whether the channel stays active once the player has started
    public boolean looping;

    private VolumeControl volumeControl;

    public final void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final void advance() {
        switch (player.getState()) {
        case Player.UNREALIZED:
            try {
                player.realize();
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                state = 1;
            } catch (MediaException me) {
            }
            break;

        case Player.REALIZED:
            if (state == 1) {
                try {
                    player.prefetch();
                    state = 2;
                } catch (MediaException me) {
                }
            }
            break;

        case Player.PREFETCHED:
            if (active) {
                if (state == 3) {
                    state = 2;
                } else if (state == 2) {
                    volumeControl.setLevel(GameHost.volume);
                    try {
                        player.start();
                        state = 3;
                    } catch (MediaException me) {
                    }
                }
            }
            break;

        case Player.STARTED:
            if (looping) {
                if (GameHost.volumeChanged) {
                    volumeControl.setLevel(GameHost.volume);
                }
            } else {
                active = false;
            }
            break;
        }
    }
}
