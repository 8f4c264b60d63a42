/*
 * Shows one consultation topic, chosen by the "guid" Intent extra, with its text, reply state and
 * two downloadable videos: the asker's ("a") and the expert's reply ("r"). onCreate builds the
 * detail URL and both local video paths, then wires each video button to either download or play,
 * depending on whether the file is already on disk, and calls LoadDetail. BindDetail fills the
 * labels from the detail JSON. A download click runs DownloadTask, which streams the file to disk
 * and reports percent progress; on success it calls Downloaded to turn the button into a play
 * control. path_v_a and path_v_r are shared by all of these steps.
 */
package com.drarorel.hebeifarm.controller.consult;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.BaseDetailActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import net.cnki.common.util.CnkiLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicActivity extends BaseDetailActivity {
	TextView lbl_info_ask;
	VideoView vv_ask;
	TextView lbl_info_reply;
	RelativeLayout pnl_video_r;

	VideoView vv_reply;
	TextView lbl_content;
	Button btn_video_d_a;
	Button btn_video_d_r;

	Button btn_reply;
	
	ProgressBar pgb_down;

	// 咨询主题的GUID（从Intent获得）
	String guid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "consult_".concat(TopicActivity.class.getSimpleName());
		CnkiLog.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consult_topic);

		btn_reply = (Button) findViewById(R.id.btn_reply);
		pgb_down = (ProgressBar) findViewById(R.id.pgb_down);

		lbl_info_ask = (TextView) findViewById(R.id.lbl_info_ask);
		vv_ask = (VideoView) findViewById(R.id.vv_ask);
		lbl_info_reply = (TextView) findViewById(R.id.lbl_info_reply);
		pnl_video_r = (RelativeLayout) findViewById(R.id.pnl_video_r);
		vv_reply = (VideoView) findViewById(R.id.vv_reply);
		lbl_content = (TextView) findViewById(R.id.lbl_content);
		btn_video_d_a = (Button) findViewById(R.id.btn_video_d_a);
		btn_video_d_r = (Button) findViewById(R.id.btn_video_d_r);

		btn_video_d_r.setOnClickListener(down);

		// 从上一个Activity获得guid
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		this.guid = bundle.getString("guid");

		url = Config.API_CONSULT_DETAIL + guid;

		// Both videos go in the shared Pictures directory as VIDEO_ plus the guid plus a or r, so
		// guid abc gives VIDEO_abca.mp4 and VIDEO_abcr.mp4. These paths must be set before
		// Downloaded or DownloadTask reads them.
		File picDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		path_v_a = picDir.getPath() + File.separator + "VIDEO_" + guid + "a.mp4";
		path_v_r = picDir.getPath() + File.separator + "VIDEO_" + guid + "r.mp4";
		// A file left from an earlier visit skips the download and is wired straight to playback.
		if (new File(path_v_a).exists()) {
			Downloaded("a");
		} else {
			btn_video_d_a.setOnClickListener(down);
		}
		if (new File(path_v_r).exists()) {
			Downloaded("r");
		} else {
			btn_video_d_r.setOnClickListener(down);
		}

		LoadDetail();

	}

	String path_v_a;
	String path_v_r;
	String name_v_a;
	String name_v_r;

	/**
	 * A reply counts as present when the attachment flag is non-zero or the reply text is not the
	 * literal string "null". For example, flag 0 with text "null" means no reply. Flag 0 with text
	 * "ok" shows the text but not the video panel.
	 */
	@Override
	protected void BindDetail(JSONObject entity) throws JSONException {
		try {
			
			String info_ask = entity.getString("username") + "向"
					+ entity.getString("expertname") + "咨询 ("
					+ entity.getString("date") + ")";

			lbl_info_ask.setText(info_ask);

			// 提示信息
			String info_reply = "专家尚未回复";

			// 回复内容和附件
			String content = entity.getString("hfcontent");
			// 附件：1-有、0-无
			int ishffujian = entity.getInt("ishffujian");
			boolean isReplied = false;
			if (ishffujian != 0 || !content.equals("null")) {
				isReplied = true;
			}
			if (isReplied) {
				lbl_content.setText(content);
				info_reply = "专家(" + entity.getString("expertname") + ")已回复:";
				// The reply video panel appears only when the flag is exactly 1.
				if (ishffujian == 1) {
					pnl_video_r.setVisibility(View.VISIBLE);

				}
			}else{
				// With no reply yet, the reply button is shown only when app.UID equals the
				// topic's expertid. It opens NewActivity for this same guid.
				String expertid=entity.getString("expertid");
				if(app.UID.equals(expertid)){
					btn_reply.setVisibility(View.VISIBLE);
					btn_reply.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(v.getContext(),NewActivity.class);
							intent.putExtra("guid", guid);
							startActivity(intent);
							
						}
					});
				}
			}
			lbl_info_reply.setText(info_reply);
		} catch (Exception e) {
			// Any JSON or view error is only logged, so labels set before the failure keep their
			// new text and the rest keep their old text.
			CnkiLog.e(TAG, e.getMessage());
		}
	}

	/**
	 * Turns the button for flag "a" or "r" into a play control; any other flag does nothing.
	 */
	private void Downloaded(String flag) {
		if (flag.equals("a")) {
			btn_video_d_a.setText("播放视频");
			// The tag marks that the path was already handed to the VideoView, so a second call
			// does not load the video again.
			if (vv_ask.getTag() == null) {
				vv_ask.setVideoPath(path_v_a);
				vv_ask.setTag(path_v_a);
			}
			btn_video_d_a.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The button hides while the video plays and reappears when playback
					// completes, so it can be pressed again.
					vv_ask.start();
					btn_video_d_a.setVisibility(View.GONE);
					vv_ask
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									btn_video_d_a.setVisibility(View.VISIBLE);
								}
							});
				}
			});
		} else if (flag.equals("r")) {
			btn_video_d_r.setText("播放视频");
			if (vv_reply.getTag() == null) {
				vv_reply.setVideoPath(path_v_r);
				vv_reply.setTag(path_v_r);
			}
			btn_video_d_r.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vv_reply.start();
					btn_video_d_r.setVisibility(View.GONE);
					vv_reply
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									btn_video_d_r.setVisibility(View.VISIBLE);
								}
							});
				}
			});
		}
	}

	/**
	 * Shows the progress bar at 0 and starts a download, passing the guid and the clicked button's
	 * tag. The tag becomes the flag that picks the URL and the target path.
	 */
	View.OnClickListener down = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			pgb_down.setVisibility(View.VISIBLE);
			pgb_down.setProgress(0);
			new DownloadTask().execute(new String[] { guid,
					v.getTag().toString() });
		}
	};

	class DownloadTask extends AsyncTask<String, Integer, String> {
		/**
		 * Set in doInBackground and read again in onPostExecute to pick which button Downloaded
		 * updates.
		 */
		String flag = "";

		@Override
		protected String doInBackground(String... params) {
			// Progress is bytes read times 100 over the content length. For example, 131072 of
			// 1000000 bytes gives 13. The running total is a long, so multiplying by 100 cannot
			// overflow for large files.
			try {
				flag = params[1];
				String url = String.format(Config.API_CONSULT_DOWN, params[0],
						flag);
				URL uri = new URL(url);
				URLConnection conn = uri.openConnection();

				conn.connect();

				// 获取文件的大小
				int length = conn.getContentLength();
				// 下载文件输入流
				InputStream is = conn.getInputStream();
				String downPath = path_v_a;
				if (flag.equals("r")) {
					downPath = path_v_r;
				}
				// The video is written beside its final name and takes that name only once complete, so
				// a download cut off midway is never found as the video.
				File videoFile = new File(downPath + ".part");
				OutputStream file = new FileOutputStream(videoFile);
				// 定义文件读取计量
				long total = 0;
				// 定义数据缓存区
				byte data[] = new byte[1024 * 128];
				// 定义数据读取大小
				int count = is.read(data);
				// 判断是否下载完成
				while (count != -1) {
					// 累计读取大小
					total += count;
					// 写入文件
					file.write(data, 0, count);
					// 下载进度
					int progress = (int) (total * 100 / length);
					// 更新进度
					this.publishProgress(progress);
					// 读取数据到缓存区
					count = is.read(data);

				}
				// 关闭流
				file.close();
				is.close();
				videoFile.renameTo(new File(downPath));
				// The result's first character encodes the outcome: "1" followed by the saved
				// path, or "0" followed by the exception message.
				return "1" + downPath;
			} catch (Exception e) {
				return "0" + e.getMessage();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pgb_down.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(final String result) {
			// 当后台操作结束时，此方法将会被调用，计算结果将做为参数传递到此方法中，直接将结果显示到UI组件上。
			CnkiLog.v(TAG, result);
			// A result starting with "0" is only logged; the bar and button keep their current
			// state.
			if (result.startsWith("1")) {
				pgb_down.setVisibility(View.INVISIBLE);
				CnkiLog.v(TAG, "文件下载保存成功" + result);
				Downloaded(flag);

			}
		}

	}
}
