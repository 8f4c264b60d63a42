/*
 * Shows a paged list of items of one type, chosen by the type and type_name extras. It hands a
 * ListFragment its API url, the keys to show, the view ids to fill and a row layout. onCreate
 * picks those values per type and decides which of the add, nav and track buttons appear. A tap
 * opens a detail or topic screen, or for type 9 a web link, and a navigation pick coming back from
 * CLSActivity makes the fragment reload with a navi filter appended to the url.
 */
package com.drarorel.hebeifarm.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.browser.CLSActivity;
import com.drarorel.hebeifarm.controller.consult.TopicActivity;
import com.drarorel.hebeifarm.controller.instruct.TrackActivity;
import com.drarorel.hebeifarm.widget.Header;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.Serializable;
import java.util.HashMap;

import net.cnki.common.util.CnkiLog;

public class BriefActivity extends BaseActivity {
    boolean readdb = false;
    String mType = "";
    /**
     * This initial value is built while mType is still empty; onCreate replaces it once the type
     * is known.
     */
    String url = Config.API_INFO_LIST + "?pageIndex=%s&Type=" + mType;
    /**
     * fields has one more key than to has views. The trailing id key has no view of its own and is
     * read from the item on tap.
     */
    String[] fields = new String[]{"title", "SubjectName", "username", "unit", "dt","id"};
    int[] to = new int[]{R.id.lbl_title, R.id.lbl_naviname, R.id.lbl_author, R.id.lbl_org, R.id.lbl_date};
    int res_list_item = R.layout.item_basic_list;
    String type_name = "";
    Button btn_nav;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = "BriefActivity";
        CnkiLog.v(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brief);
        // The launching intent must carry type and type_name extras. Without extras getExtras
        // returns null and the next line throws.
        Bundle args = getIntent().getExtras();
        type_name = args.getString("type_name");
        Header h = (Header) findViewById(R.id.pnl_header);
        h.setTitle(type_name);
        btn_nav = (Button) findViewById(R.id.btn_nav);

        mType = args.getString("type");
        // The %s stays in place for the page index, and userid is appended for every type except
        // those that replace url below.
        url = Config.API_INFO_LIST + "?pageIndex=%s&Type=" + mType + "&userid=" + app.UID;

        // Each branch overrides the defaults for one type code. A type that matches none keeps the
        // default fields, layout and buttons.
        if (mType.equals("10")) {
            findViewById(R.id.btn_add).setVisibility(View.GONE);
            btn_nav.setVisibility(View.GONE);
        }
        else if(mType.equals("4")) {

            btn_nav.setVisibility(View.GONE);
        }
        else if(mType.equals("6") || mType.equals("9")) {
            // Only two views (or one, for type 9) are filled here, yet level stays in fields so
            // the type 9 tap handler can read it.
            fields = new String[]{"title", "level", "id"};
            to = new int[]{R.id.lbl_title, R.id.lbl_region};
            res_list_item = R.layout.item_basic_list_2;
            btn_nav.setVisibility(View.GONE);
        }
        else if(mType.equals("1")) {
            // Replaces the url built above in full, so the Type and userid parameters from it are
            // not sent.
            url = Config.API_BBS;
            fields = new String[]{"title", "SubjectName","ScholarName", "fbtime", "ReplyCount", "BCount", "guid"};
            to = new int[]{R.id.lbl_title, R.id.lbl_naviname, R.id.lbl_author, R.id.lbl_date,R.id.lbl_reply, R.id.lbl_click};
            res_list_item = R.layout.item_bbs_list;
        }
        else if(mType.equals("14")) {
            fields = new String[]{"serviceTime", "title", "longitude","latitude", "level", "id"};
            to = new int[]{R.id.lbl_date, R.id.lbl_summary};
            res_list_item = R.layout.item_instruct_list;
            btn_nav.setVisibility(View.GONE);
            Button btn_track = (Button)findViewById(R.id.btn_track);
            btn_track.setVisibility(View.VISIBLE);
            // Reads the items list_frag has loaded at click time; list_frag exists because
            // SetListFragment runs before onCreate returns.
            btn_track.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent it = new Intent(BriefActivity.this, TrackActivity.class);
                    it.putExtra("items", (Serializable) list_frag.getItems());
                    startActivity(it);
                }
            });
        }
        else if(mType.equals("consult")) {
            // Passing the literal %s as the second argument keeps a page-index placeholder in the
            // url after the user id is filled in.
            url = String.format(Config.API_CONSULT, app.UID,"%s");
            findViewById(R.id.btn_add).setVisibility(View.GONE);
            btn_nav.setVisibility(View.GONE);
            fields = new String[]{"username", "expertname","date","guid"};
            to = new int[]{R.id.lbl_username, R.id.lbl_expertname,R.id.lbl_date};
            res_list_item = R.layout.item_consult_list;

        }

        // Runs after the branch above, so type 9 takes its fields and layout from the 6/9 branch
        // but fills only the title.
        if(mType.equals("9")) {
            to = new int[]{R.id.lbl_title};
        }
        btn_nav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), CLSActivity.class);
                // Request code 2. onActivityResult ignores request codes and acts on the result
                // code alone.
                startActivityForResult(intent, 2);
            }
        });
        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Default target for new items. Types 14 and consult open their own screens, each
                // still given type and type_name.
                Intent it = new Intent(BriefActivity.this,NewActivity.class);
                if(mType.equals("14")) {
                    it = new Intent(BriefActivity.this, com.drarorel.hebeifarm.controller.instruct.DetailActivity.class);
                }else if(mType.equals("consult")) {
                    it = new Intent(BriefActivity.this, com.drarorel.hebeifarm.controller.consult.NewActivity.class);
                }
                it.putExtra("type", mType);
                it.putExtra("type_name", type_name);
                startActivityForResult(it, 100);
            }
        });
        SetListFragment();
    }

    ListFragment list_frag;

    protected void SetListFragment() {
        Bundle args = new Bundle();
        int res_layout = R.layout.fragment_list;
        // The DB branch passes a query and a loader id, and the web branch passes the url and HTTP
        // method. Both share the keys below.
        args.putInt("res_layout", res_layout);
            int web_method = Request.Method.GET;
        if (readdb) {
            String sql = "select name,unit,dt,_id from info where type= order by _id asc";
            fields = new String[]{"title", "username", "unit", "dt"};
            args.putString("init_db", "1");
            args.putString("sql", sql);
            args.putInt("loaderid", 0);
        } else {
            args.putString("init_web", "1");
            args.putString("api_url", url);
            args.putInt("web_method", web_method);
        }
            args.putStringArray("fields", fields);
            args.putIntArray("to", to);
            args.putInt("res_list_item", res_list_item);
            // Pages of 20 rows, with pull-to-refresh at both ends of the list.
            args.putInt("pagesize", 20);
            args.putString("mode_pull2refresh", PullToRefreshBase.Mode.BOTH.name());

        list_frag = new ListFragment();
        list_frag.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().add(R.id.container, list_frag, null).commit();
        CnkiLog.v(TAG,"Transactions.Commit");
        // Rows of type 6 open nothing on tap.
        if (!mType.equals("6")) {
            list_frag.setOnItemClickListener(onItemClickListener);
        }
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            if(mType.equals("9")) {
                String lv = (String) ((HashMap) adapterView.getAdapter().getItem(pos)).get("level");
                if (lv.length() > 0) {
                    if (!lv.startsWith("http://") && !lv.startsWith("https://")) {
                        lv = "http://" + lv;
                    }
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lv)));
                }
            }
            else {
                // Default case: the id key is parsed as a long into the id extra for
                // DetailActivity.
                String f_id = "id";
                Intent it = new Intent(BriefActivity.this, DetailActivity.class);
                if (mType.equals("14")) {
                    it = new Intent(BriefActivity.this, com.drarorel.hebeifarm.controller.instruct.DetailActivity.class);
                }
                else if (mType.equals("consult") ) {
                    it = new Intent(BriefActivity.this, TopicActivity.class);
                    f_id = "guid";
                    // This extra carries the adapter's row id. In web mode the intent is rebuilt
                    // below, and the guid from the entry is used instead.
                    it.putExtra("guid", id);
                }
                else if (mType.equals("bbs") || mType.equals("1")) {
                    it = new Intent(BriefActivity.this, com.drarorel.hebeifarm.controller.bbs.TopicActivity.class);
                    f_id = "guid";
                    it.putExtra("guid", id);
                }

                if (!readdb) {
                    if(mType.equals("consult") || mType.equals("bbs") || mType.equals("1")) {
                        f_id = "guid";
                    }

                    HashMap<String, Object> entry = (HashMap<String, Object>) adapterView.getAdapter().getItem(pos);
                    String _id = (String) entry.get(f_id);
                    if (mType.equals("consult")) {
                        it = new Intent(BriefActivity.this, TopicActivity.class);
                        it.putExtra("guid", _id);
                    }else if (mType.equals("bbs") || mType.equals("1")) {
                        it = new Intent(BriefActivity.this, com.drarorel.hebeifarm.controller.bbs.TopicActivity.class);
                        it.putExtra("guid", _id);
                        // The title is read from the tapped row's label, so the topic screen gets
                        // the text as shown.
                        CharSequence topic_title = ((TextView)view.findViewById(R.id.lbl_title)).getText();
                        it.putExtra("topic_title", topic_title);
                    } else {
                        // Long.parseLong throws NumberFormatException when the value is missing or
                        // not a whole number; for example, 12 parses but 12a does not.
                        it.putExtra("id", Long.parseLong(_id));
                    }
                }
                startActivity(it);
            }
        }
    };



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CnkiLog.v(TAG,"onActivityResult:"+resultCode);
        // 300: a navigation code and name were picked
        if (resultCode == Config.ResultCode.NAV_SELECTED) {
            // c carries the picked navigation code and n its display name. The button keeps the
            // code in its tag.
            String navi_code = data.getStringExtra("c");
            String navi_name = data.getStringExtra("n");
            btn_nav.setText(navi_name);
            btn_nav.setTag(navi_code);
            // Appends to the unchanged base url, so filters don't pile up: picking code A and then
            // B requests url&navi=B, not both.
            list_frag.ReRequest(url + "&navi=" + navi_code);
        }


    }
}
