/*
 * Drives the PrineVik activity under Robolectric through its first-run guide, the on/off button
 * with its overlay-permission dialogs, the pattern chips, the sliders, the premium resize buttons
 * unlocked by a rewarded ad, and the rate, share, help and back actions. Every user step clicks a
 * view and then idles the main looper so posted work, dialogs and guide bubbles settle before the
 * assertions. Starting and stopping the overlay is read from Robolectric's queues of started and
 * stopped services, and shared state lives in DrawOverAppsService's static fields, the app's
 * SharedPreferences and the RewardedAd stub's static switch, which setUp and tearDown put back for
 * each test.
 */
package com.prinevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PrineVikTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The service's settings are static and would otherwise carry over between tests; -1 is
        // MATCH_PARENT, the height the resize tests step from.
        DrawOverAppsService.HEIGHT = WindowManager.LayoutParams.MATCH_PARENT;
        DrawOverAppsService.PATTERN_ID = 5;
    }

    @After
    public void tearDown() {
        // Loads must fail with no fill again, or a later test would find an ad ready.
        RewardedAd.setAdsAvailable(false);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PSConstants.SHARED_PREF, Context.MODE_PRIVATE);
    }

    private PrineVik launch() {
        // setup() takes the activity through create, start and resume; idling then runs the work
        // it posted, such as showing the first guide bubble.
        PrineVik activity = Robolectric.buildActivity(PrineVik.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void click(PrineVik activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void setServiceRunning() {
        // Makes ActivityManager report DrawOverAppsService among the running services, so the
        // activity treats the overlay as on.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DrawOverAppsService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }

    private Intent nextStartedService() {
        // Each call takes the next intent off the queue and gives null when none is left, so a
        // check consumes what it reads.
        return shadowOf(app).getNextStartedService();
    }

    /** The overlay was started, and the manifest's service answers the intent. */
    private void assertOverlayStarted() {
        Intent started = nextStartedService();
        assertEquals(DrawOverAppsService.class.getName(), started.getComponent().getClassName());
        // Resolving the intent proves the manifest declares the service; the component name alone
        // would not.
        assertNotNull(app.getPackageManager().resolveService(started, 0));
    }

    private void assertOverlayStopped() {
        assertEquals(DrawOverAppsService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void firstRunShowsMainScreen() {
        PrineVik activity = launch();
        // On a first run all three sliders start at 35, and the contrast value 0.35 is that
        // progress divided by 100; the help card starts hidden behind its link.
        for (int id : new int[]{R.id.seekArcAlpha, R.id.seekBarSmog, R.id.seekBarBrightness}) {
            assertEquals(35, ((SeekBar) activity.findViewById(id)).getProgress());
        }
        assertEquals(0.35f, DrawOverAppsService.BLUR_TYPE_ALPHA, 1e-6);
        assertEquals(View.GONE, activity.findViewById(R.id.cvHelp).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help_text).getVisibility());
    }

    private String popupText() {
        // Joins the text of the showing popup's TextView children with a '|' after each, giving
        // title|description| for a guide bubble; null when no popup is showing.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        ViewGroup bubble = (ViewGroup) popup.getContentView();
        for (int i = 0; i < bubble.getChildCount(); i++) {
            if (bubble.getChildAt(i) instanceof TextView) {
                text.append(((TextView) bubble.getChildAt(i)).getText()).append('|');
            }
        }
        return text.toString();
    }

    private void dismissPopup() {
        // Dismissing runs the bubble's dismiss listener, which shows the next bubble of the
        // sequence; idling lets that bubble's posted show run.
        shadowOf(app).getLatestPopupWindow().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guideShowsBubblesInTurnAndOnceIdsOnlyOnce() {
        launch();
        String[][] expected = {
                {app.getString(R.string.pattern_title), app.getString(R.string.pattern_desc)},
                {app.getString(R.string.custom_screen), app.getString(R.string.custom_screen_increase)},
                {app.getString(R.string.custom_screen), app.getString(R.string.custom_screen_decrease)},
                {app.getString(R.string.screen_contrast), app.getString(R.string.screen_contrast_desc)},
                {app.getString(R.string.on_off), app.getString(R.string.on_off_desc)}};
        // Each bubble appears only after the one before it is dismissed, in this order.
        for (String[] bubble : expected) {
            assertEquals(bubble[0] + "|" + bubble[1] + "|", popupText());
            dismissPopup();
        }
        assertNull(popupText());

        // On a second launch only the contrast bubble comes back, so it alone is not marked as
        // seen, while the other four stay hidden.
        launch();
        assertEquals(app.getString(R.string.screen_contrast) + "|" + app.getString(R.string.screen_contrast_desc) + "|", popupText());
        dismissPopup();
        assertNull(popupText());
    }

    @Test
    public void onOffFirstTimeExplainsThenAsksPermissionAndStartsOnReturn() {
        PrineVik activity = launch();
        click(activity, R.id.onOffBtn);
        AlertDialog explain = latestDialog();
        assertEquals(app.getString(R.string.notif_explain_msg), message(explain));
        // The explanation cannot be cancelled, so the user must press its button to go on.
        assertFalse(shadowOf(explain).isCancelable());

        press(explain, AlertDialog.BUTTON_POSITIVE);
        AlertDialog ask = latestDialog();
        assertEquals(app.getString(R.string.overlay_Perminnsin_needed), message(ask));
        press(ask, AlertDialog.BUTTON_POSITIVE);
        // peek leaves the request queued so the following get can read its request code, 1234;
        // receiveResult later matches the settings intent back to this request.
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:com.prinevik"), settings.getData());
        assertEquals(1234, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(nextStartedService());

        // Declined in the settings screen: nothing starts.
        shadowOf(activity).receiveResult(settings, 0, null);
        // The result code is not what decides: with drawing over apps still not allowed, the
        // overlay does not start and the error toast shows.
        assertNull(nextStartedService());
        assertEquals(app.getString(R.string.error_permission_message), ShadowToast.getTextOfLatestToast());

        // The same result, once the permission is granted, now starts the overlay.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(settings, 0, null);
        assertOverlayStarted();

        // The explanation is shown once only.
        click(activity, R.id.onOffBtn);
        // With the explanation recorded as seen, a second press goes straight to the permission
        // dialog.
        assertEquals(app.getString(R.string.overlay_Perminnsin_needed), message(latestDialog()));
    }

    @Test
    public void cancellingThePermissionLeavesWithErrorToast() {
        // Marks the explanation as seen so the first press opens the permission dialog directly.
        prefs().edit().putString(PSConstants.IS_DIALOG_SEEN, "TRUE").commit();
        PrineVik activity = launch();
        click(activity, R.id.onOffBtn);
        // Declining leaves the app: error toast, task moved to back and activity finishing, with
        // nothing started.
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.error_permission_message), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(activity.isFinishing());
        assertNull(nextStartedService());
    }

    @Test
    public void onOffWhileRunningStopsService() {
        PrineVik activity = launch();
        // With the overlay reported running, a press only stops it, with no dialog and no restart.
        setServiceRunning();
        click(activity, R.id.onOffBtn);
        assertOverlayStopped();
        assertNull(nextStartedService());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void chipsSetPatternAndRestartOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        PrineVik activity = launch();
        setServiceRunning();
        // Chips in this order select patterns 1 to 5; each click stops and restarts the running
        // overlay and saves the pattern position.
        int[] chips = {R.id.chipDots, R.id.chipHLine, R.id.chipVLine, R.id.chipSquare, R.id.plain};
        for (int i = 0; i < chips.length; i++) {
            click(activity, chips[i]);
            assertEquals(i + 1, DrawOverAppsService.PATTERN_ID);
            assertOverlayStopped();
            assertOverlayStarted();
            assertEquals(i + 1, prefs().getInt(PSConstants.SHARED_PREF_PATTERN_POSITION, 0));
        }
        // Unchecking the chosen chip falls back to pattern 0 with preset levels.
        click(activity, R.id.plain);
        assertEquals(0, DrawOverAppsService.PATTERN_ID);
        assertEquals(0.5f, DrawOverAppsService.BLUR_TYPE_ALPHA, 1e-6);
        assertEquals(0.05f, DrawOverAppsService.BLUR_TYPE_DIM, 1e-6);
    }

    @Test
    public void slidersCapApplyOnReleaseAndAreSavedForNextStart() {
        ShadowSettings.setCanDrawOverlays(true);
        PrineVik activity = launch();
        SeekBar contrast = activity.findViewById(R.id.seekArcAlpha);
        SeekBar smog = activity.findViewById(R.id.seekBarSmog);
        SeekBar brightness = activity.findViewById(R.id.seekBarBrightness);
        // Contrast and brightness are capped at 70: progress 85 gives alpha 0.7 and 80 gives
        // brightness 0.7, while smog 79 passes as 0.79. The values change while dragging, but the
        // overlay starts only on release.
        contrast.setProgress(85);
        smog.setProgress(79);
        brightness.setProgress(80);
        assertEquals(0.7f, DrawOverAppsService.BLUR_TYPE_ALPHA, 1e-6);
        assertEquals(0.79f, DrawOverAppsService.BLUR_TYPE_DIM, 1e-6);
        assertEquals(0.7f, DrawOverAppsService.BLUR_TYPE_BRI, 1e-6);
        assertNull(nextStartedService());

        activity.onStopTrackingTouch(contrast);
        assertOverlayStarted();

        // A new launch reads the saved, capped levels back into the sliders.
        PrineVik next = launch();
        assertEquals(70, ((SeekBar) next.findViewById(R.id.seekArcAlpha)).getProgress());
        assertEquals(79, ((SeekBar) next.findViewById(R.id.seekBarSmog)).getProgress());
        assertEquals(70, ((SeekBar) next.findViewById(R.id.seekBarBrightness)).getProgress());
    }

    private void saveUnlockDate(long daysAgo) {
        // daysAgo is a long, so the product is computed in long from the left: seven days is
        // 604800000 ms.
        Date date = new Date(System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000);
        prefs().edit().putString(PSConstants.SHARED_PREF_UNLOCK_DATE,
                new SimpleDateFormat(PSConstants.UNLOCK_DATE).format(date)).commit();
    }

    @Test
    public void resizeWhileLockedAsksForAdThatIsNotLoaded() {
        // An unlock saved seven days ago has lapsed, while one saved four days ago still holds in
        // the next test.
        saveUnlockDate(7);
        PrineVik activity = launch();
        click(activity, R.id.increaseBtn);
        AlertDialog premium = latestDialog();
        assertEquals(app.getString(R.string.premium_feature_msg), message(premium));
        // Accepting the premium offer toasts ad_not_loaded because the RewardedAd stub fails every
        // load with no fill unless ads are made available; the height stays at -1.
        press(premium, AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.ad_not_loaded), ShadowToast.getTextOfLatestToast());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, DrawOverAppsService.HEIGHT);
    }

    @Test
    public void resizeWhileUnlockedStepsHeightNotBelowMinusOne() {
        ShadowSettings.setCanDrawOverlays(true);
        saveUnlockDate(4);
        PrineVik activity = launch();
        click(activity, R.id.increaseBtn);
        // Heights step by 100 from -1: increase gives 99, one decrease returns to -1, and a
        // further decrease stays there.
        assertEquals(99, DrawOverAppsService.HEIGHT);
        assertOverlayStarted();
        click(activity, R.id.decreaseBtn);
        assertEquals(-1, DrawOverAppsService.HEIGHT);
        click(activity, R.id.decreaseBtn);
        assertEquals(-1, DrawOverAppsService.HEIGHT);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void earnedRewardUnlocksResize() {
        ShadowSettings.setCanDrawOverlays(true);
        // Lets the RewardedAd stub load an ad; its show() then grants the reward at once.
        RewardedAd.setAdsAvailable(true);
        PrineVik activity = launch();
        click(activity, R.id.increaseBtn);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The reward stores today as the unlock date, shows the unlock dialog and toasts, but does
        // not resize until the button is pressed again.
        assertEquals(new SimpleDateFormat(PSConstants.UNLOCK_DATE).format(new Date()),
                prefs().getString(PSConstants.SHARED_PREF_UNLOCK_DATE, null));
        assertEquals(app.getString(R.string.unlock_msg), message(latestDialog()));
        assertEquals("Unlocked Buttons", ShadowToast.getTextOfLatestToast());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, DrawOverAppsService.HEIGHT);

        click(activity, R.id.increaseBtn);
        assertEquals(99, DrawOverAppsService.HEIGHT);
    }

    @Test
    public void rateOpensStoreOrToastsWhenNothingCanOpenIt() {
        PrineVik activity = launch();
        click(activity, R.id.rate);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.prinevik"), market.getData());

        // From here startActivity throws ActivityNotFoundException for intents nothing resolves,
        // so the store link fails and a toast shows instead.
        shadowOf(app).checkActivities(true);
        click(activity, R.id.rate);
        assertEquals(app.getString(R.string.play_store_market_link_notfound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersChooserWithRecommendationAndLink() {
        PrineVik activity = launch();
        click(activity, R.id.share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose text is the recommendation, the store share
        // link and the package name joined.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.app_recommendation) + app.getString(R.string.play_store_share_link)
                + "com.prinevik", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void helpShowsCardAndOpensVideoInAppElseOnWeb() {
        PrineVik activity = launch();
        click(activity, R.id.help_text);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cvHelp).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.help_text).getVisibility());

        click(activity, R.id.help);
        // The video opens first through the vnd.youtube scheme.
        assertEquals("vnd.youtube", shadowOf(app).getNextStartedActivity().getData().getScheme());

        // With unresolved intents failing and only a browser registered for the web link, help
        // falls back to opening the video's web address.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/bNz4vKQEPKc"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        click(activity, R.id.help);
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void backSendsAppToBackground() {
        PrineVik activity = launch();
        // Back moves the task to the background instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
