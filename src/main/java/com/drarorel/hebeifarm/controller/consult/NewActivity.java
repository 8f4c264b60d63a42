/*
 * Records a video question to an expert, or a video reply to an existing consultation, and sends
 * it to the server. An "expertid" extra selects a new question; without one the screen reads
 * "guid" and shows a text box for a reply. The record button starts camera capture into a
 * timestamped file. Once that file exists, onActivityResult turns the same button into a play
 * button. submit builds the JSON post and, when a video exists, sends it with the file as
 * multipart form data on an AsyncTask. A reply without video is posted as plain JSON through
 * Volley. After a successful upload the file is renamed using the id the server returns.
 */
package com.drarorel.hebeifarm.controller.consult;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.BaseActivity;
import com.drarorel.hebeifarm.controller.LoginActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.cnki.common.util.CnkiDate;
import net.cnki.common.util.CnkiLog;

import org.json.JSONObject;

public class NewActivity extends BaseActivity {

	Button btn_video_record; // 录制视频
	TextView lbl_video_uri;
	VideoView vv;
	EditText txt_content; // 内容
	Button btn_submit; // 提交
	
	/**
	 * Set just before the camera starts and read when it returns; onSaveInstanceState keeps it so
	 * it survives the activity being recreated.
	 */
	Uri fileUri = null;
	String guid = "";
	String expertid = "";
	boolean isNew = true; // 提问、回复不同处理
	/**
	 * Built by submit and read by uploadFile on the worker thread, so submit must fill it before
	 * the upload starts.
	 */
	JSONObject post = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "consult_NewActivity";
		CnkiLog.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consult_new);
		expertid = getIntent().getStringExtra("expertid");
		isNew = (expertid != null);
		// The camera app may outlive this screen: the recording's file is kept across a restart.
		if (savedInstanceState != null) fileUri = savedInstanceState.getParcelable("fileUri");
		
		//get views
		lbl_video_uri = (TextView) findViewById(R.id.lbl_video_uri);
		vv = (VideoView)findViewById(R.id.vv);
		btn_video_record = (Button) findViewById(R.id.btn_video_record);
		txt_content = (EditText) findViewById(R.id.txt_content);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		if (!isNew) {
			guid = getIntent().getStringExtra("guid");
			txt_content.setVisibility(View.VISIBLE);
			btn_video_record.setText("录制回复视频");
			btn_submit.setText("回复");
		}
		// add click event
		btn_video_record.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent vi = new Intent(
						MediaStore.ACTION_VIDEO_CAPTURE);
				// Each press picks a fresh timestamped file, replacing any earlier fileUri.
				fileUri = getOutputMediaFileUri();
				vi.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				// A value of 0 asks the camera app for low-quality video.
				vi.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				// Request code 100 is the one onActivityResult handles.
				startActivityForResult(vi, 100);
			}
		});
		btn_submit.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(app.User==null){
					Intent intent = new Intent(v.getContext(), LoginActivity.class);
					// onActivityResult acts only on code 100, so after logging in the user has to
					// press submit again.
					startActivityForResult(intent, 0);
				}else{
					submit();
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("fileUri", fileUri);
	}

	/*
	 * 完成录制保存视频
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is only stored as the label's tag; whether the recording worked is
		// judged by whether the file exists.
		if (requestCode == 100) {
			String path = fileUri.getPath();
			File file = new File(path);
			if (file.exists()) {
				lbl_video_uri.setTag(resultCode);
				lbl_video_uri.setText(fileUri.toString());
				btn_video_record.setText("播放视频");
				vv.setVideoURI(fileUri);
				vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						btn_video_record.setVisibility(View.VISIBLE);
					}
				});
				// Replaces the recording listener, so from here on the button plays the clip and
				// hides itself until playback completes.
				btn_video_record.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btn_video_record.setVisibility(View.GONE);
						vv.start();
					}
				});				
				btn_video_record.performClick(); //播放一次
			}
		}
	}

	/*
	 * 设置存储视频的文件名
	 */
	private static Uri getOutputMediaFileUri() {
		File mediaStorageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The name has one-second resolution in the form yyyyMMdd_HHmmss; two recordings started
		// in the same second get the same file name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "VIDEO_" + timeStamp + ".mp4");
		return Uri.fromFile(mediaFile);
	}

	private void submit() {
		// 创建post数据包
		post = new JSONObject();
		// 获取控件数据
		try {
			// A new question sends the user, the expert and the current date; a reply sends the
			// consultation guid and the typed text.
			if (isNew) {
				post.put("userid", app.UID);
				post.put("expertid", expertid);
				post.put("date", CnkiDate.getString());
			} else {
				post.put("guid", guid);
				post.put("hfcontent", txt_content.getText().toString());
			}
		} catch (Exception ex) {
			CnkiLog.e(TAG, ex.getMessage());
		}

		// 发送http提交
		String url = Config.API_CONSULT_ASKX;
		if (!isNew)
			url = Config.API_CONSULT_REPLYX;
		File file = null;
		if(fileUri!=null)
			file = new File(fileUri.getPath());
		// Upload happens only when the recorded file exists. The button stays disabled until
		// onPostExecute re-enables it.
		if (file != null && file.exists()) {
			btn_submit.setText("正在发送...");
			btn_submit.setEnabled(false);
			// The order matches uploadFile's parameters: the local path, the target URL, and the
			// file name used in the form part.
			new UploadTask().execute(new String[] { fileUri.getPath(), url,
					file.getName() });
		}else{
			// Only a reply may go without video; it is posted as JSON to a different endpoint. A
			// new question without a file just shows a toast.
			if(!isNew){
				url = Config.API_CONSULT_REPLY;
				JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, post, submited, rspFailed);
				app.addToRequestQueue(req);
			}else{
				ToastS("未能确定视频文件");
			}
		}
	}

	/*
	 * 请求成功
	 */
	Response.Listener<JSONObject> submited = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject rsp) {
			try {
				CnkiLog.v(TAG, rsp.toString());
				// A response whose ret is false shows nothing to the user.
				if (rsp.getBoolean("ret")) {
					String msg = rsp.getString("msg");
					ToastL(msg);
				}
			} catch (Exception ex) {
				CnkiLog.e(TAG, ex.getMessage());
			}
		}
	};

	class UploadTask extends AsyncTask<String, Integer, String> {

		/**
		 * Set on the worker thread and read in onPostExecute; AsyncTask runs onPostExecute after
		 * doInBackground has returned.
		 */
		boolean failed = false;

		@Override
		protected String doInBackground(String... param) {
			String ret = "";
			try {
				ret = uploadFile(param[0], param[1], param[2]);
			} catch (Exception ex) {
				// The exception message becomes the result, and onPostExecute shows it in the
				// failure toast.
				ret = ex.getMessage();
				failed = true;
			}
			CnkiLog.v(TAG, ret);
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			btn_submit.setText("发送");
			btn_submit.setEnabled(true);
			if (!failed) {
				try {
					JSONObject rsp = new JSONObject(result);
					if (rsp.getBoolean("ret")) {
						ToastL("发送成功");
						// On success, msg holds the server's id. The local file is renamed to
						// VIDEO_ followed by that id and ".mp4" in the same Pictures folder.
						String uid = rsp.getString("msg");
						File mediaStorageDir = Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						String pathn = mediaStorageDir.getPath()
								+ File.separator
								+ "VIDEO_" + uid + ".mp4";
						//修改文件名
						File newf = new File(pathn);
						new File(fileUri.getPath()).renameTo(newf);
						fileUri = Uri.fromFile(newf);
						CnkiLog.e(TAG, "修正视频文件名成功:"+pathn);
						btn_submit.setText("发送成功");
						// The button is left disabled after success, so the same question cannot
						// be sent twice from this screen.
						btn_submit.setEnabled(false);
					} else {
						ToastL("发送失败:" + rsp.getString("msg"));
					}
				} catch (Exception ex) {
					CnkiLog.e(TAG, "修正视频文件名出错:"+ex.getMessage());
					ToastL("发送失败:" + result);
				}
			} else {
				ToastL("发送失败:" + result);
			}
		}
	}

	// 分块上传
	public String uploadFile(String srcPath, String uploadUrl, String filename)
			throws Exception {
		// The body has a part named "entity" holding the post JSON, then a part named
		// "uploadedfile" holding the video bytes. Each part opens with "--" plus the boundary, and
		// the body ends with "--******--".
		final String MULTIPART_FORM_DATA = "multipart/form-data";
		final String twoHyphens = "--";
		final String boundary = "******";
		final String lineEnd = "\r\n";
		String ret = "";
		// 链接网络
		URL url = new URL(uploadUrl);
		HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
		// Chunked streaming in 128 KiB chunks lets the connection send the video without first
		// buffering it all to learn its length.
		httpURLConnection.setChunkedStreamingMode(128 * 1024);
		// Allow Inputs
		httpURLConnection.setDoInput(true);
		httpURLConnection.setDoOutput(true);
		httpURLConnection.setUseCaches(false);
		httpURLConnection.setRequestMethod("POST");
		httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
		httpURLConnection.setRequestProperty("Charset", "UTF-8");
		httpURLConnection.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
						+ ";boundary=" + boundary);
		// content
		DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
		dos.writeBytes(twoHyphens + boundary + lineEnd);
		// post data
		dos.writeBytes("Content-Disposition: form-data; name=\"entity\"" + lineEnd);
		dos.writeBytes(lineEnd);
		// DataOutputStream.writeBytes keeps only the low byte of each char, so JSON that may hold
		// non-ASCII text is written through getBytes("UTF-8") instead.
		dos.write((post.toString() + lineEnd).getBytes("UTF-8"));
		// post file
		dos.writeBytes(twoHyphens + boundary + lineEnd);
		dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\""
				+ filename + "\"" + lineEnd);
		dos.writeBytes("Content-Type: video/mp4" + lineEnd);
		dos.writeBytes(lineEnd);
		InputStream srcis = new FileInputStream(new File(srcPath));
		byte[] buffer = new byte[8192];
		// Copies the file in 8 KiB reads until read returns -1 at end of file.
		while (true) {
			int count = srcis.read(buffer);
			if (count == -1)
				break;
			dos.write(buffer, 0, count);
		}
		srcis.close();
		// close stream
		dos.writeBytes(lineEnd);
		dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
		dos.flush();
		// read response
		InputStream is = httpURLConnection.getInputStream();
		InputStreamReader isr = new InputStreamReader(is, "utf-8");
		BufferedReader br = new BufferedReader(isr);
		String line = null;
		while ((line = br.readLine()) != null) {
			// Lines are joined without separators, which is enough for a JSON reply that
			// onPostExecute parses.
			ret += line;
		}
		// close anything
		br.close();
		is.close();
		return ret;
	}
}
