/*
 * Lays out and drives a run page by scaling fixed design coordinates to the measured tens view,
 * and stores the results in the SETTING preferences so later passes can reapply them without
 * measuring again. Once the view exists, initView2 either waits 800 ms and measures with
 * layoutViews, or replays the stored values with restoreLayout. Both paths inflate the pulse width
 * controls first and then report to the LayoutListener. Level changes go out through the host's
 * homeManager, while setFreqLevel and setStrengthLevel redraw the scales; tick advances counters
 * that tickRunnable renders on the main thread. The static runState, shared with HomeManager, and
 * SettingStore carry run and setting state across instances, and onDestroy saves the counters so
 * an instance created within one second can resume them.
 */
package com.syvimex.home;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.dallafen.alpha.R;
import com.syvimex.OHA.BaseTask;
import com.syvimex.OHA.logging.Logger;
import com.syvimex.OHA.utility.ToneGenerator;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.oMass.MassTables;

/**
 * Home screen page showing the timer, two sixteen-bar LED scales for frequency and strength, and
 * the pulse width seekbar. Many calls cast getActivity() and context to Home, so it must be hosted by Home.
 */
public class fraHome_Pro extends android.support.v4.app.Fragment implements View.OnTouchListener {

    ImageView settingButton;
    /**
     * Nothing in this class assigns it. While true, the plus and minus buttons, setFreqLevel,
     * setStrengthLevel, the seekbar release and the end of a scale drag are all refused with a
     * busy toast.
     */
    public boolean isRunning = false;
    /**
     * Set in onResume and cleared in onPause; nothing here reads it.
     */
    boolean isResumed = false;
    private LayoutInflater inflater = null;
    /**
     * Written by showRegInfo and not read anywhere else here.
     */
    private int lastRegCode = -1;
    /**
     * Set by initView2 when the previous instance was destroyed during a run less than a second
     * earlier. Both layout passes then end by clearing runState and asking homeManager to stop
     * running, so a resumed run shows its counters but is not continued.
     */
    private boolean resumeFromSaved = false;

    /**
     * Time run so far. tick carries seconds at 60 into minutes and minutes at 60 into hours, and
     * wraps hours at 24 back to 0.
     */
    public int elapsedSec = 0;
    public int elapsedMin = 0;
    public int elapsedHour = 0;

    /**
     * Configured timer length, loaded from SettingStore in initView2 and changed by setTime.
     * setTime never writes timeSec, so it keeps the stored value.
     */
    public int timeSec = 0;
    public int timeMin = 0;
    public int timeHour = 0;

    /**
     * Snapshot of the timer length taken at setTime or initView2; tick subtracts the elapsed
     * counters from it with borrows. setTime always sets initSec to 0.
     */
    public int initSec;
    public int initMin;
    public int initHour;

    /**
     * Remaining time derived by tick from the init snapshot and the elapsed counters, and shown by
     * tickRunnable in countdown mode.
     */
    public int remainSec;

    public int remainMin;
    public int remainHour;

    /**
     * startTime is SettingStore.destroyTime, where -1 means the last instance was not running when
     * destroyed; elapsedTime is the number of milliseconds since then.
     */
    private long startTime;
    private long elapsedTime;

    /**
     * Text scale for the pulse width panel: screen pixels over 480 density-independent pixels. For
     * example, 1080 pixels at density 3 gives 1080 / 1440 = 0.75. The delayed first layout
     * recomputes it from the shorter screen side.
     */
    public float fontScale;

    private ToggleButton powerButton = null;
    private ToggleButton powerButtonX = null;
    private View tensView = null;
    private TextView hourText = null;
    private TextView minSecText = null;

    private TextView hourTextB = null;
    private TextView minSecTextB = null;

    private TextView hourPadText = null;
    private TextView hourPadTextB = null;

    /**
     * Bound to the main looper, so tick, refreshAfterRun and resetButtons can post view updates
     * from any thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True when the timer is set to zero. This switches tickRunnable from counting down the
     * remaining time to counting up the elapsed time.
     */
    private boolean allZero = false;
    /**
     * Only ever cleared here. restoreLayout shows the low-power image while it is non-empty and no
     * run is active.
     */
    private String runData = "";
    private Typeface digitalFont;
    private ImageView handView = null;
    Context context;
    private RelativeLayout powerLayout;

    private LinearLayout optLayout;
    private LinearLayout optLayoutB;

    private ImageView freqButton;
    private ImageView strengthButton;

    private ImageView redDotView;

    /**
     * Original text sizes in pixels, read in initView2 before any layout pass rescales the fields,
     * and multiplied by dm_factor in both passes.
     */
    private float hourTextSize;
    private float minSecTextSize;

    private float hourTextSizeB;
    private float minSecTextSizeB;

    protected DisplayMetrics displayMetrics;
    private RelativeLayout pulseWidthLayout;

    Button okButton;

    private TextView progressTitle = null;
    private TextView progressNo = null;

    /**
     * Id of the view that sent the last touch. ledTouchListener treats freqbut as frequency and
     * any other id as strength.
     */
    private int touchedId;

    /**
     * Raw screen Y of the last ACTION_DOWN on each indicator; used only in log output.
     */
    private int freqTouchY;
    private int strTouchY;

    private boolean freqTouching = false;
    private boolean strTouching = false;

    private ImageView regInfoView = null;

    /**
     * Refers to the same PageFlags object as HomeManager.runState when the class loads, so writes
     * to enabled here are seen through HomeManager while neither field is reassigned. enabled is
     * true during a run.
     */
    public static PageFlags runState = HomeManager.runState;
    public static PageFlags displayState = new PageFlags();

    private ImageView freqPlus;
    private ImageView freqMinus;
    private ImageView strengthPlus;
    private ImageView strengthMinus;

    SeekBar seekBar;
    private ImageView ledView;
    private ImageView timerButton;
    private TextView freqText;
    private TextView strengthText;
    /**
     * Frequency scale bars in level order. lightLeds shows indices 0 up to the level, so level 0
     * lights one bar and level 15 lights all sixteen.
     */
    private static final int[] leftLeds = { R.id.leftled00, R.id.leftled01,
            R.id.leftled02, R.id.leftled03, R.id.leftled04, R.id.leftled05,
            R.id.leftled06, R.id.leftled07, R.id.leftled08, R.id.leftled09,
            R.id.leftled10, R.id.leftled11, R.id.leftled12, R.id.leftled13,
            R.id.leftled14, R.id.leftled15 };
    /**
     * Strength scale bars, lit in the same way as leftLeds.
     */
    private static final int[] rightLeds = { R.id.rightled00, R.id.rightled01,
            R.id.rightled02, R.id.rightled03, R.id.rightled04, R.id.rightled05,
            R.id.rightled06, R.id.rightled07, R.id.rightled08, R.id.rightled09,
            R.id.rightled10, R.id.rightled11, R.id.rightled12, R.id.rightled13,
            R.id.rightled14, R.id.rightled15 };

    /**
     * Second set of bars that the layout passes only resize; nothing here changes their
     * visibility.
     */
    private static final int[] bLeftLeds = { R.id.bleftled00, R.id.bleftled01,
            R.id.bleftled02, R.id.bleftled03, R.id.bleftled04, R.id.bleftled05,
            R.id.bleftled06, R.id.bleftled07, R.id.bleftled08, R.id.bleftled09,
            R.id.bleftled10, R.id.bleftled11, R.id.bleftled12, R.id.bleftled13,
            R.id.bleftled14, R.id.bleftled15 };
    private static final int[] bRightLeds = { R.id.brightled00,
            R.id.brightled01, R.id.brightled02, R.id.brightled03,
            R.id.brightled04, R.id.brightled05, R.id.brightled06,
            R.id.brightled07, R.id.brightled08, R.id.brightled09,
            R.id.brightled10, R.id.brightled11, R.id.brightled12,
            R.id.brightled13, R.id.brightled14, R.id.brightled15 };

    /**
     * Set once a layout pass has started for the current view; cleared by onCreateView, onStop and
     * resetView. It stops initView2 and onResume from starting a second pass on the same view.
     */
    boolean initDone = false;
    /**
     * Runs on the main looper after each tick. It renders the counters, saves progress through
     * homeManager, and ends the run when the countdown reaches zero or, with networking on, when
     * the count-up reaches an hour. It casts getActivity() to Home, so it must not run after the
     * fragment has detached.
     */
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            int localElapsedHour = elapsedHour;
            int localElapsedMin = elapsedMin;
            int localElapsedSec = elapsedSec;
            if (!allZero) {
                // counting down the remaining time
                hourText.setText(String.format("%1d=", remainHour));
                minSecText.setText(String.format("%02d=%02d ", remainMin,
                        remainSec));
                ((Home) getActivity()).homeManager.saveRecord(false);
                // Countdown finished: tick has just produced 0:00:00. The host is told, a final
                // record is saved with true, the counters are cleared and the clock goes back to
                // the configured length.
                if (remainHour == 0 && remainMin == 0 && remainSec == 0) {
                    ((Home) getActivity()).onTimerFinished();
                    ((Home) getActivity()).homeManager.saveRecord(true);
                    elapsedSec = 0;
                    elapsedMin = 0;
                    elapsedHour = 0;
                    ((Home) getActivity()).onRunStopped();
                    runState.enabled = false;
                    minSecText.setText(String.format("%02d=%02d ", timeMin,
                            timeSec));
                    runData = "";
                    Log.d("TENS", "SetRunDataToDb = 2 ");
                } else if (!runState.enabled) {
                    powerButton.setChecked(false);
                    powerButtonX.setChecked(false);
                }
            } else {
                // counting up the elapsed time
                hourText.setText(String.format("%1d=", elapsedHour));
                minSecText.setText(String.format("%02d=%02d ", elapsedMin,
                        elapsedSec));
                // With networking on, a count-up run is capped. Once elapsedHour reaches one, the
                // record is saved, the counters and the init snapshot are reset and the run ends,
                // returning before the ordinary per-tick save.
                if (AppConfig.networkEnabled) {
                    if (elapsedHour > 0) {
                        Log.d("TENS", "SetRunDataToDb = 1 ");
                        ((Home) getActivity()).homeManager.saveRecord(true);
                        runData = "";
                        elapsedHour = 0;
                        elapsedMin = 0;
                        elapsedSec = 0;
                        initHour = timeHour;
                        initMin = timeMin;
                        initSec = timeSec;
                        ((Home) getActivity()).onRunStopped();
                        runState.enabled = false;
                        return;
                    } else if (elapsedMin == 0) {
                        if (elapsedSec == 0) {
                        }
                    }
                }
                ((Home) getActivity()).homeManager.saveRecord(false);
            }
        }
    };
    private TextView dialogHourText;
    private TextView dialogMinText;
    /**
     * SETTING preferences holding the measured layout values. prefsEditor batches the writes made
     * in layoutViews, which commits them all at its end.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Measured size of the tens view in pixels, taken from the right and bottom of its hit
     * rectangle.
     */
    private int tensWidth;
    private int tensHeight;
    /**
     * Pixels per design unit: width over 640 and height over 724. A design value v becomes v *
     * ratio pixels; for example, a 1280-pixel-wide view gives xRatio 2, so 143 units become 286
     * pixels.
     */
    private float xRatio;
    private float yRatio;
    /**
     * Top of the scale area in raw screen pixels: the host's content top plus 25 dp. touchYToLevel
     * compares raw touch positions against it.
     */
    private int tensBeginY;
    /**
     * Current scale levels, 0 to 15 from the buttons and drags. They are written to SettingStore
     * when a drag is released and again in onDestroy.
     */
    private int freqLevel;
    private int strengthLevel;

    /**
     * Fragments need a public no-argument constructor. The context is supplied afterwards through
     * setContext, as create does.
     */
    public fraHome_Pro() {
        // Required empty public constructor
        if (AppConfig.showTips)
            Log.d("TENS", "fraHome_Pro:");
    }

    /**
     * Looks up the views of the inflated layout. It must run after onCreateView has returned a
     * view and before any layout pass, because later methods dereference these fields. The hour
     * fields are hidden at once, so the clock shows only minutes and seconds; with logging on, the
     * minute fields stay invisible until startRun or a layout pass during a run shows them.
     */
    private void bindViews() {
        powerButton = (ToggleButton) getView().findViewById(
                R.id.powerbot);
        powerButtonX = (ToggleButton) getView().findViewById(
                R.id.powerbotx);
        handView = (ImageView) getView().findViewById(
                R.id.handImage);

        hourText = (TextView) getView().findViewById(
                R.id.small_hour);
        minSecText = (TextView) getView().findViewById(
                R.id.large_min_sec);
        hourTextB = (TextView) getView().findViewById(
                R.id.small_hourb);
        minSecTextB = (TextView) getView().findViewById(
                R.id.large_min_secb);
        hourPadText = (TextView) getView().findViewById(
                R.id.small_hour_padding);
        hourPadTextB = (TextView) getView().findViewById(
                R.id.small_hour_paddingb);

        settingButton = (ImageView) getView().findViewById(R.id.ivSetting);
        if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
            minSecText.setVisibility(View.INVISIBLE);
            minSecTextB.setVisibility(View.INVISIBLE);
        }
        powerLayout = (RelativeLayout) getView().findViewById(
                R.id.powerbotm);
        tensView = (LinearLayout) getView().findViewById(R.id.tens);
        optLayout = (LinearLayout) getView().findViewById(
                R.id.opt_string);
        optLayoutB = (LinearLayout) getView().findViewById(
                R.id.opt_stringb);
        redDotView = (ImageView) getView().findViewById(
                R.id.reddotpic);
        strengthButton = (ImageView) getView().findViewById(
                R.id.strgbut);
        freqButton = (ImageView) getView().findViewById(R.id.freqbut);
        timerButton = (ImageView) getView().findViewById(R.id.timerbot);
        hourText.setVisibility(View.GONE);
        hourTextB.setVisibility(View.GONE);

        pulseWidthLayout = (RelativeLayout) getView().findViewById(
                R.id.width_setting_lo);
        regInfoView = (ImageView) getView().findViewById(R.id.pnreg);

    }

    /**
     * First layout pass. It measures the tens view, derives the ratios and every element's size
     * and position from design coordinates, applies them, and stores the reusable values in the
     * preferences so restoreLayout can replay them. If the view has no size yet it returns before
     * storing anything, which leaves SettingStore uninitialized. freqText and strengthText must
     * already exist, so inflatePulseWidthView has to run first.
     */
    private void layoutViews() {
        LinearLayout myLinearLayout = (LinearLayout) getView().findViewById(
                R.id.tens);
        Rect r = new Rect();
        myLinearLayout.getHitRect(r);
        tensWidth = (int) (r.right);
        tensHeight = (int) (r.bottom);
        // A zero size means the view has not been measured, and every ratio below would be zero.
        if (tensWidth == 0)
            return;
        if (tensHeight == 0)
            return;
        if (AppConfig.showTips)
            Log.d("tens", "fraHome_Pro width=" + tensWidth + ";" + "height="
                    + tensHeight);

        prefsEditor.putInt("tensWidth", tensWidth);
        prefsEditor.putInt("tenHeight", tensHeight);

        lightLeds(SettingStore.intensity, rightLeds);
        lightLeds(SettingStore.frequency, leftLeds);

        if ((com.syvimex.oha_api.API.AppConfig.logEnabled) && (timeMin != 0)) {
            powerButton
                    .setBackgroundResource(R.drawable.buttonx1);
        }
        // 25 dp in pixels depends on density; at density 2 the scale starts 50 pixels below the
        // content top.
        tensBeginY = ((Home) getActivity()).getContentTop();
        tensBeginY += (int) (25 * displayMetrics.density);

        prefsEditor.putInt("tensbeginy", tensBeginY);
        // Landscape scales square elements by yRatio and portrait by xRatio, so their aspect ratio
        // is kept. The flag is stored in a field because restoreLayout reuses it without
        // recomputing it.
        if (tensWidth > tensHeight) {
            // landscape
            useXRatio = false;
        } else {
            useXRatio = true;
        }
        xRatio = ((float) tensWidth / 640);
        yRatio = ((float) tensHeight / 724);

        prefsEditor.putFloat("x_ratio", xRatio);
        prefsEditor.putFloat("y_ratio", yRatio);

        int middle_y;
        int powerWidth;
        int powerHeight;
        int pwrStartX;
        int pwrStartY;
        int pwrDimX;
        int pwrDimY;
        // With logging on, the power button uses the smaller 360 by 298 design, and middle_y is
        // half the height left after a 152-unit area. Otherwise it uses the 358 by 574 design at
        // the top.
        if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
            if (useXRatio) {
                middle_y = (int) ((724 * yRatio - 152 * xRatio) / 2);
            } else {
                middle_y = (int) ((724 * yRatio - 152 * yRatio) / 2);
            }
            powerWidth = 360;
            powerHeight = 298;
        } else {
            powerWidth = 358;
            powerHeight = 574;
            middle_y = 0;
        }
        // Portrait places the button at design x 136. Landscape centres it on design x 318 by
        // subtracting half its yRatio-scaled width; with xRatio 2, yRatio 1 and width 358 that is
        // 636 - 179 = 457 pixels.
        if (useXRatio) {
            pwrStartX = (int) (136 * xRatio);
        } else {
            pwrStartX = (int) (318 * xRatio) - (int) (powerWidth * yRatio) / 2;
        }
        if (AppConfig.showTips)
            Log.d("tens", "fraHome_Pro pwrstartx=" + pwrStartX + ";"
                    + "x_ratio=" + xRatio);
        if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
            if (useXRatio) {
                pwrStartY = (int) (middle_y - 100 * xRatio);
            } else {
                pwrStartY = (int) (middle_y - (50 * yRatio));
            }

            if (AppConfig.showTips)
                Log.d("tens", "fraHome_Pro middle_y=" + middle_y + ";"
                        + "y_ratio=" + yRatio + ";" + "x_ratio=" + xRatio + ";"
                        + "pwrstarty=" + pwrStartY);
        } else {
            pwrStartY = (int) (0 * yRatio);
        }
        // Position and size are stored so restoreLayout can reuse them without the branches above.
        prefsEditor.putInt("pwrstartx", pwrStartX);
        prefsEditor.putInt("pwrstarty", pwrStartY);
        if (useXRatio) {
            pwrDimX = (int) (powerWidth * xRatio);
            pwrDimY = (int) (powerHeight * xRatio);
        } else {
            pwrDimX = (int) (powerWidth * yRatio);
            pwrDimY = (int) (powerHeight * yRatio);
        }

        prefsEditor.putInt("pwrdimx", pwrDimX);
        prefsEditor.putInt("pwrdimy", pwrDimY);

        // The digital font asset is loaded again on each pass and applied to all six clock fields.
        digitalFont = Typeface
                .createFromAsset(context.getAssets(), "DS_DIGITAL2.otf");
        hourText.setTypeface(digitalFont);

        minSecText.setTypeface(digitalFont);

        hourTextB.setTypeface(digitalFont);

        minSecTextB.setTypeface(digitalFont);

        hourPadText.setTypeface(digitalFont);

        hourPadTextB.setTypeface(digitalFont);

        // Factor applied to the hour and lower text sizes: twice the ratio divided by density
        // squared. Ratio 1.5 at density 3 gives 3 / 9, about 0.33. getTextSize returned pixels,
        // while the one-argument setTextSize reads its value as scaled pixels.
        float dm_factor;

        if (useXRatio) {
            dm_factor = (2 * xRatio) / (displayMetrics.density * displayMetrics.density);
        } else {
            dm_factor = (2 * yRatio) / (displayMetrics.density * displayMetrics.density);
        }
        prefsEditor.putFloat("dm_factor", dm_factor);
        hourText.setTextSize(hourTextSize * dm_factor);

        if (useXRatio) {
            // 60 as default minSecText size
            minSecText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * xRatio);
        } else {
            // 60 as default minSecText size
            minSecText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * yRatio);
        }

        hourTextB.setTextSize(hourTextSizeB * dm_factor);

        minSecTextB.setTextSize(minSecTextSizeB * dm_factor);
        // With logging on, the minute digits are shown only while a run is active.
        if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
            if (!(runState.enabled)) {
                if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
                    minSecText.setVisibility(View.INVISIBLE);
                    minSecTextB.setVisibility(View.INVISIBLE);
                }
            } else {
                if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
                    minSecText.setVisibility(View.VISIBLE);
                    minSecTextB.setVisibility(View.VISIBLE);
                }
            }
        }

        // The hand image is half transparent and sized as a 200-unit square at design offset 80,
        // 160.
        handView.setAlpha((float) 0.5);

        ViewGroup.MarginLayoutParams handparams = (ViewGroup.MarginLayoutParams) handView
                .getLayoutParams();
        if (useXRatio) {
            handparams.leftMargin = (int) (80 * xRatio);
            handparams.topMargin = (int) (160 * xRatio);
            handparams.width = (int) (200 * xRatio);
            handparams.height = (int) (200 * xRatio);
        } else {
            handparams.leftMargin = (int) (80 * yRatio);
            handparams.topMargin = (int) (160 * yRatio);
            handparams.width = (int) (200 * yRatio);
            handparams.height = (int) (200 * yRatio);
        }
        handView.setLayoutParams(handparams);

        // The power button, the powerLayout width and the red dot all take pwrDimX, so the three
        // stay the same width.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) powerButton
                .getLayoutParams();
        params.width = pwrDimX;
        params.height = pwrDimY;
        powerButton.setLayoutParams(params);

        params = (ViewGroup.MarginLayoutParams) powerLayout.getLayoutParams();
        params.leftMargin = pwrStartX;
        params.topMargin = pwrStartY;
        params.width = pwrDimX;

        powerLayout.setLayoutParams(params);
        params = (ViewGroup.MarginLayoutParams) optLayout.getLayoutParams();
        if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
            // Devices whose Build.DEVICE starts with HM20 use a 90-unit top margin scaled by
            // xRatio instead of the 110-unit one.
            if (!Build.DEVICE.startsWith("HM20")) {
                params.topMargin = (int) ((useXRatio ? xRatio : yRatio) * 110);
                if (AppConfig.showTips)
                    Log.i("TENS",
                            "fraHome_Pro paramsccc:topMargin"
                                    + params.topMargin + "paramsccc:leftMargin"
                                    + params.leftMargin);
                if (AppConfig.showTips)
                    Log.i("TENS",
                            "fraHome_Pro paramsccc:rightMargin"
                                    + params.rightMargin
                                    + "paramsccc:bottomMargin"
                                    + params.bottomMargin);
            } else {
                if (AppConfig.showTips)
                    Log.i("TENS", "x, y=(" + tensWidth + "," + tensHeight
                            + ")");

                params.topMargin = (int) ((90 * xRatio));
            }
        } else {
            params.topMargin = (int) (((310) * xRatio));
        }

        // Both text rows receive the same params object, so they get identical margins.
        optLayout.setLayoutParams(params);
        optLayoutB.setLayoutParams(params);
        params = (ViewGroup.MarginLayoutParams) powerButtonX.getLayoutParams();
        if (useXRatio) {
            if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
                params.leftMargin = (int) (87 * xRatio);
                params.topMargin = (int) (60 * xRatio);
            } else {
                params.leftMargin = (int) (110 * xRatio);
                params.topMargin = (int) (270 * xRatio);
            }

            params.width = (int) (140 * xRatio);
            params.height = (int) (140 * xRatio);
        } else {
            if (com.syvimex.oha_api.API.AppConfig.logEnabled) {

                params.leftMargin = 0;
                params.topMargin = 0;
                params.leftMargin = (int) (87 * yRatio);
                params.topMargin = (int) (60 * yRatio);
            } else {
                params.leftMargin = (int) (110 * yRatio);
                params.topMargin = (int) (270 * yRatio);
            }
            params.width = (int) (140 * yRatio);
            params.height = (int) (140 * yRatio);
        }
        powerButtonX.setLayoutParams(params);

        // The toggles are cleared first and checked again only for a run with the timer, so a
        // layout pass during a run redraws the power state. A run without the timer shows the red
        // dot and the timer toast instead.
        powerButton.setChecked(false);
        powerButtonX.setChecked(false);
        if (runState.enabled) {
            if (timerFlag) {
                powerButton
                        .setBackgroundResource(R.drawable.buttonx);
                powerButtonX.setChecked(true);
                powerButton.setChecked(true);
                redDotView.setVisibility(View.INVISIBLE);
            } else {
                redDotView.setVisibility(View.VISIBLE);
                powerButtonX.setChecked(false);
                powerButton.setChecked(false);
                Toast.makeText(context,
                        getString(R.string.TimerFunction),
                        Toast.LENGTH_SHORT).show();
            }
        }

        // The timer button is a 60-unit square at design x 250. Its row is at design y 215 with
        // logging on and 420 without.
        params = (ViewGroup.MarginLayoutParams) timerButton.getLayoutParams();
        if (useXRatio) {
            params.leftMargin = (int) (250 * xRatio);

            if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
                params.topMargin = (int) (215 * xRatio);
            } else {
                params.topMargin = (int) (420 * xRatio);
            }
            params.width = (int) (60 * xRatio);
            params.height = (int) (60 * xRatio);
        } else {
            params.leftMargin = (int) (250 * yRatio);
            if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
                params.topMargin = (int) (215 * yRatio);
            } else {
                params.leftMargin = (int) (150 * xRatio);
                params.topMargin = (int) (420 * yRatio);
            }
            params.width = (int) (60 * yRatio);
            params.height = (int) (60 * yRatio);
        }
        timerButton.setLayoutParams(params);

        // The settings button sits on the timer button's row by copying its top margin, which is
        // why the timer button is laid out first.
        params = (ViewGroup.MarginLayoutParams) settingButton.getLayoutParams();
        params.leftMargin = (int) (50 * xRatio);
        params.topMargin = ((ViewGroup.MarginLayoutParams) timerButton.getLayoutParams()).topMargin;
        if (useXRatio) {
            params.leftMargin = (int) (50 * xRatio);
            params.width = (int) (50 * xRatio);
            params.height = (int) (50 * xRatio);
        } else {
            params.leftMargin = (int) (50 * yRatio);
            params.width = (int) (50 * yRatio);
            params.height = (int) (50 * yRatio);
        }
        settingButton.setLayoutParams(params);

        params = (ViewGroup.MarginLayoutParams) redDotView.getLayoutParams();
        params.width = pwrDimX;
        params.height = pwrDimY;
        redDotView.setLayoutParams(params);

        // The indicators start at the stored levels. Their top margins come from levelToTop, and
        // they get ledTouchListener so they can be dragged along the scale.
        freqLevel = SettingStore.frequency;
        params = (ViewGroup.MarginLayoutParams) freqButton.getLayoutParams();
        params.width = (int) (143 * xRatio);
        params.height = (int) (90 * yRatio);
        params.topMargin = levelToTop(freqLevel);
        updateFreqLabel(freqLevel);
        freqButton.setLayoutParams(params);
        freqButton.setOnTouchListener(ledTouchListener);

        strengthLevel = SettingStore.intensity;
        params = (ViewGroup.MarginLayoutParams) strengthButton
                .getLayoutParams();
        params.width = (int) (143 * xRatio);
        params.height = (int) (90 * yRatio);
        params.topMargin = levelToTop(strengthLevel);
        updateStrengthLabel(strengthLevel);
        strengthButton.setLayoutParams(params);
        strengthButton.setOnTouchListener(ledTouchListener);

        params = (ViewGroup.MarginLayoutParams) regInfoView.getLayoutParams();
        if (useXRatio) {
            params.width = (int) (358 * xRatio);
            params.height = (int) (152 * xRatio);
        } else {
            params.width = (int) (358 * yRatio);
            params.height = (int) (152 * yRatio);
        }
        regInfoView.setLayoutParams(params);

        // In each scale, the plus button sits at the top and the minus button at design y 573.
        freqPlus = (ImageView) getView().findViewById(R.id.freqp);
        params = (ViewGroup.MarginLayoutParams) freqPlus.getLayoutParams();
        params.width = (int) (142 * xRatio);
        params.height = (int) (76 * yRatio);
        params.topMargin = 0;
        params.topMargin = 0;
        freqPlus.setLayoutParams(params);

        freqMinus = (ImageView) getView().findViewById(R.id.freqm);
        params = (ViewGroup.MarginLayoutParams) freqMinus.getLayoutParams();
        params.width = (int) (142 * xRatio);
        params.height = (int) (56 * yRatio);
        params.topMargin = (int) (573 * yRatio);
        freqMinus.setLayoutParams(params);

        strengthPlus = (ImageView) getView().findViewById(R.id.strgp);
        params = (ViewGroup.MarginLayoutParams) strengthPlus.getLayoutParams();
        params.width = (int) (142 * xRatio);
        params.height = (int) (76 * yRatio);
        params.topMargin = 0;
        strengthPlus.setLayoutParams(params);

        strengthMinus = (ImageView) getView().findViewById(
                R.id.strgm);
        params = (ViewGroup.MarginLayoutParams) strengthMinus.getLayoutParams();
        params.width = (int) (142 * xRatio);
        params.height = (int) (56 * yRatio);
        params.topMargin = (int) (573 * yRatio);
        strengthMinus.setLayoutParams(params);

        // All four bar sets are sized the same way before the pulse width panel is sized.
        ImageView bLed;
        for (int i = 0; i < 16; i++) {
            bLed = (ImageView) getView().findViewById(
                    bLeftLeds[i]);
            sizeLedWithFlag(bLed, useXRatio);
            bLed = (ImageView) getView().findViewById(
                    bRightLeds[i]);
            sizeLedWithFlag(bLed, useXRatio);
        }

        for (int i = 0; i < 16; i++) {
            bLed = (ImageView) getView().findViewById(
                    leftLeds[i]);
            sizeLedWithFlag(bLed, useXRatio);
            bLed = (ImageView) getView().findViewById(
                    rightLeds[i]);
            sizeLedWithFlag(bLed, useXRatio);
        }

        // The pulse width panel takes 356/640 of the screen width, computed with integer
        // arithmetic; 1080 pixels gives 384480 / 640 = 600.
        ViewGroup.LayoutParams pulseParam = pulseWidthLayout.getLayoutParams();
        pulseParam.width = 356 * displayMetrics.widthPixels / 640;
        pulseWidthLayout.setLayoutParams(pulseParam);
        if (AppConfig.showTips)
            Log.i("TENS", "fraHome_Pro pwrstarty=" + pwrStartY
                    + ";"
                    + "pulseParam.height=" + pulseParam.height);

        // A resumed run is not continued: the run flag is cleared and homeManager is told to stop.
        if (resumeFromSaved) {
            runState.enabled = false;
            ((Home) getActivity()).homeManager.stopRunning(true);
        }
        // commit writes all the values stored above in one go. setInitialized then lets the next
        // initView2 or onResume replay them through restoreLayout instead of measuring again.
        prefsEditor.commit();
        SettingStore.setInitialized(true);
    }

    // same layout as layoutViews(), but with the values stored in the preferences
    private void restoreLayout() {
        // Reads back what layoutViews stored, using -1 as the default that the autoUpdate checks
        // below log as an initialization error. The ratios fall back to their current field values
        // when missing. useXRatio is not recomputed here, so it keeps its last value.
        tensWidth = prefs.getInt("tensWidth", -1);
        tensHeight = prefs.getInt("tenHeight", -1);

        if (com.syvimex.oha_api.API.AppConfig.autoUpdate) {
            if (tensBeginY < 0) {
                Log.e("TENS", "Initial error(tensWidth)");
                Log.e("TENS", "Initial error(tensHeight)");
            }
        }

        // The scales are lit from the SettingStore levels before the rest is laid out.
        lightLeds(SettingStore.intensity, rightLeds);
        lightLeds(SettingStore.frequency, leftLeds);
        if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
            if (timeMin != 0) {
                powerButton
                        .setBackgroundResource(R.drawable.buttonx1);
            }
            // With logging on, a stopped run whose runData is still set shows the low-power image.
            if ((!runData.equals("") && (!runState.enabled))) {
                powerButton
                        .setBackgroundResource(R.drawable.poweroff_p);
            }
        }

        // restore tensBeginY value
        tensBeginY = prefs.getInt("tensbeginy", -1);

        if (com.syvimex.oha_api.API.AppConfig.autoUpdate) {
            if (tensBeginY < 0) {
                Log.e("TENS", "Initial error, tensbeginy");
            }
        }
        // restore x_ratio, y_ratio value
        xRatio = prefs.getFloat("x_ratio", xRatio);
        yRatio = prefs.getFloat("y_ratio", yRatio);

        if (com.syvimex.oha_api.API.AppConfig.autoUpdate) {
            if (xRatio < 0.0) {
                Log.e("TENS", "Initial error(x_ratio)");
            }
            if (yRatio < 0.0) {
                Log.e("TENS", "Initial error(y_ratio)");
            }
        }

        // restore pwrStartX, pwrStartY value
        int pwrStartX;
        int pwrStartY;
        pwrStartX = prefs.getInt("pwrstartx", -1);
        pwrStartY = prefs.getInt("pwrstarty", -1);

        if (com.syvimex.oha_api.API.AppConfig.autoUpdate) {
            if (pwrStartX < 0)
                Log.e("TENS", "Initial error(pwrstartx)");
            if (pwrStartY < 0)
                Log.e("TENS", "Initial error(pwrstarty)");
        }
        // restore pwrDimX, pwrDimY value
        int pwrDimX;
        int pwrDimY;
        pwrDimX = prefs.getInt("pwrdimx", -1);
        pwrDimY = prefs.getInt("pwrdimy", -1);

        if (com.syvimex.oha_api.API.AppConfig.autoUpdate) {
            if (pwrDimX < 0)
                Log.e("TENS", "Initial error(pwrdimx)");
            if (pwrDimY < 0)
                Log.e("TENS", "Initial error(pwrdimy)");
        }

        // restore dm_factor value
        float dm_factor;
        digitalFont = Typeface
                .createFromAsset(context.getAssets(), "DS_DIGITAL2.otf");
        hourText.setTypeface(digitalFont);

        minSecText.setTypeface(digitalFont);

        hourTextB.setTypeface(digitalFont);

        minSecTextB.setTypeface(digitalFont);

        hourPadText.setTypeface(digitalFont);

        hourPadTextB.setTypeface(digitalFont);
        // A missing dm_factor reads as -1; with autoUpdate on, that case is logged.
        dm_factor = prefs.getFloat("dm_factor", -1);
        if (com.syvimex.oha_api.API.AppConfig.autoUpdate) {
            if (dm_factor == -1) {
                Log.e("TENS", "Initial error(dm_factor)");
            }
        }
        hourText.setTextSize(hourTextSize * dm_factor);
        if (useXRatio) {
            // 60 as default minSecText size
            minSecText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * xRatio);
        } else {
            // 60 as default minSecText size
            minSecText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * yRatio);
        }
        hourTextB.setTextSize(hourTextSizeB * dm_factor);
        minSecTextB.setTextSize(minSecTextSizeB * dm_factor);
        // The minute fields are made visible here whatever the logging or run state.
        minSecText.setVisibility(View.VISIBLE);
        minSecTextB.setVisibility(View.VISIBLE);

        handView.setAlpha((float) 0.5);

        ViewGroup.MarginLayoutParams hand_params = (ViewGroup.MarginLayoutParams) handView.getLayoutParams();

        if (useXRatio) {
            hand_params.leftMargin = (int) (80 * xRatio);
            hand_params.topMargin = (int) (160 * xRatio);
            hand_params.width = (int) (200 * xRatio);
            hand_params.height = (int) (200 * xRatio);
        } else {
            hand_params.leftMargin = (int) (80 * yRatio);
            hand_params.topMargin = (int) (160 * yRatio);
            hand_params.width = (int) (200 * yRatio);
            hand_params.height = (int) (200 * yRatio);
        }
        handView.setLayoutParams(hand_params);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) powerButton
                .getLayoutParams();
        params.width = pwrDimX;
        params.height = pwrDimY;
        powerButton.setLayoutParams(params);
        params = (ViewGroup.MarginLayoutParams) powerLayout.getLayoutParams();
        params.leftMargin = pwrStartX;
        params.topMargin = pwrStartY;
        powerLayout.setLayoutParams(params);
        params = (ViewGroup.MarginLayoutParams) optLayout.getLayoutParams();
        if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
            if (!Build.DEVICE.startsWith("HM20")) {
                params.topMargin = (int) (110 * xRatio);
                params.topMargin = (int) ((useXRatio ? xRatio : yRatio) * 110);

                if (AppConfig.showTips)
                    Log.i("TENS",
                            "fraHome_Pro paramsccc:topMargin"
                                    + params.topMargin + "paramsccc:leftMargin"
                                    + params.leftMargin);
                if (AppConfig.showTips)
                    Log.i("TENS", "fraHome_Pro paramsccc:rightMargin"
                            + params.rightMargin + "paramsccc:bottomMargin"
                            + params.bottomMargin);
            } else {
                if (AppConfig.showTips)
                    Log.i("TENS", "x, y=(" + tensWidth + "," + tensHeight
                            + ")");

                params.topMargin = (int) ((90 * xRatio));
            }
        } else {
            params.topMargin = (int) (((310) * xRatio));
        }

        optLayout.setLayoutParams(params);

        optLayoutB.setLayoutParams(params);

        params = (ViewGroup.MarginLayoutParams) powerButtonX.getLayoutParams();
        if (useXRatio) {
            if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
                params.leftMargin = (int) (87 * xRatio);
                params.topMargin = (int) (60 * xRatio);
            } else {
                params.leftMargin = (int) (110 * xRatio);
                params.topMargin = (int) (270 * xRatio);
            }
            params.width = (int) (140 * xRatio);
            params.height = (int) (140 * xRatio);
        } else {
            if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
                params.leftMargin = 0;
                params.topMargin = 0;
                params.leftMargin = (int) (87 * yRatio);
                params.topMargin = (int) (60 * yRatio);
            } else {
                params.leftMargin = (int) (110 * yRatio);
                params.topMargin = (int) (270 * yRatio);
            }
            params.width = (int) (140 * yRatio);
            params.height = (int) (140 * yRatio);
        }
        powerButtonX.setLayoutParams(params);

        powerButton.setChecked(false);
        powerButtonX.setChecked(false);
        if (runState.enabled) {
            if (timerFlag) {
                powerButton
                        .setBackgroundResource(R.drawable.buttonx);
                powerButtonX.setChecked(true);
                powerButton.setChecked(true);
                redDotView.setVisibility(View.INVISIBLE);
            } else {
                redDotView.setVisibility(View.VISIBLE);
                powerButtonX.setChecked(false);
                powerButton.setChecked(false);
                Toast.makeText(context,
                        getString(R.string.TimerFunction),
                        Toast.LENGTH_SHORT).show();
            }
        }

        params = (ViewGroup.MarginLayoutParams) timerButton.getLayoutParams();
        if (useXRatio) {
            params.leftMargin = (int) (250 * xRatio);

            if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
                params.topMargin = (int) (215 * xRatio);
            } else {
                params.topMargin = (int) (420 * xRatio);
            }
            params.width = (int) (60 * xRatio);
            params.height = (int) (60 * xRatio);
        } else {
            params.leftMargin = (int) (250 * yRatio);
            if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
                params.topMargin = (int) (215 * yRatio);
            } else {
                params.leftMargin = (int) (150 * xRatio);
                params.topMargin = (int) (420 * yRatio);
            }
            params.width = (int) (60 * yRatio);
            params.height = (int) (60 * yRatio);
        }
        timerButton.setLayoutParams(params);

        params = (ViewGroup.MarginLayoutParams) settingButton.getLayoutParams();
        params.leftMargin = (int) (50 * xRatio);
        params.topMargin = ((ViewGroup.MarginLayoutParams) timerButton.getLayoutParams()).topMargin;
        if (useXRatio) {
            params.leftMargin = (int) (50 * xRatio);
            params.width = (int) (50 * xRatio);
            params.height = (int) (50 * xRatio);
        } else {
            params.leftMargin = (int) (50 * yRatio);
            params.width = (int) (50 * yRatio);
            params.height = (int) (50 * yRatio);
        }
        settingButton.setLayoutParams(params);

        params = (ViewGroup.MarginLayoutParams) redDotView.getLayoutParams();
        params.width = pwrDimX;
        params.height = pwrDimY;
        redDotView.setLayoutParams(params);

        freqLevel = SettingStore.frequency;
        params = (ViewGroup.MarginLayoutParams) freqButton.getLayoutParams();
        params.width = (int) (143 * xRatio);
        params.height = (int) (90 * yRatio);
        params.topMargin = levelToTop(freqLevel);
        updateFreqLabel(freqLevel);
        freqButton.setLayoutParams(params);
        freqButton.setOnTouchListener(ledTouchListener);

        strengthLevel = SettingStore.intensity;
        params = (ViewGroup.MarginLayoutParams) strengthButton
                .getLayoutParams();
        params.width = (int) (143 * xRatio);
        params.height = (int) (90 * yRatio);
        params.topMargin = levelToTop(strengthLevel);
        updateStrengthLabel(strengthLevel);
        strengthButton.setLayoutParams(params);
        strengthButton.setOnTouchListener(ledTouchListener);

        regInfoView = (ImageView) getView().findViewById(R.id.pnreg);
        params = (ViewGroup.MarginLayoutParams) regInfoView.getLayoutParams();
        if (useXRatio) {
            params.width = (int) (358 * xRatio);
            params.height = (int) (152 * xRatio);
        } else {
            params.width = (int) (358 * yRatio);
            params.height = (int) (152 * yRatio);
        }
        regInfoView.setLayoutParams(params);

        freqPlus = (ImageView) getView().findViewById(R.id.freqp);
        params = (ViewGroup.MarginLayoutParams) freqPlus.getLayoutParams();
        params.width = (int) (142 * xRatio);
        params.height = (int) (76 * yRatio);
        params.topMargin = 0;
        freqPlus.setLayoutParams(params);

        freqMinus = (ImageView) getView().findViewById(R.id.freqm);
        params = (ViewGroup.MarginLayoutParams) freqMinus.getLayoutParams();
        params.width = (int) (142 * xRatio);
        params.height = (int) (56 * yRatio);
        params.topMargin = (int) (573 * yRatio);
        freqMinus.setLayoutParams(params);

        strengthPlus = (ImageView) getView().findViewById(R.id.strgp);
        params = (ViewGroup.MarginLayoutParams) strengthPlus.getLayoutParams();
        params.width = (int) (142 * xRatio);
        params.height = (int) (76 * yRatio);
        params.topMargin = 0;
        strengthPlus.setLayoutParams(params);

        strengthMinus = (ImageView) getView().findViewById(
                R.id.strgm);
        params = (ViewGroup.MarginLayoutParams) strengthMinus.getLayoutParams();
        params.width = (int) (142 * xRatio);
        params.height = (int) (56 * yRatio);
        params.topMargin = (int) (573 * yRatio);
        strengthMinus.setLayoutParams(params);

        // The bars are sized with sizeLed here, which sets the same width and height as
        // sizeLedWithFlag.
        ImageView bLed;
        for (int i = 0; i < 16; i++) {
            bLed = (ImageView) getView().findViewById(
                    bLeftLeds[i]);
            sizeLed(bLed);
            bLed = (ImageView) getView().findViewById(
                    bRightLeds[i]);
            sizeLed(bLed);
        }

        for (int i = 0; i < 16; i++) {
            bLed = (ImageView) getView().findViewById(
                    leftLeds[i]);
            sizeLed(bLed);
            bLed = (ImageView) getView().findViewById(
                    rightLeds[i]);
            sizeLed(bLed);
        }

        ViewGroup.LayoutParams pulseParam = pulseWidthLayout.getLayoutParams();
        pulseParam.width = 356 * displayMetrics.widthPixels / 640;
        pulseWidthLayout.setLayoutParams(pulseParam);

        // As in layoutViews, a resumed run ends here.
        if (resumeFromSaved) {
            runState.enabled = false;
            ((Home) getActivity()).homeManager.stopRunning(true);
        }
    }

    // position the frequency and strength indicators
    private void positionIndicator(int level, ImageView indicator) {
        if (context == null) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) indicator
                .getLayoutParams();
        // Only the top margin changes. Level 3 with yRatio 1 gives 576 - 124 - 24 = 428 pixels.
        params.topMargin = levelToTop(level);
        indicator.setLayoutParams(params);
    }

    // turn-on led bars for frequency and strength levels
    private void lightLeds(int level, int[] leds) {
        // Each of the sixteen ids is looked up again. Index i is shown when i is at most the
        // level, so level 3 shows four bars and a negative level shows none.
        for (int i = 0; i < 16; i++) {
            ledView = (ImageView) getView().findViewById(
                    leds[i]);
            if (i <= level) {
                ledView.setVisibility(View.VISIBLE);
            } else {
                ledView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sets a bar to 142 by 31 design units, with the width from xRatio and the height from yRatio,
     * so bars stretch with both axes.
     */
    private void sizeLed(ImageView led) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) led
                .getLayoutParams();
        params.width = (int) (142 * xRatio);
        params.height = (int) (31 * yRatio);

        led.setLayoutParams(params);
    }

    // resize an LED bar
    private void sizeLedWithFlag(ImageView led, boolean useXRatio) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) led
                .getLayoutParams();
        params.width = (int) (142 * xRatio);
        params.height = (int) (31 * yRatio);

        led.setLayoutParams(params);
    }

    /**
     * Builds the fragment with its context already set. Most methods return early without a
     * context, and onCreateView then inflates the plain home layout, so this or setContext must be
     * used.
     */
    public static fraHome_Pro create(Context context) {
        fraHome_Pro f = new fraHome_Pro();
        f.setContext(context);
        return f;
    }

    // convert a level to the top margin of its indicator in the LED range
    private int levelToTop(int level) {
        // Each level sits 31 units higher than the one below, from a 576-unit bottom less one step
        // and 24 units. Level 0 gives 521 and level 15 gives 56 design units, multiplied by
        // yRatio.
        return (int) ((576 - 31 * (level + 1) - 24) * yRatio);
    }

    // convert a raw touch y position to a level
    private int touchYToLevel(int touchY) {
        // Inverse of levelToTop for raw touches: the distance from the scale bottom (tensBeginY
        // plus 576 units) up to the touch, in whole 31-unit steps. With yRatio 1 and tensBeginY
        // 100, Y 676 gives 0 and Y 200 gives 476 / 31 = 15. The int cast truncates toward zero, so
        // up to one step below the bottom still maps to 0.
        return (int) ((576 * yRatio + tensBeginY - touchY) / (31 * yRatio));
    }

    private void updateStrengthLabel(int strengthLevel) {
        if (context == null) {
            return;
        }
        // Strength is shown as 25 % plus 5 % per level: level 0 shows 25% and level 15 shows 100%.
        strengthText.setText((25 + (strengthLevel * 5)) + "%");
    }

    private void updateFreqLabel(int freqLevel) {
        if (context == null) {
            return;
        }
        // The label value comes from omassCtrl.getVoltageValue for the level and is shown with an
        // Hz suffix. freqText exists only after inflatePulseWidthView.
        float hz = ((Home) getActivity()).homeManager.omassCtrl.getVoltageValue(
                freqLevel);
        freqText.setText((Float.toString(hz) + "Hz"));
    }

    /**
     * Prepares the view for its first layout. It reads the display metrics, binds the views,
     * captures the original text sizes, loads the timer settings and restores counters from a
     * recent destroy, then starts one layout pass. If SettingStore says a layout was stored, it
     * replays it at once; otherwise it waits 800 ms on the tens view so the view has been
     * measured, then measures with layoutViews. Both paths call callback.onLayoutDone(false), so
     * setCallback must have been called beforehand.
     */
    void initView2() {
        if (AppConfig.showTips)
            Log.i("TENS", "fraHome_Pro: initview start");
        if (context == null) {
            return;
        }
        if (AppConfig.showTips)
            Log.i("TENS", "fraHome_Pro: initview  2");
        float fSizeFactor;
        displayMetrics = new DisplayMetrics();
        displayMetrics = context.getApplicationContext().getResources()
                .getDisplayMetrics();
        fSizeFactor = (float) displayMetrics.widthPixels
                / (float) (480 * displayMetrics.density);
        fontScale = fSizeFactor;
        if (AppConfig.showTips)
            Log.i("TENS", "fraHome_Pro: dm.widthPixels"
                    + displayMetrics.widthPixels + ",fontSizeFactor="
                    + fSizeFactor);

        bindViews();

        // These sizes must be read before any layout pass rescales the fields, because both passes
        // multiply these originals by dm_factor.
        hourTextSize = hourText.getTextSize();

        minSecTextSize = minSecText.getTextSize();

        hourTextSizeB = hourTextB.getTextSize();

        minSecTextSizeB = minSecTextB.getTextSize();

        if (AppConfig.showTips)
            Log.i("TENS", "fraHome_Pro: initview  3");
        prefs = context.getSharedPreferences("SETTING",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        timeHour = SettingStore.hour;
        timeMin = SettingStore.minute;
        timeSec = SettingStore.second;
        startTime = SettingStore.destroyTime;
        // resume the counters when the view was destroyed less than a second ago
        if (startTime != -1) {
            elapsedTime = System.currentTimeMillis() - startTime;
            if (elapsedTime < 1000) {
                resumeFromSaved = true;
                elapsedMin = SettingStore.prevMinCounter;
                elapsedSec = SettingStore.prevSecCounter;
            }
        }

        if (AppConfig.showTips)
            Log.i("TENS", "fraHome_Pro: initview  4");
        initHour = timeHour;
        initMin = timeMin;
        initSec = timeSec;
        // The remaining time of a resumed countdown uses the same borrow as tick. With 10:00 set
        // and 3:20 elapsed, 0 < 20 borrows a minute, giving 60 + 0 - 20 = 40 seconds and 10 - 3 -
        // 1 = 6 minutes, shown as 06=40.
        if (resumeFromSaved) {
            if (timeMin > 0) {
                int carry = 0;
                if (timeSec < elapsedSec) {
                    carry = 1;
                }
                remainSec = 60 * carry + (timeSec - elapsedSec);
                remainMin = initMin - elapsedMin - carry;
                minSecText.setText(String.format("%02d=%02d ", remainMin,
                        remainSec));
            } else {
                minSecText.setText(String.format("%02d=%02d ", elapsedMin,
                        elapsedSec));
            }
        } else {
            // A fresh start shows the configured time with seconds 00.
            hourText.setText(String.format("%1d=", SettingStore.hour));
            minSecText.setText(String.format("%02d=%02d ",
                    SettingStore.minute, 0));
        }
        if (AppConfig.showTips)
            Log.i("TENS", "fraHome_Pro: initview  5");
        // A long press on the second toggle stops the run through homeManager and clears the
        // counters. It sets one power background and then the other, so the last one is what
        // stays.
        powerButtonX
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        powerButton
                                .setBackgroundResource(R.drawable.buttonx);
                        ((Home) getActivity()).homeManager.stopRun();
                        runData = "";
                        elapsedSec = 0;
                        elapsedMin = 0;
                        elapsedHour = 0;
                        powerButton
                                .setBackgroundResource(R.drawable.buttonx1);
                        return true;
                    }
                });
        if (AppConfig.showTips)
            Log.i("TENS", "fraHome_Pro: initview  6");

        if (AppConfig.showTips)
            Log.i("TENS", "fraHome_Pro: initview  7");
        final View parent = (View) tensView.getParent();
        if (!initDone) {
            if (AppConfig.showTips)
                Log.v("TENS", "fraHome_Pro initView() _mbIsInitDone = false");
            if (SettingStore.initialized) {
                if (AppConfig.showTips)
                    Log.v("TENS", "fraHome_Pro initView() Initialized = true");
                if (AppConfig.showTips)
                    Log.v("TENS",
                            "fraHome_Pro initView() mbIsInitDone = true Read_Position()");
                // initDone is set before the pass, so a later onResume on the same view does not
                // start another one.
                initDone = true;
                inflatePulseWidthView();
                // The pulse width view is inflated before the replay because restoreLayout writes
                // the labels it creates. Listeners are bound right after, since the step buttons
                // were just looked up.
                restoreLayout();
                bindClickListeners();

                callback.onLayoutDone(false);
            } else {
                if (AppConfig.showTips)
                    Log.v("TENS", "fraHome_Pro initView() Initialized = false");
                // wait until the layout is measured
                initDone = true;
                ((LinearLayout) getView().findViewById(R.id.tens)).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The view may be gone by the time the delay ends, for example after a
                        // quick onDestroyView.
                        if (getView() == null)
                            return;
                        if (AppConfig.showTips)
                            Log.v("TENS",
                                    "fraHome_Pro initView() mbIsInitDone = true Init_Position()");
                        // This pass bases fontScale on the shorter screen side, so landscape uses
                        // the height.
                        float fSizeFactor;
                        if (displayMetrics.widthPixels <= displayMetrics.heightPixels) {
                            fSizeFactor = (float) displayMetrics.widthPixels / (float) (480 * displayMetrics.density);
                        } else {
                            fSizeFactor = (float) displayMetrics.heightPixels / (float) (480 * displayMetrics.density);
                        }
                        fontScale = fSizeFactor;

                        if (AppConfig.showTips)
                            Log.i("TENS", "fraHome_Pro: dm.widthPixels"
                                    + displayMetrics.widthPixels
                                    + ",fontSizeFactor=" + fSizeFactor);

                        inflatePulseWidthView();

                        layoutViews();
                        if (AppConfig.showTips)
                            Log.v("TENS", "Init_Position");
                        callback.onLayoutDone(false);
                        // Listeners are bound after layoutViews because the plus and minus buttons
                        // are looked up there.
                        bindClickListeners();
                    }
                }, 800);
            }
        }
    }

    /**
     * Attaches click handlers to the settings, timer and four step buttons. The step button fields
     * are filled by the layout passes, so this must run after one of them. The settings handler
     * casts context itself to Home.
     */
    public void bindClickListeners() {
        settingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ((Home) context).setInfoFlags(true,
                        true);
            }
        });

        timerButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        showTimerDialog();
                    }
                });

        strengthPlus.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        strengthUp();
                    }
                });

        strengthMinus
                .setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                onClickIntsMinus();
                            }
                        });

        freqMinus.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        freqDown();
                    }
                });

        freqPlus.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        freqUp();
                    }
                });

    }

    /**
     * Raises the strength one step, up to 15, and hands it to homeManager with true. The scale is
     * redrawn only when setStrengthLevel is called with the new level.
     */
    public void strengthUp() {
        if (isRunning) {
            // show device busy msg
            Toast.makeText(context,
                    getString(R.string.dev_running_op_invailid),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (strengthLevel < 15) {
            strengthLevel = strengthLevel + 1;
            ((Home) getActivity()).homeManager.setStrength(strengthLevel,
                    true);
        }
    }

    /**
     * Raises the frequency one step, up to 15, and hands it to homeManager with true; the scale is
     * redrawn by setFreqLevel.
     */
    public void freqUp() {
        if (isRunning) {
            // show device busy msg
            Toast.makeText(context,
                    getString(R.string.dev_running_op_invailid),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (freqLevel < 15) {
            freqLevel = freqLevel + 1;
            ((Home) getActivity()).homeManager.setFrequency(freqLevel,
                    true);
        }
    }

    public void freqDown() {
        if (isRunning) {
            // show device busy msg
            Toast.makeText(
                    context,
                    context.getString(R.string.dev_running_op_invailid),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // At level 0 nothing is sent.
        if (freqLevel == 0) {
            return;
        }
        freqLevel = freqLevel - 1;
        ((Home) getActivity()).homeManager.setFrequency(freqLevel,
                true);
    }

    /**
     * Opens the timer dialog unless a run is active. Only the minutes can be changed, through
     * NumberStepListener steps on the minute text, and OK applies both texts through setTime. The
     * three toggles flip the end-of-timer preferences, redraw the icons from the new flags and
     * toast the new state.
     */
    public void showTimerDialog() {
        if (runState.enabled)
            return;

        final Dialog dialog = new Dialog(context,
                R.style.FullHeightDialog);
        dialog.setContentView(R.layout.timer);

        dialogHourText = (TextView) dialog.findViewById(R.id.hourtext);
        dialogMinText = (TextView) dialog.findViewById(R.id.mintext);
        dialogHourText.setText(String.format("%1d", SettingStore.hour));
        dialogMinText.setText(String.format("%02d", SettingStore.minute));

        // The hour row is hidden, so OK reapplies the stored hour from the hidden text.
        dialogHourText.setVisibility(View.GONE);

        ImageView hourPText = (ImageView) dialog.findViewById(R.id.sethourp);
        ImageView hourMText = (ImageView) dialog.findViewById(R.id.sethourm);
        ImageView minPText = (ImageView) dialog.findViewById(R.id.setminp);
        ImageView minMText = (ImageView) dialog.findViewById(R.id.setminm);
        ImageView minPMicroText = (ImageView) dialog.findViewById(R.id.setminp_micro);
        ImageView minMMicroText = (ImageView) dialog.findViewById(R.id.setminm_micro);
        ImageView setOutputVibrate = (ImageView) dialog.findViewById(R.id.setIsVibrate);
        ImageView setOutputSound = (ImageView) dialog.findViewById(R.id.setIsOutputSound);
        ImageView setShowMessageBox = (ImageView) dialog.findViewById(R.id.setIsShowMesageBox);
        okButton = (Button) dialog.findViewById(R.id.btnOk);

        updateDialogIcons(dialog);

        hourPText.setVisibility(View.GONE);
        hourMText.setVisibility(View.GONE);
        minPText.setOnTouchListener(new NumberStepListener(true, false,dialogMinText));
        minMText.setOnTouchListener(new NumberStepListener(false, false,dialogMinText));
        minPMicroText.setOnTouchListener(new NumberStepListener(true, true,dialogMinText));
        minMMicroText.setOnTouchListener(new NumberStepListener(false, true,dialogMinText));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Integer.valueOf throws NumberFormatException if either text is not a plain
                // integer, so the step listeners must keep the minute text numeric.
                int hour = Integer.valueOf(
                        dialogHourText.getText().toString()).intValue();
                int min = Integer.valueOf(dialogMinText.getText().toString())
                        .intValue();
                setTime(hour, min);
                dialog.dismiss();
                runData = "";

            }
        });
        setOutputVibrate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each toggle inverts its AppPreferences flag and then redraws all three icons
                // from the flags.
                AppPreferences.setEnableEndVibrate(!AppPreferences.enableEndVibrate);

                updateDialogIcons(dialog);

                Toast.makeText(context,
                        context.getString(AppPreferences.enableEndVibrate ?
                                R.string.TimerVibrationEnable :
                                R.string.TimerVibrationDisable), Toast.LENGTH_SHORT)
                        .show();
            }
        });

        setOutputSound.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppPreferences.setEnableEndSound(!AppPreferences.enableEndSound);

                updateDialogIcons(dialog);

                Toast.makeText(context,
                        context.getString(AppPreferences.enableEndSound ?
                                R.string.TimerSoundEnable :
                                R.string.TimerSoundDisable), Toast.LENGTH_SHORT)
                        .show();
            }
        });

        setShowMessageBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppPreferences.setShowEndMessage(!AppPreferences.showEndMessage);

                updateDialogIcons(dialog);

                Toast.makeText(context,
                        context.getString(AppPreferences.showEndMessage ?
                                R.string.TimerMsgEnable :
                                R.string.TimerMsgDisable), Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    // advance the elapsed time by one second and recompute the remaining time
    public void tick() {
        // The borrow works on the snapshot: carry1 borrows a minute once the elapsed seconds pass
        // initSec, and carry2 borrows an hour once the elapsed minutes pass the minutes left after
        // that. With 0:10:00 and nothing elapsed, the first tick makes elapsedSec 1, carry1 1 and
        // carry2 0, so the remaining time is 0:09:59.
        elapsedSec = elapsedSec + 1;
        int carry1 = 0;
        if (initSec < elapsedSec) {
            carry1 = 1;
        }
        int carry2 = 0;
        if ((initMin - carry1) < elapsedMin) {
            carry2 = 1;
        }
        int tempTimeHour = initHour - carry2;
        int tempElapsedHour = elapsedHour;
        // The remaining values are computed before elapsedSec wraps, so at 60 elapsed seconds the
        // borrow still uses 60. With 10:00 set and 9:59 elapsed, the result is 60 + 0 - 60 = 0
        // seconds and 10 - 9 - 1 = 0 minutes, which tickRunnable treats as finished.
        remainSec = (60 * carry1) + (initSec - elapsedSec);
        remainMin = (60 * carry2) + (initMin - elapsedMin - carry1);
        remainHour = initHour - elapsedHour - carry2;
        if (elapsedSec == 60) {
            elapsedMin = elapsedMin + 1;
            elapsedSec = 0;
        }
        if (elapsedMin == 60) {
            elapsedHour = elapsedHour + 1;
            elapsedMin = 0;
        }
        if (elapsedHour == 24) {
            elapsedHour = 0;
        }

        // Without a context the counters still advance, but nothing is drawn.
        if (context == null)
            return;

        // Rendering is posted to the main looper, so tick itself touches no views.
        handler.post(tickRunnable);
    }

    // seekbar for Pulse width
    public static int pulseWidth;

    /**
     * Portrait flag set by layoutViews. restoreLayout and the size helpers reuse the last computed
     * value, which is true until the first measurement.
     */
    boolean useXRatio = true;
    /**
     * True for a run started with its timer. It decides whether a layout pass shows the checked
     * toggles or the red dot.
     */
    boolean timerFlag = false;

    /**
     * Replaces the content of the pulse width panel with a fresh inflation, so repeated calls do
     * not stack copies, and takes the seekbar and the frequency and strength labels from it.
     * Because inflate is given a root, the returned view is the panel itself. It needs the
     * inflater saved in onCreateView.
     */
    public void inflatePulseWidthView() {
        pulseWidthLayout.removeAllViews();

        View view = inflater.inflate(R.layout.pulse_width_setting,
                pulseWidthLayout);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
        TextView textView = (TextView) view.findViewById(R.id.FreqShowTitle);
        textView.setTextSize(fontScale * 12.5f);
        textView = (TextView) view.findViewById(R.id.StrShowTitle);
        textView.setTextSize(fontScale * 12.5f);
        freqText = (TextView) view.findViewById(R.id.FreqShowContent);
        freqText.setTextSize(fontScale * 12.5f);
        strengthText = (TextView) view.findViewById(R.id.StrShowContent);
        strengthText.setTextSize(fontScale * 12.5f);

        seekBar.setProgressDrawable(context.getResources().getDrawable(
                R.drawable.progress_fill));

        seekBar.setBackgroundResource(R.drawable.background_fill);

        progressTitle = (TextView) view.findViewById(R.id.progressTitle);

        progressTitle.setTextSize(fontScale * 12.5f);

        progressNo = (TextView) view.findViewById(R.id.progressNo);

        progressNo.setTextSize(12.5f * fontScale);
        // The progress range is 0 to indexTable.length - 2, so the 1-based step can reach
        // indexTable.length - 1. With tips on, the range is widened to 200 for the tone test.
        seekBar.setMax(MassTables.indexTable.length - 2);
        if (AppConfig.showTips) {
            seekBar.setMax(200);
        }

        // The label shows the low byte times 50: a pulseWidth of 0x0203 has low byte 3 and shows
        // 150us.
        seekBar.setProgress(pulseWidth - 1);
        progressNo.setText((((pulseWidth & 0x00ff) * 50) + "us"));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onProgressChanged(SeekBar arg0, int arg1,
                    boolean arg2) {
                // While dragging, only the label follows; the device is updated when the drag is
                // released.
                progressNo.setText((arg1 + 1) * 50 + "us");
                if (!AppConfig.showTips)
                    return;

                // With tips on, the seekbar plays a tone at the progress value and shows that
                // value as hz instead of a width.
                if (debugUtil == null)
                    debugUtil = new ToneGenerator(context);

                debugUtil.playTone(arg1);
                progressNo.setText(arg1 + "hz");
                if (AppConfig.showTips)
                    Log.d("TENS",
                            String.format("home onProgressChanged:%d", arg1));
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                if (isRunning) {
                    // show device busy msg
                    Toast.makeText(context,
                            context.getString(R.string.dev_running_op_invailid),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Progress is 0-based and the stored step is 1-based. Progress 4 with a pulseWidth
                // of 0x0203 becomes 0x0200 + 5 = 0x0205, which is saved, sent and shown as 250us.
                int state = arg0.getProgress() + 1;
                if (!AppConfig.showTips)
                    progressNo.setText(state * 50 + "us");
                // keep the high byte, replace the low byte
                pulseWidth = (pulseWidth & 0x0000ff00) + (state);
                SettingStore.setPulseWidth(pulseWidth);
                ((Home) getActivity()).homeManager
                        .setWidth(pulseWidth);
                if (AppConfig.showTips)
                    Log.d("TENS",
                            String.format("setwidth:%d  onStopTrackingTouch",
                                    pulseWidth));

                if (!AppConfig.showTips)
                    return;

                if (debugUtil != null)
                    debugUtil.stopPlayback();

            }
        });

        view.invalidate();
    }

    ToneGenerator debugUtil = null;

    /**
     * Puts the page back to its idle look: toggles unchecked, hand and registration image hidden,
     * red dot shown and the default power background. It returns before touching views when no
     * context is set or the views are not bound yet.
     */
    public void resetUi() {
        if (context == null) {
            return;
        }
        if (handView == null) {
            return;
        }
        if (runState.enabled) {
            powerButton.setChecked(false);
            powerButtonX.setChecked(false);
        }

        handView.setVisibility(View.INVISIBLE);
        regInfoView.setImageResource(R.drawable.pn_reginfo_empty);
        regInfoView.setVisibility(View.INVISIBLE);
        hourTextB.setFocusable(true);

        runData = "";
        redDotView.setVisibility(View.VISIBLE);
        redDotView.setFocusable(true);
        powerButton.setBackgroundResource(R.drawable.buttonx);
        powerButton.setChecked(false);
        powerButtonX.setChecked(false);
    }

    /**
     * Clears the counters and the run flag and shows the configured length with 00 seconds. It
     * does nothing before a layout pass has begun.
     */
    public void resetRunState() {
        if (context == null) {
            return;
        }
        if (!initDone) {
            return;
        }
        elapsedSec = 0;
        elapsedMin = 0;
        elapsedHour = 0;
        runState.enabled = false;
        if (powerButton != null)
            powerButton.setChecked(false);
        if (powerButtonX != null)
            powerButtonX.setChecked(false);

        if (hourText != null)
            hourText.setText(String.format("%1d=", timeHour));

        if (minSecText != null)
            minSecText.setText(String.format("%02d=%02d ", timeMin, 0));
    }

    /**
     * Reapplies the current timer length, which also clears the elapsed counters and resets the
     * init snapshot through setTime.
     */
    public void refreshTime() {
        if (context == null) {
            return;
        }
        setTime(timeHour, timeMin);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // Kept for inflatePulseWidthView, which inflates later, during a layout pass.
        this.inflater = inflater;

        if (context == null) {
            Log.e("TENS", "fraHome_Pro:onCreateView context null");
            SettingStore.setInitUiFail(true);
        } else if (AppConfig.showTips)
            Log.i("TENS", "fraHome_Pro:onCreateView context null = false");

        // A new view needs a fresh measurement, so both the per-view flag and the stored layout
        // flag are cleared.
        initDone = false;
        SettingStore.setInitialized(false);

        // Inflate the layout for this fragment
        return inflater.inflate(context == null ?
                R.layout.home :
                R.layout.view_omass_pro,
                container, false);
    }

    /**
     * Sets the timer length, saves hour and minute to SettingStore, and restarts the countdown
     * snapshot at h:m:00 with nothing elapsed. It returns without change until the clock and power
     * views are bound. setTime(0, 15) shows 15=00 with allZero false, while setTime(0, 0) sets
     * allZero, so the next run counts up.
     */
    public void setTime(int hour, int min) {
        if (context == null) {
            return;
        }
        if ((hourText == null) || (minSecText == null)) {
            return;
        }
        if (powerButton == null) {
            return;
        }

        timeHour = hour;
        timeMin = min;
        remainHour = timeHour;
        remainMin = timeMin;

        SettingStore.setHour(timeHour);
        SettingStore.setMinute(timeMin);

        hourText.setText(String.format("%1d=", remainHour));
        minSecText.setText(String.format("%02d=%02d ", remainMin, 0));

        if ((remainHour == 0) && (remainMin == 0)) {
            allZero = true;
            if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
                powerButton
                        .setBackgroundResource(R.drawable.buttonx);
            }
        } else {
            allZero = false;
            if (com.syvimex.oha_api.API.AppConfig.logEnabled) {
                powerButton
                        .setBackgroundResource(R.drawable.buttonx1);
            }
        }
        elapsedSec = 0;
        elapsedMin = 0;
        elapsedHour = 0;
        initHour = remainHour;
        initMin = remainMin;
        initSec = 0;
        runData = "";
        if ((remainHour == 0) && (remainMin == 0)) {
            allZero = true;
        } else {
            allZero = false;
        }
    }

    // update icons
    public void updateDialogIcons(Dialog dialog) {
        // Each icon is picked from its AppPreferences flag, so one call after any toggle resyncs
        // all three.
        ImageView setOutputVibrate = (ImageView) dialog.findViewById(R.id.setIsVibrate);
        ImageView setOutputSound = (ImageView) dialog.findViewById(R.id.setIsOutputSound);
        ImageView setShowMessageBox = (ImageView) dialog.findViewById(R.id.setIsShowMesageBox);

        // update Vibrator icon
        setOutputVibrate.setImageDrawable(context.getResources().getDrawable(
                (AppPreferences.enableEndVibrate) ?
                        R.drawable.msg_vibrator_enable :
                        R.drawable.msg_vibrator_disable));
        // update Message box icon
        setShowMessageBox.setImageDrawable(context.getResources().getDrawable(
                (AppPreferences.showEndMessage) ?
                        R.drawable.msg_message_box_enable :
                        R.drawable.msg_message_box_disable));
        // update Sound icon
        setOutputSound.setImageDrawable(context.getResources().getDrawable(
                (AppPreferences.enableEndSound) ?
                        R.drawable.msg_alarm_sound_enable :
                        R.drawable.msg_alarm_sound_disable));
    }

    /**
     * Must be called before a layout pass finishes, because the passes call onLayoutDone without a
     * null check.
     */
    public void setCallback(LayoutListener callback) {
        this.callback = callback;
    }

    /**
     * Writes the static value that the next inflatePulseWidthView reads; an already inflated
     * seekbar is not moved.
     */
    public void setPulseWidth(int pulseWidth) {
        fraHome_Pro.pulseWidth = pulseWidth;
    }

    LayoutListener callback;

    /**
     * Clears both layout flags so the next initView2 measures again. With clearScreenBuf it runs
     * initView2 at once, which starts the delayed measurement.
     */
    public void resetView(boolean clearScreenBuf) {
        initDone = false;
        SettingStore.setInitialized(false);
        if (AppConfig.showTips)
            Log.d("tens", "fraHome_Pro ResetView");

        if (clearScreenBuf)
            initView2();
    }

    /**
     * Redraws the frequency indicator, bars and label for a level; unlike freqUp, it sends nothing
     * to homeManager. A busy run is checked before the context, and levels below 0 or above 16 are
     * logged and ignored.
     */
    public void setFreqLevel(int level) {
        if (isRunning) {
            // show device busy msg
            Toast.makeText(
                    context,
                    context.getString(R.string.dev_running_op_invailid),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (context == null) {
            return;
        }
        if (level > 16 || level < 0) {
            Log.i("TENS", String.format("set Freq over value = %d", level));
            return;
        }
        freqLevel = level;
        positionIndicator(freqLevel, freqButton);
        lightLeds(freqLevel, leftLeds);
        updateFreqLabel(freqLevel);
    }

    /**
     * Stores the host context that most methods need; many of them cast it or getActivity() to
     * Home.
     */
    public void setContext(Context context) {
        this.context = context;
        if (this.context == null) {
            Log.e("TENS", "fraHome_Pro:context null");
        } else if (AppConfig.showTips)
            Log.i("TENS", "fraHome_Pro:context null = false");
        if (AppConfig.showTips)
            Log.d("TENS", "fraHome_Pro:context");

    }

    /**
     * Enters run mode. It picks count-up when the stored length is 0:00:00, sets the shared run
     * flag and timerFlag, shows the minute digits in front of their siblings and hides the hand.
     * With the timer the toggles are checked; without it the red dot and the timer toast are shown
     * and the toggles stay off.
     */
    public void startRun(boolean withTimer) {
        if (context == null) {
            return;
        }
        if ((timeHour == 0) && (timeMin == 0) && (timeSec == 0)) {
            allZero = true;
        } else {
            allZero = false;
        }

        if (AppConfig.showTips)
            Log.v("TENS", "fraHome_Pro StartRun _af._isRunning = true");
        runState.enabled = true;
        timerFlag = withTimer;

        minSecText.setVisibility(View.VISIBLE);
        minSecTextB.setVisibility(View.VISIBLE);

        minSecTextB.bringToFront();
        ((View) minSecTextB.getParent()).requestLayout();

        handView.setVisibility(View.INVISIBLE);
        redDotView.setVisibility(View.INVISIBLE);
        if (withTimer) {
            powerButton.setBackgroundResource(R.drawable.buttonx);
            powerButtonX.setChecked(true);
            powerButton.setChecked(true);
            redDotView.setVisibility(View.INVISIBLE);

        } else {
            redDotView.setVisibility(View.VISIBLE);
            powerButtonX.setChecked(false);
            powerButton.setChecked(false);
            Toast.makeText(context,
                    getString(R.string.TimerFunction),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Redraws the strength indicator, bars and label for a level without sending it anywhere; the
     * checks are in the same order and use the same bounds as setFreqLevel.
     */
    public void setStrengthLevel(int level) {
        if (isRunning) {
            // show device busy msg
            Toast.makeText(
                    context,
                    context.getString(R.string.dev_running_op_invailid),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (context == null) {
            return;
        }
        if (level > 16 || level < 0) {
            Log.i("TENS", String.format("setStrength over value = %d", level));
            return;
        }
        strengthLevel = level;
        positionIndicator(strengthLevel, strengthButton);
        lightLeds(strengthLevel, rightLeds);
        updateStrengthLabel(strengthLevel);
    }

    /**
     * The view exists by now, so initView2 can bind the views and lay them out.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (AppConfig.showTips)
            Log.d("TENS", "fraHome_Pro:onActivityCreated");
        if (context == null) {
            Log.e("TENS", "fraHome_Pro:onActivityCreated context null");
        } else if (AppConfig.showTips)
            Log.i("TENS", "fraHome_Pro:onActivityCreated context null = false");

        if (AppConfig.showTips)
            Log.i("TENS", "fraHome_Pro:onActivityCreated initview start");
        initView2();
        if (AppConfig.showTips)
            Log.i("TENS", "fraHome_Pro:onActivityCreated initview end");

    }

    /**
     * Shows the idle power state, or the low-power image when isLowPower is set, clears the run
     * flag, brings the hand to the front and tells the host that the run stopped.
     */
    public void stopRun(boolean isLowPower) {
        if (context == null) {
            return;
        }
        powerButton.setBackgroundResource(R.drawable.buttonx);
        powerButton.setChecked(false);
        powerButtonX.setChecked(false);
        if (isLowPower)
            powerButton
                    .setBackgroundResource(R.drawable.poweroff_p);
        runState.enabled = false;
        handView.setVisibility(View.VISIBLE);
        handView.bringToFront();
        ((View) handView.getParent()).requestLayout();
        ((Home) getActivity()).onRunStopped();
    }

    /**
     * Clears the run flag and unchecks both toggles. The red dot's background is reset and it is
     * shown only when keepRedDot is false.
     */
    public void resetPowerState(boolean keepRedDot) {
        if (context == null) {
            return;
        }
        runState.enabled = false;
        powerButton.setChecked(false);
        powerButtonX.setChecked(false);
        if (!keepRedDot) {
            redDotView
                    .setBackgroundResource(R.drawable.reddot);
            redDotView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the registration image for code 255, leaves the current image for codes 8 and 51, and
     * hides it for any other code. It acts only while initDone is false.
     */
    public void showRegInfo(int code) {
        if (context == null) {
            return;
        }
        if (regInfoView == null) {
            return;
        }
        if (initDone) {
            return;
        }

        regInfoView.setVisibility(View.VISIBLE);

        lastRegCode = code;
        switch (lastRegCode) {
        case 255:
            regInfoView.setImageResource(R.drawable.pn_reginfo);
            break;
        case 8:
        case 51:
            // keep the current image
            break;
        default:
            regInfoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posts the after-run display to the main looper: registration image and hand visible, red dot
     * hidden. Unless the task's forced field is set, the counters are cleared and the clock shows
     * the configured time, or 00=00 in count-up mode.
     */
    public void refreshAfterRun(final boolean isLowPower) {
        if (context == null) {
            return;
        }
        if ((minSecText == null)) {
            return;
        }
        handler.post(new BaseTask(isLowPower) {
            @Override
            public void run() {
                if (regInfoView != null) {
                    regInfoView.setVisibility(View.VISIBLE);
                }
                if (!forced) {
                    elapsedMin = 0;
                    elapsedSec = 0;
                    if (!allZero) {
                        minSecText.setText(String.format("%02d=%02d ",
                                timeMin, timeSec));
                    } else {
                        minSecText.setText(String.format("%02d=%02d ",
                                0, 0));
                    }
                }
                redDotView.setVisibility(View.INVISIBLE);
                handView.setVisibility(View.VISIBLE);
                handView.bringToFront();
                ((View) handView.getParent()).requestLayout();
            }
        });

    }

    /**
     * Posts an idle reset of the power controls to the main looper and finishes with resetUi. It
     * skips the post until powerButton is bound.
     */
    public void resetButtons(boolean lowPower) {
        if (context == null) {
            return;
        }
        if ((powerButton == null)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                powerButton
                        .setBackgroundResource(R.drawable.buttonx);
                powerButton.setChecked(false);
                powerButtonX.setChecked(false);
                redDotView.setVisibility(View.VISIBLE);
                redDotView.setFocusable(true);
                resetUi();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (context == null) {
            if (AppConfig.showTips)
                Log.e("_context null", "_context null (fraHome_Pro)onStart");
            return;
        }
        if (AppConfig.showTips)
            Log.i("_context null", "_context null=false (fraHome_Pro)onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (context == null) {
            if (AppConfig.showTips)
                Log.e("_context null", "_context null (fraHome_Pro)onResume");
            return;
        }
        if (AppConfig.showTips)
            Log.i("_context null",
                    "_context null=false (fraHome_Pro)onResume");

        if (AppConfig.showTips)
            Log.v("TENS", "fraHome_Pro onResume ");
        isResumed = true;
        final View parent = (View) tensView.getParent();
        // During a run the layout is left alone and only the hand is hidden.
        if (runState.enabled) {
            handView.setVisibility(View.INVISIBLE);
            if (AppConfig.showTips)
                Log.v("TENS", "fraHome_Pro onResume _af._isRunning = true");
        } else {
            if (AppConfig.showTips)
                Log.v("TENS", "fraHome_Pro onResume _af._isRunning = false");
            // After onStop has cleared initDone, a stored layout is replayed at once; otherwise
            // the same delayed measurement as in initView2 is used. Unlike initView2, this path
            // does not bind click listeners.
            if (!initDone) {
                if (AppConfig.showTips)
                    Log.v("TENS", "fraHome_Pro onResume _mbIsInitDone = false");
                if (SettingStore.initialized) {
                    if (AppConfig.showTips)
                        Log.v("TENS", "fraHome_Pro onResume Initialized = true");
                    if (AppConfig.showTips)
                        Log.v("TENS",
                                "fraHome_Pro onResume mbIsInitDone = true Read_Position()");
                    initDone = true;
                    inflatePulseWidthView();
                    restoreLayout();
                    callback.onLayoutDone(false);
                } else {
                    if (AppConfig.showTips)
                        Log.v("TENS", "fraHome_Pro onResume Initialized = false");
                    // wait until the layout is measured
                    initDone = true;
                    parent.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null)
                                return;
                            if (AppConfig.showTips)
                                Log.v("TENS",
                                        "fraHome_Pro onResume mbIsInitDone = true Init_Position()");
                            inflatePulseWidthView();
                            layoutViews();
                            if (AppConfig.showTips)
                                Log.v("TENS", "Init_Position");
                            callback.onLayoutDone(false);
                        }
                    }, 800);
                }
            }
        }

        // Posted so the check runs after the resume. If the activity's requested orientation
        // differs from Home's, it is reapplied, a command is sent through homeManager and the
        // pager adapter is refreshed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Home home = ((Home) context);
                if (getActivity()
                        .getRequestedOrientation() != home.orientation) {
                    getActivity().setRequestedOrientation(
                            home.orientation);
                    if (home.fragmentAdapter != null) {
                        Logger.info("fraHome_Pro.notifyDataSetChanged()");
                        ((Home) context).homeManager.sendCommand("A_EVEN",
                                "fraHome_Pro.notifyDataSetChanged()", true);
                        home.fragmentAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (AppConfig.showTips)
            Log.v("TENS", "fraHome_Pro onPause ");
        if (context == null) {
            Log.e("fraHome_Pro", "_context null (fraHome_Pro)onPause");
            return;
        }
        if (AppConfig.showTips)
            Log.i("fraHome_Pro", "fraHome_Pro onPause");

        isResumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (context == null) {
            Log.e("fraHome_Pro", "_context null (fraHome_Pro)onStop");
            return;
        }
        if (AppConfig.showTips)
            Log.i("fraHome_Pro", "fraHome_Pro onStop");

        // Clearing initDone makes the next onResume lay the page out again, from the stored values
        // when SettingStore is still initialized.
        initDone = false;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (context == null) {
            if (AppConfig.showTips)
                Log.v("_context null",
                        "_context null (fraHome_Pro)onStopLoading");
            return;
        }
        // A running instance leaves its destroy time and counters so initView2 of a new instance
        // within one second can resume them; -1 marks a stopped run.
        if (runState.enabled) {
            SettingStore.setDestroyTime(System.currentTimeMillis());
            SettingStore.setPrevMinCounter(elapsedMin);
            SettingStore.setPrevSecCounter(elapsedSec);

        } else {
            SettingStore.setDestroyTime(-1L);
        }
        // Levels, pulse width and timer length are saved for the next instance.
        SettingStore.setIntensity(strengthLevel);
        SettingStore.setFrequency(freqLevel);
        SettingStore.setPulseWidth(pulseWidth);
        SettingStore.setHour(timeHour);
        SettingStore.setMinute(timeMin);
        SettingStore.setSecond(timeSec);

        System.gc();

    }

    /**
     * Lowers the strength one step, stopping at 0, and hands it to homeManager with true; the busy
     * check comes first.
     */
    public void onClickIntsMinus() {
        if (isRunning) {
            Toast.makeText(context,
                    getString(R.string.dev_running_op_invailid),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (strengthLevel != 0) {
            strengthLevel = strengthLevel - 1;
            ((Home) getActivity()).homeManager.setStrength(strengthLevel,
                    true);
        }
    }

    /**
     * The fragment's own touch listener consumes nothing; scale drags go through ledTouchListener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Drag handler for both indicators. DOWN claims the gesture, MOVE maps the raw Y to a level
     * and redraws locally, and UP stores the level in SettingStore and sends it live unless a run
     * blocks it. Returning true for every action keeps the later events of the gesture coming to
     * this listener.
     */
    private View.OnTouchListener ledTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            if (AppConfig.showTips)
                Log.v("TENS", "onTouch()");
            // getActionMasked strips the pointer index bits, so multi-touch actions compare equal
            // to the plain constants.
            final int action = MotionEventCompat.getActionMasked(ev);
            touchedId = v.getId();

            switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (touchedId == R.id.freqbut) {
                    freqTouching = true;
                    freqTouchY = (int) ev.getRawY();

                } else {
                    strTouching = true;
                    strTouchY = (int) ev.getRawY();
                }

                return true;

            case MotionEvent.ACTION_UP:
                if (touchedId == R.id.freqbut) {
                    freqTouching = false;
                    if (AppConfig.showTips)
                        Log.v("TENS", "Freq was UP @" + freqTouchY);

                    // The level is saved to SettingStore even when a run blocks sending it.
                    SettingStore.setFrequency(freqLevel);
                    if (!isRunning) {
                        ((Home) getActivity()).homeManager.setFrequencyLive(freqLevel);
                    } else {
                        Toast.makeText(
                                context,
                                context.getString(R.string.dev_running_op_invailid),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    strTouching = false;
                    if (AppConfig.showTips)
                        Log.v("TENS", "Strength was UP @" + strTouchY);
                    SettingStore.setIntensity(strengthLevel);
                    if (!isRunning) {

                        ((Home) getActivity()).homeManager.setStrengthLive(strengthLevel);
                    } else {
                        Toast.makeText(
                                context,
                                context.getString(R.string.dev_running_op_invailid),
                                Toast.LENGTH_SHORT).show();
                    }

                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (touchedId == R.id.freqbut) {
                    int y = (int) ev.getRawY();
                    if (AppConfig.showTips)
                        Log.v("TENS", "Freq was MOVE to Y:" + y);
                    if (AppConfig.showTips)
                        Log.v("TENS",
                                "Freq was MOVE to Level" + touchYToLevel(y));

                    int level = touchYToLevel(y);
                    // Positions beyond the scale are ignored, leaving the last valid level. MOVE
                    // does not check isRunning, so the indicator can move during a run although UP
                    // will not send the level.
                    if (level > 15 || level < 0) {
                        return true;
                    }
                    freqLevel = level;
                    positionIndicator(freqLevel, freqButton);
                    lightLeds(freqLevel, leftLeds);
                    updateFreqLabel(freqLevel);
                } else {
                    int y = (int) ev.getRawY();
                    if (AppConfig.showTips)
                        Log.v("TENS", "Freq was MOVE to Y:" + y);
                    if (AppConfig.showTips)
                        Log.v("TENS",
                                "Freq was MOVE to Level" + touchYToLevel(y));
                    int level = touchYToLevel(y);
                    if (level > 15 || level < 0) {
                        return true;
                    }
                    strengthLevel = level;
                    positionIndicator(strengthLevel, strengthButton);
                    lightLeds(strengthLevel, rightLeds);
                    updateStrengthLabel(strengthLevel);
                }

                return true;

            default:
                return true;
            }
        }
    };

    /**
     * Callback for the end of a layout pass; this class always passes false.
     */
    public interface LayoutListener {
        void onLayoutDone(boolean last);
    }
}
