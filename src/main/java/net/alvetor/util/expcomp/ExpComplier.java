/*
 * Compiles an arithmetic string into a postfix token list and evaluates it. Complie wraps the text
 * in '#' sentinels and scans it once. Digit runs become NumberToken objects. Each operator goes to
 * onGetOpToken, which uses the compareOpLevel table to push it or to pop stacked operators into
 * the list as OpPlus, OpMinus, OpMul or OpDiv tokens. Call SetExpression, then Complie, then calc;
 * failures leave text for GetLastError.
 */
package net.alvetor.util.expcomp;

import java.util.LinkedList;
import java.util.Stack;

public class ExpComplier {
	/**
	 * Postfix token list, built by TokenizerAndParse and emptied by calc.
	 */
	private LinkedList<ExpToken> tokenCalBuf;		//操作数链
	private String strExpressionBuf;				//原始表达式
	/**
	 * Empty means no error; calc refuses to run while it holds text.
	 */
	private String strLastErrInfo;					//最后一个错误信息
	
	public ExpComplier() {
		initEnv();
	}
	
	public ExpComplier(String Exp) {
		initEnv();
		SetExpression(Exp);
	}
	
	/**
	 * Returns the previous expression; the token list keeps the old compile until Complie runs
	 * again.
	 */
	public String SetExpression(String Exp) {
		String strOld = strExpressionBuf;
		strExpressionBuf = Exp;
		return strOld;
	}
	
	public String GetExpression() {
		return strExpressionBuf;
	}
	
	public String GetLastError() {
		return strLastErrInfo;
	}
	
	public boolean Complie() {
		strLastErrInfo = "";
		return TokenizerAndParse();
	}

	private boolean TokenizerAndParse() {
		int nPos;					//current position in the expression
		Stack<Character> stkParser;			//operator stack
		Stack<Integer> stkParserNum;		//state recorded with each operator
		tokenCalBuf.clear();
		stkParser = new Stack<Character>();
		stkParserNum = new Stack<Integer>();
		String tmpStr = new String(strExpressionBuf);
		String tmpNumBuffer = "";						//digits of the number being read
		
		// The leading '#' seeds the operator stack and the trailing one flushes every pending
		// operator. Error positions count it, so in "1a" the 'a' is reported at2.
		tmpStr = "#" + tmpStr + "#";
		
		int nLastState = 0;				//type of the previous character
		char cLast, cCurrent = 0;
		
		for(nPos = 0; nPos < tmpStr.length(); nPos ++) {
			cLast = cCurrent;
			cCurrent = tmpStr.charAt(nPos);
			switch(getCharType(cCurrent)) {
			case 0:							//invalid character
				strLastErrInfo = "at" + nPos + " " + "bad operation type";
				return false;
			case 1:							//digit or decimal point
				switch(nLastState) {
					case 0:
						tmpNumBuffer = "";
						break;
					case 1:							//still inside a number
						tmpNumBuffer = tmpNumBuffer + cCurrent;
						break;
					case 2:							//previous character was an operator
						tmpNumBuffer = "";
						tmpNumBuffer = tmpNumBuffer + cCurrent;
						break;
				}
				nLastState = 1;
				break;
			case 2:									//operator
				switch(nLastState) {
					case 1: 					//a number just ended
						NumberToken tmpNumbetTk = new NumberToken();
						try {
							// Text such as "1.2.3" or a lone "." is rejected here.
							tmpNumbetTk.setValue(Double.parseDouble(tmpNumBuffer));
						} catch(NumberFormatException e) {
							strLastErrInfo = "at" + nPos + " " + "Bad Number";
							return false;
						}
						ExpToken currentToken = tmpNumbetTk;
						tokenCalBuf.add(currentToken);
						break;
					case 2:							//operator follows operator
						//a unary + or - gets an implicit 0 operand; after * or / it becomes a factor
						//of -1 or 1 under that same operator, so 2*-3 is read as 2*-1*3; after + or -
						//it becomes such a factor under *, so 1--2 is read as 1-(-1*2)
						if((cCurrent != '+' && cCurrent != '-') || cLast == ')') {
							break;
						}
						if(cLast == '+' || cLast == '-') {
							tokenCalBuf.add(new NumberToken(cCurrent == '-' ? -1.0 : 1.0));
							// The pending '-' stays stacked and '*' binds tighter, so 1--2 yields
							// 1 -1 2 * - = 3.
							cCurrent = '*';
							break;
						}
						if(cLast == '*' || cLast == '/') {
							tokenCalBuf.add(new NumberToken(cCurrent == '-' ? -1.0 : 1.0));
							// Reusing the previous operator makes the pending one reduce first:
							// 2*-3 yields 2 -1 * 3 * = -6.
							cCurrent = cLast;
							break;
						}
						// Here the previous operator is '#', '(' or '^', so "-5" and "(-5)" both
						// become 0 5 -.
						ExpToken currentToken2 = new NumberToken(0.0);
						tokenCalBuf.add(currentToken2);
						break;
					default:			
						break;	
				}

				// Only the two added sentinels may be '#'; one typed in the expression is
				// rejected.
				if (cCurrent == '#' && nPos != 0 && nPos != (tmpStr.length() - 1)) {
					strLastErrInfo = "at" + nPos + " " + "bad operation type";
					return false;	
				}
				if (!onGetOpToken(stkParser, stkParserNum, nPos,
						cCurrent, nLastState)) {
					return false;
				}
				nLastState = 2;
				break;
			default:
				break;
			}
		}
		if (!stkParser.isEmpty()) {
			strLastErrInfo = "at" + nPos + " " + "stack err";
			return false;
		}
		return true;
	}
	
	/**
	 * While the stack has entries, compares its top with cToken. Higher or equal operators are
	 * reduced into the token list, cToken is pushed once a lower one is on top, and a matched pair
	 * is dropped.
	 */
	private boolean onGetOpToken(Stack<Character> opstk, Stack<Integer> opNumstk, int currentpos, 
			char cToken, int laststate) {
		int nNum;
		char tmpStkToken;
		while(!opstk.isEmpty()) {
			tmpStkToken = opstk.peek();
			nNum = opNumstk.peek();
			switch(compareOpLevel(tmpStkToken, cToken)) {
			case -1:
				opstk.push(new Character(cToken));
				opNumstk.push(new Integer(laststate));
				return true;
			// '(' meets ')' or '#' meets '#': both vanish and cToken is not pushed.
			case 0:
				opstk.pop();
				opNumstk.pop();
				return true;
			// For "1*2+3", the arriving '+' pops and emits '*', then finds '#' and is pushed.
			case 1:
				opstk.pop();
				opNumstk.pop();
				switch(tmpStkToken) {
					case '+':
						ExpToken tOpToken = new OpPlus();
						tokenCalBuf.add(tOpToken);
						break;
					case '-':
						tOpToken = new OpMinus();
						tokenCalBuf.add(tOpToken);
						break;
					case '*':
						tOpToken = new OpMul();
						tokenCalBuf.add(tOpToken);
						break;
					case '/':
						tOpToken = new OpDiv();
						tokenCalBuf.add(tOpToken);
						break;
					default:
						strLastErrInfo = "at" + currentpos + " " + "bad operation";
						return false;
				}
				continue;
			case 2:
				strLastErrInfo = "at" + currentpos + " " + "bad operation";
				return false;
			}
		}
		if (cToken =='#'){
			opstk.push(new Character(cToken));
			opNumstk.push(new Integer(laststate));
		} else {
			strLastErrInfo = "at" + currentpos + " " + "stack err";
			return false;
		}
		return true;
	}
	
	/**
	 * Rows are the stacked operator and columns the incoming one, both in getOpIndex order. '+'
	 * over '*' gives -1, so '*' is pushed and binds tighter.
	 */
	private int compareOpLevel(char tokenA, char tokenB) {
		//-1 : push, 0 : matching pair, 1 : reduce, 2 : bad
		//		+ - * / ^ ( ) #
		int[][] opLevelTable = {
				{1,1,-1,-1,-1,-1,1,1},
				{1,1,-1,-1,-1,-1,1,1},
				{1,1,1,1,-1,-1,1,1},
				{1,1,1,1,-1,-1,1,1},
				{1,1,1,1,1,-1,1,1},
				{-1,-1,-1,-1,-1,-1,0,2},
				{1,1,1,1,1,2,1,1},
				{-1,-1,-1,-1,-1,-1,2,0}		
		};
		return opLevelTable[getOpIndex(tokenA)][getOpIndex(tokenB)];
	}
	
	private int getCharType(char c) {
		String strDigitalTable = "0123456789.";
		
		if (strDigitalTable.indexOf(c) != -1) {
			return 1;
		}
		if (getOpIndex(c) != -1) {
			return 2;
		}
		return 0;
	}
	
	private int getOpIndex(char c) {
		final String strOperationTable = "+-*/^()#";
		return strOperationTable.indexOf(c);
	}
	
	public double calc() {
		Stack<OpObj> stkCalc = new Stack<OpObj>();
		
		ExpToken CurrentToken;
		OperationToken op;
		
		// Double.MAX_VALUE marks failure; GetLastError tells it apart from a real result.
		if (!strLastErrInfo.equals("")) {
			return Double.MAX_VALUE;
		}
		
		// Tokens are removed as they run, so a second calc without Complie sees an empty list and
		// returns 0.
		while(!tokenCalBuf.isEmpty()) {
			CurrentToken = tokenCalBuf.removeFirst();
			switch(CurrentToken.getTokenType()) {
			case ExpToken.TOKEN_NUMBER_CONST:
				stkCalc.push((OpObj)CurrentToken);
				break;
			case ExpToken.TOKEN_OPERATION:
				op = (OperationToken) CurrentToken;
				if (!op.Calc(stkCalc)) {
					strLastErrInfo = "error when exec op";
					return Double.MAX_VALUE;
				}
				break;
			}
		}
		double ans = (stkCalc.isEmpty() ? 0 : (stkCalc.pop()).getValue());
		// Leftover values are an error: "2(3)" compiles to 2 3 with no operator between them.
		if (!stkCalc.isEmpty()) {
			strLastErrInfo = "stack err";
			ans = Double.MAX_VALUE;
		}
		return ans;
	}
	
	private void initEnv() {
		tokenCalBuf = new LinkedList<ExpToken>();
		strExpressionBuf = "";
		strLastErrInfo="";
	}
}
