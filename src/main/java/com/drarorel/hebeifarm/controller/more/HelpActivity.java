/*
 * Shows the user guide: a fixed HTML string listing each menu section and its features, loaded
 * into the detail layout's WebView with an empty base URL, with line-break tags separating the
 * sections.
 */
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
        setContentView(R.layout.activity_detail);
        SetTitle("使用指南");
        web_detail = (WebView) findViewById(R.id.web_detail);

        String content = "推广服务：专家咨询、农技交流、农业技术、农技处方、特色农业、致富典型、谚语集锦。<br/>工作管理：通知通告、工作日志、信息上报、汇报总结、意见反馈。<br/>其他：实时价格、网页链接。<br/>个人中心：登录、注册、个人信息、退出。<br/>更多：检查更新、联系我们、用户帮助。";
        web_detail.loadDataWithBaseURL("",content, "text/html", "utf-8", null);
    }
}
