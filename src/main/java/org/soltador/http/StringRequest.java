/*
 * Request that hands the reply body, read as a String, to its listener unchanged.
 */
package org.soltador.http;

import org.soltador.oauth.Response;

public class StringRequest extends HttpRequest<String>{
    public StringRequest(IHttpResponse<String> l) {
        super(l);
    }

    @Override
    public String parseResponse(Response res) {
        return res.asString();
    }
}
