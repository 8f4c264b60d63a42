/*
 * Form for posting content, whose fields and target endpoint depend on the "type" string passed in
 * the intent extras. onCreate adapts labels and panels to the type. Submit() checks the input,
 * builds a JSON entity and sends it either as plain JSON or as multipart along with up to two
 * images. Images come from the gallery or the camera through onActivityResult, which adds them to
 * pnl_images. Submit later reads each image's Uri back from that panel's children's tags. While an
 * upload is running the submit button is swapped for a "busy" listener, and onVolleyError puts the
 * original listener back.
 */
package com.drarorel.hebeifarm.controller;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.browser.CLSActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.cnki.common.net.MultipartRequest;
import net.cnki.common.net.MultipartRequestParams;
import net.cnki.common.util.CnkiDate;
import net.cnki.common.util.CnkiImage;
import net.cnki.common.util.CnkiLog;
import net.cnki.common.util.CnkiString;

import org.json.JSONObject;

public class NewActivity extends BaseActivity {
	TextView txt_navnames,lbl_title,lbl_content,txt_region;
	EditText txt_title,txt_content;
	LinearLayout pnl_nav,pnl_addimg,pnl_images;
	Spinner ddl_navi;
	Button btn_submit;
	/**图片的width*/
	int img_width,img_margin=3;
	/**
	 * Type codes seen in this code: "bbs" or "1" for a new post, "bbs_r" for a reply, "instruct",
	 * "4" with a spinner category, "6" and "9" with relabelled fields, "10", and any other value,
	 * which is titled from "type_name".
	 */
	String mType="";
	int imagecounts=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "NewActivity";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new);
		lbl_title=(TextView)findViewById(R.id.lbl_title);
		lbl_content=(TextView)findViewById(R.id.lbl_content);
		txt_title=(EditText)findViewById(R.id.txt_title);
		txt_content=(EditText)findViewById(R.id.txt_content);
		txt_navnames=(TextView)findViewById(R.id.txt_navnames);
		ddl_navi=(Spinner)findViewById(R.id.ddl_navi);
		txt_region=(TextView)findViewById(R.id.txt_region);
		String []navis={"农情","灾情","其他"}; 
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, navis);
		ddl_navi.setAdapter(adapter);
		pnl_addimg=(LinearLayout)findViewById(R.id.pnl_addimg);
		btn_submit=(Button)findViewById(R.id.btn_submit);
		pnl_nav=(LinearLayout)findViewById(R.id.pnl_nav);
		pnl_images=(LinearLayout)findViewById(R.id.pnl_images);
		Bundle args=getIntent().getExtras();
		mType=args.getString("type");
		if(mType.equals("bbs")||mType.equals("1"))
		{
			SetTitle("发帖");
		}
		else if(mType.equals("bbs_r"))
		{
			SetTitle("回帖");
			// For a reply the thread guid is put in the title field and the title panel is hidden.
			// The guid is then sent as "title", and Submit skips the empty-title check for this
			// type.
			txt_title.setText(args.getString("guid"));
			findViewById(R.id.pnl_title).setVisibility(View.GONE);
			pnl_nav.setVisibility(View.GONE);
		}
		else if(mType.equals("instruct"))
		{
			//没头,只有内容
		}
		else
		{
			SetTitle("添加"+args.getString("type_name"));
		}
		// Wrapping both sides in commas makes this an exact match against the list. "10" gives
		// ",10," and is found, but "1" gives ",1," and is not.
		if(",6,9,10,".contains(","+mType+","))
		{
			pnl_addimg.setVisibility(View.GONE);
		}
		if(",6,9,10,".contains(","+mType+","))
		{
			pnl_nav.setVisibility(View.GONE);
		}
		if(mType.equals("6"))
		{
			lbl_title.setText("谚语");
			lbl_content.setText("流传地区");
			txt_content.setLines(1);
			// Switching to a single line with wrap_content height makes the content box a one-line
			// field for this short value.
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			txt_content.setLayoutParams(params);
		}
		else if(mType.equals("9"))
		{
			lbl_title.setText("网页标题");
			lbl_content.setText("网址");
			txt_content.setLines(1);
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			txt_content.setLayoutParams(params);
		}
		else if(mType.equals("4"))
		{
			ddl_navi.setVisibility(View.VISIBLE);
			txt_navnames.setVisibility(View.GONE);
		}
		findViewById(R.id.btn_takeimg).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				takeImg();
			}
		});
		findViewById(R.id.btn_pickimg).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pickImg();
			}
		});
		txt_navnames.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// CLSActivity returns the chosen category name and code. They come back in
				// onActivityResult, told apart by the NAV_SELECTED result code.
				Intent intent = new Intent(v.getContext(),CLSActivity.class);
				startActivityForResult(intent, 2);
			}
		});
		btn_submit.setOnClickListener(btn_submit_exe);
		
	}
	View.OnClickListener btn_submit_exe=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Without a logged-in user, tapping submit opens the login screen instead of sending
			// anything.
			if(app.User==null){
				Intent intent = new Intent(v.getContext(),LoginActivity.class);
				startActivityForResult(intent, 0);
			}
			else {
				Submit();
			}
		}
	};
	private void Submit() {
		String title=txt_title.getText().toString().trim();
		String content=txt_content.getText().toString().trim();
		String alert="";
		if(title.length()==0&&!mType.equals("bbs_r"))
		{
			// Each message starts with a comma, and substring(1) later drops the leading one. With
			// no title and no content the toast reads "标题不能为空,内容不能为空".
			alert+=",标题不能为空";
		}
		// Type "4" takes its category from the spinner, so only the category-text path needs a tag
		// from CLSActivity.
		if(pnl_nav.getVisibility()==View.VISIBLE&&!mType.equals("4"))
		{
			if(txt_navnames.getTag()==null||CnkiString.isEmpty(txt_navnames.getTag().toString()))
			alert+=",请选择分类";
		}
		if(content.length()==0)
		{
			alert+=",内容不能为空";
		}
		if(alert.length()>0)
		{
			Toast.makeText(this, alert.substring(1), Toast.LENGTH_SHORT).show();
		}
		else
		{
				JSONObject post=new JSONObject();
				try {
					post.put("type", mType);
					post.put("title", title);
					post.put("content", content);
					post.put("userid", app.UID);
					String code = txt_navnames.getTag() == null ? "" : txt_navnames.getTag().toString();
					if(mType.equals("4"))
					{
						// The spinner position is sent as a 1-based code: "农情" gives "1", "灾情" "2"
						// and "其他" "3".
						code = (ddl_navi.getSelectedItemPosition() + 1) + "";
					}
					post.put("code", code);
					post.put("diqu", app.User.getString("zoneCode"));
					post.put("fbtime", CnkiDate.getString());
					if(mType.equals("bbs") || mType.equals("1"))
					{
						// Both post and reply send type as the integer 1, replacing the string put
						// earlier.
						post.put("type", 1);
					}
					else if(mType.equals("bbs_r"))
					{
						post.put("type", 1);
					}
					else if(mType.equals("instruct"))
					{
						//没头,只有内容
					}
				} catch (Exception ex) {
					CnkiLog.e(TAG, ex.getMessage());
				}
				
				// Each child of pnl_images is one added image, and the server request holds at
				// most two.
				int n=pnl_images.getChildCount();
				if(n>2){
					Toast.makeText(this, "最多加载两张图片", Toast.LENGTH_SHORT).show();
				}
				else {
					
					if(n>0)
					{
						MultipartRequestParams dat=new MultipartRequestParams();
						dat.put("entity", post.toString());
						for (int i = 0; i < n; i++) {
							// Images are sent as parts "file0", "file1" and so on, each as
							// image/jpeg. A child without a Uri tag is skipped, which keeps its
							// index out of the names.
							Uri selectedImage=(Uri)pnl_images.getChildAt(i).getTag();
							if(selectedImage!=null)
								dat.put("file"+i, CnkiImage.getImgBytes(this, selectedImage), 
										CnkiImage.getImagePath(this, selectedImage), "image/jpeg");
						}
						String url = Config.API_INFO_SAVEX;
						if(mType.equals("bbs") || mType.equals("1"))
						{
							url = Config.API_BBS_SAVEX;
						}
						else if(mType.equals("bbs_r"))
						{
							url = Config.API_BBS_REPLYX;
						}
						else if(mType.equals("instruct"))
						{
						}
						MultipartRequest req=new MultipartRequest(dat, url, rspFailed, submited);
						btn_submit.setText("正在发送...");
						// Until a reply arrives, taps only show a "sending" toast, so the
						// multipart upload isn't queued twice. onVolleyError restores
						// btn_submit_exe.
						btn_submit.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								NewActivity.this.ToastS("已在发送中");
							}
						});
						app.addToRequestQueue(req);
						return;
					}
					// With no images the entity goes as a JSON POST body to the non-multipart
					// endpoint chosen by the same type rules.
					String url = Config.API_INFO_SAVE;
					if(mType.equals("bbs") || mType.equals("1"))
					{
						url = Config.API_BBS_SAVE;
					}
					else if(mType.equals("bbs_r"))
					{
						url = Config.API_BBS_REPLY;
					}
					else if(mType.equals("instruct"))
					{
					}
				JsonObjectRequest req = new JsonObjectRequest(
						Request.Method.POST, 
						url,
						post,
						submited,
						rspFailed);
				app.addToRequestQueue(req);
				}
		}
		
		
	}
	Response.Listener<JSONObject>submited = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject rsp) {
			try {
				CnkiLog.v(TAG, rsp.toString());
				// Reading "msg" throws when the field is absent. That leads to the catch path,
				// which also restores the button.
				rsp.getString("msg");
				if(rsp.getBoolean("ret")) {
					ToastL("发布成功,等待管理员审核");
					Return();
				} else {
					ToastL("发生错误:" + rsp.getString("msg"));
					// Passing null reuses the error handler only to reset the submit button after
					// the server rejects the post.
					onVolleyError(null);
				}
			} catch (Exception e) {
				CnkiLog.e(TAG, e.getMessage());
				onVolleyError(null);
			}
		};
	};
	@Override
	protected void onVolleyError(VolleyError error) {
		btn_submit.setText("发送");
		btn_submit.setOnClickListener(btn_submit_exe);
		btn_submit.setEnabled(true);
	}
	private void pickImg()
	{
		 // The limit is also checked before opening the picker, so a third image can't be chosen
		 // in the first place.
		 int n=pnl_images.getChildCount();
		 if(n>=2){
				Toast.makeText(this, "最多加载两张图片", Toast.LENGTH_SHORT).show();
		 }
			else {
		 Intent intent = new Intent();
		 intent.setType("image/*");
		 intent.setAction(Intent.ACTION_GET_CONTENT);
		 startActivityForResult(intent, 1);
			}
	}
	Uri photoUri = null;
	private void takeImg()
	{
			int n=pnl_images.getChildCount();
		 if(n>=2){
				Toast.makeText(this, "最多加载两张图片", Toast.LENGTH_SHORT).show();
		 }
			else {
		 Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String filename = timeStampFormat.format(new Date());
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, filename);
		// An empty MediaStore entry named by the current timestamp is created and passed as the
		// camera output. photoUri keeps it because some camera apps return no data Uri.
		photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		CnkiLog.e(TAG, "photoUri:" + photoUri);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, 2);

			}
	}
	private void Return()
	{
		setResult(Config.ResultCode.INFO_SAVED);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Checked before the image branch, since category selection is recognised by its result
		// code whatever the request code.
		if(resultCode==Config.ResultCode.NAV_SELECTED)
		{
			txt_navnames.setText(data.getStringExtra("n"));
			txt_navnames.setTag(data.getStringExtra("c"));
		}
		else if((requestCode == 1||requestCode ==2) && resultCode == RESULT_OK)
		{
						
			int n=pnl_images.getChildCount();
			if(n>=2){
				Toast.makeText(this, "最多加载两张图片", Toast.LENGTH_SHORT).show();
			}
			else {
				// Fits four thumbnails per row: a 400-pixel panel gives 400/4 - 3*2 = 94 pixels
				// for each image.
				img_width=pnl_images.getWidth()/4-img_margin*2;
				Uri u = null;
				try {

                    if(data != null){
                        if(data.getData() != null){
                            u = data.getData();
                        }
                    }

                    // A camera that wrote to EXTRA_OUTPUT may return null data. The Uri made in
                    // takeImg is used instead.
                    if(u == null) {
                        CnkiLog.e(TAG, "系统拍照未返回uri" + photoUri);
                    	if(photoUri != null)
                        	u = photoUri;
                    }

                    if(u == null) {
                        CnkiLog.e(TAG, "未能获取到图片uri");
                    }else {
                    	imagecounts++;
                        CnkiImage.setImageView(this, u, pnl_images, img_width, img_margin);
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	
}
