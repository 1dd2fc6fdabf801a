/*
 * Shows a settings dialog with three controls: a ring-volume slider, a screen-brightness slider
 * and an automatic-brightness checkbox. Every change is written to the audio service or system
 * settings the moment it happens. showSettingsDialog stores the context, resolver, audio manager
 * and views in static fields. The listeners and the two private helpers read those fields, so the
 * helpers work only after a dialog has been shown. Showing another dialog replaces the stored
 * objects.
 */
package com.syvimex.oha_api.API;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.syvimex.oha_api.R2;

/**
 * The static fields hold the objects from the most recent showSettingsDialog call and are shared
 * by all of its listeners.
 */
public class BrightnessDialog {
    private static AudioManager audioManager;
    private static SeekBar brightnessBar;
    private static CheckBox autoBrightnessBox;
    private static Context context;
    private static ContentResolver resolver;

    public static void showSettingsDialog(Context c) {
        context = c;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R2.layout.oha_settings, null);
        SeekBar volumeBar = (SeekBar) view.findViewById(R2.id.seekBar1);
        brightnessBar = (SeekBar) view.findViewById(R2.id.seekBar2);
        autoBrightnessBox = (CheckBox) view.findViewById(R2.id.checkBox1);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The bar runs from 0 to the ring stream's maximum, so each progress step is one volume
        // step.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int mCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(mCurrentVolume);
        // The listener is attached after setProgress, so setting the starting position does not
        // write the volume back.
        volumeBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // fromUser is ignored, so a change made in code would also set the volume.
                        setVolume(progress);

                    }
                });

        int mBrightness = 0;
        boolean isAutoBrightness = false;
        resolver = context.getContentResolver();
        // The maximum of 255 matches the range of SCREEN_BRIGHTNESS, so progress is written
        // without scaling.
        brightnessBar.setMax(255);
        // If reading SCREEN_BRIGHTNESS throws, the bar stays at 0 and auto mode stays off. If only
        // the mode lookup throws, the brightness was read but setProgress is skipped, so the bar
        // still stays at 0.
        try {
            mBrightness = Settings.System.getInt(resolver,
                    Settings.System.SCREEN_BRIGHTNESS);
            isAutoBrightness = Settings.System.getInt(resolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ? true
                    : false;
            brightnessBar.setProgress(mBrightness);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        brightnessBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Writes the raw progress as SCREEN_BRIGHTNESS and ignores whether the
                        // write succeeded.
                        setBrightness(progress);

                    }
                });
        autoBrightnessBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Checking the box disables the bar and writes automatic mode. Unchecking
                        // re-enables the bar and writes manual mode. Calling setChecked with the
                        // state the box already has does not fire the listener again.
                        if (isChecked) {
                            autoBrightnessBox.setChecked(true);
                            brightnessBar.setEnabled(false);
                            Settings.System
                                    .putInt(
                                            resolver,
                                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        } else {
                            autoBrightnessBox.setChecked(false);
                            brightnessBar.setEnabled(true);
                            Settings.System
                                    .putInt(
                                            resolver,
                                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        }

                    }
                });
        // The checkbox listener is already attached, so this change from unchecked to checked
        // fires it and writes automatic mode once more.
        if (isAutoBrightness) {
            autoBrightnessBox.setChecked(true);
            brightnessBar.setEnabled(false);
        }
        // Changes take effect immediately, so the neutral button only closes the dialog and there
        // is no save step. The dialog can also be dismissed with back.
        new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(context.getString(R2.string.media_setting_title))
                .setNeutralButton(context.getString(R2.string.backMsg),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {

                            }
                        }).setCancelable(true).create()
                .show();

    }

    /**
     * Uses the audio manager stored by showSettingsDialog. FLAG_ALLOW_RINGER_MODES lets the system
     * include ringer-mode changes when it sets the volume.
     */
    private static void setVolume(int value) {
        audioManager.setStreamVolume(AudioManager.STREAM_RING, value,
                AudioManager.FLAG_ALLOW_RINGER_MODES);
    }

    /**
     * Uses the context from the last showSettingsDialog call. It returns the result of
     * Settings.System.putInt, which needs permission to write system settings on the device.
     */
    private static boolean setBrightness(int value) {
        ContentResolver cResolver = context.getContentResolver();
        return Settings.System.putInt(cResolver,
                Settings.System.SCREEN_BRIGHTNESS, value);
    }
}
