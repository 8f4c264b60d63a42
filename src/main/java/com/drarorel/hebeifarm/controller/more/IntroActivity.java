/*
 * Shows the platform introduction: a fixed paragraph of Chinese text loaded into the detail
 * layout's WebView as UTF-8 HTML with an empty base URL, under the title set by SetTitle.
 */
package com.drarorel.hebeifarm.controller.more;

import android.os.Bundle;
import android.webkit.WebView;

import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.BaseActivity;

/**
 * 平台介绍
 * 
 */
public class IntroActivity extends BaseActivity {
    WebView web_detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	TAG = "More_IntroActivity";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        SetTitle("平台介绍");
        web_detail = (WebView) findViewById(R.id.web_detail);

        String content = "智慧农民云平台是以服务农民为核心，把优质教育培训资源快捷高效的送到广大农村和农民手中，多快好省的界面农民培训问题。同时，平台将有效地把基层农业从业人员、专家与管理人员连接在一起，形成移动互联，智能互动的基层农业技术培训网络。";
        web_detail.loadDataWithBaseURL("",content, "text/html", "utf-8", null);
    }

}
