/*
 * Static registry of feature modules, each one a map with id, code and name; getList returns an
 * empty list until a Modules has been constructed.
 */
package com.drarorel.hebeifarm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Modules {
	private static List<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

	public Modules() {
		// The list is shared by every instance, so it is filled once.
		if (mList.size() > 0) return;
		HashMap<String, String> item;
		item = new HashMap<String, String>();
		item.put("id", "1");
		item.put("code", "njjl");
		item.put("name", "农技交流");
		mList.add(item);
	}

	public static List<HashMap<String, String>> getList() {
		return mList;
	}

	/**
	 * Searches linearly by the id string and returns null when nothing matches.
	 */
	public static HashMap<String, String> getModule(String id) {
		int n = mList.size();
		for (int i = 0; i < n; i++) {
			HashMap<String, String> item = mList.get(i);
			if (item.get("id").equals(id))
				return item;
		}
		return null;
	}
}
