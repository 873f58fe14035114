/*
 * Binary multiplication: pops two values, pushes their product as a new NumberToken, and returns
 * false when fewer than two are on the stack.
 */
package net.alvetor.util.expcomp;

import java.util.Stack;

public class OpMul extends OperationToken {
	public boolean Calc(Stack<OpObj> objStack) {
		return Calc2(objStack);
	}
	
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
			ans = new NumberToken(a.getValue() * b.getValue());
		} catch(Exception e) {
			return nRet;
		}
		objStack.push(ans);
		nRet = true;
		return nRet;	
	}
}
