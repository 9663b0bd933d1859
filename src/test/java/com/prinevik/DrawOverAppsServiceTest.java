/*
 * Runs DrawOverAppsService under Robolectric and checks what it leaves behind: the foreground
 * notification with its channel and Turn Off action, the overlay window's size, alpha, dim,
 * brightness and background drawable, and the window's removal on destroy. The service's settings
 * are public static fields, so each test writes them before building the service, which reads them
 * when it adds its window at create(). A nested shadow makes the window manager refuse every view,
 * to check the path the service takes when the overlay permission is missing.
 */
package com.prinevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawOverAppsServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Views added through the application's window manager, as Robolectric's shadow records them;
     * each test adds at most one, the overlay, so index 0 is that window.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private ServiceController<DrawOverAppsService> startOverlay() {
        // A distinct value for each field lets the assertions on the window's params tell which
        // static fed which param.
        DrawOverAppsService.HEIGHT = 300;
        DrawOverAppsService.BLUR_TYPE_ALPHA = 0.4f;
        DrawOverAppsService.BLUR_TYPE_DIM = 0.3f;
        DrawOverAppsService.BLUR_TYPE_BRI = 0.2f;
        DrawOverAppsService.PATTERN_ID = 3;
        // startCommand passes flags 0 and start id 1 to onStartCommand after create() has already
        // added the window.
        return Robolectric.buildService(DrawOverAppsService.class).create().startCommand(0, 1);
    }

    @Test
    public void overlayPostsNotificationAndAddsWindowUntilDestroyed() {
        ServiceController<DrawOverAppsService> service = startOverlay();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The service posts its foreground notification under id 1.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(app.getString(R.string.channel_id), notification.getChannelId());
        assertEquals(app.getString(R.string.channel_name), manager.getNotificationChannel(notification.getChannelId()).getName());
        assertEquals("Turn Off", notification.actions[0].title);
        assertEquals(notification, shadowOf(service.get()).getLastForegroundNotification());

        View overlay = windows().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(300, params.height);
        assertEquals(0.4f, params.alpha, 1e-6);
        assertEquals(0.3f, params.dimAmount, 1e-6);
        assertEquals(0.2f, params.screenBrightness, 1e-6);
        // PATTERN_ID 3 selects the bg_v_line drawable.
        assertEquals(R.drawable.bg_v_line, shadowOf(overlay.getBackground()).getCreatedFromResId());

        // destroy() must remove the window that create() added.
        service.destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void patternIdsOutsideOneToFiveUseNightColor() {
        // Only create() runs here, which is enough for the window to be added; pattern 0 lies
        // outside 1 to 5.
        DrawOverAppsService.PATTERN_ID = 0;
        Robolectric.buildService(DrawOverAppsService.class).create();
        assertEquals(R.drawable.night_color, shadowOf(windows().get(0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void turnOffActionCancelsNotificationStopsServiceAndToasts() throws Exception {
        startOverlay();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Fires the Turn Off action's PendingIntent; idling the main looper then runs the work it
        // queued before the checks.
        shadowOf(manager).getNotification(1).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(manager).getNotification(1));
        assertEquals(DrawOverAppsService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Turning off Private Screen Mode! ", ShadowToast.getTextOfLatestToast());
    }

    /** Refuses every window, as the device does without the draw-over-apps permission. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class ShadowRefusingWindowManager extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // BadTokenException is what WindowManager.addView throws when a window type is not
            // permitted, so the service's refusal handling runs.
            throw new WindowManager.BadTokenException("permission denied for window type");
        }
    }

    @Test
    @Config(shadows = ShadowRefusingWindowManager.class)
    public void refusedOverlayToastsAndStopsCleanly() {
        ServiceController<DrawOverAppsService> service = startOverlay();
        // The refusal shows the permission error toast, and destroy() must still complete with no
        // window to remove.
        assertEquals(app.getString(R.string.error_permission_message), ShadowToast.getTextOfLatestToast());
        service.destroy();
    }
}
