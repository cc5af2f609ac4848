/*
 * Stand-in for the game engine's activity (the engine is not part of this project): a plain
 * screen that makes the calls the engine's scripts make into xylib, shows what they return, and
 * opens the customer service from its 客服 button.
 */
package com.qk.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qk.plugin.customservice.QKCustomService;
import com.quavotor.xylib.AndroidCutoutRect;
import com.quavotor.xylib.AndroidTool;

import java.util.Arrays;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidTool.SetMainActivity(this);
        AndroidCutoutRect.SetMainActivity(this);
        AndroidCutoutRect.applyNotchAfterPie(this);

        TextView info = new TextView(this);
        info.setText("安全区域: " + Arrays.toString(AndroidCutoutRect.GetRectArea(this))
                + "\n刘海高度: " + AndroidCutoutRect.GetNotchHeight(this)
                + "\n设备号: " + AndroidTool.GetDeviceId(this));

        Button service = new Button(this);
        service.setText("客服");
        service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QKCustomService.getInstance().openCustomService(MainActivity.this);
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(info);
        layout.addView(service);
        setContentView(layout);
    }
}
