/*
 * Listener for String results whose onResponse ignores the reply.
 */
package org.soltador.http;

public class HttpResponse implements IHttpResponse<String>{
    @Override
    public void onResponse(String data) {

    }
}
