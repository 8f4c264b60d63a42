/*
 * Shows one expert's profile as a two-column list of labels and values. onCreate reads the "id"
 * and "name" extras, sets the title, and for a positive id fills the inherited url field from
 * Config.API_USER and calls LoadDetail. BindDetail receives the user JSON object and turns twelve
 * fixed keys into list rows through a SimpleAdapter.
 */
package com.drarorel.hebeifarm.controller.consult;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.FarmDBHelper;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.BaseDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import net.cnki.common.util.CnkiADO;
import net.cnki.common.util.CnkiLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpertActivity extends BaseDetailActivity {

	ListView lv_info;
	long id;
	boolean readdb = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "consult_ExpertActivity";
		CnkiLog.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		lv_info = (ListView) findViewById(R.id.lv_info);
		Bundle b = getIntent().getExtras();
		// getLong gives 0 when the extra is absent, which fails the id > 0 test, so nothing is
		// loaded and the list stays empty.
		id = b.getLong("id");
		SetTitle(b.getString("name"));
		if (id > 0) {
			if (readdb) {
				CnkiADO ado = new CnkiADO(new FarmDBHelper(this));
				ado.getRow("select * from info where _id=" + id);
			} else {
				// Prefixing "" turns the long into a String for the %s placeholder; for example,
				// id 42 fills it with "42".
				url = String.format(Config.API_USER, "" + id);
				LoadDetail();
			}
		}
	}

	@Override
	protected void BindDetail(JSONObject user) throws JSONException {
		// Used only to look up a label for each JSON key; the row order comes from the keys array,
		// since Hashtable iteration order is not defined.
		Hashtable<String, String> dic = new Hashtable<String, String>();
		dic.put("email", "邮箱");
		dic.put("telephone", "电话");
		dic.put("unit", "单位名称");
		dic.put("sex", "性别");
		dic.put("zhic", "职称");
		dic.put("xueli", "学历");
		dic.put("zzmm", "政治面貌");
		dic.put("zhiwu", "职务");
		dic.put("zhuany", "专业");
		dic.put("zy", "专业特长");
		dic.put("yjfx", "研究方向");
		dic.put("jyjs", "简要介绍");
		String[] keys = new String[] { "email", "telephone", "unit", "sex",
				"zhic", "xueli", "zzmm", "zhiwu", "zhuany", "zy", "yjfx",
				"jyjs" };
		List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		for (String key : keys) {
			String value = dic.get(key);
			String jsonValue = "";
			// A field absent from the JSON, or null there, still gets a row with an empty value, so
			// there are always twelve rows.
			if (user.has(key) && !user.isNull(key))
				jsonValue = user.getString(key);
			HashMap<String, String> field = new HashMap<String, String>();
			// Each label gets a trailing colon, so a key such as "email" shows its mapped label
			// followed by ":".
			field.put("key", value + ":");
			field.put("val", jsonValue);
			items.add(field);
		}		
		// Matched by position with the view ids below: "key" fills lbl_key and "val" fills
		// lbl_val.
		String[] from = new String[] { "key", "val" };
		SimpleAdapter adapter = new SimpleAdapter(this, items,
				R.layout.item_field_list, from, new int[] {
						R.id.lbl_key, R.id.lbl_val });
		lv_info.setAdapter(adapter);
	}
}
