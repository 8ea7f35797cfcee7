package com.oblalio.colorfy;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;

import com.colorfy.app.R;
import com.oblalio.colorfy.color.ColorHelper;
import com.oblalio.colorfy.content.ContentManager;
import com.oblalio.colorfy.drawing.ImageSaver;
import com.oblalio.colorfy.reminders.ReminderScheduler;
import com.oblalio.colorfy.util.LoadingFragment;
import com.talmetec.core.Analytics;

/**
 * The app's only activity. It sets up the services the screens use, hosts the screens in
 * main_fragment_container and the loading overlay in loading_fragment_container, and owns the
 * navigation, tool and bottom bars.
 */
public class MainActivity extends FragmentActivity {

    private static final String ANALYTICS_API_KEY = "colorfy-android";

    private LoadingFragment loadingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        RemoteConfig.init(this);
        // Both keep the context for the app's life, so they get the application's.
        ContentManager.init(getApplicationContext(), RemoteConfig.get());
        ReminderScheduler.init(getApplicationContext());
        DialogManager.init(getSupportFragmentManager());
        Analytics.builder(this)
                .withApiKey(ANALYTICS_API_KEY)
                .withOptions(false, false)
                .build();
        MusicPlayer.init(this);
        ImageSaver.init(this);
        BillingManager.init(this);

        NavigationState.getInstance().restoreState(savedInstanceState);

        // After a restart the fragment manager has brought back the overlay and the screen.
        FragmentManager fragmentManager = getSupportFragmentManager();
        loadingFragment = (LoadingFragment) fragmentManager.findFragmentById(R.id.loading_fragment_container);
        if (loadingFragment == null) {
            loadingFragment = new LoadingFragment();
            fragmentManager.beginTransaction().add(R.id.loading_fragment_container, loadingFragment).commit();
        }
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.main_fragment_container, new MainFragment()).commit();
        } else {
            // A popup's texts and handlers are not kept: drop it before its view is made.
            fragmentManager.popBackStackImmediate("dialog", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().startSession(this);
        ReminderScheduler.getInstance().cancelReminders();
        RemoteConfig.get().refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.getInstance().endSession(this);
        ReminderScheduler.getInstance().scheduleReminders();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        NavigationState.getInstance().saveState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BillingManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        BillingManager.getInstance().dispose();
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------
    // Navigation
    //----------------------------------------------------------------------------------------------

    /**
     * Replaces the current screen with fragment. The step goes on the back stack under the
     * screen's class name, so onBackPressed returns to the screen before; a screen already on the
     * stack is first returned to, so that each screen stands there at most once.
     */
    public void navigateTo(Fragment fragment, int enterAnim, int exitAnim) {
        String name = fragment.getClass().getName();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .setCustomAnimations(enterAnim, exitAnim)
                .replace(R.id.main_fragment_container, fragment)
                .addToBackStack(name)
                .commit();
        NavigationState.getInstance().setFragmentClass(fragment.getClass());
    }

    /**
     * Shows the loading overlay, runs task once it is up, then fades the overlay out.
     */
    public void runOnActivity(final Runnable task) {
        loadingFragment.showLoading(new Runnable() {
            @Override
            public void run() {
                task.run();
                loadingFragment.hideLoading(true);
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // Colours and bars
    //----------------------------------------------------------------------------------------------

    /**
     * Makes color the most recent colour: the pencils show the colour history, the painting
     * paints with color and the status bar takes its shade.
     */
    public void setPencilColor(int color) {
        NavigationState navState = NavigationState.getInstance();
        navState.addColor(color);

        ((ImageView) findViewById(R.id.pencil1)).getDrawable().mutate().setColorFilter(navState.getColor(0), PorterDuff.Mode.MULTIPLY);
        ((ImageView) findViewById(R.id.pencil2)).getDrawable().mutate().setColorFilter(navState.getColor(1), PorterDuff.Mode.MULTIPLY);
        ((ImageView) findViewById(R.id.pencil3)).getDrawable().mutate().setColorFilter(navState.getColor(2), PorterDuff.Mode.MULTIPLY);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        if (fragment instanceof PaintingFragment) {
            ((PaintingFragment) fragment).drawingView.setSelectedColor(color);
        }

        setStatusBarColor(ColorHelper.getInstance().getShade(color));
    }

    /**
     * Only Lollipop and later let the app colour the status bar; older releases keep theirs.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    public void setNavigationVisible(boolean visible) {
        setBarVisible(R.id.navigation_bar, visible);
    }

    public void setToolbarVisible(boolean visible) {
        setBarVisible(R.id.toolbar, visible);
    }

    public void setBottomBarVisible(boolean visible) {
        setBarVisible(R.id.bottom_bar, visible);
    }

    private void setBarVisible(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
