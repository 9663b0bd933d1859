/*
 * Runs the main screen that sets up and toggles a screen overlay drawn by DrawOverAppsService, and
 * locks its height buttons behind a rewarded ad. Seek bars, the pattern chips and the height
 * buttons write into DrawOverAppsService's static fields. Each applied change goes through
 * overlayScreen, which checks the draw-over-apps permission, then saves the settings and stops and
 * restarts the service. Settings, the first-run flag and the ad unlock date share one private
 * SharedPreferences file, which setSavedData reads back during onCreate. Watching a rewarded ad
 * stores the current date, and unlockFeature opens the height buttons for a window of days after
 * it.
 */
package com.prinevik;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseSequence;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.sackcentury.shinebuttonlib.ShineButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("ConstantConditions")
public class PrineVik extends AppCompatActivity implements View.OnClickListener, ChipGroup.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener {
    public final static String TAG = "PermissionActivity";
    /**
     * Pattern number 0 to 5, chosen by the chip group, saved under SHARED_PREF_PATTERN_POSITION
     * and copied to DrawOverAppsService.PATTERN_ID before each start.
     */
    public int POSITION_ID = 0;
    private ImageButton increaseBtn, decreaseBtn;
    private ShineButton onOffBtn;
    private ChipGroup chipGroup;
    private TextView rate, share, help, help_text;
    /**
     * Reassigned by several methods, each of which opens the same preferences file by name before
     * reading or writing it.
     */
    private SharedPreferences pref = null;
    private SharedPreferences.Editor editor = null;
    /**
     * One builder is shared by every dialog, so any option a dialog does not set, such as
     * cancelable or a button, stays as the previous dialog left it.
     */
    private MaterialAlertDialogBuilder builder = null;
    private AdView mAdView;
    private MaterialCardView cvHelp;


    private SeekBar seekArcAlpha;
    private SeekBar seekSmogEffect;
    private SeekBar seekBrightness;

    private RewardedAd rewardedAd;
    boolean isLoading;

    /**
     * Set by unlockFeature to the days left in the unlock window, for example 5 - 3 = 2.
     */
    private long noOfdays = 0;
    /**
     * Caches a successful unlockFeature check, so later height clicks skip the date check while
     * this activity instance lives.
     */
    private boolean unlocked = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The full-screen flag is best effort; any exception is ignored and the layout is
            // still set.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ignored) {
        }
        setContentView(R.layout.private_screen);
        // Views and listeners must exist before setSavedData, because its setProgress calls fire
        // onProgressChanged when the progress changes, which copies the stored values into the
        // service's static fields.
        initializeViews();
        setSavedData();
        initializeMobileAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        loadRewardedAd();

        BubbleShowCaseBuilder bubbleShowCaseBuilder = new BubbleShowCaseBuilder(this)
                .title(getString(R.string.pattern_title))
                .showOnce("1")   //Identifier to make it shown once.
                .description(getString(R.string.pattern_desc))
                .targetView(chipGroup); //View to point out

        BubbleShowCaseBuilder bubbleShowCaseBuilderOnOff = new BubbleShowCaseBuilder(this)
                .title(getString(R.string.on_off))
                .showOnce("2")   //Identifier to make it shown once.
                .description(getString(R.string.on_off_desc))
                .targetView(onOffBtn); //View to point out

        // As written, this case points at decreaseBtn, and the next one points at increaseBtn.
        BubbleShowCaseBuilder bubbleShowCaseBuilderUp = new BubbleShowCaseBuilder(this)
                .title(getString(R.string.custom_screen))
                .showOnce("3")
                .description(getString(R.string.custom_screen_increase))
                .imageResourceId(R.drawable.up)
                .targetView(decreaseBtn); //View to point out

        BubbleShowCaseBuilder bubbleShowCaseBuilderDown = new BubbleShowCaseBuilder(this)
                .title(getString(R.string.custom_screen))
                .showOnce("4")
                .description(getString(R.string.custom_screen_decrease))
                .imageResourceId(R.drawable.down)
                .targetView(increaseBtn); //View to point out

        // Unlike the other four cases, this one has no showOnce identifier.
        BubbleShowCaseBuilder bubbleShowCaseBuilderContrast = new BubbleShowCaseBuilder(this)
                .title(getString(R.string.screen_contrast))
                .description(getString(R.string.screen_contrast_desc))
                .targetView(seekArcAlpha);

        // The sequence runs in the order the cases are added, and a failure while showing it is
        // only logged.
        try {
            new BubbleShowCaseSequence()
                    .addShowCase(bubbleShowCaseBuilder) //First case of the sequence.
                    .addShowCase(bubbleShowCaseBuilderUp) //Second case defined as sequence item.
                    .addShowCase(bubbleShowCaseBuilderDown) //Third case defined as sequence item.
                    .addShowCase(bubbleShowCaseBuilderContrast) //Fourth case defined as sequence item.
                    .addShowCase(bubbleShowCaseBuilderOnOff) //Fifth case defined as sequence item.
                    .show(); //Show the whole sequence
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the YouTube app scheme first; if no activity can handle it, startActivity throws and
     * the web link is opened instead.
     */
    public static void watchYoutubeVideo(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:bNz4vKQEPKc"));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/bNz4vKQEPKc"));
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            context.startActivity(webIntent);
        }
    }

    /**
     * The banner request is made right after initialization, which is why initializeViews must
     * already have set mAdView.
     */
    private void initializeMobileAd(String adId) {
        MobileAds.initialize(this, adId);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void initializeViews() {
        onOffBtn = findViewById(R.id.onOffBtn);
        chipGroup = findViewById(R.id.chipGroup);

        builder = new MaterialAlertDialogBuilder(this);

        mAdView = findViewById(R.id.adView);

        seekArcAlpha = findViewById(R.id.seekArcAlpha);
        seekSmogEffect = findViewById(R.id.seekBarSmog);
        seekBrightness = findViewById(R.id.seekBarBrightness);
        decreaseBtn = findViewById(R.id.decreaseBtn);
        increaseBtn = findViewById(R.id.increaseBtn);
        rate = findViewById(R.id.rate);
        share = findViewById(R.id.share);
        help = findViewById(R.id.help);
        help_text = findViewById(R.id.help_text);
        cvHelp = findViewById(R.id.cvHelp);


        // The help card starts hidden; clicking help_text swaps it in and hides the text.
        cvHelp.setVisibility(View.GONE);
        help_text.setVisibility(View.VISIBLE);

        // All seven clickable views share one onClick, which tells them apart by view id.
        increaseBtn.setOnClickListener(this);
        decreaseBtn.setOnClickListener(this);
        onOffBtn.setOnClickListener(this);
        rate.setOnClickListener(this);
        share.setOnClickListener(this);
        help.setOnClickListener(this);
        help_text.setOnClickListener(this);

        chipGroup.setOnCheckedChangeListener(this);

        seekArcAlpha.setOnSeekBarChangeListener(this);
        seekSmogEffect.setOnSeekBarChangeListener(this);
        seekBrightness.setOnSeekBarChangeListener(this);
    }


    private void setSavedData() {
        pref = getApplicationContext().getSharedPreferences("PRIVATE_SCREEN20200702", Context.MODE_PRIVATE);
        // With no saved pattern, the default is 2, the horizontal-line chip number used in
        // onCheckedChanged.
        POSITION_ID = pref.getInt("SHARED_PREF_PATTERN_POSITION", 2);

        // Stored values are fractions, and the bars use percent; for example, the default 0.35
        // becomes progress 35.
        float bri = pref.getFloat("SHARED_PREF_BRI", 0.35f) * 100;
        float dim = pref.getFloat("SHARED_PREF_DIM", 0.35f) * 100;
        float smog = pref.getFloat("SHARED_PREF_SMOG", 0.35f) * 100;

        // Key pairing matches saveSettings: seekArcAlpha drives BLUR_TYPE_ALPHA, which is stored
        // as SMOG, and seekSmogEffect drives BLUR_TYPE_DIM, which is stored as DIM.
        seekArcAlpha.setProgress((int) smog);
        seekSmogEffect.setProgress((int) dim);
        seekBrightness.setProgress((int) bri);
    }


    // The premium buttons stay unlocked for 5 days after the saved unlock date
    private boolean unlockFeature() {
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy");
        try {
            pref = getApplicationContext().getSharedPreferences("PRIVATE_SCREEN20200702", 0); // 0 - for private mode

            // If no unlock date has been saved, a built-in default date string is parsed instead;
            // a parse failure is caught below and returns false.
            Date date1 = formatter.parse(pref.getString("SHARED_PREF_UNLOCKDATE", "01012020"));
            long diff = new Date().getTime() - date1.getTime();

            // The conversion truncates, so 5.9 days since the saved midnight counts as 5 and still
            // unlocks, while 6.0 days counts as 6 and does not.
            long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            long validityDays = 5;

            noOfdays = validityDays - days;
            return days <= validityDays;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Persists the current static values of DrawOverAppsService rather than the seek bar
     * positions, so whatever onProgressChanged or onCheckedChanged last wrote is what gets saved.
     */
    private void saveSettings() {
        pref = getApplicationContext().getSharedPreferences("PRIVATE_SCREEN20200702", Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.putInt("SHARED_PREF_PATTERN_POSITION", POSITION_ID);
        editor.putFloat("SHARED_PREF_DIM", DrawOverAppsService.BLUR_TYPE_DIM);
        editor.putFloat("SHARED_PREF_SMOG", DrawOverAppsService.BLUR_TYPE_ALPHA);
        editor.putFloat("SHARED_PREF_BRI", DrawOverAppsService.BLUR_TYPE_BRI);
        // commit writes synchronously, so the values are on disk before permissionGranted starts
        // the service.
        editor.commit();
    }

    private void stopOverlayScreen() {
        stopService(new Intent(this, DrawOverAppsService.class));
    }

    /**
     * Below API 23 the overlay permission is granted at install, so the service is started
     * directly.
     */
    private void overlayScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                askPermission();
            } else {
                permissionGranted();
            }
        } else {
            permissionGranted();
        }
    }

    /**
     * A running instance is stopped first, so each call restarts the service after the settings
     * are saved and PATTERN_ID is assigned.
     */
    private void permissionGranted() {
        if (isServiceRunning(DrawOverAppsService.class)) {
            stopOverlayScreen();
        }
        saveSettings();
        DrawOverAppsService.PATTERN_ID = POSITION_ID;
        Intent serviceIntent = new Intent(this, DrawOverAppsService.class);
        // From API 26, a background start needs startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }


    /**
     * Matches by fully qualified class name against the services ActivityManager reports as
     * running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    //for Drawing over apps permission
    private void askPermission() {
        builder.setMessage(getString(R.string.overlay_Perminnsin_needed));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system overlay-permission page for this package; the result comes back
                // to onActivityResult with request code 1234.
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(myIntent, 1234);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(PrineVik.this, R.string.error_permission_message, Toast.LENGTH_LONG).show();
                // Declining sends the task to the back and finishes the activity, because the
                // overlay cannot work without the permission.
                moveTaskToBack(true);
                finish();
            }
        });
        builder.create().show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1234 must match the request code used in askPermission; the settings screen returns no
        // result, so the permission itself is checked.
        if (requestCode == 1234 && Settings.canDrawOverlays(this)) {
            permissionGranted();
        } else {
            // Any other request code also reaches this branch and shows the error toast.
            Toast.makeText(this, R.string.error_permission_message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Moves the task to the back instead of finishing, so the activity stays alive while the
        // overlay keeps running.
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.help_text) {
            cvHelp.setVisibility(View.VISIBLE);
            help_text.setVisibility(View.GONE);
        } else if (view.getId() == R.id.rate) {
            rateApp();
        } else if (view.getId() == R.id.share) {
            shareApp();
        } else if (view.getId() == R.id.help) {
            watchYoutubeVideo(this);
        } else if (view.getId() == R.id.decreaseBtn) {
            // The unlocked flag is checked first so the date is parsed only until the first
            // success; each click moves the overlay height by 100.
            if (unlocked || unlockFeature()) {
                unlocked = true;
                DrawOverAppsService.HEIGHT -= 100;
                // Clamps the height so it never goes below -1; for example, 50 becomes -50 and
                // then -1.
                DrawOverAppsService.HEIGHT = DrawOverAppsService.HEIGHT > -1 ? DrawOverAppsService.HEIGHT : -1;
                overlayScreen();
            } else {
                addReward();
            }
        } else if (view.getId() == R.id.increaseBtn) {
            if (unlocked || unlockFeature()) {
                unlocked = true;
                DrawOverAppsService.HEIGHT += 100;
                overlayScreen();
            } else {
                addReward();
            }
        } else {
            // Only onOffBtn reaches this branch, and it toggles the service: a running service is
            // stopped, and otherwise the overlay is started.
            if (isServiceRunning(DrawOverAppsService.class)) {
                stopOverlayScreen();
            } else {
                //Show the explanation dialog only the first time
                pref = getApplicationContext().getSharedPreferences("PRIVATE_SCREEN20200702", Context.MODE_PRIVATE);
                // The key and the default are both the literal FALSE; the stored value becomes
                // TRUE once the explanation is shown, so later presses skip the dialog.
                String agreed = pref.getString("FALSE", "FALSE");
                if (agreed.equalsIgnoreCase("FALSE")) {
                    editor = pref.edit();
                    editor.putString("FALSE", "TRUE"); //remember that the explanation was shown
                    editor.commit();

                    //alert dialog box
                    builder.setMessage(getString(R.string.notif_explain_msg));
                    // The dialog cannot be dismissed without pressing OK, and OK is what starts
                    // the overlay.
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    overlayScreen();
                                }
                            });
                    //to create the dialog box
                    builder.create().show();
                } else {
                    overlayScreen();
                }
            }
        }
    }

    /**
     * Reached when a height button is pressed outside the unlock window; any running overlay is
     * stopped before the offer appears.
     */
    void addReward() {
        if (isServiceRunning(DrawOverAppsService.class)) {
            stopOverlayScreen();
        }
        builder.setMessage(getString(R.string.premium_feature_msg));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showRewardedVideo();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void showRewardedVideo() {
        // The rewarded video plays only if loading has already finished; otherwise a new load
        // starts and the user is told to try again.
        if (rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                }

                @Override
                public void onRewardedAdClosed() {
                    // Each ad can be shown once, so closing it starts loading the next one.
                    loadRewardedAd();
                }

                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    // Only the date is saved; unlocked stays false here, and the next height click
                    // calls unlockFeature, which finds 0 days and unlocks.
                    saveUnlockedDate();
                    builder.setMessage(getString(R.string.unlock_msg));
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                    Toast.makeText(PrineVik.this, "Unlocked Buttons", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    Toast.makeText(PrineVik.this, "Failed to show Ads, please check your internet connection", Toast.LENGTH_SHORT).show();
                }
            };
            rewardedAd.show(this, adCallback);
        } else {
            loadRewardedAd();
            Toast.makeText(this, getString(R.string.ad_not_loaded), Toast.LENGTH_LONG).show();
        }
    }

    private void saveUnlockedDate() {
        pref = getApplicationContext().getSharedPreferences("PRIVATE_SCREEN20200702", 0); // 0 - for private mode
        editor = pref.edit();
        editor.putString("SHARED_PREF_UNLOCKDATE", new SimpleDateFormat("ddMMyyyy").format(new Date()));
        editor.commit();
    }

    private void loadRewardedAd() {
        // A new ad object and request are created only when none exists or the current one has not
        // loaded, so a loaded ad is kept.
        if (rewardedAd == null || !rewardedAd.isLoaded()) {
            rewardedAd = new RewardedAd(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            // isLoading stays true until either load callback clears it.
            isLoading = true;
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    isLoading = false;
                }

                @Override
                public void onRewardedAdFailedToLoad(int errorCode) {
                    isLoading = false;
                }
            };
            rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        }
    }

    @Override
    public void onCheckedChanged(ChipGroup group, int checkedId) {
        // maps the selected chip to its pattern
        if (checkedId == R.id.chipDots) {
            POSITION_ID = 1;
        } else if (checkedId == R.id.chipHLine) {
            POSITION_ID = 2;
        } else if (checkedId == R.id.chipVLine) {
            POSITION_ID = 3;
        } else if (checkedId == R.id.chipSquare) {
            POSITION_ID = 4;
        } else if (checkedId == R.id.plain) {
            POSITION_ID = 5;
        } else {
            // Any other id, including no checked chip, selects pattern 0 and overwrites all three
            // effect values with fixed presets.
            POSITION_ID = 0;
            DrawOverAppsService.BLUR_TYPE_ALPHA = 0.5f;
            DrawOverAppsService.BLUR_TYPE_DIM = 0.05f;
            DrawOverAppsService.BLUR_TYPE_BRI = 0.05f;
        }
        // Every chip change is applied at once, which restarts the service.
        overlayScreen();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        float value = progress / 100f;
        // Values from 0.8 upward are capped at 0.7; for example, progress 85 gives 0.85, which
        // becomes 0.7, while 79 stays 0.79.
        value = value >= .8 ? 0.7f : value;
        DrawOverAppsService.PATTERN_ID = POSITION_ID;
        if (seekBar.getId() == R.id.seekArcAlpha) {
            DrawOverAppsService.BLUR_TYPE_ALPHA = value;
        } else if (seekBar.getId() == R.id.seekBarSmog) {
            DrawOverAppsService.BLUR_TYPE_DIM = value;
        } else {
            DrawOverAppsService.BLUR_TYPE_BRI = value;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The overlay restarts only when a drag ends, so onProgressChanged updates the static
        // values without restarting the service at every step.
        overlayScreen();
    }

    void shareApp() {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            String shareMessage = getString(R.string.app_recommendation);
            // The share text is the recommendation string, then the store link string followed by
            // the package name.
            shareMessage += getString(R.string.play_store_share_link) + "com.prinevik";
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.choose_to_share_msg)));
        } catch (Exception e) {
        }
    }

    private void rateApp() {
        // The link is the store link string followed by the running package name, so it follows
        // the installed application id.
        Uri uri = Uri.parse(getString(R.string.play_store_market_link) + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.play_store_market_link_notfound), Toast.LENGTH_LONG).show();
        }
    }


}
