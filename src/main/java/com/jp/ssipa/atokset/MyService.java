package com.jp.ssipa.atokset;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground service that MyAccessibilityService starts with a SERVICE_STATUS and a SUB_STATUS.
 * Its notification shows the pair it was last started with.
 */
public class MyService extends Service {

    static final String CHANNEL_ID = "atokset" ;
    static final int NOTIFICATION_ID = 1 ;

    @Override
    public void onCreate() {
        super.onCreate();
        if (atoksetCommon.isOREO) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE) ;
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "AtokSet Pro", NotificationManager.IMPORTANCE_LOW)) ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String status = intent.getStringExtra(atoksetCommon.SERVICE_STATUS) ;
        String substat = intent.getStringExtra(atoksetCommon.SUB_STATUS) ;
        atoksetCommon.debugLog("MyService onStartCommand " + status + " " + substat) ;

        // Started with startForegroundService from Oreo on, so startForeground is called at once.
        Notification.Builder builder = atoksetCommon.isOREO ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this) ;
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(status)
                .setContentText(substat) ;
        startForeground(NOTIFICATION_ID, builder.build()) ;
        return START_NOT_STICKY ;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null ;
    }
}
