/*
 * Callback that receives a request's parsed result, or null when the request failed.
 */
package org.soltador.http;

public interface IHttpResponse<T> {
    void onResponse(T data);
}
