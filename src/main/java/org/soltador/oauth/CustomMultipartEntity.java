/*
 * MultipartEntity subclass whose writeTo only delegates to the parent, so its output is the same
 * as MultipartEntity's.
 */
package org.soltador.oauth;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultipartEntity extends MultipartEntity {
	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
	}
}
