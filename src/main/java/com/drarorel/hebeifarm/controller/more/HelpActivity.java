package com.drarorel.hebeifarm.controller.more;

import android.os.Bundle;
import android.webkit.WebView;

import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.BaseActivity;

public class HelpActivity extends BaseActivity {
    WebView web_detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	TAG = "More_HelpActivity";
        super.onCreate(savedInstanceState);
        // This shares the activity_detail layout with IntroActivity, which supplies web_detail.
        setContentView(R.layout.activity_detail);
        SetTitle("使用指南");
        web_detail = (WebView) findViewById(R.id.web_detail);

        String content = "";
        web_detail.loadDataWithBaseURL("",content, "text/html", "utf-8", null);
    }
}
