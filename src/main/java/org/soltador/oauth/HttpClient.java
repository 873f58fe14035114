/*
 * Sends HTTP GET and POST requests and multipart file uploads, optionally signed with an OAuth
 * header or a Basic credential, and wraps results in Response objects. The public get and post
 * overloads all funnel into httpRequest. When a static proxy host is set and the URL is https,
 * httpRequest writes a raw HTTP/1.0 request over a socket. Otherwise it uses Apache HttpClient for
 * GET and POST, and HttpURLConnection for any other method name. The proxy host, proxy port and
 * DEBUG flag are static and shared by every instance; credentials, OAuth consumer and token, the
 * header map and the pooled connection manager belong to each instance. Credentials must be set
 * before an authenticated call, and a 401 status is reported as OAuthInvalidTokenException on each
 * request path.
 */
package org.soltador.oauth;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.SocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpClient implements Serializable {
    private static final long serialVersionUID = 808018030183407996L;
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    private static final int OK = 200; // OK: Success!
    /**
     * Retry loops run retryCount + 1 attempts, so this default gives at most two attempts.
     */
    private static final int RETRY_COUNT = 1;
    private static final int BAD_REQUEST = 400;
    private static final int NOT_AUTHORIZED = 401;
    private static final int FORBIDDEN = 403;
    private static final int NOT_FOUND = 404;
    private static final int NOT_ACCEPTABLE = 406;
    private static final int INTERNAL_SERVER_ERROR = 500;
    private static final int BAD_GATEWAY = 502;
    private static final int SERVICE_UNAVAILABLE = 503;
    private static final int NOT_MODIFIED = 304;

    /**
     * Timeouts are in milliseconds. The NORMAL pair applies to direct HttpURLConnection requests,
     * and the WAP pair applies when requests go through the proxy host.
     */
    public static final int NORMAL_CONNECT_TIME_OUT = 10000;
    public static final int NORMAL_READ_TIME_OUT = 10000;
    public static final int WAP_CONNECT_TIME_OUT = 50000;
    public static final int WAP_READ_TIME_OUT = 50000;

    private static final String TAG = "HttpClient";

    /**
     * getHttpsResponseString compares the requested URL with this string exactly before it looks
     * for an oauth_problem value in a failed reply.
     */
    public static String GET_ACCESS_TOKEN = "https://member.vendor.example/oauth/access_token";
    /**
     * Static, so the value set through setDebug applies to every instance at once.
     */
    public static boolean DEBUG = false;
    
    /**
     * Static and shared by all instances. An empty or null host means no proxy, both in hasProxy
     * and in getConnection.
     */
    private static String proxyHost = "";
    private static int proxyPort = 0;

    /**
     * Held in milliseconds and set through setRetryIntervalSecs.
     */
    private int retryIntervalMillis = 10000;
    private String userId = "";
    private String password = "";
    private String proxyAuthUser = "";
    private String proxyAuthPassword = "";

    private int connectionTimeout = NORMAL_CONNECT_TIME_OUT;
    private int readTimeout = NORMAL_READ_TIME_OUT;

    /**
     * Every request path copies these entries onto the outgoing request: the Apache builders,
     * setHeaders and the raw socket writer. Both constructors seed it with the user-agent entry.
     */
    private Map<String, String> requestHeaders = new HashMap<String, String>();

    /**
     * Stays null unless setOAuthConsumer gets a non-empty key and secret. Authenticated Apache
     * requests prefer it over the Basic credential.
     */
    private OAuth oauth = null;
    private OAuthToken oauthToken = null;
    /**
     * Built lazily by getClientConnectionManager and then reused by every Apache request from this
     * instance.
     */
    private ClientConnectionManager mClientConnectionManager = null;

    /**
     * Passed unchanged as the last argument to OAuth.generateAuthorizationHeader.
     */
    private boolean quot = false;
    /**
     * Signature method name handed to the OAuth helper; defaults to HMAC-SHA1.
     */
    private String mSignatureMethod = SIGNATURE_METHOD_HMAC;
    public static final String SIGNATURE_METHOD_MD5 = "MD5";
    public static final String SIGNATURE_METHOD_HMAC = "HMAC-SHA1";

    /**
     * Holds "Basic " followed by the encoded userId:password. It stays null until setUserId or
     * setPassword runs.
     */
    private String basic = null;
    /**
     * setOAuthConsumer ignores null arguments, so this constructor leaves oauth null until a
     * consumer is set later.
     */
    public HttpClient() {
        setUserAgent("VENDOR");
        setOAuthConsumer(null, null);
    }

    public HttpClient(String consumerKey, String consumerSecret) {
        setUserAgent("VENDOR");
        setOAuthConsumer(consumerKey, consumerSecret);
    }

    public void setParameterQuot(boolean v) {
        quot = v;
    }

    public void setSignatureMethod(String method) {
        mSignatureMethod = method;
    }
    
    /**
     * Writes the static flag, so the change affects all instances, not just this one.
     */
    public void setDebug(boolean v){
        DEBUG = v;
    }

    /**
     * The Basic string is rebuilt on each call. Because password starts as "", calling only this
     * setter yields a credential for "user:".
     */
    public void setUserId(String userId) {
        this.userId = userId;
        encodeBasicAuthenticationString();
    }

    public void setPassword(String password) {
        this.password = password;
        encodeBasicAuthenticationString();
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Becomes true as soon as setUserId or setPassword has run, even with empty strings, because
     * that alone builds basic.
     */
    public boolean isAuthenticationEnabled() {
        return null != basic || null != oauth;
    }

    /**
     * Null or empty arguments are ignored rather than clearing, so a previously set consumer stays
     * in effect.
     */
    public void setOAuthConsumer(String consumerKey, String consumerSecret) {
        if (null != consumerKey && null != consumerSecret
                && 0 != consumerKey.length() && 0 != consumerSecret.length()) {
            this.oauth = new OAuth(consumerKey, consumerSecret);
        }
    }

    /**
     * Also ignores null or empty input; call resetOAuthToken to drop a token.
     */
    public void setOAuthToken(String token, String tokenSecret) {
        if (token != null&&tokenSecret!=null&&token.length()!=0&&tokenSecret.length()!=0) {
            oauthToken = new OAuthToken(token, tokenSecret);
        }
    }

    public void resetOAuthToken(){
        oauthToken = null;
    }

    /**
     * @return whether an OAuth token is set
     */
    public boolean hasOAuthToken(){
        return oauthToken != null;
    }

    public static String getProxyHost() {
        return proxyHost;
    }

    /**
     * Static, so every instance changes routing together: https URLs move to the raw socket path,
     * and HttpURLConnection URLs are rewritten to this host.
     */
    public static void setProxyHost(String proxyHost) {
        HttpClient.proxyHost = proxyHost;
    }

    public static int getProxyPort() {
        return proxyPort;
    }

    public static void setProxyPort(int proxyPort) {
        HttpClient.proxyPort = proxyPort;
    }

    public String getProxyAuthUser() {
        return proxyAuthUser;
    }

    public void setProxyAuthUser(String proxyAuthUser) {
        this.proxyAuthUser = proxyAuthUser;
    }

    public String getProxyAuthPassword() {
        return proxyAuthPassword;
    }

    public void setProxyAuthPassword(String proxyAuthPassword) {
        this.proxyAuthPassword = proxyAuthPassword;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Read only by doHttpRequest; the HttpURLConnection path uses the NORMAL or WAP constants
     * instead.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Joins userId and password with a colon, encodes the platform-default bytes of that string,
     * and prefixes "Basic ". With userId "a" and password "b", the input is "a:b".
     */
    private void encodeBasicAuthenticationString() {
        if (null != userId && null != password) {
            String basicAuthenticationString = userId + ":" + password;
            byte[] encodedBytes = new Base64Encoder().encode(basicAuthenticationString.getBytes());
            basic = "Basic " + new String(encodedBytes);
        }
    }

    /**
     * The value is stored under a custom header name, not User-Agent. It travels on every request
     * because each path copies requestHeaders.
     */
    public void setUserAgent(String ua) {
        setRequestHeader("MEIZU_UA", ua);
    }

    public String getUserAgent() {
        return getRequestHeader("MEIZU_UA");
    }

    /**
     * Converts seconds to milliseconds, so 5 becomes 5000. The int product overflows for inputs
     * above 2147483 seconds.
     */
    public void setRetryIntervalSecs(int retryIntervalSecs) {
        if (retryIntervalSecs < 0) {
            throw new IllegalArgumentException("RetryInterval cannot be negative.");
        }
        this.retryIntervalMillis = retryIntervalSecs * 1000;
    }

    /**
     * Every post overload delegates to httpRequest with METHOD_POST. Overloads without a parameter
     * array pass an empty array rather than null, which createHttpPost and getWithHttps need: the
     * first iterates the array, and the second switches to POST only on a non-null array.
     */
    public Response post(String url, PostParameter[] postParameters, boolean authenticated)
            throws HttpException, OAuthInvalidTokenException{
        return httpRequest(METHOD_POST, url, postParameters, authenticated, RETRY_COUNT);
    }

    public Response post(String url, PostParameter[] postParameters, boolean authenticated,
                         int retryCount)
            throws HttpException, OAuthInvalidTokenException{
        return httpRequest(METHOD_POST,url,postParameters, authenticated, retryCount);
    }

    public Response post(String url, boolean authenticated)
            throws HttpException, OAuthInvalidTokenException{
        return httpRequest(METHOD_POST, url, new PostParameter[0], authenticated, RETRY_COUNT);
    }

    public Response post(String url, PostParameter[] PostParameters)
            throws HttpException, OAuthInvalidTokenException{
        return httpRequest(METHOD_POST, url, PostParameters, false, RETRY_COUNT);
    }

    public Response post(String url)
            throws HttpException, OAuthInvalidTokenException{
        return httpRequest(METHOD_POST, url, new PostParameter[0], false, RETRY_COUNT);
    }

    /**
     * The get overloads without parameters pass null. createHttpGet then puts only the OAuth
     * authorization string, if any, into the query.
     */
    public Response get(String url, boolean authenticated)
            throws HttpException, OAuthInvalidTokenException{
        return httpRequest(METHOD_GET, url, null, authenticated, RETRY_COUNT);
    }

    public Response get(String url,PostParameter[] parameters, boolean authenticated)
            throws HttpException, OAuthInvalidTokenException{
        return httpRequest(METHOD_GET, url, parameters, authenticated, RETRY_COUNT);
    }

    public Response get(String url, boolean authenticated, int retryCount)
            throws HttpException, OAuthInvalidTokenException{
        return httpRequest(METHOD_GET, url, null, authenticated, retryCount);
    }

    public Response get(String url,PostParameter[] parameters, boolean authenticated, int retryCount)
            throws HttpException, OAuthInvalidTokenException{
        return httpRequest(METHOD_GET, url,parameters, authenticated, retryCount);
    }

    public Response get(String url) throws HttpException, OAuthInvalidTokenException{
        return httpRequest(METHOD_GET, url, null, false, RETRY_COUNT);
    }

    protected Response httpRequest(String method,String url, PostParameter[] postParams,
                                   boolean authenticated, int retryCount)
            throws HttpException, OAuthInvalidTokenException {
        Response response = null;
        if (hasProxy() && isHttpsUrl(url)) {
            String resString = getHttpsResponseString(url,postParams,authenticated,retryCount);
            response = resString != null ? new Response(resString) : null;
        } else {
            response = method.equals(METHOD_POST)?
                    httpPostRequest(url, postParams, authenticated, retryCount) :
                    method.equals(METHOD_GET) ? httpGetRequest(url, postParams, authenticated, retryCount) :
                            getWithHttps(method, url, postParams, authenticated, retryCount);
        }
        return response;
    }
    /**
     * TextUtils.isEmpty treats both null and "" as no proxy.
     */
    protected boolean hasProxy() {
        return !TextUtils.isEmpty(proxyHost);
    }

    protected boolean isHttpsUrl(String url) {
        String head = "https";
        String sub = url.substring(0, head.length());
        return sub.compareToIgnoreCase(head) == 0;
    }

    /**
     * Uses HttpURLConnection: a non-null parameter array turns the request into a form POST, and
     * null makes it a GET. With retryCount 1, a 503 on the first attempt loops again, while a 503
     * on the second attempt throws HttpException. A 200 ends the loop, and a 401 throws
     * OAuthInvalidTokenException at once.
     */
    protected Response getWithHttps(String method,String url, PostParameter[] postParams,
                                    boolean authenticated, int retryCount)
            throws HttpException, OAuthInvalidTokenException {

        int retry = retryCount + 1;
        Response res = null;

        for (int retriedCount = 0; retriedCount < retry; retriedCount++) {
            int responseCode = -1;
            HttpURLConnection con = null;
            OutputStream osw = null;
            try {
                // getConnection applies proxy rewriting and timeouts, so it has to run before any
                // header is set.
                con = getConnection(url);
                con.setDoInput(true);
                // Headers, including an Authorization signed as POST or GET to match the branch
                // below, must be set before the output stream opens, because HttpURLConnection
                // rejects header changes once connected.
                setHeaders(url, postParams, con, authenticated);
                if(postParams != null){
                    con.setRequestMethod(METHOD_POST);
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    con.setDoOutput(true);
                    String postParam = encodeParameters(postParams);
                    log("Post Params: ", postParam);
                    // encodeParameters already percent-encodes everything into ASCII, so the byte
                    // count used for Content-Length equals the string length.
                    byte[] bytes = postParam.getBytes("UTF-8");
                    con.setRequestProperty("Content-Length", Integer.toString(bytes.length));
                    osw = con.getOutputStream();
                    osw.write(bytes);
                    osw.flush();
                    osw.close();
                    // Cleared after closing so the catch block below does not close the stream a
                    // second time.
                    osw = null;
                }else{
                    con.setRequestMethod(METHOD_GET);
                }
                res = new Response(con);
                responseCode = con.getResponseCode();
                if (responseCode == OK) {
                    break;
                } else if (responseCode == NOT_AUTHORIZED) {
                    Log.e(TAG,"catch Token invalid response code:401");
                    throw new OAuthInvalidTokenException();
                } else if (responseCode >= INTERNAL_SERVER_ERROR && retriedCount != retryCount) {
                    // server error: try again
                } else {
                    // Reached for a 3xx status, for any 4xx except 401, and for a 5xx on the final
                    // attempt. The response body becomes the exception message.
                    Log.e(TAG,"code:"+responseCode+"\n"+res.asString());
                    throw new HttpException(res.asString(),responseCode);
                }
            } catch (IOException ioe) {
                if (osw != null) {
                    try {
                        osw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // A code of -1 means the exception came before the status was read. Asking the
                // connection again lets a 401 that surfaced as an IOException still map to
                // OAuthInvalidTokenException.
                if( responseCode == -1 && con != null){
                    try {
                        responseCode=con.getResponseCode();
                    } catch (Exception e) {
                        if(DEBUG) e.printStackTrace();
                    }
                }
                if (responseCode == NOT_AUTHORIZED) {
                    Log.e(TAG,"catch Token invalid response code:401");
                    throw new OAuthInvalidTokenException();
                }
                // connection timeout or read timeout
                if (retriedCount == retryCount) {
                    // On earlier attempts the IOException is dropped and the loop tries again;
                    // only the final attempt turns it into HttpException, together with any code
                    // it managed to read.
                    throw new HttpException(ioe.getMessage(), ioe, responseCode);
                }
            }
        }
        // Reached after a 200 breaks the loop, so this is the successful Response.
        return res;
    }

    /**
     * Built only on the first call while the field is null. It registers plain http on port 80 and
     * https on 443 with the browser-compatible hostname verifier, using HTTP/1.1 and a UTF-8
     * content charset. The thread-safe manager lets several requests share the pool.
     */
    ClientConnectionManager getClientConnectionManager() {
        if(null == mClientConnectionManager){
            try {
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                HttpParams httpParams = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));
                mClientConnectionManager = new ThreadSafeClientConnManager(httpParams, registry);
            } catch (Exception e) {
            }
        }
        return mClientConnectionManager;
    }
    
    /**
     * Always adds the file as the "file" multipart part. When authenticated, the OAuth parameters
     * and the caller's parameters are merged, sorted and placed in the URL query, and the caller's
     * parameters are then not added as form parts. Otherwise each parameter becomes a text part.
     * The authenticated branch dereferences oauth, so it needs a consumer to be set.
     */
    private HttpUriRequest createPostFileRequest(String url,PostParameter[] parameters,
            String path, boolean authenticated)
            throws UnsupportedEncodingException {
        HttpPost httpPost = new HttpPost(url);
        CustomMultipartEntity customMultipartEntity = new CustomMultipartEntity();
        customMultipartEntity.addPart("file", new FileBody(new File(path), "utf-8"));
        if (authenticated) {
            List<PostParameter> oauthParameters = oauth.generateAuthorizationParameter(METHOD_POST,
                    mSignatureMethod,url, parameters, oauthToken);
            List<PostParameter> signatureBaseParams = new ArrayList<PostParameter>();
            signatureBaseParams.addAll(oauthParameters);
            List<PostParameter> postParameters = new ArrayList<PostParameter>();
            for (PostParameter postParameter : parameters != null ? parameters : new PostParameter[0]) {
                // this will make sure that all the parameters are encoded the same
                // each time we make a request
                String name = postParameter.name;
                String value = postParameter.value;
                postParameters.add(new PostParameter(name, value));
            }
            signatureBaseParams.addAll(postParameters);
            // Sorting uses PostParameter's natural order, giving the merged list a fixed order on
            // each call.
            Collections.sort(signatureBaseParams);
            final String query = encodeParameters(signatureBaseParams.toArray(new PostParameter[0]));
            try {
                String uri = url + "?" + query;
                // the query carries the OAuth token and signature, so only the base url is logged
                Log.w(TAG,"uri="+url);
                // If the URI cannot be parsed, the exception is printed and the request keeps the
                // bare URL without the signed query.
                httpPost.setURI(new URI(uri));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

        } else {
            if (parameters != null) {
                for (PostParameter postParameter : parameters) {
                    // Only the part name is URL-encoded; the value is sent as a UTF-8 text body
                    // unchanged.
                    String name = URLEncoder.encode(postParameter.name, "UTF-8");
                    String value = postParameter.value;
                    customMultipartEntity.addPart(name, new StringBody(value, Charset
                            .forName("utf-8")));
                }
            }
        }
        // Content-Type is left unset here so that the multipart entity supplies its own boundary
        // type.
        addPostFileHeader(httpPost);
        httpPost.setEntity(customMultipartEntity);
        return httpPost;
    }

    /**
     * Makes a single attempt with no retry. A 401 becomes OAuthInvalidTokenException, and any
     * other status is returned to the caller inside the Response.
     */
    public Response postFile(String url, PostParameter[] parameters, String path, boolean authenticated)
           throws HttpException, OAuthInvalidTokenException {
        try {
            HttpUriRequest httpUriRequest = createPostFileRequest(url,parameters, path, authenticated);
            final Response response = doHttpRequest(httpUriRequest);
            if (response.getStatusCode() == NOT_AUTHORIZED) {
                throw new OAuthInvalidTokenException(response.asString());
            }
            return response;
        } catch (UnsupportedEncodingException e) {
            throw new HttpException(e);
        }
    }

    public Response postFile(String url, PostParameter[] parameters, String path)
            throws HttpException, OAuthInvalidTokenException{
        return postFile(url, parameters, path, false);
    }

    /**
     * Accept-Language comes from the default locale, so en_US gives "en-us". setHeader replaces
     * values, so a stored header with the same name overrides it.
     */
    private void addPostFileHeader(HttpUriRequest httpUriRequest){
        String language = Locale.getDefault().getLanguage().toLowerCase();
        String country = Locale.getDefault().getCountry().toLowerCase();
        httpUriRequest.setHeader("Accept-Language", language + "-" + country);

        for (String key : requestHeaders.keySet()) {
            httpUriRequest.setHeader(key, requestHeaders.get(key));
            log(key + ": " + requestHeaders.get(key));
        }
    }
    
    /**
     * The form Content-Type and Accept-Language are set first, so a requestHeaders entry with
     * either name replaces them, because setHeader overwrites.
     */
    private void addCustomHeader(HttpUriRequest httpUriRequest){
        String language = Locale.getDefault().getLanguage().toLowerCase();
        String country = Locale.getDefault().getCountry().toLowerCase();
        httpUriRequest.setHeader("Accept-Language", language + "-" + country);
        httpUriRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        
        for (String key : requestHeaders.keySet()) {
            httpUriRequest.setHeader(key, requestHeaders.get(key));
            log(key + ": " + requestHeaders.get(key));
        }
    }
    
    /**
     * With an OAuth consumer, the authorization string goes into the query instead of a header.
     * With only Basic, it goes into the Authorization header and nothing is added to the query.
     * Example: authorization "A" and parameters (a,1),(b,"x y") give "?A&a=1&b=x+y&", trailing
     * ampersand included.
     */
    private HttpGet createHttpGet(String url, boolean authenticated,PostParameter[] parameters) throws URISyntaxException {
        HttpGet httpGet = new HttpGet(url);
        String authorization = null;
        if (authenticated) {
            if (oauth != null) { 
                authorization = oauth.generateAuthorizationHeader(
                        METHOD_GET, mSignatureMethod, url, parameters, oauthToken, quot);
            } else if (null != basic) {
                httpGet.setHeader("Authorization", basic);
            }
            log("Authorization: " + authorization);
        }
        addCustomHeader(httpGet);
        String queryString = "";
        if (parameters != null) {
            httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            StringBuilder builder = new StringBuilder();
            builder.append('?');
            if (!TextUtils.isEmpty(authorization)) {
                builder.append(authorization);
                builder.append('&');
            }
            for (int i = 0 ; i < parameters.length ; i++) {
                // This single-argument URLEncoder.encode uses the platform default charset, unlike
                // the UTF-8 form in encodeParameters.
                builder.append(String.format("%s=%s",URLEncoder.encode(parameters[i].name),URLEncoder.encode(parameters[i].value)));
                builder.append('&');
            }
            queryString = builder.toString();
        } else if (!TextUtils.isEmpty(authorization)) {
            queryString = "?" + authorization;
        }

        // The URI is replaced only when a query was built. A malformed result throws
        // URISyntaxException, which doGetRequest wraps in HttpException.
        if (!TextUtils.isEmpty(queryString)) {
            if (DEBUG) System.out.println(queryString);
            httpGet.setURI(new URI(url + queryString));
        }
        
        return httpGet;
    }
    
    /**
     * Creates a new DefaultHttpClient on each call but shares the pooled connection manager, and
     * uses this instance's timeouts. Reading the whole entity consumes its stream. A non-200
     * status is returned as a Response with its code and body, not thrown; only transport errors
     * become HttpException.
     */
    private Response doHttpRequest(HttpUriRequest request) throws HttpException {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, readTimeout);
        org.apache.http.client.HttpClient httpClient = new DefaultHttpClient(getClientConnectionManager(), httpParams);
        try {
            HttpResponse response = httpClient.execute(request);
            Header[] headers = response.getAllHeaders();
            Response response1 = null;
            if (response.getStatusLine().getStatusCode() == OK) {
                byte[] bResultXml = EntityUtils.toByteArray(response.getEntity());
                response1 = (bResultXml != null ? new Response(bResultXml,OK,headers) : null);
            } else {
                final HttpEntity entity = response.getEntity();
                byte[] bytes = EntityUtils.toByteArray(entity);
                if (DEBUG) {
                    if(bytes != null) Log.e(TAG, new String(bytes));
                }
                response1 = new Response(bytes,response.getStatusLine().getStatusCode(), headers);
            }
            return response1;

        } catch(ClientProtocolException cpe){
            throw new HttpException(cpe);
        } catch (SocketException se){
            throw new HttpException(se);
        } catch (IOException e) {
           throw new HttpException(e);
        }
    }
    
    private Response doGetRequest(String url,
            PostParameter[] parameters, boolean authenticated) throws HttpException {
        try {
            HttpGet httpGet = createHttpGet(url, authenticated, parameters);
            return doHttpRequest(httpGet);
        } catch (URISyntaxException e) {
           throw new HttpException(e);
        }
    }

    private Response doPostRequest(String url,
            PostParameter[] parameters, boolean authenticated) throws HttpException {
        try {
            HttpPost httpPost = createHttpPost(url, parameters, authenticated);
            return doHttpRequest(httpPost);
        } catch(UnsupportedEncodingException e){
            throw new HttpException(e);
        }
    }

    /**
     * Retries only while doGetRequest returns null. An HttpException propagates on the first
     * failure, a 401 throws OAuthInvalidTokenException, and every other status is returned. If all
     * retryCount + 1 attempts return null, the result is null.
     */
    private Response httpGetRequest(String url,
            PostParameter[] parameters, boolean authenticated, int retryCount)
            throws HttpException, OAuthInvalidTokenException {
        int retry = retryCount + 1;
        int retriedCount = 0;
        Response response ;
        while (retriedCount < retry) {
            response = doGetRequest(url, parameters, authenticated);
            if (response == null) {
                retriedCount++;
                continue;
            } else if (response.getStatusCode() == NOT_AUTHORIZED) {
                throw new OAuthInvalidTokenException(response.asString());
            }
            return response;
        }
        return null;
    }

    /**
     * Signs with OAuth when a consumer exists, otherwise uses the Basic string. The parameters are
     * sent as a UTF-8 form body. The array must not be null because the loop reads its length; the
     * post overloads pass an empty array for that reason.
     */
    private HttpPost createHttpPost(String url,PostParameter[] parameters, 
            boolean authenticated) throws UnsupportedEncodingException {
        HttpPost post = new HttpPost(url);
        if (authenticated) {
            if (null == basic && null == oauth) {
                // NOP
            }
            String authorization = null;
            if (oauth != null) {
                authorization = oauth.generateAuthorizationHeader(
                            METHOD_POST, mSignatureMethod, url, parameters, oauthToken, quot);
            } else if(null != basic) {
                authorization = basic;
            }
            post.setHeader("Authorization", authorization);
            log("Authorization: " + authorization);
        }
        addCustomHeader(post);
        
        List<NameValuePair> par = new ArrayList<NameValuePair>();
        for (int i = 0 ; i < parameters.length ; i++) {
            NameValuePair pair = new BasicNameValuePair(parameters[i].name, parameters[i].value);
            par.add(pair);
        }
        post.setEntity(new UrlEncodedFormEntity(par, "UTF-8"));
        return post;
    }
    
    /**
     * Uses the same retry rules as httpGetRequest: it retries only on a null Response and never on
     * a thrown HttpException.
     */
    private Response httpPostRequest(String url,
            PostParameter[] parameters, boolean authenticated, int retryCount)
            throws HttpException, OAuthInvalidTokenException {
        if(DEBUG) Log.d(TAG, url);
        int retry = retryCount + 1;
        int retriedCount = 0;
        Response response ;
        while (retriedCount < retry) {
            response = doPostRequest(url, parameters, authenticated);
            if (response == null) {
                retriedCount++;
                continue;
            } else if (response.getStatusCode() == NOT_AUTHORIZED) {
                throw new OAuthInvalidTokenException(response.asString());
            }
            return response;
        }
        return null;
    }

    /**
     * Opens a plain TCP socket to the static proxy and writes an HTTP/1.0 GET whose target is the
     * absolute URL. POST parameters are folded into the query. Reading continues until the peer
     * closes the socket, which the Connection: Close header asks for. The reply is split at the
     * first blank line into headers and body.
     */
    private String getHttpsResponseString(String url, PostParameter[] postParams, boolean authenticated, int retryCount)
            throws HttpException, OAuthInvalidTokenException {

        Socket sockWap = null;
        OutputStream out ;
        InputStream in ;
        try {
            String host = HttpClient.proxyHost;
            sockWap = SocketFactory.getDefault().createSocket(HttpClient.proxyHost, HttpClient.proxyPort);
            //设置socket的read timeout时间
            sockWap.setSoTimeout(WAP_READ_TIME_OUT);
            out = sockWap.getOutputStream();
            in = sockWap.getInputStream();
            String authorizationString = null;
            // 对GETOAuth Token进行另外处理
            if (authenticated && oauth != null) {
                // The header is signed as GET because the request always goes out as GET, even
                // when the caller asked for POST. The Basic credential is never sent on this path.
                authorizationString = oauth.generateAuthorizationHeader("GET", mSignatureMethod, url, postParams,
                        oauthToken, quot);
            }

            // 对Post的参数统一用get的来处理
            String helpUrl = url;
            if (postParams != null) {
                String postParam = encodeParameters(postParams);
                helpUrl += "?";
                helpUrl += postParam;
            }

            String outString = "GET ";
            // The full URL, scheme and host included, is the request target, so the proxy can
            // forward it.
            outString += helpUrl;
            outString += " HTTP/1.0\r\nHost: ";
            // Host names the proxy, not the target host from the URL.
            outString += host;
            outString += "\r\n";
            outString += "Connection: Close\r\n";
            String language = Locale.getDefault().getLanguage().toLowerCase();
            String country = Locale.getDefault().getCountry().toLowerCase();
            outString += "Accept-Language: " + language + "-" + country + "\r\n";

            for (String key : requestHeaders.keySet()) {
                outString = outString + key + ": " + requestHeaders.get(key) + "\r\n";
            }

            if (authorizationString != null) {
                outString += "Authorization: " + authorizationString + "\r\n";
            }

            outString += "\r\n";

            out.write(outString.getBytes("UTF-8"));
            out.flush();
            // receive

            byte buf[] = new byte[1024];
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int nRead = 0;
            while ((nRead = in.read(buf)) != -1) {
                byteBuffer.write(buf, 0, nRead);
            }
            // Bytes are decoded with the platform default charset.
            String body = new String(byteBuffer.toByteArray());
            // Example: a reply containing oauth_problem="x%20y" yields the substring from the key
            // through the closing quote; URL-decoding and removing the quotes gives the message
            // "oauth_problem=x y".
            if (url.equals(GET_ACCESS_TOKEN) && !body.contains("oauth_token=")) {// 这时候认为是异常的验证请求。
                String sub = "oauth_problem=\"";
                int nIndex = body.indexOf(sub);

                if (nIndex != -1) {
                    int nEndIndex = body.indexOf("\"", nIndex + sub.length());
                    if (nEndIndex != -1) {
                        String error = body.substring(nIndex, nEndIndex + 1);
                        error = URLDecoder.decode(error).replaceAll("\"", "");
                        throw new HttpException(error);
                    }
                }
            }
            String sub = "\r\n\r\n";
            // If no blank line exists, indexOf returns -1, so the body starts at index 3 of the
            // raw reply.
            final String string = body.substring(body.indexOf(sub) + sub.length());
            // The status line reads "HTTP/1.x code reason".
            int statusCode = Integer.parseInt(body.split(" ", 3)[1]);
            if (statusCode == NOT_AUTHORIZED) {
                throw new OAuthInvalidTokenException(string);
            } else if (statusCode != OK) {
                throw new HttpException(string, statusCode);
            }
            // Closing here covers the success path; the finally block closes the socket again on
            // every path, including the thrown ones.
            out.close();
            in.close();
            sockWap.close();
            return string;
        } catch (IOException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
            // Only the message text is kept; the IOException itself is not attached as the cause.
            throw new HttpException(e.getMessage());
        } finally {
            if (sockWap != null) {
                try {
                    sockWap.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Encodes each name and value as UTF-8 and joins the pairs with "&". Example: (a,"1 2") and
     * (b,"&") give "a=1+2&b=%26". An empty array gives "".
     */
    public static String encodeParameters(PostParameter[] postParams) {
        StringBuffer buf = new StringBuffer();
        for (int j = 0; j < postParams.length; j++) {
            if (j != 0) {
                buf.append("&");
            }
            try {
                buf.append(URLEncoder.encode(postParams[j].name, "UTF-8")).append("=")
                        .append(URLEncoder.encode(postParams[j].value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException neverHappen) {
            }
        }
        return buf.toString();
    }

    /**
     * Signs as POST when params is non-null and as GET otherwise, matching the method chosen in
     * getWithHttps. Throws IllegalStateException when neither credential exists.
     * addRequestProperty appends, so a stored header named Authorization would add a second value.
     */
    private void setHeaders(String url,PostParameter[] params, HttpURLConnection connection, boolean authenticated) {
        if (authenticated) {
            if (null == basic && null == oauth) {
                // nothing to do
            }
            String authorization;
            if (oauth != null) {
                authorization = oauth.generateAuthorizationHeader(
                        params != null ? METHOD_POST : METHOD_GET, mSignatureMethod, url, params, oauthToken, quot);
            } else if (null != basic) {
                authorization = basic;
            } else {
                throw new IllegalStateException("Neither user ID/password combination nor OAuth consumer key/secret combination supplied");
            }
            connection.addRequestProperty("Authorization", authorization);
            log("Authorization: " + authorization);
        }
        for (String key : requestHeaders.keySet()) {
            connection.addRequestProperty(key, requestHeaders.get(key));
            log(key + ": " + requestHeaders.get(key));
        }
    }

    /**
     * put replaces the value for an exact name. Keys are case-sensitive, so "Accept" and "accept"
     * are kept as two separate headers.
     */
    public void setRequestHeader(String name, String value) {
        requestHeaders.put(name, value);
    }

    public String getRequestHeader(String name) {
        return requestHeaders.get(name);
    }

    /**
     * Two clients are equal when their timeouts, retry interval, credentials, OAuth consumer and
     * token, proxy login and header map all match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HttpClient)) return false;

        HttpClient that = (HttpClient) o;

        if (connectionTimeout != that.connectionTimeout)
            return false;
        if (proxyPort != that.proxyPort)
            return false;
        if (readTimeout != that.readTimeout)
            return false;
        if (retryIntervalMillis != that.retryIntervalMillis)
            return false;
        if (basic != null ? !basic.equals(that.basic) : that.basic != null)
            return false;
        if (oauth != null ? !oauth.equals(that.oauth) : that.oauth != null)
            return false;
        if (oauthToken != null ? !oauthToken.equals(that.oauthToken) : that.oauthToken != null)
            return false;
        if (password != null ? !password.equals(that.password) : that.password != null)
            return false;
        if (proxyAuthPassword != null ? !proxyAuthPassword.equals(that.proxyAuthPassword)
                : that.proxyAuthPassword != null)
            return false;
        if (proxyAuthUser != null ? !proxyAuthUser.equals(that.proxyAuthUser)
                : that.proxyAuthUser != null)
            return false;
        if (proxyHost != null ? !proxyHost.equals(proxyHost) : proxyHost != null)
            return false;
        if (!requestHeaders.equals(that.requestHeaders))
            return false;
        if (userId != null ? !userId.equals(that.userId) : that.userId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes only fields that equals also compares, so equal clients produce the same hash.
        int result = basic != null ? basic.hashCode() : 0;
        result = 31 * result + 1;
        result = 31 * result + retryIntervalMillis;
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (proxyHost != null ? proxyHost.hashCode() : 0);
        result = 31 * result + proxyPort;
        result = 31 * result + (proxyAuthUser != null ? proxyAuthUser.hashCode() : 0);
        result = 31 * result + (proxyAuthPassword != null ? proxyAuthPassword.hashCode() : 0);
        result = 31 * result + connectionTimeout;
        result = 31 * result + readTimeout;
        result = 31 * result + requestHeaders.hashCode();
        result = 31 * result + (oauth != null ? oauth.hashCode() : 0);
        result = 31 * result + (oauthToken != null ? oauthToken.hashCode() : 0);
        return result;
    }

    private static void log(String message) {
        if (HttpClient.DEBUG) {
        }
    }

    private static void log(String message, String message2) {
        if (HttpClient.DEBUG) {
        }
    }

    /**
     * Returns the status code and a name joined by a colon, so 404 gives "404:NOT_FOUND". A code
     * with no case, such as 418, gives "418:", while 304 leaves cause null and gives "304:null".
     */
    private static String getCause(int statusCode){
        String cause = null;
        switch(statusCode){
            case NOT_MODIFIED:
                break;
            case BAD_REQUEST:
                cause = "BAD_REQUEST";
                break;
            case NOT_AUTHORIZED:
                cause = "NOT_AUTHORIZED";
                break;
            case FORBIDDEN:
                cause = "FORBIDDEN";
                break;
            case NOT_FOUND:
                cause = "NOT_FOUND";
                break;
            case NOT_ACCEPTABLE:
                cause = "NOT_ACCEPTABLE";
                break;
            case INTERNAL_SERVER_ERROR:
                cause = "INTERNAL_SERVER_ERROR";
                break;
            case BAD_GATEWAY:
                cause = "BAD_GATEWAY";
                break;
            case SERVICE_UNAVAILABLE:
                cause = "SERVICE_UNAVAILABLE";
                break;
            default:
                cause = "";
        }
        return statusCode + ":" + cause;
    }

    private HttpURLConnection getConnection(final String url) throws IOException {
        HttpURLConnection con = null;
        if (getProxyHost() != null && !getProxyHost().equals("")) {
            String signFirst = "://";//分两次找，减少多次循环匹配
            String signSlash = "/";
            int nPosFirst = url.indexOf(signFirst) + signFirst.length();//协议头之后的位置
            int nPosSecond = url.indexOf(signSlash, nPosFirst);//主机名之后第一个斜杠的位置
            String host = url.substring(nPosFirst, nPosSecond);
            String strUrl = url.substring(0, nPosFirst) + getProxyHost();
            strUrl += url.substring(nPosSecond);
            URL proxyUrl = new URL(strUrl);
            con = (HttpURLConnection) proxyUrl.openConnection();
            con.setRequestProperty("X-Online-Host", host);
            // The longer WAP timeouts apply only on the proxied route; the direct route below uses
            // the NORMAL pair.
            con.setConnectTimeout(WAP_CONNECT_TIME_OUT);
            con.setReadTimeout(WAP_READ_TIME_OUT);
        } else {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(NORMAL_CONNECT_TIME_OUT);
            con.setReadTimeout(NORMAL_READ_TIME_OUT);
        }
        con.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage().toLowerCase() + "-" + Locale.getDefault().getCountry().toLowerCase());
        return con;
    }
}
