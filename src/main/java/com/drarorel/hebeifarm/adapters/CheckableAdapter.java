/*
 * Binds a list of string maps to rows of one fixed layout. The value under each key in mFrom goes
 * into the TextView whose id sits at the same index in mTo, and rows whose positions are in the
 * caller's checked set are shaded. The set is held by reference, so the caller changes it and
 * refreshes the list to change the shading.
 */
package com.drarorel.hebeifarm.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorel.hebeifarm.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CheckableAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;  
	private List<Map<String, String>> items;
	 private HashSet<Integer> mChecked;
	private int[] mTo;
	private String[] mFrom;
	
	public CheckableAdapter(Context context,List<Map<String, String>> pItems,String[] from,int[] to,HashSet<Integer> checked) {
		items = pItems;
		inflater = LayoutInflater.from(context);
		mChecked = checked;
		mTo = to;
		mFrom = from;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Caches each row's TextViews by id in the row tag, so recycled rows skip findViewById.
		HashMap<Integer,TextView> holder;
		if (convertView == null) {
			holder = new HashMap<Integer,TextView>();
			convertView = inflater.inflate(R.layout.item_chk_member_list, null);	
			for(int i=0;i<mTo.length;i++) {
				holder.put(mTo[i], (TextView) convertView.findViewById(mTo[i]));
			}
			convertView.setTag(holder);	
		} else {
			holder = (HashMap<Integer,TextView>) convertView.getTag();
		}
		for(int i=0;i<mTo.length;i++) {
			holder.get(mTo[i]).setText(items.get(position).get(mFrom[i]));
		}
		// Runs on every bind, since a recycled row keeps the background of the row it last showed.
		setChecked(convertView,mChecked.contains(position));
		return convertView;
	}
	
	public void setChecked(View v,boolean checked) {
		if(checked) {
			v.setBackgroundResource(R.color.bg_checked);
		}
		else {
			v.setBackgroundColor(Color.TRANSPARENT);
		}
	}

}
