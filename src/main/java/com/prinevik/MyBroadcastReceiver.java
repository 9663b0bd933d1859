/*
 * Handles the notification's "Turn Off" action. It cancels notification id 1, stops
 * DrawOverAppsService, whose onDestroy removes the overlay, and shows a toast. It does this for
 * any intent it receives.
 */
package com.prinevik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.cancel(1);
        context.stopService(new Intent(context, DrawOverAppsService.class));

        Toast.makeText(context, "Turning off Private Screen Mode! ",
                Toast.LENGTH_LONG).show();

    }

}
