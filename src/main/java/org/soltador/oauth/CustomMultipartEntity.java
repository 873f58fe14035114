package org.soltador.oauth;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultipartEntity extends MultipartEntity {
	@Override
	public void writeTo(OutputStream a_Out) throws IOException {
		super.writeTo(a_Out);
	}
}
