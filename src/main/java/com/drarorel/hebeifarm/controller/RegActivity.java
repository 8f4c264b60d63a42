/*
 * Registration screen that collects account and profile fields, checks them and posts them as JSON
 * to Config.API_REG through the app's request queue. The role spinner decides which extra panels
 * show and which fields reg() requires. Region and supervising-technician choices come back from
 * LocationActivity and MembersActivity through onActivityResult. The readable name goes into the
 * label's text and the code or ids go into the label's tag. On a response whose "ret" is true the
 * screen toasts and closes; otherwise it shows the server's "msg".
 */
package com.drarorel.hebeifarm.controller;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.browser.LocationActivity;
import com.drarorel.hebeifarm.controller.browser.MembersActivity;

import java.util.Calendar;
import java.util.Date;

import net.cnki.common.util.CnkiDate;
import net.cnki.common.util.CnkiLog;
import net.cnki.common.util.CnkiString;

import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends BaseActivity {

	RadioGroup rg_sex;
	EditText txt_username, txt_pwd, txt_pwd_2, txt_realname, txt_email, txt_phone,
			txt_town, txt_org;
	TextView lbl_region, lbl_farmers, lbl_birthday;
	LinearLayout pnl_farmers, pnl_town, pnl_org;
	Spinner ddl_role;
	Button btn_submit;
	/**
	 * Positions above 3 show the town panel and hide the org panel, and position 4 also shows the
	 * farmers panel. For example, position 2 shows only org, and position 4 shows town and
	 * farmers. This matches reg(), which requires unit for roleid 1–4 and town plus farmer ids for
	 * roleid 5.
	 */
	OnItemSelectedListener ddl_role_click = new OnItemSelectedListener() {
		/** 0:农技员,1:管理员,2领导,3专家,4示范户 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// With five roles, only index 4 passes this test.
			if (pos > 3) {
				pnl_town.setVisibility(View.VISIBLE);
				pnl_org.setVisibility(View.GONE);
			} else {
				pnl_town.setVisibility(View.GONE);
				pnl_org.setVisibility(View.VISIBLE);
			}

			if (pos==4) {
				pnl_farmers.setVisibility(View.VISIBLE);
			} else {
				pnl_farmers.setVisibility(View.GONE);
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "RegActivity";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg);

		rg_sex = (RadioGroup) findViewById(R.id.rg_sex);
		txt_username = (EditText) findViewById(R.id.txt_username);
		txt_pwd = (EditText) findViewById(R.id.txt_pwd);
		txt_pwd_2 = (EditText) findViewById(R.id.txt_pwd_2);
		txt_realname = (EditText) findViewById(R.id.txt_realname);
		txt_email = (EditText) findViewById(R.id.txt_email);
		txt_phone = (EditText) findViewById(R.id.txt_phone);
		txt_town = (EditText) findViewById(R.id.txt_town);
		txt_org = (EditText) findViewById(R.id.txt_org);
		lbl_region = (TextView) findViewById(R.id.lbl_region);
		lbl_farmers = (TextView) findViewById(R.id.lbl_farmers);
		lbl_birthday = (TextView) findViewById(R.id.lbl_birthday);
		pnl_farmers = (LinearLayout) findViewById(R.id.pnl_farmers);
		pnl_town = (LinearLayout) findViewById(R.id.pnl_town);
		pnl_org = (LinearLayout) findViewById(R.id.pnl_org);
		ddl_role = (Spinner) findViewById(R.id.ddl_role);

		// 绑定角色
		String[] roles = new String[] { "农技员", "管理员", "领导", "专家","示范户" };
		// reg() sends the spinner position plus one as roleid, so the order of the roles array
		// fixes role ids 1 to 5.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, roles);
		ddl_role.setAdapter(adapter);
		ddl_role.setOnItemSelectedListener(ddl_role_click);

		// 绑定地区选择
		lbl_region.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), LocationActivity.class);
				// Both pickers use request code 1, so onActivityResult tells them apart by result
				// code only.
				startActivityForResult(intent, 1);
			}
		});
		
		// 选择管理的学者
		lbl_farmers.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), MembersActivity.class);
				// The ids chosen last time are read from the label's tag, or are empty if none
				// were chosen. They are sent along with the region code, which is empty until a
				// region is picked.
				String ids = "";
				if (lbl_farmers.getTag()!=null)
				{
					ids = (String)lbl_farmers.getTag();				
				}
				intent.putExtra("ids", ids);
				intent.putExtra("region", getTagVal(lbl_region));
				startActivityForResult(intent,1);
			}
		});

		// 出生年月
		lbl_birthday.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				// The dialog opens on today's date.
				DatePickerDialog datePickerDialog = new DatePickerDialog(v.getContext(),
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int month, int day) {
								// Date's constructor takes the year minus 1900 and a zero-based
								// month, the same as DatePicker's month. For example, 1985, 4, 9
								// gives 9 May 1985.
								Date dt = new Date(year - 1900, month, day);
								lbl_birthday.setText(CnkiDate.getDateString(dt));
							}
						}, calendar.get(Calendar.YEAR), calendar
								.get(Calendar.MONTH), calendar
								.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});

		// 提交注册

		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reg();
			}
		});

	}

	private String getTxtVal(TextView txt) {
		return txt.getText().toString().trim();
	}

	/**
	 * Returns "" rather than null when no tag is set, so callers can compare with "" directly.
	 */
	private String getTagVal(View v) {
		String ret="";
		if (v.getTag()!=null)
		{
			ret=v.getTag().toString().trim();
		}
		return ret;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Extra "n" is shown to the user, and extra "c" is kept in the tag and later sent as
		// ZoneCode.
		if (resultCode == Config.ResultCode.LOC_SELECTED) {
			String region = data.getStringExtra("n");
			lbl_region.setText(region);
			lbl_region.setTag(data.getStringExtra("c"));
		} else if (resultCode==Config.ResultCode.SFH_SELECTED)
		{
			// The ids kept in the tag are sent as njy_id and are passed back to MembersActivity
			// the next time it opens.
			String farmers=data.getStringExtra("names");
			lbl_farmers.setText(farmers);
			lbl_farmers.setTag(data.getStringExtra("ids"));
		}

	}

	private void reg() {
		// region is the label's display text and is used only for the empty check; the code sent
		// to the server comes from the tag.
		String username = getTxtVal(txt_username), pwd = getTxtVal(txt_pwd), pwd_2 = getTxtVal(txt_pwd_2), realname = getTxtVal(txt_realname), telephone = getTxtVal(txt_phone), region = getTxtVal(lbl_region), 
				town = getTxtVal(txt_town), unit = getTxtVal(txt_org),farmerIds=getTagVal(lbl_farmers);
		String alert = "";
		if (CnkiString.isEmpty(username)) {
			alert += ",登录名";
		}
		if (CnkiString.isEmpty(pwd)) {
			alert += ",密码";
		}
		if (CnkiString.isEmpty(pwd_2)) {
			alert += ",确认密码";
		}
		if (CnkiString.isEmpty(realname)) {
			alert += ",姓名";
		}
		if (CnkiString.isEmpty(telephone)) {
			alert += ",手机";
		}
		if (CnkiString.isEmpty(region)) {
			alert += ",地区";
		}
		// roleid is the spinner position plus one, so roles 1–4 must give a unit and role 5 must
		// give technician ids and a town.
		int roleid=ddl_role.getSelectedItemPosition()+1;
		if (roleid<=4 && CnkiString.isEmpty(unit)) {
			alert += ",单位";
		}
		if(roleid==5 && farmerIds.equals("")){
			alert += ",农技员";
		}
		if(roleid==5 && town.equals("")){
			alert += ",所在村";
		}
		// The "cannot be empty" suffix is added before the password-mismatch text, which then
		// follows after a comma, for example "姓名不能为空,两次输入的密码不一致".
		if (!CnkiString.isEmpty(alert)) {
			alert += "不能为空";
		}

		// Mismatch is checked only when both passwords are filled, so an empty one is reported
		// only as missing.
		if (!CnkiString.isEmpty(pwd) && !CnkiString.isEmpty(pwd_2)
				&& !pwd.equals(pwd_2)) {
			alert += ",两次输入的密码不一致";
		}
		if (!CnkiString.isEmpty(alert)) {
			alert = alert.substring(1);
			ToastS(alert);
		} else {
			String url = Config.API_REG;
			// 组织参数信息
			JSONObject post = new JSONObject();
			// A failure while filling the JSON is only logged, and the request is still sent with
			// whatever fields were already put.
			try {
				post.put("username", username);
				post.put("password", pwd);
				post.put("ScholarName", realname);
				// Sends the visible text of the checked sex radio button.
				post.put("sex", ((RadioButton) findViewById(rg_sex
						.getCheckedRadioButtonId())).getText());
				post.put("email", getTxtVal(txt_email));
				post.put("telephone", telephone);
				post.put("roleid", roleid);
				// Sends the region code kept in the tag by onActivityResult, not the displayed
				// name.
				post.put("ZoneCode", lbl_region.getTag());
				post.put("xian", town);
				post.put("unit", unit);
				post.put("njy_id", farmerIds);
			} catch (Exception ex) {
				CnkiLog.e(TAG, ex.getMessage());
			}
			// 发送网络请求
			JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
					url, post, new Response.Listener<JSONObject>() {
						
						@Override
						public void onResponse(JSONObject rsp) {
							try {
								// If "ret" or "msg" is missing, the JSONException is only logged
								// and no toast appears. On failure the form stays open for
								// correction.
								boolean ret = rsp.getBoolean("ret");
								String msg = "";
								if (ret) {
									CnkiLog.v(TAG, "注册成功"+rsp.toString());
									msg = "注册成功,等待管理员审核";
									ToastL(msg);
									finish();
								} else {
									msg = "发生错误:"+ rsp.getString("msg");
									CnkiLog.v(TAG, msg);
									ToastL(msg);
								}
							} catch (JSONException e) {
								CnkiLog.e(TAG,"解析响应内容发生JSON异常:"+ e.getMessage());
							}
						}
					},rspFailed);
			// Network errors are passed to rspFailed.
			app.addToRequestQueue(req);
		}

	}

}
