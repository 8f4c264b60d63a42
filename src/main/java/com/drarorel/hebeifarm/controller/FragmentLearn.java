/*
 * Shows a header titled "推广服务" and a grid of seven modules built from the parallel arrays arr_ic
 * and arr_txt. A click reads the cell's tag: tags shorter than three characters are category codes
 * sent to BriefActivity, while longer tags are class-name suffixes appended to the controller
 * package. Only the class-name branch requires a signed-in user; without one it shows a dialog
 * whose confirm button starts LoginActivity for a result, and the module is not opened.
 */
package com.drarorel.hebeifarm.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.drarorel.hebeifarm.FarmApp;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.adapters.IndexAdapter;
import com.drarorel.hebeifarm.widget.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.cnki.common.util.CnkiLog;

public class FragmentLearn extends Fragment {
	GridView gv_modules;
	Context cxt;
	String m_tag = "FragmentWork";
	
	Integer[] arr_ic = {
			R.drawable.ic_zjzx,
			R.drawable.ic_njjl,
			R.drawable.ic_zhbd,
			R.drawable.ic_njcf,
			R.drawable.ic_tsny,
			R.drawable.ic_zfdx,
			R.drawable.ic_yyjj
	};
	
	/**
	 * The second column is either a category code or a class-name suffix beginning with "."; the
	 * click handler tells them apart by length.
	 */
	String[][] arr_txt = {
		{"专家咨询", ".consult.ExpertsActivity"},	
		{"农技交流", "1"},
		{"农业技术", "3"},
		{"农技处方", "8"},
		{"特色农业", "5"},
		{"致富典型", "2"},
		{"谚语集锦", "6"}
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
        header.setTitle("推广服务");
        Header.hideView(view, new int[]{R.id.btn_back});
        
        gv_modules = (GridView)view.findViewById(R.id.gv_modules);
        gv_modules.setOnItemClickListener(gv_modules_item_click);
        
        List<HashMap<String, Object>> imagelist = new ArrayList<HashMap<String, Object>>();
        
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
		public void onItemClick(AdapterView<?> l, View v, int p,
				long id) {
			String tag = v.getTag().toString();
			
			Intent intent = new Intent();
            String className = "com.drarorel.hebeifarm.controller";
            // Length below three marks a category code, e.g. "8" goes to BriefActivity with type
            // "8" and type_name "农技处方".
            if (tag.length() < 3) {
	            className += ".BriefActivity";
	            intent.putExtra("type", tag);
	            intent.putExtra("type_name", arr_txt[p][0]);
            } else {	            
	            // E.g. ".consult.ExpertsActivity" becomes
	            // "com.drarorel.hebeifarm.controller.consult.ExpertsActivity".
	            className += tag;
	            // Login is only checked for class-name tags, so category lists open without a
	            // user.
	            if (FarmApp.getInstance().User == null) {	 
	            	 //弹出确定窗口
			        DialogFragment dialog = BaseDialogFragment.newInstance(
			        	"请先登录",
			        	"",
			        	new DialogInterface.OnClickListener() {
			        		@Override
			        		public void onClick(DialogInterface dialog, int whichButton) {
			        			Intent intent = new Intent(cxt, LoginActivity.class);
								startActivityForResult(intent, 0);
			        		}
			        	}
			        );
			        dialog.show(getChildFragmentManager(), "login");
					// Returns before the intent is started, so a user without a login never
					// reaches the module through this path.
					return;
	            }
            }
          	intent.setClassName(cxt, className);
          	startActivity(intent);

		}
	};
}
