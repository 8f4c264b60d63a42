package com.drarorel.hebeifarm.ytx;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarorel.hebeifarm.FarmApp;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.BaseActivity;
import com.speedtong.sdk.ECDevice;

import net.cnki.common.util.CnkiLog;

/**
 * Outgoing video call to an expert: mode voip_talk calls the voip id in VoIPInput. Shows the
 * expert's name and the call's state as the SDK reports it; hang up releases the call and closes.
 */
public class VideoActivity extends BaseActivity implements
		ECDevice.OnCallListener {

	TextView lbl_name;
	TextView lbl_state;
	Button btn_hangup;
	String callId = null;
	boolean calling = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "ytx_VideoActivity";
		CnkiLog.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_out);
		lbl_name = (TextView) findViewById(R.id.layout_callin_name);
		lbl_state = (TextView) findViewById(R.id.call_status);
		btn_hangup = (Button) findViewById(R.id.video_stop);
		lbl_name.setText(getIntent().getStringExtra("ExpertName"));
		btn_hangup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A live call closes the screen when the SDK reports it released.
				if (calling) {
					ECDevice.releaseCall(callId);
				} else {
					finish();
				}
			}
		});
		if (FarmApp.VALUE_DIAL_MODE_FREE.equals(getIntent().getStringExtra(
				FarmApp.VALUE_DIAL_MODE))) {
			String voip = getIntent().getStringExtra(FarmApp.VALUE_DIAL_VOIP_INPUT);
			app.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
			lbl_state.setText("正在呼叫...");
			calling = true;
			callId = ECDevice.makeCall(voip, this);
		}
	}

	@Override
	public void onCallStateChanged(String id, ECDevice.CallState state) {
		if (!id.equals(callId))
			return;
		LogUtil.w("[VideoActivity] " + id + " " + state);
		switch (state) {
		case PROCEEDING:
			lbl_state.setText("正在连接...");
			break;
		case ALERTING:
			lbl_state.setText("等待对方接听...");
			break;
		case FAILED:
			calling = false;
			lbl_state.setText("呼叫失败");
			break;
		case RELEASED:
			calling = false;
			lbl_state.setText("通话结束");
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (calling) {
			calling = false;
			ECDevice.releaseCall(callId);
		}
		app.setAudioMode(AudioManager.MODE_NORMAL);
		super.onDestroy();
	}
}
