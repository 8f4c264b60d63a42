/*
 * Shows the profile held in app.User as a list of label and value rows. onCreate builds an ordered
 * list of field keys and a map from each key to its display label, choosing some fields by role
 * id. It then reads each value from app.User and binds the rows to item_field_list. GetRoleById
 * turns the numeric role into a display name.
 */
package com.drarorel.hebeifarm.controller.my;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.cnki.common.util.CnkiLog;

import org.json.JSONException;

public class MyInfoActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "My_InfoActivity";
		CnkiLog.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info);
		ListView lv_info = (ListView) findViewById(R.id.lv_info);
		// Stays empty if roleid cannot be read, so the else branch below is taken.
		String roleid = "";
		try {
			roleid = app.User.getString("roleid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HashMap<String, String> dic = new HashMap<String, String>();
		// infoCode fixes the row order, since the HashMap dic keeps none.
		ArrayList<String> infoCode = new ArrayList<String>();
		dic.put("username", "登录名");
		infoCode.add("username");
		dic.put("ScholarName", "真实姓名");
		infoCode.add("ScholarName");
		dic.put("sex", "性别");
		infoCode.add("sex");
		dic.put("email", "邮箱");
		infoCode.add("email");
		dic.put("telephone", "手机");
		infoCode.add("telephone");
		dic.put("zoneCode", "地区");
		infoCode.add("zoneCode");
		dic.put("roleid", "角色");
		infoCode.add("roleid");
		// Role "5" gets two rows in place of unit, so it shows ten rows, while any other role
		// shows nine.
		if (roleid.equals("5")) {
			dic.put("njy_name", "所属农技员");
			infoCode.add("njy_name");
			dic.put("xian", "乡镇");
			infoCode.add("xian");
		} else {
			dic.put("unit", "单位");
			infoCode.add("unit");
		}
		dic.put("dt_created", "出生日期");
		infoCode.add("dt_created");
		List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		try {
			// A missing key shows an empty value. A non-numeric roleid ends the loop; rows added
			// before it still show, and the rest are dropped.
			int k = infoCode.size();
			for (int j = 0; j < k; j++) {
				String key = infoCode.get(j);
				HashMap<String, String> field = new HashMap<String, String>();
				field.put("key", dic.get(key) + ":");
				if (key.equals("roleid")) {
					// getString throws if roleid is missing, which also ends the loop through the
					// catch below.
					field.put("val",
							GetRoleById(Integer.parseInt(app.User
									.getString(key))));
				} else {
					field.put("val",
							(app.User.optString(key) == null) ? "" : app.User
									.optString(key));
				}

				items.add(field);
			}
		} catch (Exception ex) {
			CnkiLog.e(TAG, ex.getMessage());
		}

		// Keys pair with view ids by position: "key" fills lbl_key and "val" fills lbl_val.
		String[] from = { "key", "val" };
		SimpleAdapter adapter = new SimpleAdapter(this, items,
				R.layout.item_field_list, from, new int[] {
						R.id.lbl_key, R.id.lbl_val });
		lv_info.setAdapter(adapter);
	}

	/**
	 * Ids 1 to 5 map to names; any other id, such as 0 or 6, returns "".
	 */
	private String GetRoleById(int RoleId) {
		String roleString = "";
		switch (RoleId) {
		case 1:
			roleString = "农技员";
			break;
		case 2:
			roleString = "管理员";
			break;
		case 3:
			roleString = "领导";
			break;
		case 4:
			roleString = "专家";
			break;
		case 5:
			roleString = "示范户";
			break;
		default: {
		}
		}

		return roleString;
	}
}
