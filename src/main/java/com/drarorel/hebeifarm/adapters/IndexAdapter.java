/*
 * Feeds the home grid from maps that hold a label under txt, a drawable id under ic and a string
 * under tag, which becomes the cell's view tag.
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

/**
 * 首页grid适配器
 */
public class IndexAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private List<HashMap<String, Object>> data;
	/**
	 * When true, every cell gets the red box, not just the one labelled 专家咨询.
	 */
	boolean mRedBox = false;
	public IndexAdapter(Context context, List<HashMap<String, Object>> imagelist,boolean redbox) {
		inflater = LayoutInflater.from(context);
		data = imagelist;
		mRedBox = redbox;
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
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_index_grid, null);
		}
		TextView txt = (TextView) convertView.findViewById(R.id.lbl_txt);
		ImageView img = (ImageView) convertView.findViewById(R.id.img_ic);
		HashMap<String, Object> entry = data.get(position);
		String name = entry.get("txt").toString();
		txt.setText(name);
		// A click handler can read the cell's tag from the view alone.
		convertView.setTag(entry.get("tag").toString());
		// The ic value must be an Integer resource id. Any other type throws ClassCastException,
		// and a missing key throws NullPointerException on unboxing.
		img.setImageResource((Integer) entry.get("ic"));
		if(name.equals("专家咨询") || mRedBox) {
			convertView.findViewById(R.id.box_ic).setBackgroundResource(R.drawable.bg_grid_r);
		} else {
			// A recycled cell may still carry the red box of another one.
			convertView.findViewById(R.id.box_ic).setBackgroundResource(0);
		}
		return convertView;
	}

}
