/*
 * While running, this service shows the app_info layout as an overlay window in the top end corner
 * of the screen, and it removes that window when destroyed.
 */
package com.taldemex.op.Services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.taldemex.op.R;

public class HUD extends Service {

    static final String CHANNEL_ID = "Overlay_notification_channel";
    /**
     * The window is not focusable and not touch-modal, so key input and touches outside it go to
     * the windows below, while outside touches are still reported; the keyguard flags let it show
     * over the lock screen.
     */
    private static final int LayoutParamFlags = LayoutParams.FLAG_DISMISS_KEYGUARD
            | LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
    private Display mDisplay;
    private LayoutParams params;
    private LayoutInflater inflater;
    private WindowManager windowManager;
    private View layoutView;


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission, without which
        // addView fails.
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutParamFlags,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.END;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mDisplay = windowManager.getDefaultDisplay();
        inflater = LayoutInflater.from(this);
        // The view is inflated with a null parent because the window manager supplies its layout
        // params.
        layoutView= inflater.inflate(R.layout.app_info, null);
        windowManager.addView(layoutView, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This removes the view added in onCreate.
        windowManager.removeView(layoutView);
    }
}
