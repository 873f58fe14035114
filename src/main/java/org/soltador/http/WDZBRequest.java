/*
 * Parses the reply as a JSON object into an HttpResult: code is required, while msg and data are
 * copied only when present. A missing code or a body that is not a JSON object throws, which the
 * asynchronous runner turns into a null result for the listener.
 */
package org.soltador.http;

import org.soltador.accountrecorder.data.HttpResult;
import org.soltador.oauth.Response;
import org.json.JSONObject;

public class WDZBRequest extends HttpRequest<HttpResult> {
    public WDZBRequest(IHttpResponse<HttpResult> l) {
        super(l);
    }

    @Override
    public HttpResult parseResponse(Response res) throws Exception {
        JSONObject json = res.asJSONObject();
        int code = json.getInt("code");
        HttpResult result = new HttpResult();
        if(json.has("msg")) {
            String msg = json.getString("msg");
            result.msg = msg;
        }
        if(json.has("data")) {
            result.data = json.getJSONObject("data");
        }
        result.code = code;
        return result;
    }
}
