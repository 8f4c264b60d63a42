/*
 * Shows one forum topic's replies in a WebView, with the topic id and title taken from the intent
 * extras. LoadAnswers fetches a JSON array from API_BBS_DETAIL plus the id, and rspOK turns it
 * into HTML. Each reply image is pointed at a local png when a database record and its file both
 * exist, and at loading.gif otherwise. Missing images are downloaded by webimg_save, which saves
 * them under FilesDir, records them through FarmDAL when needed and calls the page's img_saved.
 * Page scripts reach JsBridge as "topic" to open an image in ImageActivity.
 */
package com.drarorel.hebeifarm.controller.bbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.FarmDAL;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.BaseActivity;
import com.drarorel.hebeifarm.controller.ImageActivity;
import com.drarorel.hebeifarm.controller.NewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cnki.common.util.CnkiIO;
import net.cnki.common.util.CnkiLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicActivity extends BaseActivity {
	WebView web_topic;
	LinearLayout pnl_loading;
	Button btn_reply;
	/**
	 * When true, LoadAnswers skips the network request; it starts false.
	 */
	boolean readdb = false;// 为 true 时不再从网络加载
	String[] fields;
	String topic_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "BBS_TopicActivity";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bbs_topic);
		SetTitle("查看帖子");

		Bundle args = getIntent().getExtras();
		topic_id = args.getString("guid");

		TextView lbl_topic_title = (TextView) findViewById(R.id.lbl_topic_title);
		lbl_topic_title.setText(args.getString("topic_title"));

		pnl_loading = (LinearLayout) findViewById(R.id.pnl_loading);

		web_topic = (WebView) findViewById(R.id.web_topic);
		WebSettings webSettings = web_topic.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Page scripts call these methods as topic.showLargeImage(id).
		web_topic.addJavascriptInterface(new JsBridge(), "topic");

		btn_reply = (Button) findViewById(R.id.btn_reply);
		btn_reply.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TopicActivity.this,
						NewActivity.class);
				intent.putExtra("type", "bbs_r");
				intent.putExtra("guid", topic_id);
				startActivity(intent);
			}
		});

		// 读取回复内容
		LoadAnswers();
	}

	Response.Listener<JSONArray> rspOK = new Response.Listener<JSONArray>() {
		@Override
		public void onResponse(JSONArray rsp) {
			try {
				int n = rsp.length();
				JSONObject obj;
				StringBuilder replies = new StringBuilder();
				for (int i = 0; i < n; i++) {
					obj = rsp.getJSONObject(i);
					// username, dt and content are HTML-escaped. images is appended as-is because
					// it carries the img markup that the pattern below rewrites.
					replies.append("<div class='divTitle'>"
							+ TextUtils.htmlEncode(obj.getString("username")) + "<span style='float:right'>"
							+ TextUtils.htmlEncode(obj.getString("dt")) + "</span></div>\r\n");

					replies.append("<div class='divContent'>"
							+ TextUtils.htmlEncode(obj.getString("content"))
							+ obj.getString("images") + "</div>\r\n");
	
				}

				String html = replies.toString();
				Log.d("info", html);
				StringBuffer html_new = new StringBuffer();
				// The group captures the id after the path. For example,
				// src="/Public/ReadBBSPicture/abc" yields abc.
				Pattern pattern = Pattern
						.compile("src=\"/Public/ReadBBSPicture/([^\"]+)\"");// 提取图片路径中的图片ID
				Matcher matcher = pattern.matcher(html);
				// Uses the same topic id and type "q" that saveImage records under.
				HashSet<String> imgs = new FarmDAL(TopicActivity.this)
						.getImages(topic_id, "q");// 已经保存的图片ID列表
				while (matcher.find()) {
					String img_id = matcher.group(1);
					/* 判断本地文件是否存在 */
					boolean exist = imgs.contains(img_id);// 数据库存在记录
					boolean onlyFile = false;// 只保存到文件,数据库已存在记录
					// There are three cases. A record and a file give the local png. A record
					// without a file starts a download with onlyFile set. No record starts a
					// download that also saves the record.
					if (exist) {
						String filename = app.FilesDir + "/" + img_id + ".png";
						exist = new File(filename).exists();// 本地文件存在
						if (!exist) {
							onlyFile = true;
						}
					}

					if (!exist) {
						String img_url = Config.API_BBS_PIC + img_id;
						// The whole match, including src=, is replaced, so the replacement writes
						// src again and adds data-id carrying the id that img_saved later
						// receives.
						matcher.appendReplacement(html_new, "data-id=\""
								+ img_id + "\" src=\"loading.gif\"");
						webimg_save(img_url, onlyFile);
					} else {
						matcher.appendReplacement(html_new, "data-id=\""
								+ img_id + "\" src=\"" + img_id + ".png\"");
					}
					CnkiLog.v(TAG, img_id);
				}
				// Copies the text after the last match; without it, everything after the final
				// image would be dropped.
				matcher.appendTail(html_new);

				String tpl = CnkiIO.readAssetFile(app, "topic.htm");
				// The template must hold one %s for the replies, and any literal percent sign in
				// it must be written as %%.
				html = String.format(tpl, html_new.toString());

				// Relative sources such as "abc.png" and "loading.gif" resolve against
				// BaseUrl_Local.
				web_topic.loadDataWithBaseURL(app.BaseUrl_Local, html,
						"text/html", "utf-8", null);

				// The loading panel is hidden only on success; after an exception it stays
				// visible.
				pnl_loading.setVisibility(View.GONE);
			} catch (Exception e) {
				CnkiLog.e(TAG, e.getMessage());
			}
		}
	};

	private void LoadAnswers() {
		if (!readdb) {
			fields = new String[] { "username", "dt", "content", "images",
					"guid" };

			String url = Config.API_BBS_DETAIL + topic_id;
			JsonArrayRequest req = new JsonArrayRequest(url, rspOK, rspFailed);
			CnkiLog.v(TAG, "准备进行web请求");
			app.addToRequestQueue(req);
		}
	}

	private void webimg_save(String src, boolean onlyFile) {
		CnkiLog.v(TAG, "准备下载图片:" + src);
		// Max width and height of 0 mean Volley does not scale the bitmap.
		ImageRequest req = new ImageRequest(src,
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap img) {
						// The file name is the last path segment plus ".png". For example,
						// API_BBS_PIC plus "abc" gives abc.png, the same name rspOK checks for.
						int pos = src.lastIndexOf("/") + 1;
						String img_name = src.substring(pos) + ".png";
						try {
							File file = new File(app.FilesDir, img_name);
							FileOutputStream out = new FileOutputStream(file);
							// The quality value has no effect for PNG, which is lossless.
							img.compress(Bitmap.CompressFormat.PNG, 90, out);
							out.flush();
							out.close();
							// onlyFile means the database record already exists, so only the file
							// is written.
							if (!onlyFile) {
								new FarmDAL(TopicActivity.this)
										.saveImage(topic_id,
												src.substring(pos), "q");
							}
							CnkiLog.v(TAG, "已经保存:" + img_name);
							web_topic
									.loadUrl("javascript:img_saved('"
											+ src.substring(pos)
											+ "')");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 0, 0, Bitmap.Config.RGB_565, rspFailed);

		app.addToRequestQueue(req);
	}

	/**
	 * The page calls showLargeImage with an image id, and it builds the same BaseUrl_Local plus id
	 * plus ".png" address that the rewritten img tags use.
	 */
	public class JsBridge {
		@JavascriptInterface
		public void showLargeImage(String img_id) {
			Intent intent = new Intent(TopicActivity.this, ImageActivity.class);
			String img_uri = app.BaseUrl_Local + img_id + ".png";
			intent.putExtra("img_uri", img_uri);
			startActivity(intent);
		}
	}
}
