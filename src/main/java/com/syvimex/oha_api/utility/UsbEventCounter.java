/*
 * Counts USB plug-in, certificate-OK and plug-out events, showing each count in a TextView and
 * saving it to SharedPreferences under its own key. All state is static. The three event methods
 * do nothing unless enabled is true, and when it is they need handler, editor and the matching
 * TextView to be non-null.
 */
package com.syvimex.oha_api.utility;

import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class UsbEventCounter {

    private static boolean enabled = false;
    private static Handler handler= null;
    private static SharedPreferences.Editor editor = null;
    private static int plugInCount = 0;
    private static int plugOutCount = 0;
    private static int certOkCount = 0;

    private static TextView plugInText = null;
    private static TextView certOkText = null;
    private static TextView plugOutText =null;
    private static View view = null;

    public static void onUsbPlugIn() {
        if (enabled)
        {
            plugInCount++;
            // The update is posted through handler, so the TextView changes on that handler's
            // thread. The runnable reads the field only when it runs, so several quick events may
            // display only the latest count.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    plugInText.setText(""+plugInCount);
                }
            });
            editor.putInt("UsbPlugIn", plugInCount);
            // commit writes synchronously and blocks the calling thread until the value is stored.
            editor.commit();
        }
    }

    public static void onUsbCertOk() {
        if (enabled)
        {
            certOkCount++;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    certOkText.setText("" + certOkCount);
                }
            });

            editor.putInt("UsbCertOk", certOkCount);
            editor.commit();
        }
    }

    public static void onUsbPlugOut() {
        if (enabled) {
            plugOutCount++;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    plugOutText.setText("" + plugOutCount);
                }
            });

            editor.putInt("UsbPlugOut", plugOutCount);
            editor.commit();
        }
    }


}
