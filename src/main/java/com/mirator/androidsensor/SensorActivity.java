/*
 * Base class for the sensor screens: it keeps the action bar in step with the shared playback and
 * recorder state, throttles redraws driven by sensor broadcasts, and starts or stops sensing
 * around the activity lifecycle. onResume starts SensorService, asks for permissions (whose
 * callback starts the sensors) and registers two local broadcast receivers. Each sensor update
 * refreshes the menu and calls the subclass's loadHistoricData through a time throttle, with
 * shared state guarded by the application's syncObject. onPause unregisters and stops the service
 * and sensors unless a recording runs or a static flag says another sensor screen is being opened.
 * A banner area is filled by a Facebook ad, falling back to AdMob.
 */
package com.mirator.androidsensor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuItemImpl;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.greysonparrelli.permiso.Permiso;
import com.greysonparrelli.permiso.PermisoActivity;

import java.util.Locale;

public abstract class SensorActivity extends PermisoActivity {
    /**
     * Minimum gap in milliseconds between redraws that are not slow updates; 20 ms allows at most
     * 50 redraws per second.
     */
    private static long minDrawTime = 20;//every 20 miliseconds, configure fps here (if necessary)
    /**
     * Static so the flag outlives one instance: set before moving to another sensor screen or up,
     * read by the leaving screen's onPause to keep sensors running, then cleared there.
     */
    private static boolean navigatingToSensorActivity = false;
    private final String TAG = "sensorlab";
    /**
     * Time of the last redraw passed through the throttle.
     */
    long lastBroadcastTime;
    long lastUpdate;
    /**
     * Set once a Facebook ad fails to load on this screen. AdMob's failure hands back to Facebook
     * only while this is false, so two failing networks do not keep retrying each other.
     */
    boolean facebookAdFailed = false;
    private MenuItemImpl menuItemRecord;
    /**
     * Key of the action-bar mode last applied: "playback.true", "playback.false" or "default"; any
     * other value, such as "_" or "", forces the next updateMenu to rebuild the bar.
     */
    private String currentMenu = "_";
    private Menu menu;
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMenu();
            // Without the slowUpdate extra the value is false, so the redraw goes through the time
            // throttle.
            synchronizedLoadHistoricalData(intent.getBooleanExtra("slowUpdate", false));
            // A reload can change the paused state, so the play/pause icon is refreshed.
            if (intent.getBooleanExtra("mustReload", false)) {
                updatePlayPauseButtons();
            }


        }
    };

    /**
     * Re-runs setupAds when the pro-version broadcast arrives.
     */
    private final BroadcastReceiver mMessageReceiverProVersion = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupAds();
        }
    };

    /**
     * True while the user drags the seek bar, so updateMenu does not move the thumb out from under
     * their finger.
     */
    private boolean seekBarTracking = false;
    /**
     * Title restored whenever the bar returns to default mode.
     */
    public String windowTitle = "SensorLab";

    {
        currentMenu = "_";
        // Far-past start times make the first throttle check pass; for example now minus -10000 is
        // far above 20 ms.
        lastBroadcastTime = -10000;
        lastUpdate = -100000;
    }

    /**
     * Removes the remove-ads text from its frame when both views exist, then starts the Facebook
     * banner in the banner layout.
     */
    void setupAds() {
        FrameLayout frameLayout = findViewById(R.id.frameLayoutRemoveAd);
        TextView textView = findViewById(R.id.textViewRemoveAds);
        if (frameLayout != null && textView != null) {
            frameLayout.removeView(textView);
        }
        RelativeLayout Banner = findViewById(R.id.layout_banner_ads);
        fb_banner(Banner,this);


    }
    /**
     * Builds an AdMob smart banner for the given unit id and adds it to the layout; the layout is
     * made visible only when an ad arrives.
     */
    public void Banner(final RelativeLayout Ad_Layout,final Context context, final String Ad_Id)
    {
        com.google.android.gms.ads.AdView mAdView = new com.google.android.gms.ads.AdView(context);
        mAdView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        mAdView.setAdUnitId(Ad_Id);
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        Ad_Layout.addView(mAdView);
        mAdView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                Ad_Layout.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                // Load Facebook Banner
                if (!facebookAdFailed)
                    fb_banner(Ad_Layout,context);
            }

        });
    }
    /**
     * Tries the Facebook banner first; its error handler falls back to AdMob, whose own failure
     * tries Facebook again only if Facebook has not failed on this screen.
     */
    public void fb_banner(final RelativeLayout ad_layout, final Context context)
    {
        // Any exception while building the Facebook banner is caught and ignored, leaving the
        // layout without an ad rather than stopping the screen.
        try {
            final com.facebook.ads.AdView adView = new com.facebook.ads.AdView(context, constant_value.bnr_fb.toString().trim(), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            ad_layout.addView(adView);      // Add the ad view to your activity layout

            adView.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    // Set before the fallback so a later AdMob failure does not call Facebook
                    // again.
                    facebookAdFailed = true;
                    Banner(ad_layout,context,constant_value.bnr_admob);
                }
                @Override
                public void onAdLoaded(Ad ad) {
                    ad_layout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                    }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                }
            });

            // Request an ad
            adView.loadAd();

        }
        catch (Exception e)
        {
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar for the whole window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Brings the action bar in line with the shared state under syncObject: during playback it
     * shows a seek bar, time and play/pause button; otherwise it shows the record item and, while
     * recording, a red elapsed-time title. It does nothing until onCreateOptionsMenu has stored
     * both menu and record item.
     */
    @SuppressLint("RestrictedApi")
    private void updateMenu() {
        if (menuItemRecord != null && menu != null) {
            synchronized (((MyApplication) getApplication()).syncObject) {
                if (((MyApplication) getApplication()).playback.playback) {
                    SeekBar seekBar = findViewById(R.id.seekBar);
                    // The bar is rebuilt only when the mode key changes; pausing turns
                    // "playback.false" into "playback.true", and the custom view is inflated
                    // again.
                    if (!currentMenu.equals("playback." + String.valueOf(((MyApplication) getApplication()).playback.paused))) {
                        Log.d("xx", "updating menu");
                        currentMenu = "playback." + String.valueOf(((MyApplication) getApplication()).playback.paused);

                        getSupportActionBar().setCustomView(getLayoutInflater().inflate(R.layout.menu_seekbar, null),
                                new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
                        getSupportActionBar().setDisplayShowCustomEnabled(true);
                        updatePlayPauseButtons();
                        menu.findItem(R.id.menu_item_record).setVisible(false);

                        // Looked up again because the custom view was just replaced and the
                        // earlier reference points at no view or the old one.
                        seekBar = findViewById(R.id.seekBar);
                        // Seek bar units are milliseconds of playback, cast to int.
                        seekBar.setMax((int) ((MyApplication) getApplication()).playback.getPlaybackLength());
                        seekBar.setProgress(0);
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                updateMenu();
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                seekBarTracking = true;
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // On release, the start time is moved back by the chosen offset so
                                // elapsed time equals the thumb position; with progress 5000 at
                                // time T, startTime becomes T - 5000.
                                seekBarTracking = false;
                                ((MyApplication) getApplication()).playback.startTime = System.currentTimeMillis() - seekBar.getProgress();
                                ((MyApplication) getApplication()).playback.pauseTime = System.currentTimeMillis();
                                ((MyApplication) getApplication()).playback.seekToTime(seekBar.getProgress());

                                // A slow update bypasses the throttle so the seek result draws at
                                // once.
                                synchronizedLoadHistoricalData(true);
                                updateMenu();
                            }
                        });
                    }
                    TextView textViewTime = findViewById(R.id.textView);
                    long time = ((MyApplication) getApplication()).playback.getPlaybackCurrentTime();


                    // Milliseconds are shown as seconds with one decimal, e.g. 12345 becomes
                    // "12.3s".
                    textViewTime.setText(String.format(Locale.US, "%.1fs", time / 1000f));

                    if (!seekBarTracking) {
                        seekBar.setProgress((int) ((MyApplication) getApplication()).playback.getPlaybackCurrentTime());
                    }
                } else {
                    // On leaving playback the custom view is dropped, the record item returns with
                    // its default icon and the title is restored.
                    if (!currentMenu.equals("default")) {
                        Log.d(TAG, "menu update");
                        currentMenu = "default";
                        getSupportActionBar().setDisplayShowCustomEnabled(false);
                        menu.findItem(R.id.menu_item_record).setVisible(true);
                        menuItemRecord.setIcon(getResources().getDrawable(R.drawable.ic_notification_overlay));
                        getSupportActionBar().setTitle(windowTitle);
                    }

                    // Checked on every call, not only on a mode change, so the elapsed recording
                    // time keeps counting in the title.
                    if (((MyApplication) getApplication()).recorder.recording) {
                        menuItemRecord.setIcon(getResources().getDrawable(R.drawable.ic_stop_white_24dp));
                        long time = ((MyApplication) getApplication()).recorder.getCurrentRecordingTime();
                        getSupportActionBar().setTitle(Html.fromHtml(String.format(Locale.US, "<font color=\"#FF4444\">Recording: %.1fs</font>", time / 1000f)));
                    }

                }
            }
        } else {
            // Reached when sensor updates arrive before the options menu has been created.
            Log.d("xx", "Menu is null");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Record toggling and navigation run under syncObject so they do not interleave with
        // broadcast-driven updates.
        synchronized (((MyApplication) getApplication()).syncObject) {

            switch (item.getItemId()) {
                case R.id.menu_item_record:
                    if (((MyApplication) getApplication()).recorder.recording) {
                        ((MyApplication) getApplication()).stopRecording();
                    } else {
                        ((MyApplication) getApplication()).startRecording();
                    }
                    // Clearing the key makes updateMenu reapply the default mode, then set the
                    // stop icon if recording began.
                    currentMenu = "";
                    updateMenu();
                    return true;
                case android.R.id.home:
                    // Flagged so onPause on this screen leaves the sensors running for the parent
                    // screen.
                    navigatingToSensorActivity = true;
                    NavUtils.navigateUpFromSameTask(this);
                    return true;
                case R.id.menu_item_load_recording:
                    Intent newActivity = new Intent(this.getApplicationContext(), RecordingsActivity.class);
                    startActivity(newActivity);
                    return false;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onnewintent");
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "closeaction":
                    break;
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Stored for updateMenu, which returns early until both references are set.
        this.menu = menu;
        menuItemRecord = (MenuItemImpl) menu.findItem(R.id.menu_item_record);
        //Check if playback is ongoing and hide/show
        updateMenu();
        return true;
    }


    /**
     * Sets the navigation flag first so this screen's onPause keeps sensors running; the
     * two-argument startActivity is used only from API 16 on.
     */
    void navigateToSensorActivity(Intent intent, Bundle bundle) {
        navigatingToSensorActivity = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            startActivity(intent, bundle);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Kept in a field so onPause stops the same service.
        intent = new Intent(getApplicationContext(), SensorService.class);
        startService(intent);
        requestPermissions();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, new IntentFilter(MyApplication.SENSOR_UPDATE_INTENT));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiverProVersion, new IntentFilter(MyApplication.PRO_VERSION_INTENT));
        // Forces an immediate, unthrottled redraw when the screen comes back.
        synchronizedLoadHistoricalData(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sensors keep running while a recording is in progress or another sensor screen is
        // opening.
        if (!((MyApplication) getApplication()).recorder.recording && !navigatingToSensorActivity) {
            Log.d("xx", "STOPPING SENSORS");
            stopService(intent);
            ((MyApplication) getApplication()).stopSensors();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverProVersion);
        // busy is cleared under the lock, as synchronizedLoadHistoricalData does after each call.
        synchronized (((MyApplication) getApplication()).syncObject) {
            ((MyApplication) getApplication()).busy = false;
        }
        // Reset so a later ordinary pause stops the sensors.
        navigatingToSensorActivity = false;
    }

    /**
     * Toggles playback under the lock, then refreshes the icon outside it.
     */
    public void playPauseClick(View view) {
        synchronized (((MyApplication) getApplication()).syncObject) {
            if (((MyApplication) getApplication()).playback.paused) {
                ((MyApplication) getApplication()).playback.resume();
            } else {
                ((MyApplication) getApplication()).playback.pause();
            }
        }
        updatePlayPauseButtons();
    }

    /**
     * The button exists only while the playback bar is inflated; a paused state shows the play
     * icon, otherwise pause.
     */
    private void updatePlayPauseButtons() {
        ImageButton playPauseButton = findViewById(R.id.imageButton);
        if (playPauseButton != null) {
            synchronized (((MyApplication) getApplication()).syncObject) {
                if (((MyApplication) getApplication()).playback.paused) {
                    playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                } else {
                    playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
                }
            }
        }

    }

    /**
     * Redraws the subclass's data; slowUpdate is true when the caller needs the draw regardless of
     * the throttle.
     */
    abstract protected void loadHistoricData(boolean slowUpdate);

    private Intent intent;

    /**
     * Draws when slowUpdate is set or more than minDrawTime has passed since the last draw; with
     * broadcasts at 0, 10 and 25 ms, the 10 ms one is skipped. Both paths clear busy.
     */
    private void synchronizedLoadHistoricalData(boolean slowUpdate) {
        synchronized (((MyApplication) getApplication()).syncObject) {
            if (slowUpdate || System.currentTimeMillis() - lastBroadcastTime > minDrawTime) {
                lastBroadcastTime = System.currentTimeMillis();
                loadHistoricData(slowUpdate);

                ((MyApplication) getApplication()).busy = false;
                return;
            }
            Log.d(TAG, "skipping due to low");
            ((MyApplication) getApplication()).busy = false;
        }
    }


    @Override
    public void onBackPressed() {
        // The home screen is recognised by comparing simple class names.
        boolean onHomeScreen = this.getClass().getSimpleName().equals(FullscreenActivity.class.getSimpleName());
        if (onHomeScreen) {
            synchronized (((MyApplication) getApplication()).syncObject) {
                // On the home screen during playback, back exits playback, reloads default values
                // and redraws instead of leaving.
                if (((MyApplication) getApplication()).playback.playback) {
                    ((MyApplication) getApplication()).playback.exit();
                    lastUpdate = -100000;
                    ((MyApplication) getApplication()).loadDefaultValues();
                    loadHistoricData(true);
                    return;
                }
            }

        }
        // Leaving a non-home sensor screen sets the flag so sensors keep running into the screen
        // below.
        navigatingToSensorActivity = !onHomeScreen;
        super.onBackPressed();
    }

    private void requestPermissions() {
        // Permissions are requested only while sensors are stopped; the callback starts the
        // sensors whether or not every permission was granted.
        if (!((MyApplication) getApplication()).sensorsRunning) {
            Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
                @Override
                public void onPermissionResult(Permiso.ResultSet resultSet) {
                    if (!resultSet.areAllPermissionsGranted()) {
                        Toast.makeText(getApplicationContext(), "Some sensors are disabled due to permissions, please restart SensorLab and allow all permissions to view all available sensors.", Toast.LENGTH_LONG).show();
                    }
                    ((MyApplication) getApplication()).startSensors();
                }

                @Override
                public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                    // Proceeds to the system prompt straight away without showing any rationale.
                    callback.onRationaleProvided();
                }
            }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        }
    }




}
