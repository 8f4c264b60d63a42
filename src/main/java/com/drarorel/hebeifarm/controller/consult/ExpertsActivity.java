/*
 * Lists experts in three swipeable tabs, one per level, and sends taps on a row or its buttons to
 * other screens. The RadioGroup and ViewPager are kept in step: selecting a page checks the radio
 * child at the same index, and checking a radio child moves the pager to that index. Each page is
 * a ListFragment set up through a Bundle with a paged web API URL. The URL's level parameter comes
 * from dic by page index. Each page also gets an ExpertsAdapter wired to btn_click. item_zj_click
 * opens ExpertActivity for a row. btn_click dials, texts, opens NewActivity, or starts a video
 * call after checking both sides' accounts.
 */
package com.drarorel.hebeifarm.controller.consult;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.adapters.ExpertsAdapter;
import com.drarorel.hebeifarm.controller.BaseActivity;
import com.drarorel.hebeifarm.controller.BriefActivity;
import com.drarorel.hebeifarm.controller.ListFragment;
import com.drarorel.hebeifarm.ytx.VideoActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;

import net.cnki.common.util.CnkiLog;

import org.json.JSONException;

public class ExpertsActivity extends BaseActivity {

	Context cxt;
	Button btn_consult_list; // 咨询列表
	RadioGroup rg_tabs;
	ViewPager vw_pager;
	boolean readdb = false;
	/**
	 * Passed to every ListFragment as "fields", alongside the view ids in to and the row layout in
	 * res_list_item.
	 */
	String[] fields = new String[] { "ScholarName", "telephone", "userid",
			"voip_id" };
	int[] to = new int[] { R.id.lbl_name };
	int res_list_item = R.layout.item_expert_list;
	/**
	 * Maps page index 0 to 2 to the level string sent to the API. It must be filled before the
	 * pager asks for a page, which is why onCreate fills it before setAdapter.
	 */
	Hashtable<Integer, String> dic = new Hashtable<Integer, String>();
	String tab_tag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "consult_ExpertsActivity";
		CnkiLog.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consult_experts);
		dic.clear();
		dic.put(0, "省");
		dic.put(1, "市");
		dic.put(2, "县");
		cxt = this;
		btn_consult_list = (Button) findViewById(R.id.btn_consult_list);
		btn_consult_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(v.getContext(), BriefActivity.class);
				it.putExtra("type", "consult");
				it.putExtra("type_name", "咨询列表");
				startActivity(it);
			}
		});
		rg_tabs = (RadioGroup) findViewById(R.id.rg);
		vw_pager = (ViewPager) findViewById(R.id.vw_pager);
		MembersPagerAdapter adapter = new MembersPagerAdapter(
				getSupportFragmentManager());
		vw_pager.setAdapter(adapter);
		// The two listeners call each other. The exchange stops once both point at the same index,
		// because checking a button that is already checked fires no change.
		vw_pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				((RadioButton) rg_tabs.getChildAt(position)).setChecked(true);
			}
		});
		rg_tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Assumes the radio buttons are direct children in page order; checking the third
				// child gives index 2 and shows page 2.
				int i = group.indexOfChild(group.findViewById(checkedId));
				vw_pager.setCurrentItem(i);
			}
		});
		((RadioButton) rg_tabs.getChildAt(0)).setChecked(true);
	}

	/**
	 * Opens the detail screen with the row's shown name as the title.
	 */
	AdapterView.OnItemClickListener item_zj_click = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
			Intent intent_detail = new Intent();
			intent_detail.setClass(cxt, ExpertActivity.class);
			TextView t = (TextView) view.findViewById(R.id.lbl_name);
			String title = t.getText().toString();
			intent_detail.putExtra("name", title);
			if (!readdb) {
				// The name label's tag holds the expert id as text. It is parsed into id before
				// being put in the intent; a tag that is not numeric throws NumberFormatException.
				String _id = t.getTag().toString();
				id = Long.parseLong(_id);
			}
			intent_detail.putExtra("id", id);
			startActivity(intent_detail);
		}
	};

	/**
	 * Handles the call, message, question and video buttons in a row. The row view's tag holds that
	 * expert's data map.
	 */
	View.OnClickListener btn_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button sits two levels below the row view, and that row's tag holds the expert's
			// data map that the cases below read.
			View listitem = (View) v.getParent().getParent();
			@SuppressWarnings("unchecked")
			HashMap<String, String> user = (HashMap<String, String>) listitem
					.getTag();
			String tel = user.get("telephone");
			switch (v.getId()) {
			case R.id.btn_tel: {
				Intent intent_detail = new Intent();
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				intent_detail.setAction(Intent.ACTION_DIAL);
				intent_detail.setData(Uri.parse("tel:" + tel));
				intent_detail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent_detail);
				break;
			}
			case R.id.btn_mms: {
				Uri uri = Uri.parse("smsto://" + tel);
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				startActivity(it);
				break;
			}
			case R.id.btn_mic: {
				Intent it = new Intent(cxt, NewActivity.class);
				// Passing expertid makes NewActivity treat this as a new question rather than a
				// reply.
				it.putExtra("expertid", user.get("userid"));
				startActivity(it);
				break;
			}
			case R.id.btn_video:
				//检测自己是否登录
				String sAlert = "";
				// Only the first failing check is reported: not logged in, then no video account
				// of one's own.
				if(app.User==null){
					sAlert = "您尚未登录";
				}else if(app.User.isNull("voip_id")){
					sAlert = "您尚未注册视频通话账号";
				}
				if(sAlert.length()>0){
					ToastL(sAlert);
				}else{
					String myvoip = "";
					if(app.User!=null){
						try {
							myvoip = app.User.getString("voip_id");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					//检测对方的voip_id
					String target = user.get("voip_id");
					// The expert's voip_id is stored as text, so both the string "null" and an
					// empty value count as having no account.
					if(target.equals("null") || target.equals("")){
						ToastL("对方尚未开通视频通话账号");
					}else{
						if(myvoip.equals(target)){
							ToastL("您不能与自己视频通话");
						}else{
							Intent intent = new Intent(cxt, VideoActivity.class);
	                        intent.putExtra("mode", "voip_talk");
	                        intent.putExtra("VoIPInput", target);
	                        intent.putExtra("ExpertName", user.get("ScholarName"));
	                        startActivity(intent);
						}
					}
				}
				break;
			}
		}
	};

	public class MembersPagerAdapter extends FragmentStatePagerAdapter {
		public MembersPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		// 创建页面
		@Override
		public Fragment getItem(int i) {
			try {
				CnkiLog.v(TAG, "创建pager中fragment:" + i);
				Bundle b = new Bundle();
				b.putInt("res_layout", R.layout.fragment_list);
				if (readdb) {
					// geting from local sqlite db
					String sql = "select from ";
					b.putString("init_db", "1");
					b.putString("sql", sql);
					b.putInt("loaderid", i);
				} else {
					// geting from web api
					String url = Config.API_USERS
							+ "?pageIndex=%s&roleid=4&level="+URLEncoder.encode(dic.get(i),"utf-8")+"&userid=" + app.UID;
					b.putString("init_web", "1");
					b.putString("api_url", url);
					b.putInt("web_method", Request.Method.GET);
				}
				b.putStringArray("fields", fields);
				b.putIntArray("to", to);
				b.putInt("res_list_item", res_list_item);
				// Twenty rows per page. PULL_FROM_END allows the refresh gesture only from the
				// bottom of the list.
				b.putInt("pagesize", 20);
				b.putString("mode_pull2refresh",
						PullToRefreshBase.Mode.PULL_FROM_END.name());
				ListFragment fragment = new ListFragment();
				fragment.setArguments(b);
				// Built over the fragment's item list and given btn_click, so a row's buttons
				// reach this activity's handler.
				ExpertsAdapter adaptorList = new ExpertsAdapter(
						ExpertsActivity.this, fragment.getItems(),btn_click);
				fragment.setAdapter(adaptorList);
				fragment.setOnItemClickListener(item_zj_click);
				return fragment;
			} catch (Exception e) {
				CnkiLog.e(TAG, e.getMessage());
				return null;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles run from "OBJECT 1" for position 0 to "OBJECT 3".
			return "OBJECT " + (position + 1);
		}

		@Override
		public int getCount() {
			// Matches dic's three entries. A fourth page would make dic.get return null, so
			// getItem would land in its catch and return null.
			return 3;
		}
	}
}
