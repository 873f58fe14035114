/*
 * Holds an OAuth token and its secret as a pair, set once by the constructor and only read
 * afterwards.
 */
package org.soltador.oauth;

/**
 * OAuth令牌及其密钥
 */
public class OAuthToken {
    private String token;
    private String tokenSecret;

    public OAuthToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }
}
