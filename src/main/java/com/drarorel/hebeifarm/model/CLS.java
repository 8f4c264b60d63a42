/*
 * Reads code and name pairs from the local cls table for one kind and parent, as a list of row
 * maps.
 */
package com.drarorel.hebeifarm.model;

import android.content.Context;

import com.drarorel.hebeifarm.FarmDBHelper;

import java.util.HashMap;
import java.util.List;

import net.cnki.common.util.CnkiADO;

public class CLS {

	public static List<HashMap<String, String>> GetList(Context cxt, int parent,
			int kind) {
		return new CnkiADO(new FarmDBHelper(cxt))
				.getTable("select code,name from cls where kind=" + kind
						+ " and parent=" + parent);
	}

}
