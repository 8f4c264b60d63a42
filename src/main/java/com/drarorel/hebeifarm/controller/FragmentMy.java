/*
 * Serves as the personal centre: the view switches between a signed-out panel with login and
 * register buttons and a logout button for a signed-in user, based on FarmApp's Signed().
 * onViewCreated stores the root view in frag and wires the buttons, and toggleView reads frag and
 * btn_logout, so it can only run after onViewCreated. Login, registration and the personal-info
 * entry are started for a result, and a LOGINOK result refreshes the view.
 */
package com.drarorel.hebeifarm.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.FarmApp;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.my.MyInfoActivity;
import com.drarorel.hebeifarm.widget.Header;
import com.drarorel.hebeifarm.ytx.SDKCoreHelper;
import com.speedtong.sdk.ECDevice;

import net.cnki.common.util.CnkiLog;

public class FragmentMy extends Fragment {
	ListView lv_items;
	Button btn_logout;
	Button btn_openlogin;
	
	Context cxt;
	String m_tag = "FragmentMy";
	
	View frag;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CnkiLog.v(m_tag, "onCreateView");
		return inflater.inflate(R.layout.fragment_my, container, false);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so a LOGINOK result from login, registration or the
        // info entry refreshes the view.
        if (resultCode == Config.ResultCode.LOGINOK) {
        	toggleView();
        }
    }
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CnkiLog.v(m_tag, "onViewCreated");
        
        frag = view;
        cxt = this.getActivity();
        
        Header header = (Header)view.findViewById(R.id.pnl_header);
        header.setTitle("个人中心");  
        Header.hideView(view, new int[]{R.id.btn_back});    
        
        lv_items = (ListView)view.findViewById(R.id.lv_items);
        
        btn_logout = (Button)frag.findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout clears the app session and user, shuts down the communication SDK, and
				// then updates the view to the signed-out state.
				FarmApp.getInstance().Expired();
				FarmApp.getInstance().User = null;
				
				//结束整个平台
				ECDevice.unInitial();
				SDKCoreHelper.logout();	
				
				toggleView();
			}
        }
        );
        
        btn_openlogin = (Button)frag.findViewById(R.id.btn_openlogin);
        btn_openlogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	Intent i = new Intent(cxt, LoginActivity.class);
		        startActivityForResult(i, 0);
			}
        }
        );
        
        frag.findViewById(R.id.btn_openreg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(cxt, RegActivity.class);
				// Registration uses request code 1; login paths use 0.
				startActivityForResult(i, 1);
			}
		});
        
        // Called once here so the first display matches the current sign-in state.
        toggleView();
             
        String[] settings = {"个人信息"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(cxt, R.layout.item_simple_list, settings);        
		lv_items.setAdapter(adapter); 
		lv_items.setOnItemClickListener(item_click);
		
	}
	
	private void toggleView() {
		if (FarmApp.getInstance().Signed()) {
			frag.findViewById(R.id.pnl_unsigned).setVisibility(View.GONE);
			btn_logout.setVisibility(View.VISIBLE);
		} else {
			frag.findViewById(R.id.pnl_unsigned).setVisibility(View.VISIBLE);
			btn_logout.setVisibility(View.GONE);
		}
	}
	
	AdapterView.OnItemClickListener item_click = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View lbl, int pos, long id) {
			
			switch (pos) {
				case 0:
					// Position 0 opens personal info when signed in and falls back to login
					// otherwise, both for a result.
					Intent intent = new Intent(cxt, FarmApp.getInstance().Signed() ? MyInfoActivity.class : LoginActivity.class);
	            	startActivityForResult(intent, 0);
					break;
			}
		}
	};
	
}
