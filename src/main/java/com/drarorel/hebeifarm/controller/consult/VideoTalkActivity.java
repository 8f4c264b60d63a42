/*
 * Shows a live camera preview on a square SurfaceView and lets a button switch between the front
 * and back cameras. The SurfaceHolder callbacks own the camera's lifetime: surfaceCreated opens
 * the default camera and binds it to the holder, surfaceChanged sets sizes and rotation and starts
 * the preview, and surfaceDestroyed stops and releases the camera. The toggle listener replaces
 * mCamera with a camera of the other facing and records the choice in cameraPosition.
 */
package com.drarorel.hebeifarm.controller.consult;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.BaseActivity;

import java.io.IOException;

import net.cnki.common.util.CnkiLog;

public class VideoTalkActivity extends BaseActivity implements
		SurfaceHolder.Callback {
	SurfaceHolder mHolder;
	SurfaceView mSurfaceView;
	SurfaceView mSurfaceView2;

	Button btn_toggle;

	Camera mCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "consult_".concat(VideoTalkActivity.class.getSimpleName());
		CnkiLog.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consult_video_talk);

		btn_toggle = (Button) findViewById(R.id.btn_toggle);
		btn_toggle.setOnClickListener(btn_toggle_click);

		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);

		mSurfaceView2 = (SurfaceView) findViewById(R.id.surfaceView2);

		start();
	}

	private void start() {
	}

	/**
	 * Starts at 1 because Camera.open() in surfaceCreated opens the first back-facing camera.
	 */
	private int cameraPosition = 1;// 0代表前置摄像头， 1代表后置摄像头

	/**
	 * Scans the cameras for the first one facing the other way from cameraPosition. It stops and
	 * releases the current camera before opening that one, binds it to the same holder with
	 * 90-degree rotation, and restarts the preview. If no camera has that facing, the loop ends
	 * and nothing changes. It relies on mCamera having been opened by surfaceCreated.
	 */
	View.OnClickListener btn_toggle_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int cameraCount = Camera.getNumberOfCameras();
			for (int i = 0; i < cameraCount; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraPosition == 1) {
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						mCamera.stopPreview();// 停掉原来摄像头的预览
						mCamera.release();// 释放资源
						mCamera = null;// 取消原来摄像头
						mCamera = Camera.open(i);// 打开当前选中的摄像头
						try {
							mCamera.setPreviewDisplay(mHolder);
							mCamera.setDisplayOrientation(90);// 控制图像的正确显示方向
						} catch (IOException e) {
							e.printStackTrace();
						}
						mCamera.startPreview();// 重新打开预览图
						cameraPosition = 0;
						break;
					}
				} else {
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						mCamera.stopPreview();// 停掉原来摄像头的预览
						mCamera.release();// 释放资源
						mCamera = null;// 取消原来摄像头
						mCamera = Camera.open(i);// 打开当前选中的摄像头
						try {
							mCamera.setPreviewDisplay(mHolder);
							mCamera.setDisplayOrientation(90);// 控制图像的正确显示方向
						} catch (IOException e) {
							e.printStackTrace();
						}
						mCamera.startPreview();// 重新打开预览图
						cameraPosition = 1;
						break;
					}
				}
			}
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Makes the surface square, with its side equal to its current width, to match the 720x720
		// preview size that surfaceChanged sets where the camera offers it.
		int w = mSurfaceView.getWidth();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,
				w);
		mSurfaceView.setLayoutParams(params);
		// If binding to the holder fails, the camera is released and left null, which
		// surfaceChanged and surfaceDestroyed check for.
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// No camera could be opened in surfaceCreated.
		if (mCamera == null) return;
		Camera.Parameters parameters = mCamera.getParameters();
		// 设置PreviewSize和PictureSize: 720x720 only where the camera offers it, since setParameters
		// refuses a size the camera lacks.
		Camera.Size square = mCamera.new Size(720, 720);
		parameters.setPictureFormat(ImageFormat.JPEG);
		if (parameters.getSupportedPreviewSizes().contains(square)) parameters.setPreviewSize(720, 720);
		if (parameters.getSupportedPictureSizes().contains(square)) parameters.setPictureSize(720, 720);
		// Rotation and parameters are applied before startPreview so the first frames already use
		// them.
		mCamera.setDisplayOrientation(90);
		mCamera.setParameters(parameters);
		mCamera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Nothing to release if opening or binding the camera failed earlier.
		if (mCamera == null) return;
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}
}
