/*
 * Handles sign-in: it fills the form from saved preferences, sends the URL-encoded credentials as
 * a GET request, and on success stores the session and closes with a success result. Login()
 * builds the request, and the rspOK listener handles the reply. The username and password fields
 * carry the submitted values across to rspOK, which saves them to preferences. When a password is
 * saved and auto-login is on, onCreate calls Login() straight away, so the form is never shown for
 * input.
 */
package com.drarorel.hebeifarm.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.ytx.SDKCoreHelper;

import java.net.URLEncoder;

import net.cnki.common.util.CnkiLog;
import net.cnki.common.util.CnkiString;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	
	EditText txt_username, txt_password;
	TextView lbl_msg;
	CheckBox chk_savepwd,chk_autologin;
	LinearLayout pnl_loading;
	Button btn_login, btn_reg;
	protected String url = "";
	String username,password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "LoginActivity";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		txt_username = (EditText) findViewById(R.id.txt_username);
		txt_password = (EditText) findViewById(R.id.txt_password);
		lbl_msg = (TextView) findViewById(R.id.lbl_msg);
		chk_savepwd=(CheckBox)findViewById(R.id.chk_savepwd);
		chk_autologin=(CheckBox)findViewById(R.id.chk_autologin);
		pnl_loading=(LinearLayout) findViewById(R.id.pnl_loading);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(btn_login_click);
		// A non-empty saved password is what marks the fields as saved. The auto-login flag is
		// only checked inside this branch, so a cleared password turns auto-login off too.
		if (!CnkiString.isEmpty(app.getPre("password", "")))
		{
			txt_username.setText(app.getPre("username", ""));
			txt_password.setText(app.getPre("password", ""));
			chk_savepwd.setChecked(true);
			if(app.getSharedPreferences().getBoolean("login_auto", false))
			{
				chk_autologin.setChecked(true);
				Login();
			}
		}
	}
	View.OnClickListener btn_login_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Login();
		}
	};
	/**
	 * 登陆
	 */

	private void Login() {
		username = txt_username.getText().toString().trim();
		password = txt_password.getText().toString().trim();
		// Both values are trimmed first, so input made only of spaces counts as empty and sends no
		// request.
		if (username.length() == 0 || password.length() == 0) {
			ToastS("用户名密码不能为空");
		}else {
			try {
				// The login URL template is filled with the username and then the password, each
				// URL-encoded as UTF-8 so characters such as spaces or '&' cannot break the query
				// string.
				String url = String.format(Config.API_LOGIN, URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"));
				JsonObjectRequest req = new JsonObjectRequest(url, null, rspOK,
						rspFailed);

				app.addToRequestQueue(req);
				pnl_loading.setVisibility(View.VISIBLE);
				lbl_msg.setText("正在登录,请稍候");
			} catch (Exception e) {
				CnkiLog.e(TAG, e.getMessage());
			}
		}
	}
	Response.Listener<JSONObject> rspOK = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject rsp) {
			try {
				pnl_loading.setVisibility(View.GONE);
				// Success needs all three: a non-null reply, a true "ret" and an "entity" object.
				// Anything else falls to the failure toast.
				if(rsp!=null&&rsp.getBoolean("ret")&&rsp.getJSONObject("entity")!= null)
				{
					app.Logined(rsp.getJSONObject("entity"));
					// The username is saved on every success, whatever the checkboxes say, so it
					// is filled in on the next visit even when the password is not.
					app.setPre("username", username);
					if(chk_savepwd.isChecked()||chk_autologin.isChecked())
					{
						app.setPre("password", password);
					}
					
					// Auto-login needs the password kept, even without 记住密码.
					if(!chk_savepwd.isChecked()&&!chk_autologin.isChecked())
					{
						app.setPre("password", "");
					}
					// commit() writes the flag synchronously. onCreate reads this flag on the next
					// launch to decide whether to log in without a tap.
					app.getSharedPreferences().edit().putBoolean("login_auto", chk_autologin.isChecked()).commit();
					String log="登录成功:" + rsp.toString();
					CnkiLog.v(TAG, log);
					if(app.getClientUser()!=null)
					{
						// The SDK is only set up once the app has a client user after Logined.
						SDKCoreHelper.init(app);
					}
					Return();
				}
				else
				{
					ToastL("登录失败,请核对您的用户名密码");
				}
			} catch (Exception e) {
				CnkiLog.e(TAG, e.getMessage());
			}
		};
	};
	@Override
	protected void onVolleyError(VolleyError error) {
		// Hides the loading panel before the base error handling runs, so a failed request doesn't
		// leave the spinner showing.
		pnl_loading.setVisibility(View.GONE);
		super.onVolleyError(error);
	}
	private void Return()
	{
		setResult(Config.ResultCode.LOGINOK);
		this.finish();
	}

}
