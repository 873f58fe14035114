/*
 * Addition token that passes one value through or adds two, chosen by its argument count.
 */
package net.alvetor.util.expcomp;

import java.util.Stack;

public class OpPlus extends OperationToken {
	public boolean Calc(Stack<OpObj> objStack) {
		boolean bRet = false;
		// ExpComplier keeps the default count of 2, so unary plus there becomes an inserted 0 or 1
		// constant.
		switch(getArgNum()) {
		case 1:
			bRet = Calc1(objStack);
			break;
		case 2:
			bRet = Calc2(objStack);
			break;
		default:
			bRet = false;
			break;
		}
		return bRet;
	}
	
	/**
	 * Pops the right operand, then the left, and pushes their sum; returns false with fewer than
	 * two values.
	 */
	private boolean Calc2(Stack<OpObj> objStack) {
		OpObj a, b, ans;
		boolean nRet = false;
		if(objStack.isEmpty()) {
			return nRet;
		}
		b = objStack.pop();
		if(objStack.isEmpty()) {
			return nRet;
		}
		a = objStack.pop();

		try {
			ans = new NumberToken(a.getValue() + b.getValue());
		} catch(Exception e) {
			return nRet;
		}
		objStack.push(ans);
		nRet = true;
		return nRet;	
	}
	
	/**
	 * Pushes a new token with the same value, so the stack depth is unchanged.
	 */
	private boolean Calc1(Stack<OpObj> objStack) {
		OpObj a, ans;
		boolean nRet = false;
		if(objStack.isEmpty()) {
			return nRet;
		}
		a = objStack.pop();
		try {
			ans = new NumberToken(a.getValue());
		} catch(Exception e) {
			return nRet;
		}
		objStack.push(ans);
		nRet = true;
		return nRet;
	}
	
	/**
	 * Widens the base rule to also allow 1; other counts are refused.
	 */
	public boolean setArgNum(int newArg)
	{
		boolean nRet = true;
		switch(newArg) {
		case 1:
		case 2:
			arg_num = newArg;
			break;
		default:
			nRet = false;
			break;
		}
		return nRet;
	}
}
