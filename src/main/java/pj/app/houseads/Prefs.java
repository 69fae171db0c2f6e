/*
 * Keeps the ad state in the private "houseads" shared preferences: an enabled flag, the show
 * frequency, a call counter, and the semicolon-joined ids of ads already handled. Each setter
 * commits right away.
 */
package pj.app.houseads;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private final static String NAME = "houseads";

    public static void setShowAd(Context context, boolean showad) {
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("showad", showad);
        editor.commit();
    }

    /**
     * A false flag from setShowAd always blocks. Otherwise the gate passes once the counter
     * reaches frequency minus one, so a frequency of 1 or less passes on every call and the
     * default of 2 passes on every other call.
     */
    public static boolean showAd(Context context) {
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (!settings.getBoolean("showad", true))
            return false;
        int showTimes = Prefs.getShowTimes(context);
        int showFrequency = Prefs.getShowFrequency(context);
        if (showTimes >= (showFrequency - 1))
            return true;
        else
            return false;
    }

    /**
     * The list is stored under the key "houseads", the same name as the preferences file, and is
     * empty when nothing has been recorded.
     */
    public static String houseAds(Context context) {
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return settings.getString(NAME, "");
    }

    /**
     * Appends with a leading separator, so adding a and then b gives ";a;b". An id added twice
     * appears twice.
     */
    public static void addHouseAds(Context context, String houseAd) {
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String houseAds = Prefs.houseAds(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(NAME, houseAds + ";" + houseAd);
        editor.commit();
    }

    public static void setShowFrequency(Context context, int frequency) {
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("show_frequency", frequency);
        editor.commit();
    }

    public static int getShowFrequency(Context context) {
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return settings.getInt("show_frequency", 2);
    }

    public static int getShowTimes(Context context) {
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return settings.getInt("show_times", 0);
    }

    public static void setShowTimes(Context context, int showTimes) {
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("show_times", showTimes);
        editor.commit();
    }

    /**
     * Reads and then writes in two separate steps, with the write committed by setShowTimes.
     */
    public static void increaseShowTimes(Context context) {
        int times = Prefs.getShowTimes(context);
        times++;
        Prefs.setShowTimes(context, times);
    }

}
