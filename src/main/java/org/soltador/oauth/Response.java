/*
 * Captures an HTTP response in memory: its status code, its body bytes and its headers as name and
 * value pairs. It is built from an HttpURLConnection, from an Apache status and Header array, or
 * from a plain string. The constructor reads the whole body, so asString, asStream, asReader and
 * asJSONObject can each be called any number of times. Text is decoded as UTF-8, with the platform
 * charset as a fallback.
 */
package org.soltador.oauth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次HTTP请求的结果: 状态码, 响应头和响应体(已全部读入内存)
 */
public class Response {
    private static final String CHARSET = "UTF-8";
    /**
     * Stays 200 for the string constructor, which sets no status.
     */
    private int statusCode = 200;
    private byte[] body;
    // 响应头, 每项为{名, 值}
    private List<String[]> headers = new ArrayList<String[]>();

    public Response(String body) {
        this.body = getBytes(body);
    }

    public Response(HttpURLConnection con) throws IOException {
        statusCode = con.getResponseCode();
        // For codes of 400 and above, HttpURLConnection.getInputStream throws, so the error stream
        // is read. Either stream may be null, which gives an empty body.
        InputStream is = statusCode >= 400 ? con.getErrorStream() : con.getInputStream();
        body = is == null ? new byte[0] : readAll(is);
        // 按原顺序读出全部响应头, 键为null的是状态行
        for (int i = 0; ; i++) {
            String value = con.getHeaderField(i);
            if (value == null) {
                break;
            }
            String key = con.getHeaderFieldKey(i);
            if (key != null) {
                headers.add(new String[] { key, value });
            }
        }
    }

    public Response(byte[] body, int status, Header[] headers) {
        // A null body becomes an empty array, so the as* readers never see null. The headers array
        // itself must not be null.
        this.body = body == null ? new byte[0] : body;
        this.statusCode = status;
        for (Header h : headers) {
            this.headers.add(new String[] { h.getName(), h.getValue() });
        }
    }

    private static byte[] getBytes(String s) {
        try {
            return s.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            return s.getBytes();
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isOk() {
        // Only exactly 200 counts as ok, so 201 or 204 return false.
        return statusCode == 200;
    }

    /**
     * 取名为name的全部响应头(不分大小写), 没有时返回空数组
     */
    public String[] getHeader(String name) {
        List<String> values = new ArrayList<String>();
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                values.add(h[1]);
            }
        }
        return values.toArray(new String[values.size()]);
    }

    public String asString() {
        try {
            return new String(body, CHARSET);
        } catch (UnsupportedEncodingException e) {
            return new String(body);
        }
    }

    public InputStream asStream() {
        return new ByteArrayInputStream(body);
    }

    public InputStreamReader asReader() {
        try {
            return new InputStreamReader(asStream(), CHARSET);
        } catch (UnsupportedEncodingException e) {
            return new InputStreamReader(asStream());
        }
    }

    public JSONObject asJSONObject() throws HttpException {
        String content = asString();
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            // The raw content is appended to the parser's message to show what failed to parse,
            // and the status code travels with the exception.
            throw new HttpException(e.getMessage() + ":" + content, e, statusCode);
        }
    }
}
