/*
 * Builds a confirmation dialog whose title and message are stored in the fragment's arguments
 * bundle, while the positive-button listener is kept in a plain field set by newInstance.
 * onCreateDialog reads both back to make the dialog; the negative button gets no listener, so it
 * only dismisses.
 */
package com.drarorel.hebeifarm.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * 确认对话框:标题、内容,"确定"调用listener,"取消"关闭
 */
public class BaseDialogFragment extends DialogFragment {
	DialogInterface.OnClickListener listener;

	public static BaseDialogFragment newInstance(String title, String message,
			DialogInterface.OnClickListener listener) {
		BaseDialogFragment frag = new BaseDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		frag.setArguments(args);
		frag.listener = listener;
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton("确定", listener)
				.setNegativeButton("取消", null).create();
	}
}
