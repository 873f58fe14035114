package org.soltador.oauth;

import java.io.Serializable;

/**
 * OAuth令牌及其密钥
 */
public class OAuthToken implements Serializable {
    private static final long serialVersionUID = 3891133932519746686L;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OAuthToken)) return false;
        OAuthToken that = (OAuthToken) o;
        return token.equals(that.token) && tokenSecret.equals(that.tokenSecret);
    }

    @Override
    public int hashCode() {
        return 31 * token.hashCode() + tokenSecret.hashCode();
    }
}
