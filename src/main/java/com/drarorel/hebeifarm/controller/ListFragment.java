/*
 * Shows a pull-to-refresh list fed from one of two sources, chosen by the argument bundle: a paged
 * SQLite query run through a cursor loader, or paged JSON fetched over HTTP with Volley. On the
 * database path, BootQuery resets to page 0 and restarts the loader, onCreateLoader widens the SQL
 * limit by one page per load, and onLoadFinished compares row counts to move on or stop. On the
 * web path, BootRequest clears the shared items list, Request fills in the page number and sends
 * the call, and rspOK or rspOK_Y append rows and advance mWebPageIndex. Both Init variants read
 * the list view and cxt found in onViewCreated, so they must run after it.
 */
package com.drarorel.hebeifarm.controller;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drarorel.hebeifarm.FarmApp;
import com.drarorel.hebeifarm.FarmDBHelper;
import com.drarorel.hebeifarm.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.cnki.common.loader.SQLiteCursorLoader;
import net.cnki.common.util.CnkiLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 列表/表格Fragment
 * 
 */
public class ListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * pnl_loading is shown while a first load is pending; every load and response callback hides it
   * again.
   */
  LinearLayout pnl_loading;
  ProgressBar progressBar;
  TextView lbl_msg;

  PullToRefreshListView lv_pull2refresh;

  // 初始化参数
  Bundle args;

  Context cxt;
  /**
   * A nonzero res_layout set before onCreateView is kept, and the argument bundle is then not
   * read.
   */
  protected int res_layout;
  /**
   * listitem_click is handed to the list only inside Init, so setOnItemClickListener must be
   * called before Init to take effect.
   */
  protected AdapterView.OnItemClickListener listitem_click;
  OnActivityCreatedListener onActivityCreatedListener = null;

  // ---------------------------------读数据库
  String sql_raw;
  private SimpleCursorAdapter mSimpleCursorAdapter = null;
  /**
   * A page size of 0 or less turns paging off in onCreateLoader, and the whole query is loaded at
   * once.
   */
  int mPageSize = 20;
  /**
   * mPageIndex counts pages already shown. onLoadFinished advances it only when the new cursor has
   * more rows than the old one.
   */
  int mPageIndex = 0;//页面尺寸、页序号
  SQLiteOpenHelper dbhelper = null;
  LoaderManager loaderManager = null;
  int mLoaderId;

  // ---------------------------------发网络请求
  protected FarmApp app;
  String m_tag = "ListFragment";
  String api_url;
  String[] fields;
  /**
   * On the non-YPT path req_data is the request body. It keeps PageIndex and any merged keys from
   * one request to the next.
   */
  JSONObject req_data = new JSONObject();
  boolean isYPT = false;
  int httpMethod = Request.Method.GET;
  /**
   * setAdapter can replace this before the web Init, which builds a SimpleAdapter only when no
   * adapter has been set.
   */
  private BaseAdapter mSimpleAdapter = null;
  private List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
  /**
   * mWebPageIndex is the next page to fetch. It is reset to 0 by BootRequest and rises by one only
   * after a response that added rows.
   */
  int mWebPageIndex = 0;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    app = FarmApp.getInstance();
    CnkiLog.v(m_tag, "onCreateView");
    // 读一次就够了
    if (res_layout == 0) {
      args = getArguments();
      res_layout = args.getInt("res_layout");
    }
    
    return inflater.inflate(res_layout, container, false);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    CnkiLog.v(m_tag, "onViewCreated");
    cxt = getActivity();

    // 初始化控件
    pnl_loading = (LinearLayout) view.findViewById(R.id.pnl_loading);
    progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    lbl_msg = (TextView) view.findViewById(R.id.lbl_msg);
    lbl_msg.setText("正在检索");

    lv_pull2refresh = (PullToRefreshListView) view.findViewById(R.id.lv_pull2refresh);

    // A non-null "init_db" string selects the SQLite path, and otherwise "init_web" selects the
    // HTTP path; with neither key nothing is loaded.
    if (args.getString("init_db") != null) {
      dbhelper = new FarmDBHelper(cxt);
      // "mode_pull2refresh" must hold the exact name of a Mode constant, such as BOTH, because
      // Mode.valueOf rejects anything else.
      Init(
          dbhelper, 
          args.getString("sql"),
          args.getStringArray("fields"),
          args.getIntArray("to"),
          args.getInt("res_list_item"),
          args.getInt("pagesize"),
          Mode.valueOf(args.getString("mode_pull2refresh")));
      
      BootQuery(args.getInt("loaderid"));
      
    } else if (args.getString("init_web") != null) {
      Init(
          args.getString("api_url"),
          args.getStringArray("fields"),
          args.getIntArray("to"),
          args.getInt("res_list_item"),
          args.getInt("pagesize"),
          Mode.valueOf(args.getString("mode_pull2refresh")),
          args.getInt("web_method"),
          args.getBoolean("isYPT"));

      // A "req_data" string that is not valid JSON is only logged. post then stays null, so
      // BootRequest keeps the current req_data.
      JSONObject post = null;
      if (args.containsKey("req_data")) {
        try {
          post = new JSONObject(args.getString("req_data"));
        } catch (Exception e) {
          CnkiLog.e(m_tag, e.getMessage());
        }
      }
      BootRequest(post);
    }//end of init_web
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // The listener is called before super.onActivityCreated.
    if (onActivityCreatedListener != null) {
      onActivityCreatedListener.onActivityCreated();
    }
    CnkiLog.v(m_tag, "onActivityCreated");
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onAttach(Activity activity) {
    CnkiLog.v(m_tag, "onAttach");
    super.onAttach(activity);
  }

  // ---------------------------------读数据库

  public void Init(SQLiteOpenHelper dbhelper, String sql, String[] fields, int[] to, int res_list_item, int pagesize, Mode mode_pull2refresh) {
    CnkiLog.v(m_tag, "Init_ReadDB");
    this.dbhelper = dbhelper;
    sql_raw = sql;
    mPageSize = pagesize;
    // The adapter starts with no cursor; rows appear once onLoadFinished swaps a cursor in.
    mSimpleCursorAdapter = new SimpleCursorAdapter(cxt, res_list_item, null, fields, to, 0);
    lv_pull2refresh.setMode(mode_pull2refresh);
    lv_pull2refresh.setAdapter(mSimpleCursorAdapter);
    lv_pull2refresh.setOnItemClickListener(listitem_click);

    lv_pull2refresh.setOnRefreshListener(new OnRefreshListener2<ListView>() {
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // BootQuery starts over from the first page.
        BootQuery(mLoaderId);//刷新
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        Query();//加载
      }
    });
  }
  
  //跳转另一查询  
  public void ReSearch(String newsql, int loader_id) {
    // Replaces the SQL and starts again from page 0, under the given loader id.
    sql_raw = newsql;
    BootQuery(loader_id);
  }

  // 从头开始新的查询
  public void BootQuery(int loader_id) {
    mLoaderId = loader_id;
    lbl_msg.setVisibility(View.GONE);
    // LoaderCallbacks
    if (loaderManager == null) {
      // The loader manager belongs to the activity. It is fetched once and reused for later
      // queries.
      loaderManager = getActivity().getSupportLoaderManager();
    }
    pnl_loading.setVisibility(View.VISIBLE);
    // The first page is loaded into an empty list, so its rows count as new ones.
    mPageIndex = 0;
    // changeCursor(null) closes the old cursor and empties the adapter, so onLoadFinished sees an
    // old count of 0.
    mSimpleCursorAdapter.changeCursor(null);
    Query();
  }

  // 下拉刷新时调用此方法
  private void Query() {
    // restartLoader drops any load under this id and calls onCreateLoader again, which builds the
    // SQL from the current mPageIndex. Each load therefore re-reads every row from row 0.
    loaderManager.restartLoader(mLoaderId, null, this);
  }

  // ---------------------------------发网络请求

  // web_method默认为GET方法
  public void Init(String api_url, String[] fields, int[] to, int res_list_item, int pagesize, Mode mode_pull2refresh) {
    // Uses GET with isYPT false.
    Init(api_url, fields, to, res_list_item, pagesize, mode_pull2refresh, Request.Method.GET);
  }

  public void Init(String api_url, String[] fields, int[] to, int res_list_item, int pagesize, Mode mode_pull2refresh, int web_method) {
    Init(api_url, fields, to, res_list_item, pagesize, mode_pull2refresh, web_method, false);
  }

  public void Init(String api_url, String[] fields, int[] to, int res_list_item, int pagesize, Mode mode_pull2refresh, int web_method, boolean isYPT) {
    CnkiLog.v(m_tag, "Init_WebRequest");
    mPageSize = pagesize;
    httpMethod = web_method;//get=0,post=1,put=2..
    this.api_url = api_url;
    this.fields = fields;
    this.isYPT = isYPT;
    
    // A later Init keeps the existing adapter and its items, even if fields or to differ.
    if (mSimpleAdapter == null) {
      mSimpleAdapter = new SimpleAdapter(cxt, items, res_list_item, fields, to);
    }
    lv_pull2refresh.setMode(mode_pull2refresh);
    lv_pull2refresh.setAdapter(mSimpleAdapter);
    lv_pull2refresh.setOnItemClickListener(listitem_click);

    lv_pull2refresh.setOnRefreshListener(new OnRefreshListener2<ListView>() {
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Passes the same req_data object, so the parameters are kept and only the page resets to
        // 0.
        BootRequest(req_data);//刷新
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Fetches the page at mWebPageIndex; on success its rows are appended below those already
        // shown.
        Request();//加载
      }
    });
  }

  //合并新参数后重新请求
  public void ReRequest(JSONObject post) throws JSONException {
    // Each value is stored through getString, so numbers and booleans become their string forms.
    // Keys absent from post keep their old values.
    Iterator<String> it = post.keys();
    while (it.hasNext()) {
      String k = it.next();
      req_data.put(k, post.getString(k));
    }

    BootRequest(req_data);
  }

  public void ReRequest(String newurl) {
    // The new URL may hold "pageIndex=%s", which Request fills in.
    api_url = newurl;
    BootRequest(req_data);
  }

  // 第一次上来、刷新时从第一页开始请求
  public void BootRequest(JSONObject req_data) {
    // A null argument keeps the current req_data; onViewCreated passes null when no usable
    // "req_data" was given.
    if (req_data != null) {
      this.req_data = req_data;//只要传了就更新
    }
    // Starts over at page 0. The list is told of the cleared items at once, so a failed or empty
    // response leaves it in step with them.
    mWebPageIndex = 0;
    items.clear();
    mSimpleAdapter.notifyDataSetChanged();
    pnl_loading.setVisibility(View.VISIBLE);
    Request();
  }

  // 下拉刷新(或第一次进入此Fragment)时调用此方法
  public void Request() {
    // For example, "list?pageIndex=%s&size=20" with mWebPageIndex 2 becomes
    // "list?pageIndex=2&size=20". A URL without the placeholder is sent unchanged for every page.
    String url = api_url.replace("pageIndex=%s", "pageIndex=" + mWebPageIndex);
    CnkiLog.v(m_tag, "准备进行web请求");
    // The YPT path sends a JsonObjectRequest with a null request object, which Volley issues as
    // GET. It ignores httpMethod and req_data, and its replies go to rspOK_Y.
    if (isYPT){//only YPT
      JsonObjectRequest req = new JsonObjectRequest(url, null, rspOK_Y, rspFailed) {
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
          HashMap<String, String> params = new HashMap<String, String>();         
          // Both paths send app.UID in a "token" header.
          params.put("token", app.UID);
          return params;
        }
      };
      app.addToRequestQueue(req);      
    }else{
      try {
        // PageIndex is written into req_data itself, so it stays in the object that ReRequest
        // merges into and pull-down reuses.
        req_data.put("PageIndex", mWebPageIndex);
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
      
      JsonArrayRequest req = new JsonArrayRequest(url, rspOK, rspFailed) {
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
          HashMap<String, String> params = new HashMap<String, String>();         
          params.put("token", app.UID);
          return params;
        }

        @Override
        public byte[] getBody(){
          byte[] body = null;
          try{
            // The body is req_data's JSON text encoded as UTF-8, built when Volley asks for it.
            body = req_data.toString().getBytes("utf-8");
          } catch (Exception e) {
            e.printStackTrace();
          }
          return body;
        }
        
        @Override
        public int getMethod(){
          // Returns the method chosen in Init, such as Request.Method.POST, in place of
          // JsonArrayRequest's own GET.
          return httpMethod;
        }        
      };
      FarmApp.getInstance().addToRequestQueue(req);
    }
  }

  /**
   * Returns the live list, not a copy, so callers also see rows appended by later responses.
   */
  public List<HashMap<String, String>> getItems() {
    return items;
  }

  // ---------------------------------公用部分
  @Override
  public void onDestroy() {
    super.onDestroy();
    // dbhelper and loaderManager are set only by the database path. The loader belongs to the
    // activity, so it is destroyed with this fragment.
    if (loaderManager != null) {
      loaderManager.destroyLoader(mLoaderId);
    }
    if (dbhelper != null) {
      dbhelper.close();
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    CnkiLog.v(m_tag, "onCreateLoader");
    String sql = sql_raw;
    // 是否分页
    if (mPageSize > 0) {
      sql += " limit 0," + mPageSize * (mPageIndex + 1);
    }//0,20=>0,40

    return new SQLiteCursorLoader(cxt, dbhelper, sql, null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    lv_pull2refresh.onRefreshComplete();
    pnl_loading.setVisibility(View.GONE);
    CnkiLog.v(m_tag, "onLoadFinished");
    int count_old = 0;
    // The old count is read before changeCursor, because changeCursor closes the old cursor.
    Cursor cur_old = mSimpleCursorAdapter.getCursor();
    if (cur_old != null) {
      count_old = cur_old.getCount();
    }
    int count_new = cursor.getCount();

    mSimpleCursorAdapter.changeCursor(cursor);

    // If the reload grew, for example from 20 to 40 rows, the page advances. If old and new are
    // both empty, the no-data label shows. Otherwise the reload added nothing, for example 40 rows
    // again after 40, and paging stops.
    if (count_new > count_old) {
      mPageIndex++;// 下页
    } else if (count_old == 0) {
      lbl_msg.setText("未能检索到数据");
      lbl_msg.setVisibility(View.VISIBLE);
    } else {
      //不分页的话这句话会频繁出现~
      Toast.makeText(cxt, "已无更多数据", Toast.LENGTH_SHORT).show();
      // DISABLED turns off both pull-down and pull-up; only Init sets the mode again.
      lv_pull2refresh.setMode(Mode.DISABLED);//无更多时自动禁用
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Drops the cursor the loader is releasing, so the adapter no longer reads from it.
    mSimpleCursorAdapter.changeCursor(null);
  }

  // ---------------------------------事件处理

  // //--------------------公用事件
  public void setOnActivityCreatedListener(OnActivityCreatedListener onActivityCreatedListener) {
    this.onActivityCreatedListener = onActivityCreatedListener;
  }

  public PullToRefreshListView GetListView() {
    return lv_pull2refresh;
  }
  
  public void setOnItemClickListener(AdapterView.OnItemClickListener listitem_click) {
    this.listitem_click = listitem_click;
  }

  // //--------------------发Web请求

  // 替换网络数据列表所用的Adapter
  public void setAdapter(BaseAdapter pAdapter) {
    mSimpleAdapter = pAdapter;
  }

  // ---------------------------------事件
  // 视图被创建后
  public interface OnActivityCreatedListener {
    void onActivityCreated();
  }

  // ---------------------------------第三方接口 回调

  Response.Listener<JSONArray> rspOK = new Response.Listener<JSONArray>() {
    @Override
    public void onResponse(JSONArray rsp) {
      try {
        pnl_loading.setVisibility(View.GONE);
        
        // An empty array shows a message but leaves the pull mode on, so a later pull-up asks for
        // the same page again.
        int n = rsp.length();
        if (n > 0) {
          for (int i = 0; i < n; i++) {
            JSONObject obj = rsp.getJSONObject(i);
            HashMap<String, String> item = new HashMap<String, String>();
            // Each item keeps only the keys listed in fields, the same keys the SimpleAdapter maps
            // to views.
            for (String f : fields) {
              // A missing field is blanked. A JSON null comes back as "null" and is blanked too.
              String val = obj.optString(f).trim();
              if(val.equals("null")){
                val = "";
              }
              
              item.put(f, val);
            }
            items.add(item);
          } // end of foreach

          mSimpleAdapter.notifyDataSetChanged();// 刷新
          lv_pull2refresh.onRefreshComplete();// 协调状态
          mWebPageIndex++;// 页序号递增
        } else {
          String msg = "已无更多数据"; 
          // An empty items list after BootRequest means nothing was found. Otherwise the earlier
          // pages stay and only "no more" is shown.
          if(items.size()==0){
            msg = "未能检索到数据"; 
          }
          Toast.makeText(cxt, msg, Toast.LENGTH_SHORT).show();
          lv_pull2refresh.onRefreshComplete();
        }
      } catch (Exception e) {
        CnkiLog.e(m_tag, e.getMessage());
      }
    }
  };
  
  //only YPT
  Response.Listener<JSONObject> rspOK_Y = new Response.Listener<JSONObject>() {
    @Override
    public void onResponse(JSONObject rsp) {
      try {
        JSONObject obj = rsp.getJSONObject("list");
        // Rows are added only when "list" has ret true and count above 0. count is the server's
        // own figure, while the rows come from "rows". A reply without "list" throws and is caught
        // below.
        if (obj != null && obj.getBoolean("ret") && obj.getInt("count") > 0) {
          JSONArray rows = obj.getJSONArray("rows");
          int n = rows.length();
          for (int i = 0; i < n; i++) {
            JSONObject row = rows.getJSONObject(i);
            HashMap<String, String> item = new HashMap<String, String>();
            for (String f : fields) {
              // Unlike rspOK, "null" values are kept as they are. A missing field is blanked.
              item.put(f, row.optString(f).trim());
            }
            
            items.add(item);// 注意items作为mSimpleAdapter的数据源，mSimpleAdapter是引用类型，所以只要items添加数据了就不用重新SetAdapter了
          }// end of foreach

          mSimpleAdapter.notifyDataSetChanged();// 刷新
          lv_pull2refresh.onRefreshComplete();// 协调状态
          mWebPageIndex++;// 页序号递增
        } else {
          // The top-level "msg" is shown only when present and not JSON null.
          if (!rsp.isNull("msg")) {
            String msg = rsp.getString("msg");
            CnkiLog.e(m_tag, msg);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
          }
          lv_pull2refresh.onRefreshComplete();
        }
        pnl_loading.setVisibility(View.GONE);
      } catch (Exception e) {
        pnl_loading.setVisibility(View.GONE);
        CnkiLog.e(m_tag, e.getMessage());
      }
    }
  };

  Response.ErrorListener rspFailed = new Response.ErrorListener() {
    @Override
    public void onErrorResponse(VolleyError error) {
      // The error body is decoded with the platform default charset. Failures are only logged, and
      // items and mWebPageIndex are left unchanged, so the next pull asks for the same page again.
      String rsp = "";
      if (error.networkResponse != null && error.networkResponse.data != null) {
        rsp = new String(error.networkResponse.data);
      }
      String log = "发生错误:" + error.getMessage() + rsp;
      pnl_loading.setVisibility(View.GONE);
      lv_pull2refresh.onRefreshComplete();
      CnkiLog.e(m_tag, log);
    }
  };
}
