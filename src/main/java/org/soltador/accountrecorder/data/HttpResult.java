/*
 * Plain holder for an HTTP reply: code, JSON data, message.
 */
package org.soltador.accountrecorder.data;

import org.json.JSONObject;

public class HttpResult {
    public int code;
    public JSONObject data;
    public String msg;

}
