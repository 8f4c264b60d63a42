/*
 * Lets the user pick a region, optionally filtered by a keyword, and returns it to the caller.
 * SetListFragment builds a Bundle that points a ListFragment either at the local cls table (readdb
 * true) or at Config.API_LOCATION over the web (readdb false, the field's starting value), then
 * adds the fragment to the container. The search button re-runs the same source with the typed
 * keyword. A tapped row or the "全国" label goes through Return, which strips a "103" prefix and
 * sends "n" and "c" with LOC_SELECTED.
 */
package com.drarorel.hebeifarm.controller.browser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.BaseActivity;
import com.drarorel.hebeifarm.controller.ListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.cnki.common.util.CnkiLog;

public class LocationActivity extends BaseActivity {

	EditText txt_region;
	ListFragment list_frag;
	
	String region="";
	/**
	 * Passed with each local query and raised after each search, so successive searches hand
	 * ListFragment different loader ids.
	 */
	int loader_id = 0;
	boolean readdb = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "Browser_LocationActivity";
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_browser_location);
		
		txt_region = (EditText)findViewById(R.id.txt_region);
		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String kw = txt_region.getText().toString().trim();
				if(!TextUtils.isEmpty(kw)){
					if(readdb) {
						// Single quotes are doubled so the keyword stays inside the SQL literal,
						// so a'b becomes a''b. The len column carries the code from its fourth
						// character on.
						String sql = "select code as _id,name,substr(code,4) len from cls where kind=20 and name like '%"+kw.replace("'", "''")+"%' and substr(code,0,4)='103' ";
						list_frag.ReSearch(sql,loader_id++);
					}else {
						String api_url="";
						try {
							// The first placeholder is filled with a literal "%s", so the finished
							// URL still contains a %s after the encoded keyword is inserted. If
							// encoding fails, api_url stays "" and that empty URL is requested.
							api_url = String.format(Config.API_LOCATION,"%s",URLEncoder.encode(kw,"UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						list_frag.ReRequest(api_url);
					}
				}
			}
		});
		findViewById(R.id.lbl_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Return("全国","0");
			}
		});
		SetListFragment();
	}

	//读取地区
	protected void SetListFragment(){
		String[] fields={"name","len","_id"};
		// In web mode the click listener reads the region code back from lbl_code, so whatever
		// field the fragment shows there must be the region id.
		int[]  to = new int[]{R.id.lbl_txt,R.id.lbl_code};
		int res_list_item = R.layout.item_level_list;
		//设置Fragment参数
		Bundle bdl=new Bundle();
		bdl.putInt("res_layout",R.layout.fragment_list);
		if(readdb) {
			String sql = "select code as _id,name,substr(code,4) len from cls where kind=20 and substr(code,0,4)='103' ";
			//无网络
			bdl.putString("init_db","1");
			bdl.putString("sql", sql);
			bdl.putInt("loaderid", loader_id);
		}else {
			fields = new String[]{"Name","id"};
			String api_url = String.format(Config.API_LOCATION,"%s","");
			//联网版
			bdl.putString("init_web","1");
			bdl.putString("api_url", api_url);
			bdl.putInt("web_method",Request.Method.GET);
			
		}
		bdl.putStringArray("fields",fields);
		bdl.putIntArray("to",to);
		bdl.putInt("res_list_item",res_list_item);
		bdl.putInt("pagesize",20);
		bdl.putString("mode_pull2refresh", PullToRefreshBase.Mode.PULL_FROM_END.name());
		
		list_frag = new ListFragment();
		list_frag.setArguments(bdl);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().add(R.id.container, list_frag, null).commit();
		CnkiLog.v(TAG, "Transactions.Commit");
		list_frag.setOnItemClickListener(onItemClickListener);
	}

	private void Return(String name, String code){
        Intent intent=new Intent();
        // Removes the first "103" anywhere in the code: "103205" becomes "205", and a bare "103"
        // becomes "", which the next line turns into "0".
        code = code.replaceFirst("103", "");
        if(code.length()==0) code="0";
        
        intent.putExtra("n",name);  
        intent.putExtra("c",code);
        setResult(Config.ResultCode.LOC_SELECTED,intent);
        finish();
	}
	//列表项被点击
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

			TextView lbl = (TextView)view.findViewById(R.id.lbl_txt);
			String code = "";
			if(readdb) {
				// In database mode the row id is the code itself, because the query selects code
				// as _id.
				code = id + "";
			}else {
				code = ((TextView)view.findViewById(R.id.lbl_code)).getText().toString();
			}
			Return(lbl.getText().toString(),code);
		}
	};
}
