/*
 * Shows a header titled "更多" and a list of three entries whose click handler dispatches on list
 * position: 0 checks for an update, 1 opens FeedbackActivity, and 2 opens HelpActivity.
 * doPositiveClick turns the tags "www" and "tel" into a browser view of the site address or a
 * dialer prefilled with the contact number.
 */
package com.drarorel.hebeifarm.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.drarorel.hebeifarm.FarmApp;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.more.FeedbackActivity;
import com.drarorel.hebeifarm.controller.more.HelpActivity;
import com.drarorel.hebeifarm.widget.Header;

import net.cnki.common.util.CnkiLog;

public class FragmentMore extends Fragment {
	ListView lv_setting;
	Context cxt;
	String www = "http://www.farm-portal.example";
	String tel = "13800000000";
	String m_tag = "FragmentMore";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CnkiLog.v(m_tag, "onCreateView");
		return inflater.inflate(R.layout.fragment_more, container, false);
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CnkiLog.v(m_tag, "onViewCreated");         
        
        cxt = this.getActivity();
        
        Header header = (Header)view.findViewById(R.id.pnl_header);
        header.setTitle("更多");
        Header.hideView(view, new int[]{R.id.btn_back});
        
        lv_setting = (ListView)view.findViewById(R.id.lv_setting);
        // The switch in item_click depends on this order; reordering the labels means changing the
        // case numbers too.
        String[] settings = {"检查更新", "联系我们", "用户帮助"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(cxt, R.layout.item_simple_list, settings);
        
		lv_setting.setAdapter(adapter); 
		lv_setting.setOnItemClickListener(item_click);
	}

	AdapterView.OnItemClickListener item_click = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View lbl, int pos, long id) {			
				
			switch (pos) {
				case 0:
					// A null VER_NEW means no newer version is known; otherwise the host activity
					// shows it, which requires the host to be a MainActivity, or the cast fails.
					if (FarmApp.getInstance().VER_NEW == null) {
						Toast.makeText(cxt, "当前已是最新版本", Toast.LENGTH_SHORT).show();
					} else {
						((MainActivity) getActivity()).showNewVersion();
					}
					break;
				case 2:
					startActivity(new Intent(cxt, HelpActivity.class));
					break;
				case 1:
					Intent i = new Intent(cxt, FeedbackActivity.class);
					startActivity(i);
					break;
			}
		}
	};
	
	/**
	 * Tags other than "www" and "tel" are ignored.
	 */
	protected void doPositiveClick(String tag) {
		if ("www".equals(tag)) {
			Uri uri = Uri.parse(this.www);  
		    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    startActivity(intent);
			
		} else if ("tel".equals(tag)) {
			Intent intent_detail = new Intent();  
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            intent_detail.setAction(Intent.ACTION_DIAL); 
          //设置需要拨打的电话号码  
            intent_detail.setData(Uri.parse("tel:" + this.tel));  
            intent_detail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
            //跳出应用程序,打开拨号界面  
            startActivity(intent_detail);
		}
	}
}
