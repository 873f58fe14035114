/*
 * Checked exception for failed network requests, built from a message, a cause or both.
 */
package org.soltador.oauth;

/**
 * 网络请求失败(连接错误或服务器返回错误码)
 */
public class HttpException extends Exception {
    private static final long serialVersionUID = -2623309261327598087L;

    public HttpException(String msg) {
        super(msg);
    }

    /**
     * With only a cause, the message becomes the cause's toString, as Exception(Throwable) does.
     */
    public HttpException(Exception cause) {
        super(cause);
    }

    // 状态码没有人读, 不保存
    public HttpException(String msg, int statusCode) {
        super(msg);
    }

    public HttpException(String msg, Exception cause, int statusCode) {
        super(msg, cause);
    }
}
