/*
 * Request that parses the reply body into a JSONObject and hands it to an IJsonResponse listener.
 */
package org.soltador.http;

import org.soltador.oauth.HttpException;
import org.soltador.oauth.Response;
import org.json.JSONObject;

public class JsonRequest<T> extends HttpRequest<JSONObject>{
    public JsonRequest(IJsonResponse l) {
        super(l);
    }

    @Override
    public JSONObject parseResponse(Response res) throws HttpException {
        return res.asJSONObject();
    }
}
