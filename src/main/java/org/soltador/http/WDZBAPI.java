/*
 * Static entry points for the account and profile endpoints, all sharing one lazily created
 * HttpRequestManager and so one cookie map. login, register and getProfile run asynchronously and
 * report through the supplied HttpRequest; the two profile updates block the calling thread and
 * return the raw Response. login clears the cookies before posting, so the login request starts a
 * fresh session.
 */
package org.soltador.http;

import org.soltador.oauth.HttpException;
import org.soltador.oauth.OAuthInvalidTokenException;
import org.soltador.oauth.PostParameter;
import org.soltador.oauth.Response;

public class WDZBAPI {
    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static HttpRequestManager sInstance = null;

    private WDZBAPI() {

    }

    public static HttpRequestManager getInstance() {
        if (sInstance == null) {
            sInstance = new HttpRequestManager();
        }
        return sInstance;
    }

    public static void login(String name, String pwd, HttpRequest<?> r) {
        PostParameter[] postParas = new PostParameter[2];
        postParas[0] = new PostParameter("name", name);
        postParas[1] = new PostParameter("pwd", pwd);
        // The reset happens before the post is started, so the login request itself sends no
        // earlier cookies.
        getInstance().resetCookies();
        getInstance().post("http://app-server.example/index.php/account/login", postParas, r);
    }

    public static void register(String name, String pwd, String nick, String mail, HttpRequest<?> r) {
        PostParameter[] postParas = new PostParameter[6];
        postParas[0] = new PostParameter("name", name);
        postParas[1] = new PostParameter("pwd", pwd);
        postParas[2] = new PostParameter("nick", nick);
        postParas[3] = new PostParameter("mail", mail);
        // sex and type are always sent as 0 at registration.
        postParas[4] = new PostParameter("sex", 0);
        postParas[5] = new PostParameter("type", 0);
        getInstance().post("http://app-server.example/index.php/account/register", postParas, r);
    }

    public static void getProfile(String uid, HttpRequest<?> r) {
        PostParameter[] postParas = new PostParameter[1];
        postParas[0] = new PostParameter("uid", uid);
        getInstance().get("http://app-server.example/index.php/profile/get", postParas, r);
    }

    /**
     * Sends the three fields together with the file at path through postFile and blocks until the
     * reply arrives.
     */
    public static Response updateProfile(String uid, String path, int sex, String summary) throws HttpException, OAuthInvalidTokenException {
        PostParameter[] postParas = new PostParameter[3];
        postParas[0] = new PostParameter("uid", uid);
        postParas[1] = new PostParameter("sex", sex);
        postParas[2] = new PostParameter("summary", summary);
        return getInstance().syncPostFile("http://app-server.example/index.php/profile/update", postParas, path);
    }

    /**
     * Same fields and endpoint as updateProfile but without a file, sent as a plain post.
     */
    public static Response updateProfile2(String uid,  int sex, String summary) throws HttpException, OAuthInvalidTokenException {
        PostParameter[] postParas = new PostParameter[3];
        postParas[0] = new PostParameter("uid", uid);
        postParas[1] = new PostParameter("sex", sex);
        postParas[2] = new PostParameter("summary", summary);
        return getInstance().syncPost("http://app-server.example/index.php/profile/update", postParas);
    }
}
