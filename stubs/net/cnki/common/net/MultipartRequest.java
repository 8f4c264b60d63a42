// Working replacement for the library net.cnki.common (not served by any registry), written from
// the app's callers: a Volley POST whose body is multipart/form-data and whose reply is a
// JSONObject.
package net.cnki.common.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipartRequest extends Request<JSONObject> {
	private final MultipartRequestParams params;
	private final Response.Listener<JSONObject> listener;
	private final String boundary = "----CnkiBoundary" + System.currentTimeMillis();

	public MultipartRequest(MultipartRequestParams params, String url,
			Response.ErrorListener errorListener, Response.Listener<JSONObject> listener) {
		super(Method.POST, url, errorListener);
		this.params = params;
		this.listener = listener;
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	@Override
	public byte[] getBody() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (MultipartRequestParams.Part p : params.parts) {
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
						+ p.name + "\"";
				if (p.fileName != null)
					head += "; filename=\"" + p.fileName + "\"\r\nContent-Type: " + p.contentType;
				out.write((head + "\r\n\r\n").getBytes("UTF-8"));
				out.write(p.data);
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			return Response.success(new JSONObject(json),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}
}
