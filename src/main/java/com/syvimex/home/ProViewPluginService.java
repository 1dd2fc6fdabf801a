/*
 * Bound service that, once bound, calls its binder's listener on the main thread: onConnect every
 * second, and onStatus at a rate that slows over time. Clients install their own StatusListener
 * through setListener, and until then a no-op listener absorbs the calls. Both repeating callbacks
 * are removed in onDestroy.
 */
package com.syvimex.home;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.syvimex.oha_api.API.StatusListener;

public class ProViewPluginService extends Service {
	public class PluginBinder extends Binder {
		public Notification notification = null;
		public int state = 0;
		public float progress = 0;
		public StatusListener listener = new StatusListener() {
			@Override
			public void onConnect() {
			}
			@Override
			public void onStatus(int chargerStatus) {
			}
			@Override
			public void onClose() {
			}
		};
		public PluginBinder(){
			handler = new Handler(Looper.getMainLooper());
		}
		public void setListener(StatusListener listener){
			this.listener = listener;
		}
	}
	private NotificationCompat.Builder notificationBuilder = null;
	private PluginBinder binder = new PluginBinder();
	private Handler handler = new Handler(Looper.getMainLooper());
	private int tickCount = 0;
	private int lastPage = -1;
	private int slowIntervalMs = 5000;
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			binder.listener.onConnect();
			handler.postDelayed(this, 1000);
		}
	};
	private Runnable switchRunnable = new Runnable() {
		@Override
		public void run() {
			binder.listener.onStatus(lastPage);
			// Runs with tickCount 0 to 15 reschedule after 500 ms, so the first 17 calls span
			// about 8 seconds before the spacing becomes slowIntervalMs. onBind resets tickCount.
			if(tickCount++ < 4 * 4) {
				handler.postDelayed(this, 500);
			}
			else {
				handler.postDelayed(this, slowIntervalMs);
			}
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		tickCount = 0;
		// onConnect first fires one second after binding, while onStatus fires at once.
		handler.postDelayed(pollRunnable, 1000);
		handler.post(switchRunnable);
		return binder;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
		handler.removeCallbacks(pollRunnable);
		handler.removeCallbacks(switchRunnable);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
}
