/*
 * Lets an OAuthInvalidTokenException be thrown as a RemoteException, keeping the original in
 * mException. super() sets no message.
 */
package org.soltador.accountrecorder.sync;

import android.os.RemoteException;

import org.soltador.oauth.OAuthInvalidTokenException;

public class RemoteTokenInvalidateException extends RemoteException{
    OAuthInvalidTokenException mException;

    public RemoteTokenInvalidateException(OAuthInvalidTokenException e) {
        super();
        mException = e;
    }

    private static final long serialVersionUID = -7909612592675601904L;

}
