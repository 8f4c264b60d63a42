/*
 * Shows the work-management home screen as a grid of five module cells built from two parallel
 * arrays, one of icons and one of label/type pairs. onViewCreated fills the grid through
 * IndexAdapter. The click listener first requires a logged-in user on FarmApp, and without one it
 * offers a dialog that leads to LoginActivity. Otherwise it opens BriefActivity with a numeric
 * type, or an activity named by a class suffix.
 */
package com.drarorel.hebeifarm.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.drarorel.hebeifarm.FarmApp;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.adapters.IndexAdapter;
import com.drarorel.hebeifarm.widget.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.cnki.common.util.CnkiLog;

public class FragmentWork extends Fragment {
  GridView gv_modules;
  Context cxt;
  String m_tag = "FragmentWork";
  
  /**
   * arr_ic and arr_txt are parallel: entry i of each makes grid cell i. The loop in onViewCreated
   * needs arr_txt to have at least as many rows as arr_ic, and the click handler reads arr_txt by
   * grid position.
   */
  Integer[] arr_ic = { R.drawable.ic_tztg, R.drawable.ic_njzd, R.drawable.ic_nqsb, R.drawable.ic_hbzj, R.drawable.ic_yjfk};
  // 每个item内层的txt/type
  String[][] arr_txt = { { "通知通告", "10" }, { "工作日志", "14" }, { "信息上报", "4" }, { "汇报总结", "11" }, { "意见反馈", ".more.FeedbackActivity" } };
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    CnkiLog.v(m_tag, "onCreateView");
    return inflater.inflate(R.layout.fragment_grid, container, false);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    CnkiLog.v(m_tag, "onViewCreated");
    // cxt is assigned only here, so the click listener and doPositiveClick rely on onViewCreated
    // having already run.
    cxt = getActivity();

    ((Header)view.findViewById(R.id.pnl_header)).setTitle("工作管理");
    Header.hideView(view, new int[] { R.id.btn_back });
    gv_modules = (GridView) view.findViewById(R.id.gv_modules);
    gv_modules.setOnItemClickListener(gv_modules_item_click);

    // Each map holds the icon resource under "ic", the label under "txt" and the type or class
    // suffix under "tag". These are the keys handed to IndexAdapter.
    List<HashMap<String, Object>> imagelist = new ArrayList<HashMap<String, Object>>();
    for (int i = 0; i < arr_ic.length; i++) {
      HashMap<String, Object> item = new HashMap<String, Object>();
      item.put("ic", arr_ic[i]);
      item.put("txt", arr_txt[i][0]);
      item.put("tag", arr_txt[i][1]);
      imagelist.add(item);
    }

    gv_modules.setAdapter(new IndexAdapter(cxt, imagelist, true));
  }

  //子项点击触发
  AdapterView.OnItemClickListener gv_modules_item_click = new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
      FarmApp app = FarmApp.getInstance();
      // Without a logged-in user the click only shows the login prompt. The module is not opened
      // and has to be tapped again after logging in.
      if (app.User == null) {
        DialogFragment dialog = BaseDialogFragment.newInstance("请先登录", "", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            doPositiveClick(getTag());
          }
        });
        dialog.show(getChildFragmentManager(), "login");
        return;
      }
      
      String tag = view.getTag().toString();
      Intent intent = new Intent();
      String className = "com.drarorel.hebeifarm.controller";
      // Tags shorter than 3 characters are numeric types shown by BriefActivity, e.g. "10" opens
      // it with type=10 and type_name 通知通告. Longer tags are a class suffix starting with '.', e.g.
      // ".more.FeedbackActivity" gives com.drarorel.hebeifarm.controller.more.FeedbackActivity.
      if (tag.length() < 3) {
        className += ".BriefActivity";
        intent.putExtra("type", tag);// type=10
        intent.putExtra("type_name", arr_txt[pos][0]);// type_name=通知通告
      } else {
        className += tag;
      }

      // startActivity throws ActivityNotFoundException if the class name built above is not an
      // activity declared by the app.
      intent.setClassName(cxt, className);
      startActivity(intent);
    }
  };

  //对话框
  protected void doPositiveClick(String tag) {
    // Started from the fragment with request code 0, so any result is delivered to this fragment's
    // onActivityResult rather than straight to the activity's.
    Intent intent = new Intent(cxt, LoginActivity.class);
    startActivityForResult(intent, 0);
  }

}
