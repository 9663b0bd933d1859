/*
 * Draws a full-screen overlay window over other apps that does not take touches, with its dim,
 * alpha, brightness, height and background taken from the static adjustable fields, and keeps
 * itself alive as a foreground service. onCreate builds the layout params and inflates the view in
 * initializeViews, then adds the window. onStartCommand posts the notification whose "Turn Off"
 * action broadcasts to MyBroadcastReceiver, which stops the service. onDestroy then removes the
 * overlay. The static fields are read only in onCreate and initializeViews, so they must be set
 * before the service is created for the change to show.
 */
package com.prinevik;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class DrawOverAppsService extends Service{


    public static final String TAG = "DrawOverAppsService";
    //adjustable variabls
    public static float BLUR_TYPE_ALPHA = 0.5f;
    /**
     * Used as the window's dimAmount, which darkens what lies behind the overlay because
     * FLAG_DIM_BEHIND is set in initializeViews.
     */
    public static float BLUR_TYPE_DIM = 0.5f;
    public static float BLUR_TYPE_BRI = 0.5f ;
    /**
     * Height of the overlay window; its width is always MATCH_PARENT.
     */
    public static int HEIGHT = WindowManager.LayoutParams.MATCH_PARENT;
    /**
     * Chooses the background in getPatternResource: 1 to 4 pick a pattern, 5 plain, and any other
     * value night_color.
     */
    public static int PATTERN_ID = 5;

    /**
     * Stays null until initializeViews runs from onCreate.
     */
    private WindowManager.LayoutParams params = null ;
    private WindowManager wm  =  null ;
    private  View mOverlayView ;
    private Button pause ;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // adds a new overlay, and this method posts the notification again.
        super.onStartCommand(intent, flags, startId);
        createNotification();
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initializeViews();
        // Any exception here, such as the draw-over-apps permission not being granted, is shown as
        // a toast instead of a crash, and the view is then left without a parent.
        try {
            //noinspection ResourceType
            params.dimAmount = BLUR_TYPE_DIM;
            params.alpha = BLUR_TYPE_ALPHA;
            // screenBrightness is a 0 to 1 fraction applied while this window is visible, so 0.5
            // means half brightness.
            params.screenBrightness = BLUR_TYPE_BRI;
            
            // getPatternResource returns a drawable for every PATTERN_ID, so the background is
            // always set here.
            if(getPatternResource() != -1) mOverlayView.setBackgroundResource(getPatternResource());
            wm.addView(mOverlayView, params);
        }catch(Exception e){
            Toast.makeText(getApplicationContext(), R.string.error_permission_message, Toast.LENGTH_LONG).show();
        }
    }

    private int getPatternResource() {
    	
    	// Example: PATTERN_ID 3 returns bg_v_line, while 0 or 9 falls through to night_color.
    	if(PATTERN_ID== 1){
    		return R.drawable.bg_dots;
    	}
    	else if(PATTERN_ID== 2){
    		return R.drawable.bg_h_line;
    	}
    	else if(PATTERN_ID== 3){
    		return R.drawable.bg_v_line;
    	}
    	else if(PATTERN_ID== 4){
    		return R.drawable.bg_square;
    	}
    	else if(PATTERN_ID== 5){
        		return R.drawable.bg_plain;
        }
    		return R.drawable.night_color;

    }

    private void initializeViews() {
        // Before Android O the window type is TYPE_SYSTEM_OVERLAY; from O on it is
        // TYPE_APPLICATION_OVERLAY. NOT_TOUCHABLE and NOT_FOCUSABLE let touches and keys pass
        // through to the apps underneath.
        params =   new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                HEIGHT,
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.TRANSLUCENT);
        params.gravity =   Gravity.TOP | Gravity.LEFT;
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Inflated with no parent, because addView in onCreate makes the window manager its
        // parent.
        mOverlayView   =  ( (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overlay_view, null );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "calling onDestroy");
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The view has no parent when addView was refused in onCreate.
        if (mOverlayView.getParent() != null) wm.removeView(mOverlayView);
    }
    /**
     * Makes the service a foreground service under notification id 1, which is the same id
     * MyBroadcastReceiver cancels.
     */
    private void createNotification() {
        //---------notification code--------
        Intent snoozeIntent = new Intent(this, MyBroadcastReceiver.class);
        snoozeIntent.setAction("ACTION_SNOOZE");
        snoozeIntent.putExtra("EXTRA_NOTIFICATION_ID", 0); //add the notification id in order to snooze
        Intent bedreadingIntent = new Intent(this, MyBroadcastReceiver.class);
        bedreadingIntent.setAction("ACTION_BED_READING");
        String CHANNEL_ID = getString(R.string.channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(getString(R.string.app_name))
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .addAction(R.drawable.off_icon, "Turn Off",  PendingIntent.getBroadcast(this, 0, snoozeIntent, 0))
               ;
        // From Android O on, the channel must exist before a notification can be posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_name = getString(R.string.channel_name);
            String channel_desc = getString(R.string.channel_desc);
            NotificationChannel channel1 = new NotificationChannel(getString(R.string.channel_id), channel_name, NotificationManager.IMPORTANCE_DEFAULT);
            channel1.setDescription(channel_desc);
            channel1.setSound(null,null);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel1);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            // It is posted with id 1 and then passed to startForeground with the same id, so both
            // calls show as one notification.
            notificationManagerCompat.notify(1, builder.build());
            startForeground(1, builder.build());
        } else {

            startForeground(1, builder.build());
        }
        //---------End notification code----------
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it can only be started.
        return null;
    }
}
