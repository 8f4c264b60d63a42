/*
 * Shows one information record: onCreate reads the "id" extra, sets the inherited url and calls
 * LoadDetail, and the BindDetail override fills the header labels and renders the body as HTML in
 * a WebView. Image tags in the record are rewritten by appendImages, which points each one at a
 * cached PNG or at a placeholder and queues a download through webimg_save. A finished download is
 * written to app.FilesDir, recorded through FarmDAL, and announced to the page by calling its
 * img_saved function. The JsBridge object, exposed to page script as "detail", opens ImageActivity
 * for a tapped image.
 */
package com.drarorel.hebeifarm.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.FarmDAL;
import com.drarorel.hebeifarm.FarmDBHelper;
import com.drarorel.hebeifarm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cnki.common.util.CnkiADO;
import net.cnki.common.util.CnkiIO;
import net.cnki.common.util.CnkiLog;
import net.cnki.common.util.CnkiString;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends BaseDetailActivity {	
	TextView lbl_title;
	TextView lbl_author;
	TextView lbl_catalog;
	TextView lbl_org;
	TextView lbl_region;
	WebView web_detail;
	long id;
	/**
	 * Chooses the source in onCreate: false requests the record from the API, true queries the
	 * local info table instead.
	 */
	boolean readdb = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = "DetailActivity";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        lbl_title = (TextView)findViewById(R.id.lbl_title);
        lbl_author = (TextView)findViewById(R.id.lbl_author);
        lbl_catalog = (TextView)findViewById(R.id.lbl_catalog);
        lbl_org = (TextView)findViewById(R.id.lbl_org);
        lbl_region = (TextView)findViewById(R.id.lbl_region); 
        web_detail = (WebView)findViewById(R.id.web_detail);       
        // Script must be on both for the page's calls into JsBridge and for the img_saved calls
        // made after each download.
        web_detail.getSettings().setJavaScriptEnabled(true);
        web_detail.addJavascriptInterface(new JsBridge(), "detail");
        
        Bundle extras = this.getIntent().getExtras();
        // A missing "id" key comes back as 0, so nothing is loaded for an id of 0 or below.
        id = extras.getLong("id");
        if (id > 0) {
        	if (readdb) {
        		FarmDBHelper db = new FarmDBHelper(this);
            	CnkiADO ado = new CnkiADO(db);
            	ado.getRow("select * from info where _id=" + id);	
        	} else {
        		url = Config.API_INFO_DETAIL + id;
        		LoadDetail();
        	}
        }
    }
    
    @Override
    protected void BindDetail(JSONObject entity) throws JSONException {    	
    	lbl_title.setText(entity.getString("title"));
    	lbl_author.setText(entity.getString("username"));
    	lbl_catalog.setText(entity.getString("SubjectName"));
    	lbl_org.setText(entity.getString("unit"));    	
    	
    	String body = entity.getString("content");
    	body = "<div class='divBody'>" + body + "</div>";
    	//检查图片
    	String images = entity.getString("images");
    	// org.json returns the text "null" for a JSON null, so that value is treated as having no
    	// images.
    	if (images.equals("null")) images = "";
    	
    	StringBuilder html = new StringBuilder();
		html.append("<html>");
		if(!CnkiString.isEmpty(images)) {
			body += "<div class='divImages'>" + appendImages(images) + "</div>";	
			// The head asset is only inserted when the record has images, directly after the
			// opening html tag.
			html.append(CnkiIO.readAssetFile(app, "detail.head.htm"));
		}			
		// Colour resources read as strings have the form "#aarrggbb"; dropping three characters
		// keeps the RGB part, e.g. "#ff555555" becomes "555555".
		html.append("<body style='margin:0px;font-size:17px;line-height:130%;color:#"+		
			getResources().getString(R.color.bg_555).substring(3)+
			";background-color:#"+
			getResources().getString(R.color.bg_eee).substring(3)+
			"'>");
    	html.append(body);
		html.append("</body></html>");
		
		//加载界面
    	web_detail.loadDataWithBaseURL(app.BaseUrl_Local, html.toString(), "text/html", "utf-8", null);
    }
    
	/**
	 * Replaces each src="/Public/ReadInfoPicture/<id>" with a data-id attribute and a local
	 * source, using the database record and the file on disk together to decide whether a download
	 * is needed.
	 */
	private String appendImages(String images) {
        final StringBuffer html_new = new StringBuffer();
        String img_id;
        
        Pattern pattern = Pattern.compile("src=\"/Public/ReadInfoPicture/([^\"]+)\"");
        Matcher matcher = pattern.matcher(images);
        // Image ids already recorded for this record; a recorded id still needs its file checked
        // below.
        HashSet<String> imgs = new FarmDAL(this).getImages(id + "");
        String path;
        boolean exist, onlyFile;
        
        while (matcher.find()) {
        	img_id = matcher.group(1);
        	
        	exist = imgs.contains(img_id);
        	onlyFile = false;
        	
        	//数据库存在记录，判断文件是否存在
        	if (exist) {
        		path = app.FilesDir + "/" + img_id + ".png";
        		File file = new File(path);
        		exist = file.exists();
        		if (! exist) {
        			// The record exists but the file is gone, so the download only rewrites the
        			// file and adds no second database row.
        			onlyFile = true;
        		}
        	}
        	if (!exist) {
        		final String picUrl = Config.API_INFO_PIC + img_id;
        		// The data-id lets the page match this placeholder when img_saved reports the same
        		// id.
        		matcher.appendReplacement(html_new, "data-id=\"" + img_id + "\" src=\"loading.gif\"");
        		// One request per match, so an id repeated in the markup is requested more than
        		// once.
        		webimg_save(picUrl, onlyFile);
        		
        	} else {
        		matcher.appendReplacement(html_new, "data-id=\"" + img_id + "\" src=\"" + img_id + ".png\"");
        	}    			
        	
        	CnkiLog.v(TAG, img_id);
        }
        // Copies the text after the last match; with no match the input comes back unchanged.
        matcher.appendTail(html_new);
        return html_new.toString();  
	}
	
	private void webimg_save(final String src, final boolean onlyFile) {
		CnkiLog.v(TAG, "准备下载图片:"+src);
		ImageRequest req = new ImageRequest(src, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap img) {
				// The file name is the text after the last "/" plus ".png", e.g. a URL ending in
				// "/abc" gives "abc.png", the same path appendImages checks.
				int pos = src.lastIndexOf("/") + 1;
				String img_name = src.substring(pos) + ".png";			        			
    			
				try {
					File f = new File(app.FilesDir, img_name);					
    				FileOutputStream out = new FileOutputStream(f);
    				img.compress(Bitmap.CompressFormat.PNG, 90, out);
    				out.flush();
    				out.close();	
    				
    				// Only first-time downloads add a database row; refetches for a missing file
    				// skip it.
    				if (! onlyFile) {
	    				//save db
				        new FarmDAL(DetailActivity.this).saveImage(id + "", src.substring(pos));
    				}			                			
    				
    				CnkiLog.v(TAG, "已经保存:" + img_name);
    				
					web_detail.loadUrl("javascript:img_saved('" + src.substring(pos) + "')");
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		},0, 0, Bitmap.Config.RGB_565, rspFailed);
		app.addToRequestQueue(req);
    }
	
	public class JsBridge {
        @JavascriptInterface
        public void showLargeImage(String img_id) {  
        	Intent i = new Intent(DetailActivity.this, ImageActivity.class);
        	// Builds the same "<id>.png" URI under the local base that the page's images use.
        	String img_uri = app.BaseUrl_Local + img_id + ".png";
        	i.putExtra("img_uri", img_uri);
        	startActivity(i);
        }
    }
}
