/*
 * Loads one JSON object from url with a GET that carries the user's id in a token header, then
 * hands it to BindDetail, which subclasses override to fill their views. Subclasses set url before
 * calling LoadDetail.
 */
package com.drarorel.hebeifarm.controller;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import net.cnki.common.util.CnkiLog;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseDetailActivity extends BaseActivity {
    protected String url = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG="BaseDetailActivity";
        super.onCreate(savedInstanceState);
    }
    /**
     * Any exception BindDetail throws is caught and logged, so a bad field does not end the
     * activity.
     */
    Response.Listener<JSONObject> rspOK = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject rsp) {
            Log.d("info", rsp.toString());
            try {
                if(rsp!=null) {
                    BindDetail(rsp);
                }
            } catch (Exception e) {
                CnkiLog.e(TAG, e.getMessage());
            }
        }
    };
    protected void LoadDetail() {
        try {
            // A null body makes this a GET request.
            JsonObjectRequest req = new JsonObjectRequest(url,null, rspOK, rspFailed) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String,String> header = new HashMap<String,String>();
                    header.put("token",app.UID);
                    return header;
                }
            };
            app.addToRequestQueue(req);
        }
        catch(Exception e) {
            CnkiLog.e(TAG, e.getMessage());
        }
    }
    /**
     * Empty by default, so a subclass that does not override it loads data and shows nothing.
     */
    protected void BindDetail(JSONObject rsp) throws JSONException {

    }
}
