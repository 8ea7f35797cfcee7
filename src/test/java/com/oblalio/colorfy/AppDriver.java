package com.oblalio.colorfy;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StandInBillingService;
import com.colorfy.app.R;
import com.oblalio.colorfy.content.ContentManager;
import com.oblalio.colorfy.notification.AppNotification;
import com.oblalio.colorfy.preferences.AppPreferences;
import com.oblalio.colorfy.reminders.ReminderScheduler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity under Robolectric, as the app tests and the launcher use it, and taps through
 * its screens.
 */
class AppDriver {

    final ActivityController<MainActivity> controller;
    MainActivity activity;

    AppDriver() throws Exception {
        // Robolectric keeps statics between tests, and these singletons hold the last test's context.
        reset(RemoteConfig.class, "s_instance");
        reset(ContentManager.class, "instance");
        reset(ReminderScheduler.class, "instance");
        reset(NavigationState.class, "instance");
        reset(MusicPlayer.class, "instance");
        reset(AppPreferences.class, "preferences");
        reset(AppNotification.class, "notificationManager");
        // the store's billing service, the stand-in that owns nothing
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IInAppBillingService.BIND_ACTION).setPackage(IInAppBillingService.STORE_PACKAGE),
                new ComponentName(IInAppBillingService.STORE_PACKAGE, StandInBillingService.class.getName()),
                new StandInBillingService());
        // the host's media player knows the music once told of it; an hour long, so it loops no time here
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.music), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // the refresh that onStart began ends first, so the served config holds through the test
        for (String config : new String[] {"m_config", "m_localConfig"}) {
            Object remote = get(RemoteConfig.get(), RemoteConfig.class, config);
            Thread fetch = remote == null ? null : (Thread) get(remote, remote.getClass(), "fetcher");
            if (fetch != null) {
                fetch.join();
            }
        }
        idle();
    }

    /** A configuration change: the activity is made again from its saved state. */
    void recreate() {
        controller.recreate();
        activity = controller.get();
        idle();
    }

    /** The background music's player while it plays, else null. */
    MediaPlayer music() throws ReflectiveOperationException {
        return (MediaPlayer) get(MusicPlayer.getInstance(), MusicPlayer.class, "player");
    }

    private static Object get(Object owner, Class<?> cls, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void reset(Class<?> cls, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main thread long enough for every fade to end. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Waits for work of background threads that reports on the main thread. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** The dialog on top, when GenericDialogFragment shows one. */
    String dialogText() {
        View body = activity.findViewById(R.id.generic_dialog_body);
        return body == null ? null : ((TextView) body).getText().toString();
    }

    void click(View view) {
        view.performClick();
        idle();
    }

    void click(int id) {
        click(screen().getView().findViewById(id));
    }

    void clickDialogButton(int id) {
        click(activity.findViewById(id));
    }

    /** A finger down and up at the middle of the view. */
    void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** What the screen shows: the screen's class, then each visible text and image by its id. */
    String show() {
        StringBuilder sb = new StringBuilder("[" + screen().getClass().getSimpleName() + "]");
        try {
            MediaPlayer music = music();
            sb.append(music != null && music.isPlaying() ? " (music playing)" : " (no music)");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        show(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private void show(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (!(view instanceof ViewGroup) && view.getId() > 0) {
            sb.append(" <").append(activity.getResources().getResourceEntryName(view.getId())).append('>');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
