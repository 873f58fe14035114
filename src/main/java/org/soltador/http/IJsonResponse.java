/*
 * Narrows the response callback to JSONObject results, the type JsonRequest requires.
 */
package org.soltador.http;

import org.json.JSONObject;

public interface IJsonResponse extends IHttpResponse<JSONObject> {
    @Override
    void onResponse(JSONObject json);
}
