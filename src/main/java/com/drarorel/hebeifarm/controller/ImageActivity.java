package com.drarorel.hebeifarm.controller;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.drarorel.hebeifarm.R;

/**
 * 大图: shows the picture named by the extra img_uri, a file:// URI or a plain path.
 */
public class ImageActivity extends BaseActivity {
	ImageView img_large;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "ImageActivity";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		img_large = (ImageView) findViewById(R.id.img_large);

		String img_uri = getIntent().getStringExtra("img_uri");
		// Uri.getPath gives the path of a file:// URI and keeps a plain path as it is.
		img_large.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(img_uri).getPath()));
	}

}
