/*
 * Robolectric tests that drive MainActivity through an AppDriver the way a player taps, then check
 * the screen shown, the dialog text, preferences, saved files, started intents, alarms and
 * notifications. Each test builds its own AppDriver, whose constructor clears the app singletons
 * so no state carries over from an earlier test. The helpers item, openGallery and openPainting
 * turn list positions into clicks, and each click runs the main looper. Work that finishes off the
 * main thread is awaited with waitFor or a short sleep followed by idle.
 */
package com.oblalio.colorfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import com.colorfy.app.R;
import com.oblalio.colorfy.content.ContentManager;
import com.oblalio.colorfy.content.Gallery;
import com.oblalio.colorfy.content.Painting;
import com.oblalio.colorfy.drawing.ImageSaver;
import com.oblalio.colorfy.preferences.AppPreferences;
import com.store.billing.PurchaseResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/**
 * The app's jobs, each through MainActivity as a player goes: galleries, paintings, colouring,
 * sharing, the rate prompt and the reminders.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * The Robolectric application, used for strings, preferences and the shadowed package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Looks up child index of the list view on the current screen, then the clickable container
     * inside it; an index past the list's end gives getChildAt's null, and a NullPointerException
     * follows.
     */
    private static View item(AppDriver driver, int list, int index, int container) {
        ViewGroup items = driver.screen().getView().findViewById(list);
        return items.getChildAt(index).findViewById(container);
    }

    /**
     * Clicking the title screen's root view is what moves on to the gallery list (see the first
     * test), so this works from either the title or the gallery list, but from no other screen.
     */
    private static void openGallery(AppDriver driver, int gallery) {
        if (driver.screen() instanceof MainFragment) {
            driver.click(driver.screen().getView());
        }
        driver.click(item(driver, R.id.gallery_selection_list_view_items, gallery, R.id.gallery_selection_item_image_container));
    }

    /**
     * The cast fails when the click did not open a painting, for example when a locked painting
     * shows its popup instead.
     */
    private static PaintingFragment openPainting(AppDriver driver, int gallery, int painting) {
        openGallery(driver, gallery);
        driver.click(item(driver, R.id.painting_selection_list_view_items, painting, R.id.painting_selection_item_image_container));
        return (PaintingFragment) driver.screen();
    }

    @Test
    public void titleOpensGalleriesWithThumbnailsAndBackReturns() throws Exception {
        final AppDriver driver = new AppDriver();
        // A fresh driver always starts on the title screen.
        assertTrue(driver.screen() instanceof MainFragment);
        driver.click(driver.screen().getView());
        assertTrue(driver.screen() instanceof GallerySelectionFragment);
        assertTrue(driver.music().isPlaying());

        final ViewGroup items = driver.screen().getView().findViewById(R.id.gallery_selection_list_view_items);
        // The list holds one child per gallery the content manager knows.
        assertEquals(ContentManager.getInstance().getGalleries().size(), items.getChildCount());
        // Thumbnails get their drawables later, so this polls, up to 200 rounds of idle plus 50
        // ms, until every ThumbnailView has one.
        driver.waitFor(() -> {
            for (int i = 0; i < items.getChildCount(); i++) {
                if (((ThumbnailView) items.getChildAt(i)).imageView.getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });

        driver.click(R.id.gallery_selection_back);
        assertTrue(driver.screen() instanceof MainFragment);
        // A null player means the music was released, not merely paused, on the way back to the
        // title.
        assertNull(driver.music());

        openGallery(driver, 1);
        assertTrue(driver.screen() instanceof PaintingSelectionFragment);
        // The chosen gallery's position is kept in the NavigationState singleton.
        assertEquals(1, NavigationState.getInstance().getGalleryIndex());
        assertEquals("Friends", ((android.widget.TextView) driver.activity.findViewById(R.id.painting_selection_title)).getText());
    }

    @Test
    public void lockedGalleriesExplainSharesAndOfferAPurchaseThatTheStoreRefuses() throws Exception {
        AppDriver driver = new AppDriver();
        openGallery(driver, 1);
        PaintingItemView shared = (PaintingItemView) ((ViewGroup) driver.screen().getView()
                .findViewById(R.id.painting_selection_list_view_items)).getChildAt(0);
        assertEquals(View.VISIBLE, shared.lock.getVisibility());
        driver.click(item(driver, R.id.painting_selection_list_view_items, 0, R.id.painting_selection_item_image_container));
        // The popup body is the format string upper-cased, so the expected text is built the same
        // way.
        assertEquals(app.getString(R.string.locked_popup_body, "Friends", 2, 2).toUpperCase(), driver.dialogText());
        // a restart with the popup up comes back on the list without it, and the popup opens again
        driver.recreate();
        assertTrue(driver.screen() instanceof PaintingSelectionFragment);
        // After recreation no popup remains on screen.
        assertNull(driver.dialogText());
        driver.click(item(driver, R.id.painting_selection_list_view_items, 0, R.id.painting_selection_item_image_container));
        assertEquals(app.getString(R.string.locked_popup_body, "Friends", 2, 2).toUpperCase(), driver.dialogText());
        // Button 1 dismisses the popup without further action.
        driver.clickDialogButton(R.id.generic_dialog_button1);
        assertNull(driver.dialogText());

        driver.click(R.id.painting_selection_back);
        openGallery(driver, 2);
        Gallery paid = ContentManager.getInstance().getGalleries().get(2);
        View buy = item(driver, R.id.painting_selection_list_view_items, 0, R.id.painting_selection_item_image_container);
        driver.click(buy);
        // Item 0 of the paid gallery offers the premium purchase, and button 2 accepts it.
        assertTrue(driver.dialogText().contains("PREMIUM"));
        driver.clickDialogButton(R.id.generic_dialog_button2);
        // The sleep gives work off the main thread time to post its answer; idle then runs that
        // answer on the main looper.
        Thread.sleep(300);
        driver.idle();
        // the store stand-in sells nothing
        assertFalse(paid.getPaintings().get(0).isUnlocked(app));
        assertNull(driver.dialogText());

        // "already owned" comes with no signed purchase: the restored ones, none here, decide
        startPurchase(driver, buy);
        // The store's answer is delivered directly, keyed by the paid gallery's sku.
        BillingManager.getInstance().onPurchaseResult(paid.getSku(), PurchaseResult.PRODUCT_ALREADY_OWNED);
        Thread.sleep(300);
        driver.idle();
        assertFalse(paid.getPaintings().get(0).isUnlocked(app));
        assertNull(driver.dialogText());

        // the store answers paid, by this test's own call, while the purchase is pending
        startPurchase(driver, buy);
        // This SUCCESS arrives while the purchase started by startPurchase is still pending.
        BillingManager.getInstance().onPurchaseResult(paid.getSku(), PurchaseResult.SUCCESS);
        driver.idle();
        assertEquals(app.getString(R.string.purchase_popup_body, "Premium").toUpperCase(), driver.dialogText());
        // The whole gallery unlocks, not only the clicked painting: painting 1 is checked here.
        assertTrue(paid.getPaintings().get(1).isUnlocked(app));
        ViewGroup items = driver.activity.findViewById(R.id.painting_selection_list_view_items);
        // The list is redrawn, so painting 1's lock icon is hidden.
        assertEquals(View.GONE, ((PaintingItemView) items.getChildAt(1)).lock.getVisibility());
    }

    /** Buys from the popup and runs the main thread until the purchase is pending. */
    private static void startPurchase(AppDriver driver, View buy) throws Exception {
        // The purchase button is pressed without idle, so the following loop can stop the looper
        // at exactly the task that sets pendingSku. Were any later task run, the purchase might
        // already have been answered. If pendingSku is never set, the loop does not end.
        driver.click(buy);
        driver.activity.findViewById(R.id.generic_dialog_button2).performClick();
        Field pending = BillingManager.class.getDeclaredField("pendingSku");
        pending.setAccessible(true);
        while (pending.get(BillingManager.getInstance()) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void colouringFillsUndoesShowsTheTutorialAndSavesForContinueAndReset() throws Exception {
        final AppDriver driver = new AppDriver();
        final PaintingFragment screen = openPainting(driver, 0, 0);
        Painting painting = screen.painting;

        driver.click(R.id.painting_fragment_share_image);
        // Sharing an untouched drawing shows the blank-drawing popup instead of the share screen.
        assertEquals(app.getString(R.string.blankdrawing_popup_body).toUpperCase(), driver.dialogText());
        driver.clickDialogButton(R.id.generic_dialog_button1);

        int second = NavigationState.getInstance().getColor(1);
        // After pencil2 is picked, colour 0 in NavigationState equals what colour 1 was before.
        driver.click(R.id.pencil2);
        assertEquals(second, NavigationState.getInstance().getColor(0));

        // A tap at the view's centre fills one region, and undo takes that fill back.
        driver.tap(screen.drawingView);
        assertEquals(1, painting.getFile().getPaintedCount());
        driver.click(R.id.painting_fragment_undo_image);
        assertEquals(0, painting.getFile().getPaintedCount());

        // leaving the app and coming back keeps the screen reporting fills
        driver.controller.pause().resume();
        View tutorial = driver.activity.findViewById(R.id.tutorial_screen);
        // The tutorial stays hidden before each of these five taps and is visible after the fifth;
        // one more tap hides it again.
        for (int i = 0; i < 5; i++) {
            assertEquals(View.GONE, tutorial.getVisibility());
            driver.tap(screen.drawingView);
        }
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        driver.tap(screen.drawingView);
        assertEquals(View.GONE, tutorial.getVisibility());
        // Region 0 ends up holding the colour that pencil2 picked.
        assertEquals(second, painting.getFile().getRegions()[0]);

        // home saves, passes the exit screen and returns to the list
        driver.click(R.id.fragment_painting_home_button);
        // Saving completes off the main thread, so this waits for the exit screen to appear.
        driver.waitFor(() -> driver.screen() instanceof SharePaintingFragment);
        // LaterText on the exit screen leads back to the painting list.
        driver.click(R.id.LaterText);
        assertTrue(driver.screen() instanceof PaintingSelectionFragment);
        // the list's back arrow leads to the galleries, not through the screens before
        driver.click(R.id.painting_selection_back);
        assertTrue(driver.screen() instanceof GallerySelectionFragment);
        openGallery(driver, 0);
        assertTrue(ImageSaver.getInstance().hasSavedImage(painting));
        Bitmap saved = BitmapFactory.decodeFile(ImageSaver.getInstance().getFile(painting.getName(), false).getAbsolutePath());
        // The saved PNG's centre pixel is the colour filled by the taps.
        assertEquals(second, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));

        driver.click(item(driver, R.id.painting_selection_list_view_items, 0, R.id.painting_selection_item_image_container));
        // A painting with saved progress opens on the continue screen; reset followed by button 2
        // deletes both the progress and the image, and the painting screen stays open.
        assertEquals(View.VISIBLE, driver.activity.findViewById(R.id.continue_screen).getVisibility());
        driver.click(R.id.reset_button);
        driver.clickDialogButton(R.id.generic_dialog_button2);
        assertTrue(driver.screen() instanceof PaintingFragment);
        assertFalse(ImageSaver.getInstance().hasProgress(painting));
        assertFalse(ImageSaver.getInstance().hasSavedImage(painting));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the copy's pixels are drawn
    public void shareScreenWritesAFramedCopyAndSharesCountTowardsLockedGalleries() throws Exception {
        // Registers an app that answers ACTION_SEND for PNG images, so the first share button has
        // a target to send to.
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.name = "com.facebook.composer.ShareActivity";
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.applicationInfo = new ApplicationInfo();
        facebook.activityInfo.applicationInfo.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), facebook);

        final AppDriver driver = new AppDriver();
        PaintingFragment painting = openPainting(driver, 0, 1);
        driver.tap(painting.drawingView);
        driver.click(R.id.painting_fragment_share_image);
        driver.waitFor(() -> driver.screen() instanceof SharePaintingFragment);

        // The parent of any saved-image path is the folder where the share copy is written.
        File folder = ImageSaver.getInstance().getFile("x", false).getParentFile();
        File[] copies = folder.listFiles((dir, name) -> name.startsWith("sharingCFGFF"));
        // Exactly one share copy must exist.
        assertEquals(1, copies.length);
        byte[] png = Files.readAllBytes(copies[0].toPath());
        Bitmap copy = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The framed copy's width is 1.184 times 128, truncated: (int) 151.552 = 151.
        assertEquals((int) (128 * 1.184), copy.getWidth());
        // the logo's place ends 2.8% in from the right and 8.8% up from the bottom: (112, 120) to (146, 137)
        Bitmap logo = BitmapFactory.decodeResource(app.getResources(), R.drawable.sharing_logo);
        // (129, 128) falls inside the logo area given above, so it must match the logo's centre
        // pixel.
        assertEquals(logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2), copy.getPixel(129, 128));

        // Button 1 sends straight to the registered package, with the copy's file uri as
        // EXTRA_STREAM.
        driver.click(R.id.sharebutton1);
        Intent sent = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.katana", sent.getComponent().getPackageName());
        assertEquals(Uri.fromFile(copies[0]), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        driver.controller.pause().resume(); // back from the share app
        // Button 6 opens the system chooser instead of a fixed app.
        driver.click(R.id.sharebutton6);
        Intent chooser = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Both share starts are counted, and that count lets gallery 1 unlock.
        assertEquals(2, AppPreferences.getSharingProcessesInitialized(app));
        assertTrue(ContentManager.getInstance().getGalleries().get(1).tryUnlock(app));

        // keep painting: one painting screen, and Back leads to the list
        driver.click(R.id.LaterText);
        assertTrue(driver.screen() instanceof PaintingFragment);
        // Back from the single painting screen returns to the painting list.
        driver.activity.onBackPressed();
        driver.idle();
        assertTrue(driver.screen() instanceof PaintingSelectionFragment);
    }

    @Test
    public void ratePromptOpensTheStoreOrItsWebPageAndLaterOnlyCounts() throws Exception {
        AppDriver driver = new AppDriver();
        RemoteConfig config = RemoteConfig.get();
        // With this counter set, opening a gallery brings up the rate prompt.
        AppPreferences.setPaintedDrawingsWithMoreThan10Regions(1, app);
        openGallery(driver, 0);
        // The prompt's text is the config message upper-cased, then rendered from HTML to plain
        // text.
        assertEquals(Html.fromHtml(config.getRatePopupMessage().toUpperCase()).toString(), driver.dialogText());
        // Button 1 only counts the display; the prompt is not marked as answered.
        driver.clickDialogButton(R.id.generic_dialog_button1);
        assertEquals(1, AppPreferences.getRatingDisplayed(app));
        assertFalse(AppPreferences.isRatingAnswered(app));

        // no store app: the web page opens instead
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(config.getAlternateRateLink())), browser);
        // With activity checks on, an intent that nothing resolves cannot start, so only the web
        // link registered above can open.
        shadowOf(app).checkActivities(true);
        RatePrompt.showRatePromptIfNeeded(true, driver.activity);
        driver.idle();
        // Button 2 answers the prompt and opens the web link.
        driver.clickDialogButton(R.id.generic_dialog_button2);
        assertTrue(AppPreferences.isRatingAnswered(app));
        assertEquals(Uri.parse(config.getAlternateRateLink()), shadowOf(driver.activity).getNextStartedActivity().getData());
    }

    @Test
    public void leavingSchedulesRemindersThatNotifyAndComingBackCancelsThem() throws Exception {
        AppDriver driver = new AppDriver();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Pausing and stopping schedule one alarm per retention day from the config.
        driver.controller.pause().stop();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(RemoteConfig.get().getRetentionNotificationDays().length, scheduled.size());

        // Sending the first alarm's saved intent fires that reminder as if the alarm had gone off.
        app.sendBroadcast(shadowOf(scheduled.get(0).operation).getSavedIntent());
        driver.idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The single notification opens MainActivity and carries a message extra.
        assertNotNull(open.getStringExtra("message"));

        // Coming back cancels every alarm and clears the notification shown.
        driver.controller.restart();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());
    }
}
