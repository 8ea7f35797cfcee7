/*
 * Gives typed access to app settings held in two com.talmetec.util.RemoteConfig stores: a general
 * one and, on non-English devices, one for the device language. The constructor seeds the general
 * store with defaults and blanks the localized text keys. Popup text and notification messages are
 * read from the localized store first and fall back to the general store when that value is null
 * or empty. Every other getter reads the general store only. init must be called before get, and
 * refresh asks both stores to refresh. Most text getters turn the two-character sequence
 * backslash-n into a real newline.
 */
package com.oblalio.colorfy;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Base64;

import com.colorfy.app.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {

    //----------------------------------------------------------------------------------------------
    // Private constants
    //----------------------------------------------------------------------------------------------

    // keys
    private static final String RATE_POPUP_MESSAGE_KEY = "RatePopupMsg";
    private static final String RATE_POPUP_TITLE_KEY = "RatePopupTitle";
    private static final String RATE_POPUP_YES_TEXT_KEY = "RatePopupYes";
    private static final String RATE_POPUP_NO_TEXT_KEY = "RatePopupNo";
    private static final String RATE_LINK_KEY = "RateLink";
    private static final String RATE_ALT_LINK_KEY = "RateAlternateLink";
    private static final String RATE_AMAZON_LINK_KEY = "RateAmazonLink";
    private static final String RATE_MAX_DISPLAYS_KEY = "RateMaxDisplays";
    private static final String RATE_10_REGIONS_PAINTED_COUNTS_KEY = "Rate10RegionsPaintedCounts";
    private static final String SHARING_TEXT_KEY = "SharingText";
    private static final String INSTAGRAM_SHARING_TEXT_KEY = "InstagramSharingText";
    private static final String RETENTION_LOCAL_NOTIFICATION_DAYS_KEY = "RetentionLocalNotificationDays";
    private static final String RETENTION_LOCAL_NOTIFICATION_MESSAGES_KEY = "RetentionLocalNotificationMessages";
    private static final String SHARING_NETWORKS_IDS_KEY = "SharingNetworksIds";
    private static final String SHARING_NETWORKS_PACKAGE_NAME_KEY = "SharingNetworksPackageNames";
    private static final String SHARING_NETWORKS_ACTIVITY_NAME_KEY = "SharingNetworksActivityNames";
    private static final String TOPAZ_ENABLED_KEY = "TopazEnabled";
    private static final String GALLERIES_JSON_KEY = "GalleriesJson";
    private static final String COLOR_PACKS_JSON_KEY = "ColorPacksJson";

    // default values
    private static String marketLink;
    /**
     * The three links are static but are filled in by the constructor from the package name, so
     * they stay null until the first instance is built.
     */
    private static String webLink;
    private static String amazonLink;
    private static final int[] retentionDays =
            new int[] {1, 3, 7, 10, 14, 28, 40, 56};
    /**
     * The three sharing arrays are parallel: entry i in each one describes the same network. They
     * must therefore keep the same length (seven) and the same order.
     */
    private static final String[] sharingNetworkIds =
            new String[] {"facebook", "instagram", "facebookmessenger", "whatsapp", "pinterest", "twitter", "googleplus"};
    private static final String[] sharingPackageNames =
            new String[] {"facebook.katana", "instagram", "facebook.orca", "whatsapp", "pinterest", "com.twitter.android", "com.google.android.apps.plus"};
    /**
     * Five entries are empty strings, and only the last two name an activity class.
     */
    private static final String[] sharingActivityNames =
            new String[] {"",                "",          "",              "",         "",          "com.twitter.android.composer.ComposerActivity", "com.google.android.libraries.social.gateway.GatewayActivity"};

    //----------------------------------------------------------------------------------------------
    // Private members
    //----------------------------------------------------------------------------------------------

    // singleton instance
    private static RemoteConfig s_instance = null;

    // general remote config
    private com.talmetec.util.RemoteConfig m_config;
    // localized config
    private com.talmetec.util.RemoteConfig m_localConfig;

    // device language
    private String m_language;

    //----------------------------------------------------------------------------------------------
    // Initialization
    //----------------------------------------------------------------------------------------------

    public static void init(Context context) {
        // Only the first call creates the instance. Later calls do nothing, even when passed a
        // different Context.
        synchronized (RemoteConfig.class) {
            if (s_instance == null) {
                s_instance = new RemoteConfig(context);
            }
        }
    }

    public static RemoteConfig get() {
        synchronized (RemoteConfig.class) {
            if (s_instance == null) {
                throw new IllegalStateException("Call init() first");
            }
            return s_instance;
        }
    }

    private RemoteConfig(Context context) {
        marketLink = "market://details?id=" + context.getPackageName();
        webLink = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        amazonLink = "https://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();

        // The general store is given 20 minutes in milliseconds here, against one day for the
        // localized store below.
        m_config = new com.talmetec.util.RemoteConfig(context,
                "https://config.example/app/android_config.json",
                20 * DateUtils.MINUTE_IN_MILLIS);

        // On an English device m_localConfig stays null and every lookup goes to m_config.
        // Otherwise a second file named after the language code is loaded and refreshed every
        // day. For example, "fr" gives android_config-fr.json.
        m_language = Locale.getDefault().getLanguage();
        if (!m_language.equals(Locale.ENGLISH.getLanguage())) {
            m_localConfig = new com.talmetec.util.RemoteConfig(context,
                    String.format("https://config.example/app/android_config-%s.json", m_language),
                    DateUtils.DAY_IN_MILLIS);
        }

        // This runs after both stores exist, because clearLocalizedOverrides depends on
        // m_localConfig having been set or left null above.
        applyDefaults(context.getApplicationContext());
        clearLocalizedOverrides();
    }

    /**
     * Each key that a getter reads gets a value of the type that getter casts to: String, Integer,
     * int[] or String[]. A value of another type under the same key would make that getter throw
     * ClassCastException.
     */
    private void applyDefaults(Context context) {
        m_config.put(RATE_POPUP_MESSAGE_KEY, context.getString(R.string.rate_popup_body));
        m_config.put(RATE_POPUP_TITLE_KEY, context.getString(R.string.rate_popup_title));
        m_config.put(RATE_POPUP_YES_TEXT_KEY, context.getString(R.string.rate_popup_ok));
        m_config.put(RATE_POPUP_NO_TEXT_KEY, context.getString(R.string.rate_popup_cancel));
        m_config.put(RATE_LINK_KEY, marketLink);
        m_config.put(RATE_ALT_LINK_KEY, webLink);
        m_config.put(RATE_AMAZON_LINK_KEY, amazonLink);
        // Autoboxed to Integer, which matches the unboxing cast in getConfigInt.
        m_config.put(RATE_MAX_DISPLAYS_KEY, 2);
        // A comma-separated list that getRateRegionsPaintedCounts parses; "1,4" yields [1, 4].
        m_config.put(RATE_10_REGIONS_PAINTED_COUNTS_KEY, "1,4");
        m_config.put(SHARING_TEXT_KEY, "#colorfy #painteditmyself #coloringbook #cute #beautiful #love " +
                " Get it now: http://app.example/get");
        m_config.put(INSTAGRAM_SHARING_TEXT_KEY, "#colorfy #painteditmyself #coloringbook #cute #beautiful #love @paintbookofficial");
        m_config.put(RETENTION_LOCAL_NOTIFICATION_DAYS_KEY, retentionDays);
        m_config.put(RETENTION_LOCAL_NOTIFICATION_MESSAGES_KEY, context.getResources().getStringArray(R.array.local_notifications_text));
        m_config.put(SHARING_NETWORKS_IDS_KEY, sharingNetworkIds);
        m_config.put(SHARING_NETWORKS_PACKAGE_NAME_KEY, sharingPackageNames);
        m_config.put(SHARING_NETWORKS_ACTIVITY_NAME_KEY, sharingActivityNames);
        // Stored as text, and isTopazEnabled compares it with "true" ignoring case.
        m_config.put(TOPAZ_ENABLED_KEY, "true");
        m_config.put(GALLERIES_JSON_KEY, "");
        m_config.put(COLOR_PACKS_JSON_KEY, "");
    }

    private void clearLocalizedOverrides() {
        if (m_localConfig != null) {
            // set to empty string to get default value
            m_localConfig.put(RATE_POPUP_MESSAGE_KEY, "");
            m_localConfig.put(RATE_POPUP_TITLE_KEY, "");
            m_localConfig.put(RATE_POPUP_YES_TEXT_KEY, "");
            m_localConfig.put(RATE_POPUP_NO_TEXT_KEY, "");

            // An empty array makes getLocalizedStringArray fall back to the general store, in the
            // same way the empty strings above do for text.
            m_localConfig.put(RETENTION_LOCAL_NOTIFICATION_MESSAGES_KEY, new String[0]);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Public methods
    //----------------------------------------------------------------------------------------------

    public void refresh() {
        m_config.refresh();
        if (m_localConfig != null) {
            m_localConfig.refresh();
        }
    }

    //----------------------------------------------------------------------------------------------

    public String getRatePopupMessage() {
        // A stored value written with a literal backslash-n, such as "Line one\nLine two", comes
        // back as two lines.
        return getLocalizedString(RATE_POPUP_MESSAGE_KEY).replace("\\n", "\n");
    }

    public String getRatePopupTitle() {
        return getLocalizedString(RATE_POPUP_TITLE_KEY).replace("\\n", "\n");
    }

    public String getRatePopupYesText() {
        return getLocalizedString(RATE_POPUP_YES_TEXT_KEY).replace("\\n", "\n");
    }

    public String getRatePopupNoText() {
        return getLocalizedString(RATE_POPUP_NO_TEXT_KEY).replace("\\n", "\n");
    }

    public String getAmazonLink() {
        return getConfigString(RATE_AMAZON_LINK_KEY).replace("\\n", "\n");
    }

    public String getRateLink() {
        return getConfigString(RATE_LINK_KEY).replace("\\n", "\n");
    }

    public String getAlternateRateLink() {
        return getConfigString(RATE_ALT_LINK_KEY).replace("\\n", "\n");
    }

    public int getRateMaxDisplays() {
        return getConfigInt(RATE_MAX_DISPLAYS_KEY);
    }

    public int[] getRetentionNotificationDays() {
        // The cast throws ClassCastException if the general store holds another type under this
        // key.
        return (int[]) m_config.get(RETENTION_LOCAL_NOTIFICATION_DAYS_KEY);
    }

    public String[] getRetentionNotificationMessages() {
        return getLocalizedStringArray(RETENTION_LOCAL_NOTIFICATION_MESSAGES_KEY);
    }

    public List<Integer> getRateRegionsPaintedCounts() {
        List<Integer> res = new ArrayList<>();

        try {
            // split does not trim, so "1, 4" fails on " 4". Because the catch sits outside the
            // loop, values parsed before a failure are kept, so "1,x,4" gives [1].
            String countsString = getConfigString(RATE_10_REGIONS_PAINTED_COUNTS_KEY).replace("\\n", "\n");
            String[] countsStringArray = countsString.split(",");
            for (String s : countsStringArray) {
                Integer val = Integer.valueOf(s);
                if (val != null) {
                    res.add(val);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    public String[] getSharingNetworkIds() {
        return (String[]) m_config.get(SHARING_NETWORKS_IDS_KEY);
    }

    public String[] getSharingPackageNames() {
        return (String[]) m_config.get(SHARING_NETWORKS_PACKAGE_NAME_KEY);
    }

    public String[] getSharingActivityNames() {
        return (String[]) m_config.get(SHARING_NETWORKS_ACTIVITY_NAME_KEY);
    }

    public boolean isTopazEnabled() {
        // Any casing of "true" turns this on; every other value turns it off.
        return getConfigString(TOPAZ_ENABLED_KEY).toLowerCase().equals("true");
    }

    public JSONObject getGalleries() {
        String encodedString = getConfigString(GALLERIES_JSON_KEY);
        // The stored value is Base64 text of a UTF-8 JSON object. Base64.decode throws
        // IllegalArgumentException on input it cannot decode, and that exception is not caught
        // here.
        byte[] data = Base64.decode(encodedString, Base64.DEFAULT);
        String text = null;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JSONObject jsonObj = null;
        // Text that decodes to nothing and JSON that fails to parse both give null, so callers
        // must handle a null result.
        if (text != null && !text.equals("")) {
            try {
                jsonObj = new JSONObject(text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObj;
    }

    public JSONObject getColorPacks() {
        // Decodes the color pack key in the same way getGalleries decodes the galleries key.
        String encodedString = getConfigString(COLOR_PACKS_JSON_KEY);
        byte[] data = Base64.decode(encodedString, Base64.DEFAULT);
        String text = null;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JSONObject jsonObj = null;
        if (text != null && !text.equals("")) {
            try {
                jsonObj = new JSONObject(text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObj;
    }

    public String getSharingText() {
        // Returned without the backslash-n replacement that the other text getters apply.
        return getConfigString(SHARING_TEXT_KEY);
    }

    public String getInstagramSharingText() {
        return getConfigString(INSTAGRAM_SHARING_TEXT_KEY);
    }

    //----------------------------------------------------------------------------------------------
    // Private methods
    //----------------------------------------------------------------------------------------------

    private String getLocalizedString(String key) {
        String res = null;
        if (m_localConfig != null) {
            res = (String) m_localConfig.get(key);
        }

        // A null or empty localized value, or having no localized store, falls back to the general
        // value. That is why the empty values written by clearLocalizedOverrides select the
        // default.
        if (res == null || res.equals("")) {
            res = getConfigString(key);
        }
        return res;
    }

    private String[] getLocalizedStringArray(String key) {
        String[] res = null;
        if (m_localConfig != null) {
            res = (String[]) m_localConfig.get(key);
        }

        if (res == null || res.length == 0) {
            res = (String[]) m_config.get(key);
        }
        return res;
    }

    private String getConfigString(String key) {
        return (String) m_config.get(key);
    }

    private int getConfigInt(String key) {
        // Unboxes the stored Integer, so a key with no value gives null and a NullPointerException
        // here.
        return (Integer) m_config.get(key);
    }

    //----------------------------------------------------------------------------------------------

}
