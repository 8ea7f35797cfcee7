/*
 * Static wrapper over one private SharedPreferences file holding boolean flags and int counters
 * under fixed keys. It also holds per-item flags whose key is a fixed prefix with an id appended.
 * The typed accessors all go through the generic boolean and int helpers, which share a lazily
 * cached SharedPreferences instance. Writes use apply, and every exception is printed and
 * swallowed, with reads falling back to the given default.
 */
package com.oblalio.colorfy.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    /**
     * These strings are the names stored on disk, so changing one orphans any value already saved
     * under the old key.
     */
    private static String tutorialShownKey = "showedTutorial";
    private static String ratingAnsweredKey = "ratingAnswered";

    private static String ratingDisplayedKey = "ratingDisplayed";
    private static String ratingDisplayedAfterXDrawingsKey = "ratingDisplayedAfterXDrawings";
    private static String paintedDrawingsWithMoreThan10RegionsKey = "paintedDrawingsWithMoreThan10Regions";
    private static String sharingProcessesInitializedKey = "sharingProcessesInitialized";
    private static String paletteObtainedKey = "paletteObtained";
    private static String galleryObtainedKey = "galleryObtained";
    private static String paintingImageObtainedKey = "paintingImageObtained";
    private static String picturesBeganSharingKey = "picturesBeganSharing";

    /**
     * The first caller's context opens the file and the instance is kept in a static field. Later
     * contexts are ignored, so the file name and mode stay fixed for the life of the process.
     */
    private static SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("com.oblalio.colorfy", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public static boolean consumeGalleryObtained(String id, Context context){
        // Reads the flag and then removes it.
        boolean result = getBooleanPreference(galleryObtainedKey + id, false, context);
        getPreferences(context).edit().remove(galleryObtainedKey + id).apply();
        return result;
    }

    public static boolean isPaintingImageObtained(String id, Context context){
        // The key is the prefix plus the id, so id "42" reads "paintingImageObtained42"; each id
        // has its own flag, which defaults to false.
        return getBooleanPreference(paintingImageObtainedKey + id, false, context);
    }

    public static void setPaintingImageObtained(String id, boolean imageObtained, Context context){
        setBooleanPreference(paintingImageObtainedKey + id, imageObtained, context);
    }

    public static void setPaletteObtained(String id, boolean paletteObtained, Context context){
        setBooleanPreference(paletteObtainedKey + id, paletteObtained, context);
    }

    public static boolean isPaletteObtained(String id, Context context){
        return getBooleanPreference(paletteObtainedKey + id, false, context);
    }

    public static void setRatingAnswered(boolean ratingAnswered, Context context){
        AppPreferences.setBooleanPreference(ratingAnsweredKey, ratingAnswered, context);
    }

    public static boolean isRatingAnswered(Context context){
        return AppPreferences.getBooleanPreference(ratingAnsweredKey,false, context);
    }

    /**
     * The whole count is passed in by the caller and stored as a plain int; nothing here
     * increments it, and the getter returns 0 before the first write.
     */
    public static void setRatingDisplayed(int numberOfTimes, Context context){
        AppPreferences.setIntPreference(ratingDisplayedKey, numberOfTimes, context);
    }

    public static int getRatingDisplayed(Context context){
        return AppPreferences.getIntPreference(ratingDisplayedKey,0, context);
    }

    public static void setRatingDisplayedAfterXDrawings(int numberOfDrawings, Context context){
        AppPreferences.setIntPreference(ratingDisplayedAfterXDrawingsKey, numberOfDrawings, context);
    }

    public static int getRatingDisplayedAfterXDrawings(Context context){
        return AppPreferences.getIntPreference(ratingDisplayedAfterXDrawingsKey,0, context);
    }

    public static void setPaintedDrawingsWithMoreThan10Regions(int numberOfDrawings, Context context){
        AppPreferences.setIntPreference(paintedDrawingsWithMoreThan10RegionsKey, numberOfDrawings, context);
    }

    public static int getPaintedDrawingsWithMoreThan10Regions(Context context){
        return AppPreferences.getIntPreference(paintedDrawingsWithMoreThan10RegionsKey,0, context);
    }

    public static void setSharingProcessesInitialized(int initialized, Context context){
        AppPreferences.setIntPreference(sharingProcessesInitializedKey, initialized, context);
    }

    public static int getSharingProcessesInitialized(Context context){
        return AppPreferences.getIntPreference(sharingProcessesInitializedKey,0, context);
    }

    public static void setShowedTutorial(boolean showedTutorial, Context context){
        AppPreferences.setBooleanPreference(tutorialShownKey,showedTutorial, context);
    }

    public static boolean hasShowedTutorial(Context context){
        return AppPreferences.getBooleanPreference(tutorialShownKey,false, context);
    }

    public static void setBooleanPreference(String key, boolean value, Context context){
        // apply updates the in-memory values at once and writes them to disk asynchronously, so a
        // get that follows sees the new value.
        try {
            getPreferences(context).edit().putBoolean(key, value).apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static boolean getBooleanPreference(String key, boolean defaultValue, Context context){
        try {
            // A key stored with another type, such as an int, throws ClassCastException, which
            // lands in the catch and returns defaultValue.
            return getPreferences(context).getBoolean(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static void setIntPreference(String key, int value, Context context){
        try {
            getPreferences(context).edit().putInt(key, value).apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static int getIntPreference(String key, int defaultValue, Context context){
        try {
            // Same fallback as the boolean read: a missing key or a wrongly typed stored value
            // returns defaultValue.
            return getPreferences(context).getInt(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    private static SharedPreferences preferences;
}
