// Working replacement for the library net.cnki.common (not served by any registry), written from
// the app's callers: picture thumbnails, upload bytes and EXIF rotation, handed on to Android's
// BitmapFactory and ExifInterface.
package net.cnki.common.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CnkiImage {

	/**
	 * Adds the picture of a gallery or camera result; a camera result that carries only the
	 * "data" bitmap is first kept as a JPEG file in the cache dir so that it has a Uri.
	 */
	public static void setImageView(Context cxt, Intent data, LinearLayout pnl,
			int width, int margin) throws IOException {
		if (data == null)
			return;
		Uri uri = data.getData();
		if (uri == null) {
			Bitmap bmp = (Bitmap) data.getExtras().get("data");
			File f = new File(cxt.getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
			FileOutputStream out = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			uri = Uri.fromFile(f);
		}
		setImageView(cxt, uri, pnl, width, margin);
	}

	/** Adds a width x width thumbnail of the picture to pnl; its tag is the picture's Uri. */
	public static void setImageView(Context cxt, Uri uri, LinearLayout pnl,
			int width, int margin) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream in = cxt.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, opts);
		in.close();
		opts.inSampleSize = Math.max(1, Math.min(opts.outWidth, opts.outHeight) / Math.max(1, width));
		opts.inJustDecodeBounds = false;
		in = cxt.getContentResolver().openInputStream(uri);
		Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
		in.close();

		ImageView iv = new ImageView(cxt);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setImageBitmap(bmp);
		iv.setTag(uri);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
		params.setMargins(margin, margin, margin, margin);
		pnl.addView(iv, params);
	}

	/** The picture as JPEG bytes, or null when it cannot be read. */
	public static byte[] getImgBytes(Context cxt, Uri uri) {
		try {
			InputStream in = cxt.getContentResolver().openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return out.toByteArray();
		} catch (IOException e) {
			CnkiLog.e("CnkiImage", e.getMessage());
			return null;
		}
	}

	/** The path of a file Uri, else the name its provider gives, else its last segment. */
	public static String getImagePath(Context cxt, Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String name = null;
		Cursor c = cxt.getContentResolver().query(uri,
				new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				name = c.getString(0);
			c.close();
		}
		return name != null ? name : uri.getLastPathSegment();
	}

	/** The EXIF rotation of the picture in degrees: 0, 90, 180 or 270. */
	public static int readPictureDegree(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			CnkiLog.e("CnkiImage", e.getMessage());
		}
		return 0;
	}

	/** The picture at path scaled to w x h, then rotated by angle degrees. */
	public static Bitmap resizeImage(String path, int angle, int w, int h) {
		Bitmap bmp = BitmapFactory.decodeFile(path);
		Matrix m = new Matrix();
		m.postScale((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
		m.postRotate(angle);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	}
}
