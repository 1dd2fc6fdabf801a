/*
 * Runs as a foreground Service whose Handler drives two repeating callbacks into the listener held
 * by its LocalBinder: onConnect every second, and onClose at an interval of 1 or 5 seconds.
 * Binding resets the interval and starts both loops. Through the binder a client can swap the
 * listener, change the interval, restart the onClose loop or stop it, and onDestroy cancels both
 * loops. Every post runs on the Looper of the thread that constructed the service.
 */
package com.syvimex.oha_api.API;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class PollingService extends Service
{
    /**
     * Passed to startForeground, which rejects an id of 0.
     */
    static final int notificationId = ApiConfig.modeLow;
    private LocalBinder binder;
    private NotificationCompat.Builder notificationBuilder = null;
    private int pollCount = 0;
    private int lastValue = -1;
    private int pollIntervalMs = 5000;

    private Handler handler;
    /**
     * Calls onConnect, then posts itself again 1000 ms later, so once started it keeps running
     * until onDestroy removes it.
     */
    private Runnable updateTask = new Runnable()
    {
        @Override
        public void run()
        {
            binder.listener.onConnect();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Calls onClose, then posts itself again with the pollIntervalMs value current at that moment,
     * so a rate set through the binder applies from the next post on.
     */
    private Runnable pollTask = new Runnable()
    {
        @Override
        public void run()
        {
            binder.listener.onClose();
            handler.postDelayed(this, pollIntervalMs);
        }
    };

    /**
     * Removing the pending post first keeps at most one pollTask queued, so repeated poll() calls
     * restart the delay instead of stacking parallel loops.
     */
    private void schedulePoll()
    {
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, pollIntervalMs);
    }

    public PollingService()
    {
        if (ApiConfig.debugLog){
            Log.i(ApiConfig.waveformName, "PollingService.constructor");
        }
        binder = new LocalBinder();
        handler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (ApiConfig.debugLog){
            Log.i(ApiConfig.waveformName, "PollingService.onBind");
        }
        pollCount = 0;

        // pollTask is posted with no delay, so its first onClose comes before updateTask's first
        // onConnect a second later. Every bind also puts the interval back to 5000 ms.
        handler.postDelayed(updateTask, 1000);
        pollIntervalMs = 5000;
        handler.post(pollTask);
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        if (ApiConfig.debugLog){
            Log.i(ApiConfig.waveformName, "PollingService.onCreate");
        }
        Notification notification = new Notification();
        if (Build.VERSION.SDK_INT > 16) {
            notification.priority = Notification.PRIORITY_MIN;
        }
        // Making the service foreground in onCreate makes the system less likely to kill the
        // process while the loops run.
        startForeground(PollingService.notificationId, notification);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (ApiConfig.debugLog) {
            Log.i(ApiConfig.waveformName, "PollingService.onDestroy");
        }
        // Passing true also removes the notification. Both callbacks are then removed so neither
        // loop calls the listener after the service is gone.
        stopForeground(true);
        handler.removeCallbacks(updateTask);
        handler.removeCallbacks(pollTask);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (ApiConfig.debugLog){
            Log.i(ApiConfig.waveformName, "PollingService.onStartCommand.." + "PollingService flags = " + flags);
        }
        pollCount = 0;
        // A null intent arrives when the system restarts a sticky service after killing its
        // process. The service then stops itself and asks not to be restarted.
        if (null == intent) {
            Log.e(ApiConfig.waveformName, "PollingService.onStartCommand:" + "intent= null");
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public class LocalBinder extends Binder {
        public Notification notification = null;
        public int state = 0;
        public float progress = .0f;
        /**
         * The default listener does nothing, so both loops can run before setListener is called.
         * Both tasks call the listener without a null check, so it must stay non-null.
         */
        public StatusListener listener = new StatusListener() {
            @Override
            public void onConnect() {
            }

            @Override
            public void onStatus(int status) {
            }

            @Override
            public void onClose() {
            }
        };

        /**
         * This sets the outer handler, and the outer constructor assigns a new one right after.
         * Both are bound to the same constructing thread.
         */
        public LocalBinder() {
            handler = new Handler();
        }

        public void poll() {
            schedulePoll();
        }

        /**
         * For example, 0.5 gives 1000 ms, and 0.95 or above gives 5000 ms. Nothing is rescheduled
         * here, so an already pending post keeps its old delay.
         */
        public void setPollRate(float progress) {
            this.progress = progress;
            pollIntervalMs = progress < 0.95f ? 1000 : 5000;
        }

        public void setListener(StatusListener listener) {
            this.listener = listener;
        }

        /**
         * Cancels only pollTask. updateTask keeps firing onConnect each second until onDestroy.
         */
        public void stopPolling() {
            pollCount = 0;
            if (null != pollTask) {
                handler.removeCallbacks(pollTask);
            }
        }
    }

}
