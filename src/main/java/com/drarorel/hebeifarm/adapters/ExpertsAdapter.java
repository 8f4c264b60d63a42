/*
 * Fills an expert list. Each row shows the name from ScholarName, a fixed placeholder photo and
 * four action buttons that all share the one click listener passed in. The row's tag carries the
 * whole entry map and the name label's tag carries userid, so handlers can find which expert was
 * chosen.
 */
package com.drarorel.hebeifarm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.hebeifarm.R;

import java.util.HashMap;
import java.util.List;

public class ExpertsAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;  
	private List<HashMap<String,String>> data;
	View.OnClickListener m_btn_click;
	public ExpertsAdapter(Context context,List<HashMap<String,String>> users,View.OnClickListener btn_click) {
		inflater = LayoutInflater.from(context);
		data = users;
		m_btn_click = btn_click;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null) {
			convertView = inflater.inflate(R.layout.item_expert_list, null);
		}
		TextView txt = (TextView)convertView.findViewById(R.id.lbl_name);
		ImageView img = (ImageView)convertView.findViewById(R.id.img_photo);
		HashMap<String,String> entry = data.get(position);
		// Every entry must hold both ScholarName and userid, or toString throws
		// NullPointerException.
		txt.setText(entry.get("ScholarName").toString());
		txt.setTag(entry.get("userid").toString());
		convertView.setTag(entry);
		img.setImageResource(R.drawable.img_photo);
		// One listener serves all four buttons, so it has to tell them apart by view id.
		convertView.findViewById(R.id.btn_mic).setOnClickListener(m_btn_click);
		convertView.findViewById(R.id.btn_video).setOnClickListener(m_btn_click);
		convertView.findViewById(R.id.btn_mms).setOnClickListener(m_btn_click);
		convertView.findViewById(R.id.btn_tel).setOnClickListener(m_btn_click);
		return convertView;
	}

}
