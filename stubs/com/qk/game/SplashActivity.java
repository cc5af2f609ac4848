/*
 * Stand-in for the game SDK's splash screen (the SDK is not part of this project): it shows
 * launcher_bkg for a moment, then calls onSplashStop(), which the app overrides to go on.
 */
package com.qk.game;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class SplashActivity extends Activity {
    public static final long SPLASH_MILLIS = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView splash = new ImageView(this);
        splash.setScaleType(ImageView.ScaleType.FIT_XY);
        splash.setImageResource(getResources().getIdentifier("launcher_bkg", "drawable", getPackageName()));
        setContentView(splash);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                onSplashStop();
            }
        }, SPLASH_MILLIS);
    }

    public void onSplashStop() {
        finish();
    }
}
