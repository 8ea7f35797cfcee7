/*
 * Builds Android share intents for a PNG file and caption, guided by remote config lists of
 * network ids, package-name fragments and activity-name fragments. getShareTargets turns installed
 * activities that match those fragments into ShareTarget entries, and createShareIntent later
 * turns a chosen target into an intent. share instead opens a chooser that lists matching apps
 * first, in config order, followed by the other apps that answer the send.
 */
package com.oblalio.colorfy.sharing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.oblalio.colorfy.RemoteConfig;
import com.colorfy.app.R;
import com.google.android.gms.plus.PlusShare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareIntents {

    public static List<ShareTarget> getShareTargets(Context context, Uri fileUri, String caption) {
        List<ShareTarget> shareTargets = new ArrayList<>();

        PackageManager pm = context.getPackageManager();
        Intent baseIntent = createBaseShareIntent(fileUri, caption);

        String[] networkIds = RemoteConfig.get().getSharingNetworkIds();
        int networkIndex = 0;

        List<ResolveInfo> intentActivities;
        for (String networkId : networkIds) {
            // The network id, package fragment and activity fragment arrays are read at the same
            // index, so both name arrays must be at least as long as the id array.
            String targetPackageName = RemoteConfig.get().getSharingPackageNames()[networkIndex];
            String targetActivityName = RemoteConfig.get().getSharingActivityNames()[networkIndex];
            // The same base query runs again for each network id. Every resolved activity whose
            // package and class names both contain the fragments becomes a target, so one network
            // can yield several targets or none.
            intentActivities = pm.queryIntentActivities(baseIntent, 0);
            for (ResolveInfo info : intentActivities) {
                if (info.activityInfo.packageName.contains(targetPackageName) && info.activityInfo.name.contains(targetActivityName)) {
                    int iconRes = getShareIconRes(networkId);
                    ActivityInfo resolved = info.activityInfo;
                    // The component pairs the application's package with the activity's class
                    // name, giving createSendIntent an explicit target.
                    ComponentName component = new ComponentName(resolved.applicationInfo.packageName, resolved.name);
                    ShareTarget shareTarget = new ShareTarget(networkId, targetPackageName, iconRes, component);
                    shareTargets.add(shareTarget);
                }
            }
            networkIndex++;
        }

        return shareTargets;
    }

    private static int getShareIconRes(String network) {
        switch (network) {
            case "facebook":
                return R.drawable.facebook_button;
            case "instagram":
                return R.drawable.instagram_button;
            case "facebookmessenger":
                return R.drawable.messenger_button;
            case "whatsapp":
                return R.drawable.whatsapp_button;
            case "pinterest":
                return R.drawable.pinterest_button;
            case "twitter":
                return R.drawable.twitter_button;
            case "googleplus":
                return R.drawable.googleplus_button;
            default:
                // Unknown network ids fall back to the generic plus drawable.
                return R.drawable.plus;
        }
    }

    public static void share(Context context, Uri fileUri, String caption) {
        try {
            String[] packageNames = RemoteConfig.get().getSharingPackageNames();
            PackageManager pm = context.getPackageManager();
            Intent shareIntent = createBaseShareIntent(fileUri, caption);
            List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
            List<LabeledIntent> allIntents = new ArrayList<LabeledIntent>();
            Map<String, LabeledIntent> priorityIntents = new HashMap<String, LabeledIntent>();
            List<LabeledIntent> otherIntents = new ArrayList<LabeledIntent>();
            for (int i = 0; i < resInfo.size(); i++) {
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                boolean priority = false;
                String priorityName = null;
                // The first config fragment found in the package name wins. Two activities
                // matching the same fragment share a map key, so the later one replaces the
                // earlier.
                for (String name : packageNames) {
                    if(packageName.contains(name)){
                        priority = true;
                        priorityName = name;
                        break;
                    }
                }
                Intent targetShareIntent = createSendIntent(new ComponentName(packageName, ri.activityInfo.name), fileUri, caption, true);
                if (priority) {
                    priorityIntents.put(priorityName, new LabeledIntent(targetShareIntent, packageName, ri.loadLabel(pm), ri.icon));
                } else {
                    otherIntents.add(new LabeledIntent(targetShareIntent, packageName, ri.loadLabel(pm), ri.icon));
                }
            }
            // Walking the config list rather than the map puts the priority entries in config
            // order.
            for (String name : packageNames) {
                LabeledIntent intent = priorityIntents.get(name);
                if(intent != null){
                    allIntents.add(intent);
                }
            }
            // With no priority match, the plain send intent is started without a chooser.
            // Otherwise the chooser lists the priority intents first and then all others, passed
            // through EXTRA_INITIAL_INTENTS.
            if(allIntents.size() > 0) {
                Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.sharing_chooser_title));
                if (allIntents.size() > 0 || otherIntents.size() > 0) {
                    allIntents.addAll(otherIntents);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new LabeledIntent[allIntents.size()]));
                }
                context.startActivity(chooserIntent);
            }else{
                context.startActivity(shareIntent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static Intent createShareIntent(Context context, ShareTarget shareTarget, Uri fileUri, String caption) {
        return "googleplus".equals(shareTarget.getKind()) ? createGooglePlusIntent(context, fileUri, caption) : createSendIntent(shareTarget.getComponent(), fileUri, caption, true);
    }

    private static Intent createBaseShareIntent(Uri fileUri, String caption) {
        return createSendIntent(null, fileUri, caption, false);
    }

    /**
     * Without a component this is an implicit send, used both for the activity queries and as the
     * chooser's target. Explicit single intents also get CATEGORY_LAUNCHER.
     */
    private static Intent createSendIntent(ComponentName componentName, Uri fileUri, String caption, boolean isSingleIntent) {
        Intent result = new Intent();
        if (componentName != null) {
            result.setComponent(componentName);
        }
        result.putExtra(Intent.EXTRA_STREAM, fileUri);
        result.setAction(Intent.ACTION_SEND);
        result.putExtra(Intent.EXTRA_TEXT, caption);
        result.setType("image/png");
        if (isSingleIntent) {
            result.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        return result;
    }

    private static Intent createGooglePlusIntent(Context context, Uri fileUri, String caption){
        return new PlusShare.Builder(context).setType("image/*").setStream(fileUri).setText(RemoteConfig.get().getSharingText()).getIntent();
    }

    public static String getShareText(ShareTarget shareTarget) {
        String sharingText = RemoteConfig.get().getSharingText();
        // The "instagram" kind gets its own config text; every other kind uses the general sharing
        // text.
        if (shareTarget.getKind().equals("instagram")) {
            sharingText = RemoteConfig.get().getInstagramSharingText();
        }
        return sharingText;
    }
}
