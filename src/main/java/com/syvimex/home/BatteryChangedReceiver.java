/*
 * Turns battery broadcasts into a percentage and a temperature in degrees Celsius and passes both
 * to the BatteryListener in listener, which must be set before the first broadcast arrives. Status
 * and plug codes are also mapped to labels and combined with level and technology into a text
 * block.
 */
package com.syvimex.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

public class BatteryChangedReceiver extends BroadcastReceiver {
	
    private static String TAG = BatteryChangedReceiver.class.getSimpleName();
	BatteryListener listener;
    /**
     * level is the integer percentage level*100/scale, and temperature is in degrees Celsius.
     */
    public interface BatteryListener {
        void onBatteryChanged(int level,float temperature);
    }
    
	/**
	 * Any status code not listed here, including the 0 default used when the extra is absent, maps
	 * to an empty string.
	 */
	private String getStatusText(int statusCode) {
		String statusText = "";
		switch(statusCode) {
		case BatteryManager.BATTERY_STATUS_CHARGING:
			statusText = "充電中";
			break;
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			statusText = "耗電中";
			break;
		case BatteryManager.BATTERY_STATUS_FULL:
			statusText = "充飽了";
			break;
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			statusText = "沒電了";
			break;
		case BatteryManager.BATTERY_STATUS_UNKNOWN:
			statusText = "不知道";
			break;
		}
		return statusText;
	}

	/**
	 * Only AC and USB are mapped. 0, the default when the extra is missing, and any other source
	 * give an empty string.
	 */
	private String getPluggedText(int pluggedCode) {
		String pluggedText = "";
		switch(pluggedCode) {
		case BatteryManager.BATTERY_PLUGGED_AC:
			pluggedText = "AC";
			break;
		case BatteryManager.BATTERY_PLUGGED_USB:
			pluggedText = "USB";
			break;
		}
		return pluggedText;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Other actions are ignored.
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			String health = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			int current = intent.getIntExtra("current", 2);
			
			String statusText = getStatusText(status);
			String pluggedText = getPluggedText(plugged);
			
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(" 電量 - " + statusText + "\n");
			stringBuilder.append("電力 - " + level + "\n");
			stringBuilder.append("來源 - " + pluggedText + "\n");
			stringBuilder.append("電池 - " + health + "\n");
			
			boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
			Bundle bundle = intent.getExtras();
			String msg= bundle.toString(); 
			
			// When the scale extra is missing it defaults to 100, so level is used as the
			// percentage unchanged.
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			
			// Integer division truncates: level 33 on scale 70 gives 3300/70 = 47.
			int percentage = (level*100)/scale;
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // the extra is in tenths of a degree
            float batteryTem = temperature / 10f;
            
            
            // With level 33, scale 70 and a temperature extra of 312, the listener receives 47 and
            // 31.2.
            listener.onBatteryChanged(percentage, batteryTem);
            
            int voltage = bundle.getInt("voltage");
            int cur_avg = bundle.getInt("current_avg"); 
            
            
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);  
            
            if(AppConfig.showTips)
            {
            }
		}

	}
}
