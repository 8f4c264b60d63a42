/*
 * Shows the boot screen and waits for app initialization. It checks the result of initApp after
 * 1000 ms, then checks again every 500 ms until it is true, then opens MainActivity and finishes
 * itself.
 */
package com.drarorel.hebeifarm.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.drarorel.hebeifarm.R;

import net.cnki.common.util.CnkiLog;

public class BootActivity extends BaseActivity {
    Handler  handler  = new Handler();
    Runnable run;
    boolean finished = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = "BootActivity";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot);
        // initApp's result becomes the flag the runnable checks on each tick.
        finished = app.initApp();

        run = new Runnable() {
            @Override
            public void run() {
                if(finished) {
                    CnkiLog.v(TAG, "app初始化完成,准备进入主界面");
                    startActivity(new Intent(BootActivity.this, MainActivity.class));
                    finish();
                }
                else {
                    CnkiLog.v(TAG, "app未完成初始化,继续等待");
                    // Re-posts itself, so at most one check is pending at a time.
                    handler.postDelayed(run,500);
                }
            }
        };
        handler.postDelayed(run,1000);
    }

    @Override
    protected void onDestroy() {
        // A user who leaves the boot screen early is not taken to the main screen afterwards.
        handler.removeCallbacks(run);
        super.onDestroy();
    }
}
