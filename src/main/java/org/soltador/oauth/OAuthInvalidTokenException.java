/*
 * Checked exception raised through the HTTP layer, with an optional message and cause; the
 * constant is HTTP status 401, Unauthorized.
 */
package org.soltador.oauth;

public class OAuthInvalidTokenException extends Exception {
	private static final long serialVersionUID = -2623309261569821357L;
	public static final int INVALID_TOKEN_RESPONSE_CODE = 401;
	
	public OAuthInvalidTokenException() {
		super();
	}
	
	public OAuthInvalidTokenException(final String message) {
		super(message);
	}
	
	public OAuthInvalidTokenException(final String message,final Exception wrappedEx) {
		super(message, wrappedEx);
	}
}
