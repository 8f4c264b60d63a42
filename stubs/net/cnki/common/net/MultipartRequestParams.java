// Working replacement for the library net.cnki.common (not served by any registry), written from
// the app's callers: the parts of a multipart/form-data body, in the order they are put.
package net.cnki.common.net;

import java.util.ArrayList;
import java.util.List;

public class MultipartRequestParams {
	/** One part: a text field when fileName is null, else a file. */
	static class Part {
		String name, fileName, contentType;
		byte[] data;
	}

	final List<Part> parts = new ArrayList<Part>();

	public void put(String name, String value) {
		put(name, value.getBytes(java.nio.charset.Charset.forName("UTF-8")), null, null);
	}

	public void put(String name, byte[] data, String fileName, String contentType) {
		Part p = new Part();
		p.name = name;
		p.data = data;
		p.fileName = fileName;
		p.contentType = contentType;
		parts.add(p);
	}
}
