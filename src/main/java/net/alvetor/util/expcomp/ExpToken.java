/*
 * Base token; getTokenType lets calc tell values from operators.
 */
package net.alvetor.util.expcomp;

public abstract class ExpToken {
	static final int TOKEN_NUMBER_CONST = 1;
	static final int TOKEN_OPERATION = 100;
	
	public abstract int getTokenType();
}
