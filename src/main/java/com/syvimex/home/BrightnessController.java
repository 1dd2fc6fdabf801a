package com.syvimex.home;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.dallafen.alpha.R;
import com.syvimex.OHA.utility.DialogHelper;

/**
 * Class BrightnessController:
 * <p>This class takes charge of the brightness adjustment.</p>
 */
public class BrightnessController {
    Context context = null;
    Handler handler = null;
    boolean adjustAllowed = false;
    boolean autoMode = false;
    /**
     * A value of -1 means not read or not set yet. brightnessMode stays -1 until setLevel(-1)
     * reads the system setting.
     */
    int level=-1;
    int state=-1;
    int savedBrightness=-1;
    int brightnessMode=-1;
    int brightnessValue=0;

    BrightnessController(Context context, Handler handler){
        this.context = context;
        this.handler = handler;
    }

    /**
     * This returns true once the reset is posted, before the handler has run it.
     */
    boolean resetBrightness()
    {
        ContentResolver cr = context.getContentResolver();
        handler.post(new Runnable() {
            public void run()
            {
                DialogHelper.setScreenBrightness(context, -1);
            }
        });
        return true;
    }

    /**
     * This method takes charge of brightness adjustment.
     * @param newValue: -1 applies the automatic adjustment, -2 resets the brightness,
     *                  any other value is stored as the requested level.
     * @return Whether the new brightness level is applied successfully or not.
     */
    protected boolean setLevel(int newValue) {
        boolean isSucceeded = false;
        ContentResolver cr = context.getContentResolver();

        if (newValue==-1) {
            autoMode = true;
            try{
                // If the setting is missing, brightnessMode keeps its previous value, which starts
                // at -1.
                brightnessMode = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE);
            }
            catch (Settings.SettingNotFoundException snfe) {
                snfe.printStackTrace();
            }
            // A mode of 1 is SCREEN_BRIGHTNESS_MODE_AUTOMATIC. The manual level is saved only when
            // the mode is not automatic, and it is -1 if unset.
            if (brightnessMode!=1)
                savedBrightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1);
            // The automatic path always applies value 0 and is the only path that can return true.
            state = 0;
            isSucceeded = applyBrightness(state);
        }
        else if (newValue==-2){ // reset
            autoMode = false;
            return resetBrightness();
        }
        else if (newValue==0)
        {
            // Zero shows a message and returns false. The stored -2 is not applied here.
            state=-2;
            Toast.makeText(context, String.format("%s", context.getString(R.string.SetLightMsg_3)), Toast.LENGTH_SHORT).show();
        }
        else {
            // Other values are only stored. When adjustAllowed is set, a toast is shown; for
            // example, level 40 shows the message followed by "40%". Nothing is applied, and the
            // method returns false.
            this.level = newValue;
            if (brightnessMode == 1) {
                state = 0;
                if (adjustAllowed) {
                    if (level==100)
                        Toast.makeText(context, String.format("%s", context.getString(R.string.SetLightMsg_4)), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, String.format("%s%d%%", context.getString(R.string.SetLightMsg), level), Toast.LENGTH_SHORT).show();
                }
            }
            else{
                savedBrightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1);
                state = 0;
                if (adjustAllowed) {
                    if (level==100)
                        Toast.makeText(context, String.format("%s", context.getString(R.string.SetLightMsg_4)), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, String.format("%s%d%%", context.getString(R.string.SetLightMsg), level), Toast.LENGTH_SHORT).show();
                }
            }
        }

        return isSucceeded;
    }

    /**
     * This method applies the new brightness level.
     * @param state: The new brightness value (0 to 256),
     *               or -2 to reset the brightness.
     * @return Whether the new brightness level is applied successfully or not.
     */
    protected boolean applyBrightness(int state)
    {
        // The valid range is 0 to 256 inclusive.
        if(0 <= state && state <= 256)
        {
            // The Runnable reads this field when it runs, not when it is posted. A later call made
            // before it runs changes the value that is applied.
            brightnessValue = state;
            handler.post(new Runnable() {
                public void run()
                {
                    DialogHelper.setScreenBrightness(context, brightnessValue);
                }
            });
        }
        else if (state==-2)	// reset
        {
            return resetBrightness();
        }
        else
            return false;

        return true;
    }

}
