/*
 * Subclass of the splash screen that opens EmptyActivity when the splash ends and then finishes.
 */
package com.quavotor.fzhy.iqiyi.privacy;

import android.content.Intent;

import com.qk.game.SplashActivity;

public class MySpashActivity extends SplashActivity {
    @Override
    public void onSplashStop() {
        Intent it = new Intent(MySpashActivity.this, EmptyActivity.class);
        startActivity(it);
        finish();
    }
}
