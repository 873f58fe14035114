/*
 * Base for a typed request: it holds the listener that receives the result and turns a raw
 * Response into a T.
 */
package org.soltador.http;

import org.soltador.oauth.Response;

public abstract class HttpRequest<T>{
    IHttpResponse<T> mResponse;
    public HttpRequest(IHttpResponse<T> r) {
        mResponse = r;
    }

    public abstract T parseResponse(Response res)throws Exception;
}
