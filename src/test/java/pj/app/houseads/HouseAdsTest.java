/*
 * Robolectric tests drive HouseAds, Prefs and HouseAd against a HouseAdsServer, which is started
 * on the default local port before each test and stopped after it. Ads and result reports arrive
 * asynchronously, so waitFor idles the main looper and polls until a condition holds. Tests check
 * listener callbacks on ExampleActivity, the dialog's contents and buttons, and the strings Prefs
 * records. They also check the result lines the server collects in its synchronized results list.
 */
package pj.app.houseads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.HouseAdsServer;

@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {
    /**
     * replyOfOtherFieldCountGivesNoCallback replaces this server with one reading another
     * inventory, and stopServer stops whichever server is current.
     */
    private HouseAdsServer server;

    @Before
    public void startServer() throws Exception {
        // The inventory path is relative, so the tests need a working directory that contains
        // stubs/ads.txt.
        server = new HouseAdsServer(HouseAdsServer.DEFAULT_PORT, Paths.get("stubs/ads.txt"));
    }

    @After
    public void stopServer() {
        // Stopping frees the port so the next test's server can bind to it.
        server.stop();
    }

    /** Idles the main looper until the value is there (not null nor false), for 10 s at most. */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep give the 10 s limit, and each idle runs callbacks posted
        // to the main looper, such as listener calls.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            // Boolean.FALSE counts as not ready so that a boolean condition can be polled, while
            // true or any non-null object ends the wait.
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void checkBringsEachAdInTurnThenNoAds() throws Exception {
        // setup() runs onCreate, which initializes HouseAds and checks for an ad, so the first
        // inventory ad is expected.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        HouseAd ad = waitFor(() -> activity.ad);
        assertEquals("pj.app.sample.one", ad.houseId);
        assertEquals("market://details?id=pj.app.sample.one", ad.link);
        assertNotNull(ad.image);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sample One", shadowOf(dialog).getTitle());
        assertEquals("Try Sample One, free.", shadowOf(dialog).getMessage());
        // The ad's image must be the same drawable object shown in the dialog's icon view.
        assertSame(ad.image, ((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());

        // Once the first id is recorded, the next check is expected to skip it and bring
        // sample.two.
        Prefs.addHouseAds(activity, ad.houseId);
        HouseAds.checkHouseAds(activity, activity, 1);
        // The supplier yields null while the field still holds the first ad, so the wait lasts
        // until a different ad arrives.
        assertEquals("pj.app.sample.two", waitFor(() -> activity.ad == ad ? null : activity.ad).houseId);

        Prefs.addHouseAds(activity, "pj.app.sample.two");
        HouseAds.checkHouseAds(activity, activity, 1);
        assertTrue(waitFor(() -> activity.noAds));
    }

    @Test
    public void installedAdIsRecordedAndReportedAsInstall() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "pj.app.sample.one";
        // sample.one is marked installed in the shadow package manager. The test expects no ad
        // callback, the noAds callback, an INSTALL report and the id recorded.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        waitFor(() -> server.results.contains("pj.app.example;pj.app.sample.one;INSTALL"));
        assertTrue(activity.noAds);
        assertNull(activity.ad);
        // Recorded ids are each preceded by ';', as in ";a;b".
        assertEquals(";pj.app.sample.one", Prefs.houseAds(activity));
    }

    @Test
    public void replyOfOtherFieldCountGivesNoCallback() throws Exception {
        server.stop();
        File inventory = File.createTempFile("ads", ".txt");
        inventory.deleteOnExit();
        // This line has 7 fields, counting the empty second one, while the logged message requires
        // 8.
        Files.write(inventory.toPath(), Collections.singletonList("pj.app.sample.one;;Title;Message;link;Yes;No"));
        server = new HouseAdsServer(HouseAdsServer.DEFAULT_PORT, inventory.toPath());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        waitFor(() -> ShadowLog.getLogsForTag("CheckHouseAds").stream()
                .anyMatch(log -> log.msg.equals("There must be 8 parameters for house ad")));
        // An extra idle lets any callback posted after the log run before the test asserts that
        // neither callback came.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.ad);
        assertFalse(activity.noAds);
    }

    private static AlertDialog show(Activity activity, HouseAd ad) {
        HouseAds.showAd(activity, ad);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void dialogButtonsOpenRecordAndReport() throws Exception {
        HouseAds.initialize("pj.app.example");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The 8 fields give the id, an empty field, the title, the message, the link and the three
        // button labels, and the sixth field labels the positive button.
        HouseAd ad = new HouseAd("pj.app.sample.one;;Title;Message;market://details?id=pj.app.sample.one;Install;Later;No".split(";"));

        AlertDialog dialog = show(activity, ad);
        assertEquals("Install", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The neutral button reports LATER, closes the dialog and records nothing.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> server.results.contains("pj.app.example;pj.app.sample.one;LATER"));
        assertFalse(dialog.isShowing());
        assertEquals("", Prefs.houseAds(activity));

        // The positive button starts ACTION_VIEW on the link, records the id and reports INSTALL.
        show(activity, ad).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(ad.link), intent.getData());
        assertEquals(";pj.app.sample.one", Prefs.houseAds(activity));
        waitFor(() -> server.results.contains("pj.app.example;pj.app.sample.one;INSTALL"));

        dialog = show(activity, ad);
        // The negative button reports DISMISS and appends the id again, so duplicates are kept.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> server.results.contains("pj.app.example;pj.app.sample.one;DISMISS"));
        assertFalse(dialog.isShowing());
        assertEquals(";pj.app.sample.one;pj.app.sample.one", Prefs.houseAds(activity));

        // With activity checking on, starting an intent that no activity resolves fails. Even so,
        // the positive click still records a third copy of the id.
        shadowOf(activity.getApplication()).checkActivities(true);
        dialog = show(activity, ad);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(";pj.app.sample.one;pj.app.sample.one;pj.app.sample.one", Prefs.houseAds(activity));

        // After finish(), showAd must not show a new dialog, so the latest dialog stays the same.
        activity.finish();
        HouseAds.showAd(activity, ad);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void showAdAfterFrequencyLessOneSkippedCalls() {
        Context context = RuntimeEnvironment.getApplication();
        // For frequency 5, four calls return false, each followed by an increase, and then the
        // fifth returns true. For 1 and 0 the inner loop does not run, so the first call returns
        // true.
        for (int frequency : new int[] {5, 2, 1, 0}) {
            Prefs.setShowFrequency(context, frequency);
            for (int skipped = 1; skipped < frequency; skipped++) {
                assertFalse(Prefs.showAd(context));
                Prefs.increaseShowTimes(context);
            }
            assertTrue(Prefs.showAd(context));
            // Resetting the counter makes each frequency start from zero skipped calls.
            Prefs.setShowTimes(context, 0);
        }
    }

    @Test
    public void setShowAdTurnsChecksOffAndOn() throws Exception {
        Prefs.setShowAd(RuntimeEnvironment.getApplication(), false);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // With showing turned off before onCreate, its check is expected to leave the show count
        // at 1.
        assertEquals(1, Prefs.getShowTimes(activity));
        Prefs.setShowAd(activity, true);
        HouseAds.checkHouseAds(activity, activity, 1);
        assertEquals("pj.app.sample.one", waitFor(() -> activity.ad).houseId);
    }
}
