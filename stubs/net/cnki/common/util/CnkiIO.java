// Working replacement for the library net.cnki.common (not served by any registry), written from
// the app's callers: reads and copies assets.
package net.cnki.common.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CnkiIO {
	/** The whole asset as UTF-8 text, or null when it cannot be read. */
	public static String readAssetFile(Context cxt, String name) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(cxt.getAssets().open(name), out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			CnkiLog.e("CnkiIO", e.getMessage());
			return null;
		}
	}

	/** Writes the asset to the file at path. */
	public static void copyAssetsToFilesystem(Context cxt, String asset, String path) {
		try {
			copy(cxt.getAssets().open(asset), new FileOutputStream(path));
		} catch (IOException e) {
			CnkiLog.e("CnkiIO", e.getMessage());
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}
}
