/*
 * Holds one double constant, which calc pushes on the value stack; the operators also wrap their
 * results in it.
 */
package net.alvetor.util.expcomp;

public class NumberToken extends OpObj {
	private double objVal;

	public NumberToken() {
		objVal = 0.0;
	}
	
	public NumberToken(double val) {
		objVal = val;
	}

	public double getValue() {
		return objVal;
	}

	public boolean setValue(double newVal) {
		objVal = newVal;
		return true;
	}

	public int getTokenType() {
		return ExpToken.TOKEN_NUMBER_CONST;
	}
}
