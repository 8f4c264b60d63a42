/*
 * Shows members fetched from Config.API_USERS for the region passed in, with roleid 1 and level 县,
 * and returns the one the user picks. LoadItems queues a JsonArrayRequest. rspOK fills items from
 * each JSON object and marks rows whose userid appears in the incoming "ids" extra, and
 * CheckableAdapter draws the checkmarks from the shared mChecked set. Row clicks reduce mChecked
 * to a single position. btn_ok calls Return, which joins the chosen ids and names and finishes
 * with SFH_SELECTED.
 */
package com.drarorel.hebeifarm.controller.browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.adapters.CheckableAdapter;
import com.drarorel.hebeifarm.controller.BaseActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.cnki.common.util.CnkiLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class MembersActivity extends BaseActivity {
	Context cxt;
	
	LinearLayout pnl_loading;
	ProgressBar progressBar;
	TextView lbl_msg;
	
	private List<Map<String, String>> items = new ArrayList<Map<String, String>>();
    /**
     * userid is stored with each item so rspOK can match preselected ids and Return can send them
     * back.
     */
    String[] fields={"ScholarName","telephone","unit","userid"};
    int[] to = new int[]{
    		R.id.lbl_member_name,
    		R.id.lbl_title,
    		R.id.lbl_research
    };
    ListView lv;
    CheckableAdapter adapter=null;
    /**
     * Holds list positions, not user ids, and is shared with the adapter, which reads it when
     * drawing rows.
     */
    HashSet<Integer> mChecked=new HashSet<Integer>();
    /**
     * Gets a leading ";" in onCreate so every id is bounded by ";" on both sides: ids "7;12;"
     * gives ";7;12;", where ";12;" matches and ";2;" does not.
     */
    String checked = "";
    /**
     * -1 means no row is checked yet.
     */
    int nChecked = -1;
    String region="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "Browser_MembersActivity";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser_members);
	
		cxt = this;
		
		// If the extra is missing, region is null, URLEncoder.encode throws a NullPointerException
		// in LoadItems, the catch in onCreate swallows it, and no request is sent.
		region = getIntent().getStringExtra("region");
		if (getIntent().hasExtra("ids")) checked = ";" + getIntent().getStringExtra("ids");
		
		pnl_loading = (LinearLayout)findViewById(R.id.pnl_loading);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		lbl_msg = (TextView)findViewById(R.id.lbl_msg);
    	lbl_msg.setText("正在检索");
    	
		lv = (ListView)findViewById(R.id.lv);
        adapter = new CheckableAdapter(cxt,items,fields,to,mChecked);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// getChildAt counts the rows on screen, so the checked position is taken relative to the
				// first visible one; a row scrolled off screen is redrawn from mChecked instead.
				View old = parent.getChildAt(nChecked - parent.getFirstVisiblePosition());
				if(nChecked >= 0 && old != null) adapter.setChecked(old, false);
            	nChecked = pos;
            	
				// Clearing first keeps at most one position checked after any click, even when
				// several were preselected.
				mChecked.clear();
				mChecked.add(pos);
				adapter.setChecked(view, mChecked.contains(pos));
			}
        });
    
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Return();
			}
		});
		
		try {
			LoadItems();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

  	private void LoadItems() throws Exception{
		String level = "县";
		// level and region are URL-encoded, as query values.
		String api_url = Config.API_USERS+"?roleid=1&level="+URLEncoder.encode(level,"utf-8")+"&region="+URLEncoder.encode(region,"utf-8");
    	
    	JsonArrayRequest req = new JsonArrayRequest(api_url,rspOK,rspFailed);
    	app.addToRequestQueue(req);
  	}

  	Response.Listener<JSONArray> rspOK = new Response.Listener<JSONArray>() {
		@Override
		public void onResponse(JSONArray rsp) {
			try {
				pnl_loading.setVisibility(View.GONE);
			  	int n=rsp.length();
			  	// An empty array shows "未能检索到数据" if nothing has loaded yet, otherwise "已无更多数据".
			  	if(n > 0){
					for (int i = 0; i < n; i++) {
				        JSONObject obj=rsp.getJSONObject(i);
				        
				        HashMap<String, String>  item=new HashMap<String, String>();
				        for (String f : fields) {
				        	// A missing field is stored as "". A JSON null comes back as the text
				        	// "null" and is stored as "" too.
				        	String val = obj.optString(f).trim();
				        	if(val.equals("null")) val="";
				        	
				        	item.put(f,val);
				        }
				        items.add(item);
				        
				        String id = item.get("userid");
				        // With no "ids" extra, checked is "", so no ";id;" pattern can match.
				        if(checked.indexOf(";"+id+";") != -1){
				        	// i is used as the list position, which holds because items was empty
				        	// before this response was appended.
				        	mChecked.add(i);
				        	nChecked = i;
				        }
				    }
				    adapter.notifyDataSetChanged();
			  	}else{
			  		String msg = "已无更多数据";
			  		if(items.size() == 0) msg = "未能检索到数据";
					Toast.makeText(cxt, msg, Toast.LENGTH_SHORT).show();
			  	}
			} catch (Exception e) {
				// Items already added before a JSON error stay in the list, but the adapter is not
				// notified of them.
				pnl_loading.setVisibility(View.GONE);
				CnkiLog.e(TAG, e.getMessage());
			}
		}
  	};

  	Response.ErrorListener rspFailed = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			String rsp = "";
			if(error.networkResponse != null && error.networkResponse.data != null)
				 rsp = new String(error.networkResponse.data);
			
			String log = "发生错误:"+error.getMessage()+rsp;
			pnl_loading.setVisibility(View.GONE);
			CnkiLog.e(TAG, log);
		}
  	};  	

	private void Return(){
		String ids="",names="";
		for (Integer i: mChecked) {
			// Each id is followed by ";" and each name is preceded by ";": one pick with id 7 and
			// name A gives ids "7;" and names ";A", and the leading ";" is cut below to give "A".
			ids += items.get(i).get("userid")+";";
			names += ";"+items.get(i).get("ScholarName");
		}
		
		Intent intent=new Intent();
		// If nothing is checked, the result intent carries no extras at all.
		if(ids.length() > 0){
			names = names.substring(1);
			intent.putExtra("ids",ids);
	        intent.putExtra("names",names);
		}
        setResult(Config.ResultCode.SFH_SELECTED,intent);  
        finish();
	}
}
