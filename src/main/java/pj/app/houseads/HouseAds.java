/*
 * Decides whether to fetch a house ad, fetches it off the UI thread, and shows it in a dialog
 * whose buttons report the user's choice back to the server. checkHouseAds runs the frequency gate
 * kept in Prefs, then starts a CheckHouseAds thread that posts the list of handled ads and the app
 * id. The reply becomes a HouseAd that is handed to the listener on the UI thread. That ad can be
 * passed to showAd, whose buttons record the ad in Prefs and start a SendApplicationInfo thread
 * with INSTALL, LATER or DISMISS. initialize sets the app id used by every request, so it comes
 * before checkHouseAds.
 */
package pj.app.houseads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class HouseAds {

    /**
     * Read each time a request thread is created, including at button clicks, and null until
     * initialize is called.
     */
    private static String APP_ID;

    /**
     * When the gate passes and the request succeeds, exactly one of these fires, on the UI thread.
     * When the gate skips or the request throws, neither is called.
     */
    public interface HouseAdsListener {
        public void houseAdsNoAds();

        public void houseAdsWithAd(HouseAd houseAd);
    }

    public static void initialize(String appId) {
        APP_ID = appId;
    }

    /**
     * showFrequency is stored on every call, so the latest value decides the gate. When the gate
     * says no, no thread starts and the listener is not called.
     */
    public static void checkHouseAds(Activity activity, HouseAdsListener listener, int showFrequency) {
        if (showAds(activity, showFrequency)) {
            Thread thread = new Thread(new CheckHouseAds(activity, listener,
                    APP_ID));
            thread.start();
        }
    }

    /**
     * Counts calls: when Prefs.showAd passes, the counter resets to 0 and the fetch goes ahead;
     * otherwise the counter is incremented. With frequency 3 the counter reads 0, 1, 2, so the
     * third call fetches and the fourth starts over at 0.
     */
    private static boolean showAds(Context activity, int showFrequency) {
        Prefs.setShowFrequency(activity, showFrequency);
        if (Prefs.showAd(activity)) {
            Prefs.setShowTimes(activity, 0);
            return true;
        } else {
            Prefs.increaseShowTimes(activity);
            return false;
        }
    }

    /**
     * Runs on its own thread, so the network request and the image download stay off the UI
     * thread, and listener callbacks are posted back with runOnUiThread.
     */
    private static class CheckHouseAds implements Runnable {
        private Activity activity;
        private HouseAdsListener listener;
        private String appId;

        public CheckHouseAds(Activity activity, HouseAdsListener listener, String appId) {
            this.activity = activity;
            this.listener = listener;
            this.appId = appId;
        }

        public void run() {
            String result;
            // Every exception, including the one HouseAd throws for a malformed reply, ends in a
            // log entry with no listener callback.
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // ads_shown is the stored semicolon-joined list of ad ids that were already
                // installed, clicked or dismissed.
                nameValuePairs.add(new BasicNameValuePair("ads_shown", Prefs.houseAds(activity)));
                nameValuePairs.add(new BasicNameValuePair("app_id", appId));
                nameValuePairs.add(new BasicNameValuePair("function", "check_house_ads"));

                result = HttpClient.SendHttpPost(nameValuePairs, activity.getApplicationContext());
                // A null or empty reply is treated as the server having no ad to offer.
                if (result == null || result.equals("")) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.houseAdsNoAds();
                        }
                    });
                    return;
                } else {
                    // String.split drops trailing empty strings, so a reply whose last fields are
                    // empty gives fewer than 8 parts, and HouseAd then throws.
                    String[] results = result.split(";");
                    final HouseAd houseAd = new HouseAd(results);
                    // An ad whose id equals an installed package name is not shown. It is recorded
                    // and reported as INSTALL instead.
                    if (!appHasHouseAdId(houseAd.houseId)) {
                        // The icon is downloaded here, still on the worker thread, and a failed
                        // download leaves image null.
                        if (houseAd.imageUrl != null && houseAd.imageUrl.length() > 0)
                            houseAd.image = getDrawableFromWebOperation(houseAd.imageUrl);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                listener.houseAdsWithAd(houseAd);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                listener.houseAdsNoAds();
                                // Recording the id adds it to ads_shown for later requests.
                                Prefs.addHouseAds(activity, houseAd.houseId);
                                Thread thread = new Thread(new SendApplicationInfo(activity,
                                        APP_ID, houseAd.houseId, "INSTALL"));
                                thread.start();
                            }
                        });
                        return;
                    }
                }
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
                return;
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
                return;
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
                return;
            }
        }

        /**
         * Scans every installed application for a package name equal to the ad id, logging each
         * package name along the way.
         */
        private boolean appHasHouseAdId(String houseId) {
            PackageManager pm = activity.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            Log.i("HouseAds", "check package: " + houseId);
            for (ApplicationInfo packageInfo : packages) {
                Log.i("HouseAds", "package: " + packageInfo.packageName);
                if (packageInfo.packageName.equals(houseId)) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Reports one ad outcome to the server and ignores the reply. JSON and IO errors are only
     * logged.
     */
    private static class SendApplicationInfo implements Runnable {
        private String mResult;
        private Context context;
        private String appId;
        private String houseAdId;

        public SendApplicationInfo(Context context, String appId, String houseAdId,
                String result) {
            this.context = context;
            this.appId = appId;
            mResult = result;
            this.houseAdId = houseAdId;
        }

        public void run() {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("app_id", appId));
            nameValuePairs.add(new BasicNameValuePair("result", mResult));
            nameValuePairs.add(new BasicNameValuePair("function", "house_ads_result"));
            nameValuePairs.add(new BasicNameValuePair("house_ad_id", houseAdId));

            try {
                HttpClient.SendHttpPost(nameValuePairs, context);
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }
    }

    /**
     * Does nothing if the activity is finishing, and any error while building or showing the
     * dialog is logged as a warning.
     */
    public static void showAd(Activity activity, HouseAd houseAd) {
        try {
            if (!activity.isFinishing()) {
                Dialog dialog = createDialog(activity, houseAd);
                dialog.show();
            }
        } catch (Exception e) {
            Log.w("HouseAds", e.getLocalizedMessage());
        }
    }

    /**
     * The positive and negative buttons both record the ad id, so later requests list it in
     * ads_shown. The neutral button only reports LATER, which leaves the ad eligible to come back.
     */
    public static Dialog createDialog(final Context context, final HouseAd houseAd) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(houseAd.message)
                .setTitle(houseAd.title)
                .setPositiveButton(houseAd.buttonYes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The link is opened with a generic VIEW intent; NO_HISTORY keeps
                                // the opened screen out of the back stack. A link that no app
                                // can open is only logged.
                                Intent marketIntent = new Intent(
                                        Intent.ACTION_VIEW, Uri.parse(houseAd.link));
                                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                        | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                try {
                                    context.startActivity(marketIntent);
                                } catch (ActivityNotFoundException e) {
                                    Log.w("HouseAds", e.getLocalizedMessage());
                                }
                                // The id is recorded and INSTALL is reported even when no app
                                // could open the link.
                                Prefs.addHouseAds(context, houseAd.houseId);
                                Thread thread = new Thread(new SendApplicationInfo(context,
                                        APP_ID, houseAd.houseId, "INSTALL"));
                                thread.start();
                            }
                        })
                .setNeutralButton(houseAd.buttonNeutral,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                Thread thread = new Thread(new SendApplicationInfo(context,
                                        APP_ID, houseAd.houseId, "LATER"));
                                thread.start();
                            }
                        }).setNegativeButton(houseAd.buttonNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Prefs.addHouseAds(context, houseAd.houseId);
                        dialog.dismiss();
                        Thread thread = new Thread(new SendApplicationInfo(context, APP_ID,
                                houseAd.houseId, "DISMISS"));
                        thread.start();
                    }
                });
        // Without a downloaded icon the dialog is built with no icon.
        if (houseAd.image != null)
            builder.setIcon(houseAd.image);
        return builder.create();
    }

    /**
     * Any failure, such as a bad URL or a network error, yields null rather than an exception. The
     * stream is closed by try-with-resources.
     */
    private static Drawable getDrawableFromWebOperation(String url) {
        try (InputStream is = (InputStream) new URL(url).getContent()) {
            return Drawable.createFromStream(is, url);
        } catch (Exception e) {
            return null;
        }
    }
}
