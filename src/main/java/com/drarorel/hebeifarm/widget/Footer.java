package com.drarorel.hebeifarm.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.drarorel.hebeifarm.FarmApp;
import com.drarorel.hebeifarm.R;

import net.cnki.common.util.CnkiLog;

public class Footer extends RelativeLayout {
	private Context cxt;
	
	public Footer(Context context, AttributeSet attrs) {
		super(context, attrs);
		cxt = context;
		RelativeLayout root = (RelativeLayout) View.inflate(context,
				R.layout.view_footer, this);
		// The first child of view_footer must be a RadioGroup, or this cast fails.
		RadioGroup rg=(RadioGroup)root.getChildAt(0);
		 rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  
            @Override  
            public void onCheckedChanged(RadioGroup group, int checkedId) {  
                // Every RadioButton needs a tag, or toString throws.
                CnkiLog.v("Footer",((RadioButton)group.findViewById(checkedId)).getTag().toString());
            }  
        });  
		// A tap on a tab opens the screen its tag names.
		for (int i = 0; i < rg.getChildCount(); i++) {
			rg.getChildAt(i).setOnClickListener(btn_footer_click);
		}
	}

	/**
	 * A tag names a class under com.drarorel.hebeifarm.controller, e.g. "MyActivity" becomes
	 * "com.drarorel.hebeifarm.controller.MyActivity". A user who is not signed in and picks MyActivity
	 * goes to LoginActivity.
	 */
	View.OnClickListener btn_footer_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag = v.getTag().toString();
			Intent intent = new Intent();
			if (tag.equals("MyActivity") && (!FarmApp.getInstance().Signed())) {
				tag = "LoginActivity";
			}
			String className = "com.drarorel.hebeifarm.controller." + tag;
			intent.setClassName(cxt, className);
			cxt.startActivity(intent);
		}
	};
}
