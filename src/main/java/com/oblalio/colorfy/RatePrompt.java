/*
 * Decides whether to show the rating dialog and shows it through DialogManager, using counters
 * kept in AppPreferences and limits from RemoteConfig. Every call is capped by the maximum display
 * count. Calls not coming from the purchase popup must also fall inside a drawing-count window,
 * and when they pass, they record the current drawing count as the new window start. The yes
 * button marks the rating answered, which stops all later prompts, and opens the store link, with
 * an alternate link as fallback.
 */
package com.oblalio.colorfy;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.oblalio.colorfy.preferences.AppPreferences;

import java.util.List;

public class RatePrompt {

    public static void showRatePromptIfNeeded(boolean fromPurchasePopup, final Context context){
        boolean ratingAnswered = AppPreferences.isRatingAnswered(context);
        final RemoteConfig remoteConfig = RemoteConfig.get();
        boolean shouldShow = belowPromptLimit(context);
        if(!fromPurchasePopup) {
            shouldShow = inRatePromptWindow(context) && shouldShow;
            if(shouldShow) {
                // Recording the current count here means the next window opens only at a
                // configured threshold above it.
                AppPreferences.setRatingDisplayedAfterXDrawings(AppPreferences.getPaintedDrawingsWithMoreThan10Regions(context), context);
            }
        }
        if(!ratingAnswered && shouldShow) {
            // Each showing raises the display counter that belowPromptLimit compares against the
            // remote maximum.
            AppPreferences.setRatingDisplayed(AppPreferences.getRatingDisplayed(context) + 1, context);
            MusicPlayer.getInstance().trackRatePromptShown();
            DialogManager.get().showDialogWithExtraButton(remoteConfig.getRatePopupTitle(), remoteConfig.getRatePopupMessage(),
                    remoteConfig.getRatePopupNoText(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The no button only tracks the choice, so the prompt can return until
                            // the display limit is reached.
                            MusicPlayer.getInstance().trackRateLater();
                        }
                    },
                    remoteConfig.getRatePopupYesText(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppPreferences.setRatingAnswered(true, context);
                            MusicPlayer.getInstance().trackRateClicked();
                            Uri uri;
                            if ("google".equals("google")) {
                                uri = Uri.parse(remoteConfig.getRateLink());
                            } else {
                                uri = Uri.parse(remoteConfig.getAmazonLink());
                            }
                            Intent goToGooglePlay = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                context.startActivity(goToGooglePlay);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                                // When no app can handle the store link, the alternate link is
                                // opened instead.
                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(remoteConfig.getAlternateRateLink())));
                            }
                        }
                    });
        }
    }

    private static boolean belowPromptLimit(Context context) {
        return AppPreferences.getRatingDisplayed(context) < RemoteConfig.get().getRateMaxDisplays();
    }

    /**
     * True when at least one configured threshold has been passed since the last recorded prompt,
     * meaning it is above the stored count and at most the current count. For thresholds 3, 10 and
     * 25 with the last prompt at 3, painting 11 gives true through 10, while painting 9 gives
     * false.
     */
    private static boolean inRatePromptWindow(Context context) {
        boolean inWindow;
        int lastPromptDrawings = AppPreferences.getRatingDisplayedAfterXDrawings(context);
        int paintedDrawings = AppPreferences.getPaintedDrawingsWithMoreThan10Regions(context);
        if(paintedDrawings > lastPromptDrawings) {
            List<Integer> rateRegionsPaintedCounts = RemoteConfig.get().getRateRegionsPaintedCounts();
            inWindow = false;
            for (Integer count : rateRegionsPaintedCounts) {
                if(count > lastPromptDrawings && paintedDrawings >= count){
                    inWindow = true;
                    break;
                }
            }
        } else {
            inWindow = false;
        }
        return inWindow;
    }

}
