/*
 * Wraps MIDI players that share one volume and one mute flag. Each instance adds itself to players
 * even when its player could not be created, so stopAll and setVolume reach every sound; such a
 * sound stays silent. Starting music stops every sound first, so at most one sound loops at a
 * time.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One MIDI sound. play(0) loops it as music, play(1) plays it once as an effect. Sound is muted
 * while MainGame.musicEnabled is off; vibration follows MainGame.vibrationEnabled.
 */
final class SoundPlayer {
    private static final Vector players = new Vector();
    private static int volume = 100;
    private Player player;

    SoundPlayer(InputStream midi) {
        try {
            player = Manager.createPlayer(midi, "audio/midi");
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            player = null;
        }
        players.addElement(this);
    }

    void play(int mode) {
        if (player == null || !MainGame.musicEnabled) {
            return;
        }
        try {
            if (mode == 0) {
                // stopAll stops this player too; it is rewound and restarted below.
                stopAll();
            } else {
                // An effect that is already playing restarts from the beginning; other sounds keep
                // playing.
                player.stop();
            }
            player.setMediaTime(0);
            // A loop count of -1 repeats until stopped.
            player.setLoopCount(mode == 0 ? -1 : 1);
            applyVolume(player);
            player.start();
        } catch (Exception e) {
        }
    }

    static void stopAll() {
        for (int i = 0; i < players.size(); ++i) {
            Player p = ((SoundPlayer) players.elementAt(i)).player;
            try {
                if (p != null) {
                    p.stop();
                }
            } catch (Exception e) {
            }
        }
    }

    static void setMuted(boolean muted) {
        MainGame.musicEnabled = !muted;
        // Unmuting restarts nothing; music resumes only with the next play call.
        if (muted) {
            stopAll();
        }
    }

    /** Volume 0..100, for every sound. */
    static void setVolume(int level) {
        volume = level;
        for (int i = 0; i < players.size(); ++i) {
            applyVolume(((SoundPlayer) players.elementAt(i)).player);
        }
    }

    private static void applyVolume(Player p) {
        // A missing player, or one without VolumeControl, keeps its own level.
        VolumeControl control = p == null ? null : (VolumeControl) p.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }

    static void setVibration(boolean on) {
        MainGame.vibrationEnabled = on;
    }

    static boolean isVibrationEnabled() {
        return MainGame.vibrationEnabled;
    }

    static void vibrate(int millis) {
        if (MainGame.vibrationEnabled) {
            BaseCanvas.display.vibrate(millis);
        }
    }
}
