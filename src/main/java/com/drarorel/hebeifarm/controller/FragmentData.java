/*
 * Shows a header titled "其他" and a two-cell grid built from the parallel arrays arr_ic and
 * arr_txt; each cell carries a label and a tag. A click dispatches on the tagged view: tags
 * beginning with "http" open in an external browser, and the tag "9" opens BriefActivity for that
 * category. Any other tag does nothing.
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
import android.widget.GridView;

import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.adapters.IndexAdapter;
import com.drarorel.hebeifarm.widget.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.cnki.common.util.CnkiLog;

public class FragmentData extends Fragment {
	GridView gv_modules;
	Context cxt;
	String m_tag = "FragmentData";
	
	Integer[] arr_ic = {
			R.drawable.ic_ssjg,
			R.drawable.ic_wylj
	};
	
	/**
	 * Row i pairs with arr_ic[i]; the second column is the click tag, either a web address or a
	 * category code.
	 */
	String[][] arr_txt = {
		{"实时价格", "http://www.heagri.gov.cn/hbagri/jghq.jsp"},	
		{"网页链接", "9"}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CnkiLog.v(m_tag, "onCreateView");
		return inflater.inflate(R.layout.fragment_grid, container, false);
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CnkiLog.v(m_tag, "onViewCreated");
         
        cxt = this.getActivity();
        
        Header header = (Header)view.findViewById(R.id.pnl_header);
        header.setTitle("其他");
        Header.hideView(view, new int[]{R.id.btn_back});
        
        gv_modules = (GridView)view.findViewById(R.id.gv_modules);
        gv_modules.setOnItemClickListener(gv_modules_item_click);
        
        List<HashMap<String, Object>> imagelist = new ArrayList<HashMap<String, Object>>();
        
        // Iterates by arr_ic.length, so arr_txt needs at least as many rows as there are icons.
        for (int i = 0; i < arr_ic.length; i++) {
	        HashMap<String, Object> entry = new HashMap<String, Object>();
	        entry.put("ic", arr_ic[i]);
	        entry.put("txt", arr_txt[i][0]);
	        entry.put("tag", arr_txt[i][1]);
	        imagelist.add(entry);	
        }
		
		gv_modules.setAdapter(new IndexAdapter(cxt, imagelist, false));
	}
	
	AdapterView.OnItemClickListener gv_modules_item_click = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int p, long id) {
			// The clicked view's tag is expected to hold the entry's "tag" value, which selects
			// the branch below.
			String tag = v.getTag().toString();
			
			if (tag.startsWith("http")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(tag));
				startActivity(i);
				
			} else if (tag.equals("9")) {
				Intent intent = new Intent();
		        String className = "com.drarorel.hebeifarm.controller.BriefActivity";
		        intent.putExtra("type", tag);
		        // The grid position indexes arr_txt directly, so cell order must match array
		        // order.
		        intent.putExtra("type_name", arr_txt[p][0]);
		        intent.setClassName(cxt, className);
		        startActivity(intent);
			}

		}
	};
}
