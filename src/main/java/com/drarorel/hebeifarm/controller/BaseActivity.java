/*
 * Base for the app's activities. It fetches the shared FarmApp in onCreate, logs each lifecycle
 * step under TAG, and offers a header-title setter, short and long toasts and a Volley error
 * listener. Subclasses set TAG before calling super.onCreate, so the first log line carries their
 * name.
 */
package com.drarorel.hebeifarm.controller;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.drarorel.hebeifarm.FarmApp;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.widget.Header;

import net.cnki.common.util.CnkiLog;

public class BaseActivity extends FragmentActivity {
    protected String TAG = "";
    protected FarmApp app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app is set before super.onCreate and stays set for the activity's life, so subclasses
        // can use it right after super returns.
        app = FarmApp.getInstance();
        CnkiLog.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }
    /**
     * Shared error listener for requests. It forwards to onVolleyError, which subclasses may
     * override.
     */
    protected Response.ErrorListener rspFailed = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            onVolleyError(volleyError);

        }
    };
    /**
     * Does nothing when the layout has no pnl_header view.
     */
    protected void SetTitle(String title) {
        View v = findViewById(R.id.pnl_header);
        if(v!=null) {
            Header h = (Header)v;
            h.setTitle(title);
        }
    }
    protected void onVolleyError(VolleyError error) {
        String rsp = "";
        if(error!=null && error.networkResponse!=null && error.networkResponse.data!=null) {
             // Decodes the body with the platform default charset and appends it to the logged
             // message.
             rsp = new String(error.networkResponse.data);
        }
        String log = "网络请求发生错误:"+error.getMessage();
        CnkiLog.e(TAG, log+rsp);
    }
    protected void ToastS(String msg) {
        Toast(msg,Toast.LENGTH_SHORT);
    }
    protected void ToastL(String msg) {
        Toast(msg,Toast.LENGTH_LONG);
    }

    protected void Toast(String msg,int period) {
        Toast.makeText(this, msg, period).show();
    }
    @Override
    protected void onStart() {
        CnkiLog.v(TAG, "onStart");
        super.onStart();
    }
    @Override
    protected void onResume(){
        CnkiLog.v(TAG, "onResume");
        super.onResume();
    }
    @Override
    protected void onPause(){
        CnkiLog.v(TAG, "onPause");
        super.onPause();
    }
    @Override
    protected void onStop(){
        CnkiLog.v(TAG, "onStop");
        super.onStop();
    }
    @Override
    protected void onDestroy(){
        CnkiLog.v(TAG, "onDestroy");
        super.onDestroy();
    }

}
