/*
 * Splash screen that applies the saved language, asks for storage, audio and phone-state
 * permissions, restores the last playback state on a pool thread, then opens MainActivity. Two
 * flags gate the exit: adLoaded is set when the interstitial loads, fails or is never requested,
 * and splashDone is set 300 ms after the restore task ends. Whichever of the two is set second
 * calls startMainActivity. The interstitial, if loaded, is shown after MainActivity is launched
 * and the splash then finishes.
 */
package com.calvetix.musicplayer.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.bsoft.core.Dialogs;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.calvetix.musicplayer.data.AppConstants;
import com.calvetix.musicplayer.data.AppUtils;
import com.calvetix.musicplayer.data.MediaQueries;
import com.calvetix.musicplayer.data.PlaybackState;
import com.calvetix.musicplayer.service.PlaybackService;
import com.calvetix.musicplayer.view.AVLoadingIndicatorView;
import com.nu.musicfm.ofline.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends AppCompatActivity {
    /**
     * Passed to the permission dialog; a result with this code starts the permission check again.
     */
    private static final int PERMISSION_REQUEST_CODE = 1111;
    private AVLoadingIndicatorView loadingIndicator;
    private InterstitialAd interstitialAd;
    /**
     * Both must be true before MainActivity starts; each callback sets its own flag and then
     * checks the other.
     */
    private boolean adLoaded = false, splashDone = false;
    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Áp dụng ngôn ngữ đã chọn trong setting
        String lang = AppUtils.getPreferences(this).getString("pref_language",
                Locale.getDefault().getLanguage());
        // The language code is lowercased before building the Locale, and the updated
        // configuration applies to resources loaded afterwards.
        Locale locale = new Locale(lang.toLowerCase());
        Locale.setDefault(locale);
        final Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        loadingIndicator = findViewById(R.id.loading_indicator_view);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.full_ad_id));

        // Chỉ tải quảng cáo khoảng một nửa số lần mở ứng dụng
        if (System.currentTimeMillis() % 2 == 0 && AppUtils.isNetworkAvailable(this)) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded () {
                    super.onAdLoaded();
                    adLoaded = true;
                    if (splashDone) {
                        startMainActivity();
                    }
                }

                @Override
                public void onAdFailedToLoad (int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // A failed load counts as done, so startup does not wait on the ad.
                    adLoaded = true;
                    if (splashDone)
                        startMainActivity();
                }
            });
        } else {
            // With no request the ad flag is set at once, leaving only the splash timer to wait
            // for.
            adLoaded = true;
        }
        requestPermissions();
    }

    private void requestPermissions () {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_PHONE_STATE).withListener(
                new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked (MultiplePermissionsReport report) {
                        // All permissions granted, or only READ_PHONE_STATE denied, both start
                        // InitTask; any other denial shows the permission dialog, whose button
                        // closes the app.
                        if (report.areAllPermissionsGranted()) {
                            new InitTask(SplashActivity.this).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            List<PermissionDeniedResponse> list = report
                                    .getDeniedPermissionResponses();
                            if (list.size() > 0) {
                                // Chỉ thiếu quyền READ_PHONE_STATE thì vẫn tiếp tục
                                if (list.size() == 1 && list.get(0)
                                        .getPermissionName()
                                        .equals(Manifest.permission.READ_PHONE_STATE)) {
                                    new InitTask(SplashActivity.this).executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    // The dialog carries PERMISSION_REQUEST_CODE, so coming back
                                    // from it reaches onActivityResult and checks again.
                                    Dialogs.showPermissionDialog(SplashActivity.this, PERMISSION_REQUEST_CODE,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick (DialogInterface dialog,
                                                                            int which) {
                                                    dialog.cancel();
                                                    finish();
                                                }
                                            });
                                }
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown (List<PermissionRequest> list,
                                                                           PermissionToken token) {
                        // Continuing at once shows the system prompt again without a custom
                        // rationale.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Re-checks for any result with this code, whatever resultCode is.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            requestPermissions();
        }
    }

    /**
     * Holds the activity weakly so the background work does not keep a finished splash alive.
     */
    private static class InitTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<SplashActivity> activityRef;

        InitTask (SplashActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground (Void... params) {
            // Restores only when the queue is empty; with songs already queued the short-circuit
            // returns false and restoreLastState is not called.
            return PlaybackState.queue.isEmpty() && activityRef != null &&
                    MediaQueries.restoreLastState(activityRef.get());
        }

        @Override
        protected void onPostExecute (Boolean ready) {
            // get() is null once the user has left and the activity is collected.
            SplashActivity activity = activityRef.get();
            // ACTION_INIT_PLAYER goes to the service only when a state was restored.
            if (activity != null && ready) {
                Intent intent = new Intent(activity, PlaybackService.class);
                intent.setAction(AppConstants.ACTION_INIT_PLAYER);
                activity.startService(intent);
            }
            // The 300 ms delay is scheduled in every case, so the splash ends even when nothing
            // was restored; onPostExecute runs on the UI thread, so this Handler posts to the main
            // looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run () {
                    SplashActivity activity = activityRef.get();
                    if (activity != null)
                        activity.onSplashTimeout();
                }
            }, 300);
        }
    }

    @Override
    protected void onResume () {
        super.onResume();
        loadingIndicator.show();
    }

    @Override
    protected void onStop () {
        loadingIndicator.hide();
        super.onStop();
    }

    private void onSplashTimeout () {
        // If the ad is still loading, its listener starts MainActivity once it loads or fails.
        splashDone = true;
        if (adLoaded) {
            startMainActivity();
        }
    }

    private void startMainActivity () {
        Intent intent = new Intent(this, MainActivity.class);
        // Forwards the expanded-panel action so MainActivity opens with the player shown.
        if (getIntent() != null && MainActivity.ACTION_EXPANDED_PANEL.equals(getIntent().getAction())) {
            intent.setAction(MainActivity.ACTION_EXPANDED_PANEL);
        }

        startActivity(intent);
        // The ad is shown after MainActivity is launched and before the splash finishes.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        finish();
    }
}
