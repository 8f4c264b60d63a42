package com.drarorel.hebeifarm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.BaseActivity;

public class Header extends LinearLayout {
	private Context cxt;
	String title = "";
	LinearLayout root;
	private TextView lbl_title;

	/**
	 * The "title" attribute is read without a namespace. A resource reference is resolved,
	 * otherwise the literal text is used, and when it is absent the title falls back to app_name.
	 */
	public Header(Context context, AttributeSet attrs) {
		super(context, attrs);
		cxt = context;
		root = (LinearLayout) View.inflate(context, R.layout.view_header, this);
		lbl_title = (TextView) root.findViewById(R.id.lbl_title_activity);
		// 0 means the attribute is missing or is not a resource reference.
		int resourceId = attrs.getAttributeResourceValue(null, "title", 0);
		if (resourceId == 0) {
			title = attrs.getAttributeValue(null, "title");
		} else {
			title = getResources().getString(resourceId);
		}
		if (title == null) {
			title = getResources().getString(R.string.app_name);
		}
		lbl_title.setText(title);
		Button btn_back = (Button) root.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity)cxt).onBackPressed();
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every child gets the same bounds, so children overlap instead of lining up. The bounds are
		// this view's own, from 0, since a child's position is relative to its parent.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setTitle(String title) {
		lbl_title.setText(title);
	}

	public View getView(int id) {
		return root.findViewById(id);
	}

	public interface HeaderOnClickListener {
		void OnBack();
	}

	public void SetOnClickListener(HeaderOnClickListener onClickListener) {
	}

	/**
	 * Hidden views are GONE, so they take no space. Each id must exist under root, or
	 * findViewById returns null and this throws.
	 */
	public void hideView(int[] layouts) {
		int l = layouts.length;
		for (int i = 0; i < l; i++) {
			root.findViewById(layouts[i]).setVisibility(View.GONE);
		}
	}

	/**
	 * Same as above, but searches any given root view.
	 */
	public static void hideView(View root, int[] layouts) {
		int l = layouts.length;
		for (int i = 0; i < l; i++) {
			root.findViewById(layouts[i]).setVisibility(View.GONE);
		}
	}
}
