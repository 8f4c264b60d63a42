/*
 * Collects a feedback message, its type and optional contact details and posts them as JSON to the
 * feedback API. onCreate binds the form and wires the submit button; the click handler validates
 * the input, builds the body and queues a Volley request on the application's queue, and the
 * response callback tells the user only about success.
 */
package com.drarorel.hebeifarm.controller.more;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.BaseActivity;

import net.cnki.common.util.CnkiDate;
import net.cnki.common.util.CnkiLog;
import net.cnki.common.util.CnkiString;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
	RadioGroup rg_flag;
	EditText txt_contact;
	EditText txt_content;
	Button btn_submit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	TAG = "More_FeedbackActivity";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_feedback);

        rg_flag = (RadioGroup) findViewById(R.id.rg_flag);
        txt_contact = (EditText) findViewById(R.id.txt_contact);
        txt_content = (EditText) findViewById(R.id.txt_content);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(btn_submit_click);
    }

    View.OnClickListener btn_submit_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both fields are trimmed, so input of only spaces counts as empty and blocks
			// submission; contact may stay empty.
			String content = txt_content.getText().toString().trim();
			String contact = txt_contact.getText().toString().trim();
			if (CnkiString.isEmpty(content)){
				ToastS("请输入反馈内容");
			} else {
				String url = Config.API_FEEDBACK_SAVE;
				JSONObject post = new JSONObject();
				try{
					// The feedback type sent is the label text of the checked radio button, not
					// its id.
					RadioButton selected_rbtn = (RadioButton) findViewById(rg_flag.getCheckedRadioButtonId());
					String type = selected_rbtn.getText().toString();
					post.put("type", type);
					post.put("content", content);
					post.put("contact", contact);
					// The body also carries the logged-in user id from the application and the
					// current time string from CnkiDate.
					post.put("userid", app.UID);
					post.put("fbtime", CnkiDate.getString());
				} catch (Exception ex) {
					CnkiLog.e(TAG,ex.getMessage());
				}
				// Post the feedback and request a JSON response from the provided URL.
				JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, post,
	                    new Response.Listener<JSONObject>() {
	                        @Override
	                        public void onResponse(JSONObject rsp) {
	                            try{
	                            	boolean ret = rsp.getBoolean("ret");
	                            	// The server signals success with a boolean "ret"; on false
	                            	// its "msg" is logged but the user sees nothing, and transport
	                            	// failures go to the inherited rspFailed listener.
	                            	if (ret == true){
	                            		ToastL("发送成功,感谢您的反馈");
	                            	} else {
	                            		String msg = "发生错误:" + rsp.getString("msg");
	                            		CnkiLog.v(TAG,msg);
	                            	}
	                            }catch (JSONException e){
									String msg = "解析响应内容发生JSON异常:" + e.getMessage();
									CnkiLog.e(TAG,msg);
								}
	                        }
	                    }, rspFailed);
	            // Add the request to the RequestQueue.
				app.addToRequestQueue(req);
			}
		}
	};


}
