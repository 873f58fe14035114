/*
 * Runs HTTP GET, POST and file-upload POST calls through HttpClient, either on a new thread per
 * call or synchronously on the caller's thread, and shares one cookie map across every call made
 * through this manager. Each call is wrapped in a BaseRequestRunnable subclass whose getResponse
 * picks the HTTP method; both doRequest and run send the stored cookies and then store any
 * Set-Cookie values from the reply. Asynchronous calls parse the reply through the HttpRequest and
 * post the result, or null on failure, to the main-thread Handler, which hands it to the request's
 * listener.
 */
package org.soltador.http;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.soltador.oauth.HttpClient;
import org.soltador.oauth.HttpException;
import org.soltador.oauth.OAuthInvalidTokenException;
import org.soltador.oauth.PostParameter;
import org.soltador.oauth.Response;

public class HttpRequestManager{
    /**
     * Main-looper Handler shared by all managers, so listener callbacks run on the UI thread.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps cookie name to value; null until the first reply is stored and again after
     * resetCookies. A later Set-Cookie with the same name replaces the earlier value.
     */
    private HashMap<String,String> mCookies = null;

    /**
     * Drops the whole map, so the next request sends no Cookie header until a reply sets one
     * again.
     */
    public synchronized void resetCookies() {
        if(mCookies != null) {
            mCookies.clear();
            mCookies = null;
        }
    }

    /**
     * Takes the Set-Cookie header values of one reply; entries that Cookie.parse rejects (null)
     * are skipped.
     */
    private synchronized void addCookies(String[] cookies) {
        if(mCookies == null) {
            mCookies = new HashMap<String,String>();
        }
        for(int i=0;i<cookies.length;i++) {
            Cookie c = Cookie.parse(cookies[i]);
            if(c != null) {
                mCookies.put(c.name, c.value);
            }
        }
    }

    private static void runOnThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Returns the same request object at once; its listener is called later on the main thread.
     */
    public <T> HttpRequest<T> get(String url, PostParameter[] postParameters, HttpRequest<T> r) {
        runOnThread(new GetRunnable(url, postParameters, r));
        return r;
    }

    public <T> HttpRequest<T> post(String url, PostParameter[] postParameters, HttpRequest<T> r) {
        runOnThread(new PostRunnable(url, postParameters, r));
        return r;
    }

    /**
     * Blocks the calling thread until the reply arrives; the reply is returned unparsed and no
     * listener is involved.
     */
    public Response syncGet(String url, PostParameter[] postParameters)throws HttpException,OAuthInvalidTokenException {
        GetRunnable runnable = new GetRunnable(url, postParameters, null);
        return runnable.doRequest();
    }

    public Response syncPost(String url, PostParameter[] postParameters)throws HttpException,OAuthInvalidTokenException {
        PostRunnable runnable = new PostRunnable(url, postParameters, null);
        return runnable.doRequest();
    }

    public Response syncPostFile(String url, PostParameter[] postParameters, String filePath)throws HttpException,OAuthInvalidTokenException {
        PostFileRuunable r = new PostFileRuunable(url, postParameters, null, filePath);
        return r.doRequest();
    }

    private abstract class BaseRequestRunnable<T> implements Runnable{
        String mUrl;
        PostParameter[] mParameters;
        HttpRequest<T> mRequest;

        public BaseRequestRunnable(String para, PostParameter[] parameters, HttpRequest<T> l) {
            mUrl = para;
            mParameters = parameters;
            mRequest = l;
        }

        /**
         * Synchronous path: HttpException and OAuthInvalidTokenException reach the caller instead
         * of being printed, and cookies are stored whenever a reply arrives.
         */
        public Response doRequest()throws HttpException,OAuthInvalidTokenException {
            HttpClient client = new HttpClient();
            // Holds the manager's lock while reading the map, so a concurrent addCookies or
            // resetCookies cannot change it during iteration.
            synchronized (HttpRequestManager.this) {
                if(mCookies != null) {
                    client.setRequestHeader("Cookie", buildCookie());
                }
            }
            Response res = getResponse(client);
            if(res != null) {
                addCookies(res.getHeader("Set-Cookie"));
            }
            return res;
        }

        /**
         * Joins the entries as name=value, each followed by a semicolon, in HashMap order; for
         * example a=1 and b=2 give "a=1;b=2;". Only called while the manager's lock is held.
         */
        private String buildCookie() {
            StringBuilder sb = new StringBuilder();
            for(Map.Entry<String, String> entry : mCookies.entrySet()) {
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
            }
            return sb.toString();
        }

        @Override
        public void run() {
            HttpClient client = new HttpClient();
            synchronized (HttpRequestManager.this) {
                if(mCookies != null) {
                    client.setRequestHeader("Cookie", buildCookie());
                }
            }

            T parsed = null;
            try {
                Response res =  getResponse(client);
                // Cookies are stored only after parseResponse returns, so a reply that fails to
                // parse leaves the map unchanged; with no request attached nothing is parsed or
                // stored.
                if(res != null && mRequest != null) {
                    parsed = mRequest.parseResponse(res);
                    addCookies(res.getHeader("Set-Cookie"));
                }
            } catch (HttpException e) {
                e.printStackTrace();
            } catch (OAuthInvalidTokenException e) {
                e.printStackTrace();
            } catch(Exception e) {
                e.printStackTrace();
            }
            // A failed request is answered too, with null, so a caller waiting for it goes on.
            final T data = parsed;
            if(mRequest != null) {
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRequest.mResponse.onResponse(data);
                    }
                });
            }
        }

        protected abstract Response getResponse(HttpClient client) throws HttpException,OAuthInvalidTokenException;
    }

    private class GetRunnable<T> extends BaseRequestRunnable<T> {

        public GetRunnable(String para, PostParameter[] parameters, HttpRequest<T> l) {
            super(para,parameters, l);
        }

        @Override
        protected Response getResponse(HttpClient client) throws HttpException,OAuthInvalidTokenException {
            return client.get(mUrl,mParameters, false);
        }
    }

    private class PostRunnable<T> extends BaseRequestRunnable<T> {

        public PostRunnable(String para, PostParameter[] parameters, HttpRequest<T> l) {
            super(para,parameters, l);
        }

        @Override
        protected Response getResponse(HttpClient client) throws HttpException,OAuthInvalidTokenException{
            return client.post(mUrl,mParameters);
        }
    }

    /**
     * Inherits PostRunnable and overrides only getResponse, so the upload differs from a plain
     * post only in the HttpClient call; mPath is the local file to send.
     */
    private class PostFileRuunable<T> extends PostRunnable<T> {
        String mPath;
        public PostFileRuunable(String para, PostParameter[] parameters, HttpRequest<T> l, String path) {
            super(para, parameters, l);
            mPath = path;
        }

        @Override
        protected Response getResponse(HttpClient client) throws HttpException,OAuthInvalidTokenException{
            return client.postFile(mUrl,mParameters,mPath);
        }
    }

    public static class Cookie {
        public String name;
        public String value;

        /**
         * Splits one Set-Cookie value on ';' and returns the first name=value pair whose name is
         * not path, max-age or expires; "sid=abc; path=/" gives name sid, value abc. The split
         * limit of 2 keeps any '=' inside the value. A segment without '=' throws on the value
         * lookup, which is caught, so the result is null, as it is when every pair is one of the
         * three attributes.
         */
        public static Cookie parse(String str) {
            try {
                String[] strs = str.split(";");
                for(int i=0;i<strs.length;i++) {
                    String s = strs[i].trim();
                    String[] ss = s.split("=", 2);
                    String name = ss[0];
                    String value = ss[1];
                    boolean ifAdd = !(name.equals("path") || name.equals("max-age") || name.equals("expires"));
                    if(ifAdd) {
                        Cookie cookie = new Cookie();
                        cookie.name = name;
                        cookie.value = value;
                        return cookie;
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
