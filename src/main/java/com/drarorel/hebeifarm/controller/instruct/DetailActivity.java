/*
 * Shows either a read-only record or a form for publishing a new guidance entry, chosen by whether
 * the launching intent carries an "id" extra. In view mode the fields are locked and filled from
 * the local info table; when no local row exists, the detail URL is loaded and BindDetail fills
 * the fields from a JSON entity. Its images come from local PNG files or are downloaded and
 * cached. In create mode the form collects a date, photos and a Baidu location. SaveTopic
 * validates the form and posts JSON, or a multipart request when photos exist; submited handles
 * the reply, and onVolleyError restores the submit button after a failure.
 */
package com.drarorel.hebeifarm.controller.instruct;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.FarmDAL;
import com.drarorel.hebeifarm.FarmDBHelper;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.BaseDetailActivity;
import com.drarorel.hebeifarm.controller.ImageActivity;
import com.drarorel.hebeifarm.controller.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import net.cnki.common.net.MultipartRequest;
import net.cnki.common.net.MultipartRequestParams;
import net.cnki.common.util.CnkiADO;
import net.cnki.common.util.CnkiDate;
import net.cnki.common.util.CnkiImage;
import net.cnki.common.util.CnkiLog;
import net.cnki.common.util.CnkiString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交(发布)新指导
 */
public class DetailActivity extends BaseDetailActivity {

	EditText txt_title, txt_dt, txt_address, txt_farmers, txt_navnames,
			txt_summary, txt_effect;
	LinearLayout pnl_images, pnl_addimg;
	Button btn_submit;

	/**
	 * Record id from the "id" extra; it keys both the local info row and the list of cached
	 * images.
	 */
	long mInstructID;
	TextView lbl_dt;

	/**
	 * Side length in pixels of each square thumbnail, recomputed from the panel width before
	 * images are added.
	 */
	int img_width;
	/**
	 * Read only in view mode: while false, a missing local row falls back to loading the record
	 * from the server.
	 */
	boolean readdb = false;
	/**
	 * Margin in pixels on every side of each thumbnail.
	 */
	int img_margin = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "Instruct_DetailActivity";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instruct_detail);
		txt_title = (EditText) findViewById(R.id.txt_title);
		txt_address = (EditText) findViewById(R.id.txt_address);
		txt_summary = (EditText) findViewById(R.id.txt_summary);
		txt_effect = (EditText) findViewById(R.id.txt_effect);
		txt_dt = (EditText) findViewById(R.id.txt_dt);
		txt_farmers = (EditText) findViewById(R.id.txt_farmers);
		txt_navnames = (EditText) findViewById(R.id.txt_navnames);
		pnl_images = (LinearLayout) findViewById(R.id.pnl_images);
		pnl_addimg = (LinearLayout) findViewById(R.id.pnl_addimg);
		btn_submit = (Button) findViewById(R.id.btn_submit);

		Bundle args = getIntent().getExtras();
		// An "id" extra switches to read-only view mode; without it the screen is a blank form for
		// a new entry.
		if (args != null && args.containsKey("id")) {
			mInstructID = args.getLong("id", -1);
			SetTitle("日志详情");

			findViewById(R.id.pnl_images_op).setVisibility(View.GONE);
			txt_dt.setEnabled(false);
			txt_dt.setFocusable(false);

			txt_farmers.setEnabled(false);
			txt_farmers.setFocusable(false);

			txt_navnames.setEnabled(false);
			txt_navnames.setFocusable(false);

			txt_title.setEnabled(false);
			txt_title.setFocusable(false);
			txt_address.setEnabled(false);
			txt_address.setFocusable(false);
			txt_summary.setEnabled(false);
			txt_summary.setFocusable(false);
			txt_effect.setEnabled(false);
			txt_effect.setFocusable(false);

			btn_submit.setVisibility(View.GONE);
			CnkiADO db=new CnkiADO(new FarmDBHelper(this));
			// The local row fills every field except the title; when the query finds no row, the
			// server detail is loaded instead.
			HashMap<String, String> row = db.getRow("select * from info where _id="+mInstructID);
			if (row != null) {
				txt_farmers.setText(row.get("serviceObject"));
				txt_dt.setText(row.get("serviceTime"));
				txt_address.setText(row.get("address"));
				txt_navnames.setText(row.get("serviceKind"));
				txt_summary.setText(row.get("content"));
				txt_effect.setText(row.get("serviceResult"));
			}
			else if(!readdb) {
				url = Config.API_INFO_DETAIL + mInstructID;
				LoadDetail();
			}
		} else {
			txt_dt.setFocusable(false);
			// Create mode: the date starts as today and can be changed only through the picker,
			// because the field isn't focusable.
			txt_dt.setText(CnkiDate.getDateString());
			txt_dt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Calendar c = Calendar.getInstance();
					new DatePickerDialog(v.getContext(),
							new DatePickerDialog.OnDateSetListener() {
								public void onDateSet(DatePicker dp, int year,
										int month, int dayOfMonth) {
									// DatePicker gives a full year and a zero-based month, while
									// the Date constructor takes the year minus 1900 and the same
									// zero-based month, so only the year is shifted.
									txt_dt.setText(CnkiDate
											.getDateString(new Date(year - 1900,
													month, dayOfMonth)));
								}
							}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
							c.get(Calendar.DAY_OF_MONTH)).show();
				}
			});
			findViewById(R.id.btn_takeimg).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							takeImg();
						}
					});

			findViewById(R.id.btn_pickimg).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							pickImg();
						}
					});
			btn_submit.setOnClickListener(btn_submit_exe);
			// Only create mode starts locating, so mLocationClient stays null in view mode and
			// onDestroy skips it.
			InitBaiduLoc();
		}

	}

	@Override
	protected void BindDetail(JSONObject entity) throws JSONException {
		txt_title.setText(entity.getString("title"));
		txt_farmers.setText(entity.getString("serviceObject"));
		String dt=entity.getString("serviceTime");
		// Keeps the text before the first "0:"; a value without "0:" makes indexOf return -1, and
		// substring then throws an exception that is not a JSONException.
		dt=dt.substring(0,dt.indexOf("0:"));
		txt_dt.setText(dt);
		txt_address.setText(entity.getString("serviceZone"));
		txt_navnames.setText(entity.getString("serviceKind"));

		txt_summary.setText(entity.getString("content"));
		txt_effect.setText(entity.getString("serviceResult"));
		String images = entity.getString("images");
		// Images arrive as a comma-led id list such as ",a,b", so only a leading comma means there
		// is something to show, and substring(1) drops that comma before splitting.
		if (images.startsWith(",")) {
			// Four thumbnails plus their margins span the panel: a 400px panel gives 400/4 - 3*2 =
			// 94px each, or 100px with margins.
			img_width = pnl_images.getWidth() / 4 - img_margin * 2;
			String[] imgs = images.substring(1).split(",");
			for (final String imgid : imgs) {
				// The saved-image set is re-read for each id. An id is shown from disk only if it
				// is recorded and its PNG still exists; otherwise it is downloaded.
				HashSet<String> imgs_saved = new FarmDAL(this)
						.getImages(mInstructID + "");
				if (imgs_saved.contains(imgid)) {
					String path = app.FilesDir + "/" + imgid + ".png";
					if (new File(path).exists()) {
						// The rotation read from the file is applied while scaling to the square
						// thumbnail size.
						int angle = CnkiImage.readPictureDegree(path);
						showImages(CnkiImage.resizeImage(path, angle,
								img_width, img_width), path);
						continue;
					}
				}

				// A maxWidth and maxHeight of 0 tell Volley not to scale the download; failures go
				// to rspFailed.
				ImageRequest req = new ImageRequest(Config.API_INFO_PIC
						+ imgid, new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(final Bitmap bmp) {
						String img_name = imgid + ".png";
						final File f = new File(app.FilesDir, img_name);
						// The bitmap is shown before saving, so a failed write still displays it
						// but leaves the id unrecorded, and it is fetched again next time.
						showImages(bmp, f.getAbsolutePath());
						try {
							FileOutputStream out = new FileOutputStream(f);
							// PNG is lossless, so Android ignores the quality value 90.
							bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
							out.flush();
							out.close();
							CnkiLog.v(TAG, "已经保存:" + img_name);
							new FarmDAL(DetailActivity.this).saveImage(mInstructID + "", imgid);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}, 0, 0, Bitmap.Config.ARGB_8888, rspFailed);
				app.addToRequestQueue(req);
			}// end for

		}
	}

	private void showImages(Bitmap bmp, String path) {
		ImageView iv = new ImageView(this);
		iv.setImageBitmap(bmp);
		// The tag holds the file path, which the click handler passes to ImageActivity as img_uri.
		iv.setTag(path);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(DetailActivity.this, ImageActivity.class);
				i.putExtra("img_uri", v.getTag().toString());
				startActivity(i);
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				img_width, img_width);
		params.setMargins(img_margin, img_margin, img_margin, img_margin);
		pnl_images.addView(iv, params);
	}

	@Override
	protected void onVolleyError(VolleyError error) {
		// Called with null by submited as well as by Volley failures; it resets the button that
		// SaveTopic locks during a multipart send.
		btn_submit.setText("发送");
		btn_submit.setOnClickListener(btn_submit_exe);
		btn_submit.setEnabled(true);
	}

	View.OnClickListener btn_submit_exe = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Without a logged-in user the login screen opens with request code 0, which
			// onActivityResult ignores, so the user must tap again after logging in to submit.
			if (app.User == null) {
				Intent intent = new Intent(v.getContext(), LoginActivity.class);
				startActivityForResult(intent, 0);
			} else {
				SaveTopic();
			}
		}
	};
	Response.Listener<JSONObject> submited = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject rsp) {
			try {
				CnkiLog.v(TAG, rsp.toString());
				// A response without "msg" throws here and is logged, so it is never treated as
				// success. A refusal shows its msg; either way the button is restored for another try.
				rsp.getString("msg");
				// When ret is true the server accepted the entry, and the screen closes with
				// INFO_SAVED.
				if (rsp.getBoolean("ret")) {
					ToastL("发布成功,等待管理员审核");

					Return();
				} else {
					ToastL("发生错误:" + rsp.getString("msg"));
					onVolleyError(null);
				}
			} catch (Exception e) {
				CnkiLog.e(TAG, e.getMessage());
				onVolleyError(null);
			}
		}
	};

	private void SaveTopic() {

		String title = txt_title.getText().toString().trim();
		String farmers = txt_farmers.getText().toString().trim();
		String navnames = txt_navnames.getText().toString().trim();

		String summary = txt_summary.getText().toString().trim();
		String effect = txt_effect.getText().toString().trim();
		String alert = "";
		// Each empty required field adds ",name". With an empty title and effect, alert becomes
		// ",标题,指导效果不能为空", and substring(1) removes the leading comma. Address and date aren't
		// checked.
		if (CnkiString.isEmpty(title))
			alert += ",标题";
		if (CnkiString.isEmpty(farmers))
			alert += ",指导对象";
		if (CnkiString.isEmpty(navnames))
			alert += ",指导品种";
		if (CnkiString.isEmpty(summary))
			alert += ",操作内容";
		if (CnkiString.isEmpty(effect))
			alert += ",指导效果";
		if (!CnkiString.isEmpty(alert))
			alert += "不能为空";
		if (!CnkiString.isEmpty(alert)) {
			alert = alert.substring(1);
			ToastS(alert);
		} else {

			String address = txt_address.getText().toString().trim();

			JSONObject post = new JSONObject();
			// A put that throws, such as one for a user without zoneCode, is only logged: the
			// request still goes out, missing that key and every key put after it.
			try {
				post.put("title", title);
				post.put("content", summary);
				post.put("serviceResult", effect);
				post.put("type", "14");// 日志
				post.put("serviceZone", address);// 详细地址
				post.put("serviceObject", txt_farmers.getText());
				post.put("serviceKind", txt_navnames.getText());// 服务品种
				post.put("serviceTime", txt_dt.getText());
				post.put("userid", app.UID);
				post.put("diqu", app.User.getString("zoneCode"));// diqu
																	// 行政编码，从当前用户标识获取
				if (mlocation != null) {
					post.put("longitude", mlocation.getLongitude());
					post.put("latitude", mlocation.getLatitude());
				}
				post.put("fbtime", CnkiDate.getString());// fbtime 发布时间
			} catch (Exception ex) {
				CnkiLog.e(TAG, ex.getMessage());
			}
			// Any image in the panel switches to a multipart upload to API_INFO_SAVEX, with the
			// entity sent as a JSON string; with no images, plain JSON is posted to API_INFO_SAVE.
			final int n = pnl_images.getChildCount();
			if (n > 0) {// 上传图片需要
				MultipartRequestParams dat = new MultipartRequestParams();
				dat.put("entity", post.toString());
				for (int i = 0; i < n; i++) {
					// The cast requires each child's tag to be a Uri or null. Null tags are
					// skipped, so part names keep the child index and may have gaps, for example
					// file0 and file2.
					Uri selectedImage = (Uri) pnl_images.getChildAt(i).getTag();
					if (selectedImage != null) {

						dat.put("file" + i, CnkiImage.getImgBytes(this,
								selectedImage), CnkiImage.getImagePath(this,
								selectedImage), "image/jpeg");
					}
				}
				String url = Config.API_INFO_SAVEX;
				MultipartRequest req = new MultipartRequest(dat, url,
						rspFailed, submited);
				btn_submit.setText("正在发送...");
				// While sending, taps only show a toast, which blocks a second submission until
				// onVolleyError, or a refused submission, restores the listener.
				btn_submit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ToastS("已在发送中");
					}
				});
				app.addToRequestQueue(req);
			} else {
				String url = Config.API_INFO_SAVE;
				JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url,
						post, submited, rspFailed);
				app.addToRequestQueue(req);
			}
		}
	}

	private void pickImg() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 1 is a gallery pick and 2 is a camera capture; onActivityResult treats both
		// the same way.
		startActivityForResult(intent, 1);
	}

	private void takeImg() {
		// Without EXTRA_OUTPUT the camera returns only a small bitmap in the result intent, not a
		// full-size file.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, 2);
	}

	private void Return() {
		// INFO_SAVED tells the caller that a new entry was published.
		setResult(Config.ResultCode.INFO_SAVED);
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both image results add a thumbnail to pnl_images through CnkiImage.setImageView, without
		// checking resultCode; an exception is printed and nothing else happens.
		if (requestCode == 1 || requestCode == 2) {
			img_width = pnl_images.getWidth() / 4 - img_margin * 2;
			try {
				CnkiImage.setImageView(this, data, pnl_images, img_width,
						img_margin);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
	}

	/**
	 * Created only in create mode, by InitBaiduLoc.
	 */
	private LocationClient mLocationClient = null;
	/**
	 * Latest location from the listener; it stays null until one arrives, and until then SaveTopic
	 * omits coordinates.
	 */
	BDLocation mlocation = null;

	@Override
	protected void onDestroy() {
		if (mLocationClient != null)
			mLocationClient.stop();
		super.onDestroy();
	}

	private void InitBaiduLoc() {
		txt_address.setText("正在定位...");
		mLocationClient = new LocationClient(this);

		LocationClientOption option = new LocationClientOption();

		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setIsNeedAddress(true);
		option.setCoorType("bd09ll");
		// A scan span under 1000 ms asks the Baidu client for a single location instead of
		// periodic updates.
		option.setScanSpan(999);
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation loc) {
				// A null result asks the user to type the address by hand.
				if (loc == null) {
					txt_address.setText("定位失败,请手动输入");
					return;
				} else {
					mlocation = loc;
					String location = "" + loc.getLongitude() + ","
							+ loc.getLatitude();
					// A received location replaces whatever is in the address field with the
					// resolved address and keeps "longitude,latitude" in the field's tag.
					txt_address.setText(loc.getAddrStr());
					txt_address.setTag(location);
				}
			}
		});
		mLocationClient.start();
	}

}
