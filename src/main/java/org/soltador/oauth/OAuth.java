/*
 * Computes OAuth 1.0 request signatures for one consumer key and secret.
 * generateAuthorizationParameter builds the protocol parameters and merges them with the request
 * parameters and any query string in the URL. It reduces these to a base string of method,
 * normalised URL and sorted encoded parameters, signs that string and appends oauth_signature.
 * generateAuthorizationHeader renders the resulting list as a header value. Each call draws a
 * fresh nonce and timestamp, and only the consumer key and secret persist between calls.
 */
package org.soltador.oauth;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0 签名(RFC 5849)
 */
public class OAuth {
    private static final String HMAC_SHA1 = "HmacSHA1";
    /**
     * Shared by all instances to produce nonces.
     */
    private static final SecureRandom RAND = new SecureRandom();

    private String consumerKey;
    private String consumerSecret;

    public OAuth(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    /**
     * Authorization头: OAuth oauth_consumer_key="..",oauth_nonce="..",...
     * quot为false时值不加引号
     */
    public String generateAuthorizationHeader(String method, String sigMethod, String url,
            PostParameter[] params, OAuthToken token, boolean quot) {
        List<PostParameter> oauthParams = generateAuthorizationParameter(method, sigMethod, url, params, token);
        StringBuilder sb = new StringBuilder("OAuth ");
        for (int i = 0; i < oauthParams.size(); i++) {
            PostParameter p = oauthParams.get(i);
            if (i != 0) {
                sb.append(',');
            }
            // Names and values are encoded here because the list holds raw values. With quot true
            // a pair reads oauth_version="1.0", with quot false oauth_version=1.0, and pairs are
            // joined by a comma with no space.
            sb.append(encode(p.name)).append('=');
            if (quot) {
                sb.append('"').append(encode(p.value)).append('"');
            } else {
                sb.append(encode(p.value));
            }
        }
        return sb.toString();
    }

    /**
     * 全部oauth_*参数(含oauth_signature), 值未编码, 按名称排序
     */
    public List<PostParameter> generateAuthorizationParameter(String method, String sigMethod, String url,
            PostParameter[] params, OAuthToken token) {
        List<PostParameter> oauthParams = new ArrayList<PostParameter>();
        oauthParams.add(new PostParameter("oauth_consumer_key", consumerKey));
        // Masking the sign bit keeps the value non-negative, giving 1 to 16 lowercase hex digits.
        oauthParams.add(new PostParameter("oauth_nonce", Long.toHexString(RAND.nextLong() & Long.MAX_VALUE)));
        oauthParams.add(new PostParameter("oauth_signature_method", sigMethod));
        // Seconds since the epoch, from milliseconds divided by 1000.
        oauthParams.add(new PostParameter("oauth_timestamp", System.currentTimeMillis() / 1000));
        oauthParams.add(new PostParameter("oauth_version", "1.0"));
        // Without a token, the request is signed with the consumer credentials only, and the
        // signing key ends in a bare '&'.
        if (token != null) {
            oauthParams.add(new PostParameter("oauth_token", token.getToken()));
        }

        // 签名参数: oauth参数 + 请求参数 + url里的查询参数
        List<PostParameter> signParams = new ArrayList<PostParameter>(oauthParams);
        // The copy is taken before oauth_signature is added, so the signature never covers itself;
        // request parameters may be null.
        if (params != null) {
            for (PostParameter p : params) {
                signParams.add(p);
            }
        }
        int q = url.indexOf('?');
        if (q != -1) {
            // Query parameters are decoded first, so normalizeParameters can encode every
            // parameter the same way; normalizeUrl strips the query from the URL part.
            parseQuery(url.substring(q + 1), signParams);
        }
        // Locale.US keeps the uppercasing independent of the device locale. The three parts are
        // each encoded and then joined by '&', so any '&' or '=' inside the parameter string
        // appears as %26 or %3D.
        String baseString = method.toUpperCase(Locale.US) + "&" + encode(normalizeUrl(url)) + "&"
                + encode(normalizeParameters(signParams));
        // Each secret is encoded before joining, and a null secret encodes to an empty string, so
        // consumer secret cs with no token gives the key cs&.
        String key = encode(consumerSecret) + "&" + (token != null ? encode(token.getTokenSecret()) : "");

        oauthParams.add(new PostParameter("oauth_signature", sign(sigMethod, baseString, key)));
        // Sorting uses PostParameter's own ordering, and the header keeps this order.
        Collections.sort(oauthParams);
        return oauthParams;
    }

    private static String sign(String sigMethod, String baseString, String key) {
        // Any sigMethod other than this constant, compared ignoring case, falls through to
        // HMAC-SHA1, whatever name it carries.
        if (HttpClient.SIGNATURE_METHOD_MD5.equalsIgnoreCase(sigMethod)) {
            // MD5方式: 基串与密钥连接后取MD5
            return MD5Util.MD5Encode(baseString + "&" + key);
        }
        try {
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), HMAC_SHA1));
            byte[] digest = mac.doFinal(baseString.getBytes("UTF-8"));
            // HMAC-SHA1 yields 20 bytes, which encode to 28 Base64 characters ending in one '='.
            return new String(new Base64Encoder().encode(digest), "US-ASCII");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseQuery(String query, List<PostParameter> out) {
        for (String pair : query.split("&")) {
            // Skips the empty pieces left by '&&' or by a trailing '&'.
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A pair without '=' becomes a parameter with an empty value, so x and x= sign the
            // same way.
            String name = eq == -1 ? pair : pair.substring(0, eq);
            String value = eq == -1 ? "" : pair.substring(eq + 1);
            try {
                // URLDecoder also turns '+' into a space, which encode later writes as %20.
                out.add(new PostParameter(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8")));
            } catch (UnsupportedEncodingException neverHappen) {
            }
        }
    }

    /**
     * 参数逐个编码后按名称,值排序, 以&连接
     */
    private static String normalizeParameters(List<PostParameter> params) {
        List<PostParameter> encoded = new ArrayList<PostParameter>();
        for (PostParameter p : params) {
            // Encoding happens before the sort, so the order compares encoded names and values.
            encoded.add(new PostParameter(encode(p.name), encode(p.value)));
        }
        Collections.sort(encoded);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < encoded.size(); i++) {
            if (i != 0) {
                sb.append('&');
            }
            sb.append(encoded.get(i).name).append('=').append(encoded.get(i).value);
        }
        return sb.toString();
    }

    /**
     * 基础URL: 去掉查询串和片段, scheme和主机小写, 去掉默认端口
     */
    private static String normalizeUrl(String url) {
        int end = url.indexOf('?');
        if (end == -1) {
            // The fragment is cut only when there is no '?'; a fragment after '?' is removed
            // together with the query.
            end = url.indexOf('#');
        }
        if (end != -1) {
            url = url.substring(0, end);
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd == -1) {
            // Without a scheme separator, only the query or fragment is removed; case and port
            // stay as they are.
            return url;
        }
        String scheme = url.substring(0, schemeEnd).toLowerCase(Locale.US);
        int hostStart = schemeEnd + 3;
        int slash = url.indexOf('/', hostStart);
        String authority = slash == -1 ? url.substring(hostStart) : url.substring(hostStart, slash);
        // An authority with nothing after it gets path /, and the path keeps its original case.
        String path = slash == -1 ? "/" : url.substring(slash);
        authority = authority.toLowerCase(Locale.US);
        // Only the scheme's own default port is dropped: Host:80 under http becomes host,
        // host:8080 stays, and :80 under https is kept.
        if (("http".equals(scheme) && authority.endsWith(":80"))
                || ("https".equals(scheme) && authority.endsWith(":443"))) {
            authority = authority.substring(0, authority.lastIndexOf(':'));
        }
        return scheme + "://" + authority + path;
    }

    /**
     * RFC 3986百分号编码: 只保留字母数字和 -._~
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // URLEncoder writes form encoding, with a space as '+', '*' left as is, and '~' as
            // %7E. The loop below rewrites these three cases, so a b*~ becomes a%20b%2A~.
            String encoded = URLEncoder.encode(value, "UTF-8");
            StringBuilder sb = new StringBuilder(encoded.length());
            for (int i = 0; i < encoded.length(); i++) {
                char c = encoded.charAt(i);
                if (c == '+') {
                    sb.append("%20");
                } else if (c == '*') {
                    sb.append("%2A");
                } else if (c == '%' && i + 2 < encoded.length()
                        && encoded.charAt(i + 1) == '7' && encoded.charAt(i + 2) == 'E') {
                    sb.append('~');
                    i += 2;
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        } catch (UnsupportedEncodingException neverHappen) {
            // Every Java platform supports UTF-8, so this fallback is not expected to run.
            return value;
        }
    }
}
