package com.oblalio.colorfy;

import android.content.Context;
import android.media.MediaPlayer;

import com.colorfy.app.R;
import com.talmetec.core.Analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the looping background music and reports the app's events to Analytics.
 */
public class MusicPlayer {

    private static MusicPlayer instance = null;

    private Context context;
    // null while stopped, or when no player could be made
    private MediaPlayer player;

    /**
     * Only the first call builds the instance; it keeps the application context.
     */
    public static void init(Context context) {
        synchronized (MusicPlayer.class) {
            if (instance == null) {
                instance = new MusicPlayer(context.getApplicationContext());
            }
        }
    }

    public static MusicPlayer getInstance() {
        synchronized (MusicPlayer.class) {
            if (instance == null) {
                throw new IllegalStateException("Call init() first");
            }
            return instance;
        }
    }

    private MusicPlayer(Context context) {
        this.context = context;
    }

    //----------------------------------------------------------------------------------------------
    // Music
    //----------------------------------------------------------------------------------------------

    /**
     * Starts the music, or keeps it playing. Where no player can be made it stays silent.
     */
    public void play() {
        if (player == null) {
            player = MediaPlayer.create(context, R.raw.music);
            if (player == null) {
                return;
            }
            player.setLooping(true);
        }
        if (!player.isPlaying()) {
            player.start();
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Events
    //----------------------------------------------------------------------------------------------

    public void openGallery(String gallery) {
        report("OpenGallery", "Gallery", gallery);
    }

    public void selectPainting(String painting) {
        report("SelectPainting", "Painting", painting);
    }

    /**
     * How a painting is opened from the list: mode is "FirstTime", "Continue" or "Reset".
     */
    public void openPainting(String painting, String mode) {
        report("OpenPainting", "Painting", painting, "Mode", mode);
    }

    public void selectSecondColor(int color) {
        report("SelectSecondColor", "Color", colorText(color));
    }

    public void selectThirdColor(int color) {
        report("SelectThirdColor", "Color", colorText(color));
    }

    public void logSave() {
        report("Save");
    }

    public void logUndo() {
        report("Undo");
    }

    public void stopTutorial() {
        report("StopTutorial");
    }

    public void trackRatePromptShown() {
        report("RatePromptShown");
    }

    public void trackRateLater() {
        report("RateLater");
    }

    public void trackRateClicked() {
        report("RateClicked");
    }

    /**
     * The share screen was opened from source ("InDrawing" or "InExit"); shares counts the shares
     * started before this one.
     */
    public void trackShareOpened(String painting, String source, int shares) {
        report("ShareOpened", "Painting", painting, "Source", source, "Shares", String.valueOf(shares));
    }

    /**
     * A share was started with target, a network id or "GenericOption".
     */
    public void trackShareTarget(String painting, String source, int shares, String target) {
        report("ShareTarget", "Painting", painting, "Source", source, "Shares", String.valueOf(shares),
                "Target", target);
    }

    private static String colorText(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    /**
     * keysAndValues alternate: key, value, key, value.
     */
    private static void report(String event, String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Analytics.getInstance().logEvent(event, params);
    }
}
