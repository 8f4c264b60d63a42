/*
 * Lets the user pick a subject from a two-level expandable list and hands the choice back to the
 * calling activity as a result. onCreate loads the top-level entries with CLS.GetList(this,0,10),
 * then loads each entry's children using that entry's numeric code. A child click or the "all"
 * label goes through Return, which puts the name under "n" and the code under "c", sets
 * NAV_SELECTED and finishes.
 */
package com.drarorel.hebeifarm.controller.browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.BaseActivity;
import com.drarorel.hebeifarm.model.CLS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//选择学科
public class CLSActivity extends BaseActivity {
	ExpandableListView lv_cls;
	
	List<HashMap<String,String>> parents;
	/**
	 * Holds one child list per entry of parents, in the same order, so a group position indexes
	 * both lists.
	 */
	List<List<HashMap<String, String>>> leafs = new ArrayList<List<HashMap<String, String>>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "Browser_CLSActivity";
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_browser_cls);
		
		lv_cls=(ExpandableListView) findViewById(R.id.lv_cls);
		parents = CLS.GetList(this,0,10);
		
		for(HashMap<String,String> p :parents){
			// Each code must be a numeric string; a missing or non-numeric code makes parseInt
			// throw, and onCreate fails.
			int pcode = Integer.parseInt( p.get("code"));
			List<HashMap<String, String>> plist = CLS.GetList(this,pcode,10);
			leafs.add(plist);
		}
		
		SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
				this,
				parents,R.layout.item_group_list,new String[]{"name"},new int[]{R.id.lbl_txt},
				leafs,R.layout.item_simple_list,new String[]{"name"},new int[]{R.id.lbl_txt}
				);
		lv_cls.setAdapter(adapter);
		lv_cls.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View view,
					int groupPosition, int childPosition, long id) {
				Return(groupPosition,childPosition);
				return false;
			}
		});
		
		lv_cls.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
			}
		});
		findViewById(R.id.lbl_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "0" contains no "1", so Return passes it on unchanged.
				Return("学科","0");
			}
		});
	}

	/**
	 * A pos_c of -1 selects the group entry itself rather than one of its children.
	 */
	private void Return(int pos_p,int pos_c){
		HashMap<String,String> item = parents.get(pos_p);
		if(pos_c != -1){
			item = leafs.get(pos_p).get(pos_c);
		}
        String name = item.get("name");
        String code = item.get("code");
		
        Return(name,code);
	}

	private void Return(String name, String code){
        //将code中首个“1”替换为“0”
        if(code.length() > 0){
        	// Only the first "1" anywhere in the code is replaced, not necessarily the first
        	// character: "1105" becomes "0105", and "2013" becomes "2003".
        	code = code.replaceFirst("1", "0");
        }
        
        Intent intent=new Intent();  
        intent.putExtra("n",name);  
        intent.putExtra("c",code);  
        setResult(Config.ResultCode.NAV_SELECTED,intent);  
        finish();
	}

}
