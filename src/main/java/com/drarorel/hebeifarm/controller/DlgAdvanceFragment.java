/*
 * Builds an AlertDialog around the dialog_advance layout with a confirm button and a cancel
 * button; the inflated view is kept in body so its fields stay reachable after creation, and both
 * buttons close the dialog as AlertDialog does by default.
 */
package com.drarorel.hebeifarm.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.drarorel.hebeifarm.R;

public class DlgAdvanceFragment extends DialogFragment {	
	View body = null;
		@Override
	  public Dialog onCreateDialog(Bundle savedInstanceState) {
	      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());	  
	      body =  getActivity().getLayoutInflater().inflate(R.layout.dialog_advance, null);      
	      builder.setView(body)
	      .setPositiveButton("确定",new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int id) {	            
	            	}
	      	}	      
	      )
          .setNegativeButton("取消", null);
	      
	      return builder.create();
	  }
}
