/*
 * Base of operator tokens: Calc applies the operator to the value stack and reports success, while
 * arg_num holds how many operands it takes.
 */
package net.alvetor.util.expcomp;

import java.util.Stack;

public abstract class OperationToken extends ExpToken {
	static final int OPERATION_PLUS = 1;		//plus
	static final int OPERATION_MINUS = 2;
	static final int OPERATION_DIV = 3;
	static final int OPERATION_MUL = 4;
	
	protected int arg_num = 2;
	
	public abstract boolean Calc(Stack<OpObj> objStack);	
	public int getTokenType() {
		return ExpToken.TOKEN_OPERATION;
	}
	
	public int getArgNum() {
		return arg_num;
	}
	
	/**
	 * Only 2 is accepted here; OpPlus and OpMinus also allow 1.
	 */
	public boolean setArgNum(int newNum) {
		boolean bRet = false;
		if(newNum == 2) {
			arg_num = newNum;	
			bRet = true;
		}
		return bRet;
	}
}
