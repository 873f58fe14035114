/*
 * Runs a pop-up calculator keypad that edits one expression string in a TextView, starting from
 * the "price" intent extra or "0". The digit, zero and dot handlers each find the last operator
 * with opIndex and check the operand after it with isValidateNum before appending. Each operator
 * button swaps a trailing operator, reduces an expression that already holds one through evaluate,
 * or simply appends. The confirm button evaluates while an operator is present; otherwise it
 * parses the text and returns its absolute value as the "data" double extra with RESULT_OK. The
 * "more" view shows or hides the four operator buttons.
 */
package org.soltador.accountrecorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import net.alvetor.util.expcomp.ExpComplier;

import org.soltador.accountrecorder.R;

public class NumberKeybordActivity extends Activity implements View.OnClickListener {

    TextView mEvaluateTextView;
    Button mAdd;
    Button mSub;
    Button mMul;
    Button mDiv;
    Button mBtnSure;
    View mMore;

    /**
     * Starts true and is cleared only by the first digit press made while the operator buttons are
     * hidden; that press replaces the starting text instead of appending to it.
     */
    boolean mIsInit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, so the title bar is removed before
        // the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawable(this.getResources().
                getDrawable(R.drawable.popup_background));
        setContentView(R.layout.number_keybord);

        mEvaluateTextView = ((TextView)findViewById(R.id.numberPriceTextView));
        Button btn0 = (Button)findViewById(R.id.btn0);
        Button btn1 = (Button)findViewById(R.id.btn1);
        Button btn2 = (Button)findViewById(R.id.btn2);
        Button btn3 = (Button)findViewById(R.id.btn3);
        Button btn4 = (Button)findViewById(R.id.btn4);
        Button btn5 = (Button)findViewById(R.id.btn5);
        Button btn6 = (Button)findViewById(R.id.btn6);
        Button btn7 = (Button)findViewById(R.id.btn7);
        Button btn8 = (Button)findViewById(R.id.btn8);
        Button btn9 = (Button)findViewById(R.id.btn9);
        Button btnDot = (Button)findViewById(R.id.btnDot);
        Button btnDel = (Button)findViewById(R.id.btnDelete);
        mBtnSure = (Button)findViewById(R.id.btnSure);
        Button btnClear = (Button)findViewById(R.id.btnClear);
        mAdd = (Button) findViewById(R.id.add);
        mSub = (Button) findViewById(R.id.sub);
        mMul = (Button) findViewById(R.id.multip);
        mDiv = (Button) findViewById(R.id.divider);
        mMore = findViewById(R.id.more);

        mAdd.setOnClickListener(this);
        mSub.setOnClickListener(this);
        mMul.setOnClickListener(this);
        mDiv.setOnClickListener(this);
        mMore.setOnClickListener(this);

        btn0.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);
        btn6.setOnClickListener(this);
        btn7.setOnClickListener(this);
        btn8.setOnClickListener(this);
        btn9.setOnClickListener(this);
        btnDot.setOnClickListener(this);
        btnDel.setOnClickListener(this);
        mBtnSure.setOnClickListener(this);
        btnClear.setOnClickListener(this);

        // A missing or empty price leaves the display at "0", which the digit handlers treat as a
        // placeholder: a non-zero digit replaces it and a zero is ignored.
        String price = getIntent().getStringExtra("price");
        TextView numberPricetTextView = (TextView)findViewById(R.id.numberPriceTextView);
        if(!TextUtils.isEmpty(price)){
            numberPricetTextView.setText(price);
        }else{
            numberPricetTextView.setText("0");
        }

    }

    /**
     * Maps the display symbols × and ÷ to * and / before compiling with ExpComplier. It returns
     * the value with two decimals, or the literal "Error" when compiling fails, the computation
     * fails or anything throws. For example, "12×3" is passed on as "12*3" and, for a result of
     * 36, comes back as "36.00".
     */
    public String evaluate(String exp){
        String result = "Error";
        try {
            if(exp.indexOf('×') != -1){
                exp = exp.replace('×', '*');
            }
            if(exp.indexOf('÷') != -1){
                exp = exp.replace('÷', '/');
            }

            ExpComplier comp = new ExpComplier();
            if (exp == null) {
                return result;
            }
            comp.SetExpression(exp);
            if (!comp.Complie()) {
                return result;
            }

            double d = comp.calc();
            // Double.MAX_VALUE signals a failed computation
            if (Double.MAX_VALUE != d) {
                // Locale.US keeps '.' as the decimal separator, so the confirm button's
                // Double.parseDouble and isValidateNum can read the result.
                result = String.format(Locale.US, "%.2f", d);
            }
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * 判断输入内容是否以运算符号结尾
     */
    public boolean endWithsOp(String text){
        return text.endsWith("+") || text.endsWith("-") ||
                text.endsWith("×")|| text.endsWith("÷");
    }

    /**
     * 判断输入内容是否包含运算符号，可用于计算
     */
    public boolean isCanEvaluate(String text){
        return text.contains("+") || text.contains("-") ||
                text.contains("×") || text.contains("÷");
    }

    /**
     * Looks for operators by a fixed order of kind, not by position. The last '+' is taken first,
     * then the last '-' unless it sits at index 0 as a sign, then the last '×', then the last '÷';
     * -1 means none. Example: "-5" gives -1 because its only '-' is at 0, while "3×-2" gives 2,
     * the index of '-', not 1 for '×'.
     */
    public int opIndex(String text){
        int index = -1;
        index = text.lastIndexOf("+");
        if(index != -1){
            return index;
        }

        index = text.lastIndexOf("-");  //负数
        if(index != -1 && index != 0){
            return index;
        }

        index = text.lastIndexOf("×");
        if(index != -1){
            return index;
        }

        index = text.lastIndexOf("÷");
        if(index != -1){
            return index;
        }

        return index;
    }

    /**
     * Limits one operand. With a dot, at most one character may follow it; without a dot, the text
     * must be shorter than 7 characters. Callers check before appending, so "1.5" passes and can
     * grow to "1.55", which then fails, and "123456" passes and can grow to seven digits.
     */
    public boolean isValidateNum(String num){
        boolean result = true;
        int dotIndex = num.indexOf('.');
        if(dotIndex != -1){
            if(dotIndex == num.length() - 1 || dotIndex == num.length() - 2){
                result = true;
            }else{
                result = false;
            }
        }else if(num.length() >= 7){
            result = false;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn1:
            case R.id.btn2:
            case R.id.btn3:
            case R.id.btn4:
            case R.id.btn5:
            case R.id.btn6:
            case R.id.btn7:
            case R.id.btn8:
            case R.id.btn9:{
                String text = mEvaluateTextView.getText().toString();
                // While mIsInit is set and the operator buttons are hidden, the first digit
                // replaces the starting text, such as a passed-in price, instead of being appended
                // to it.
                if(mIsInit && mAdd.getVisibility() == View.GONE){
                    text = ((Button) view).getText().toString();
                    mEvaluateTextView.setText(text);
                    mIsInit = false;
                    break;
                }
                // With an operator that is not the last character, only the operand after it is
                // checked. A trailing operator starts a fresh operand, so any digit is accepted.
                int opIndex = opIndex(text);
                if(opIndex != -1){
                    if(opIndex != text.length() - 1){
                        text.substring(0, opIndex);
                        String curNum = text.substring(opIndex + 1);
                        if(!isValidateNum(curNum)){
                            break;
                        }
                        //不能以0开头
                        if(curNum.startsWith("0") && !curNum.contains(".")){
                            break;
                        }
                    }
                }else{
                    // With no operator, a leading '-' is a sign that the length check skips, so
                    // "-123456" still accepts a digit.
                    if(text.startsWith("-")) {
                        if(!isValidateNum(text.substring(1))) {
                            break;
                        }
                    } else if(text.length() == 1 && text.endsWith("0")){
                        text = ((Button) view).getText().toString();
                        mEvaluateTextView.setText(text);
                        break;
                    } else if(!isValidateNum(text)){
                        break;
                    }
                }
                text += ((Button) view).getText().toString();
                mEvaluateTextView.setText(text);
            }
             break;
            // Zero follows the same operand checks as the other digits. With no operator, a
            // display of exactly "0" ignores the press, so the number never becomes "00".
            case R.id.btn0:{
                int opIndex = -1;
                mEvaluateTextView.getText().toString();
                String text = mEvaluateTextView.getText().toString();
                opIndex = opIndex(text);
                if(opIndex != -1){
                    if(opIndex != text.length() - 1){
                        text.substring(0, opIndex);
                        String curNum = text.substring(opIndex + 1);
                        if(!isValidateNum(curNum)){
                            break;
                        }
                    }
                }else{
                    if (text.equals("0") || !isValidateNum(text)){
                        break;
                    }
                }
                text += "0";
                mEvaluateTextView.setText(text);
            }
            break;
            // Removes one character, which may be an operator or a dot; removing the last one
            // leaves an empty display, which the confirm button reads as "0".
            case R.id.btnDelete:{
                String text = mEvaluateTextView.getText().toString();
                if(text.length() > 0){
                    text = text.substring(0,text.length() - 1);
                }
                mEvaluateTextView.setText(text);
            }
            break;
            case R.id.btnClear:{
                mEvaluateTextView.setText("0");
            }
            break;
            // Works in two stages. While an operator is present, the expression is evaluated in
            // place and the button label is reset; the next press, with no operator left, returns
            // the value. Example: "5-8" becomes "-3.00", whose '-' at index 0 is not an operator,
            // so the next press returns 3.0.
            case R.id.btnSure:{
                String text = mEvaluateTextView.getText().toString();
                if(text.length() <= 0){
                    text = "0";
                }

                int opIndex = opIndex(text);
                if(-1 != opIndex){
                    // A trailing operator is dropped first, so "12+" is evaluated as "12".
                    if(opIndex == text.length() - 1) {
                        text = text.substring(0, text.length() - 1);
                    }
                    text = evaluate(text);
                    mEvaluateTextView.setText(text);
                    mBtnSure.setText("确定");
                    break;
                }
                double d;
                // Text that does not parse, such as "Error" from evaluate or a lone "-", leaves
                // the activity open with the text unchanged.
                try {
                    d = Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    break;
                }
                // Only the magnitude is returned, under the "data" extra.
                d = Math.abs(d);
                Intent intent = new Intent(this, AddSpendCreditActivity.class);
                intent.putExtra("data", d);
                setResult(RESULT_OK, intent);
                finish();
            }
            break;
            // Each operator button follows one pattern. A trailing operator is replaced by this
            // one. An expression that already holds an operator is reduced by evaluate and the
            // operator is appended to the result, so "3+4" becomes "7.00+". Otherwise the operator
            // is appended. The confirm button shows "=" in the first and last cases.
            case R.id.add: {
                String text = mEvaluateTextView.getText().toString();
                if(endWithsOp(text)){
                    text = text.substring(0, text.length() - 1) + "+";
                    mEvaluateTextView.setText(text);
                    mBtnSure.setText("=");
                } else if(isCanEvaluate(text)) {
                    text = evaluate(text);
                    mEvaluateTextView.setText(text + "+");
                } else {
                    mEvaluateTextView.setText(text + "+");
                    mBtnSure.setText("=");
                }
            }
            break;
            // Same handling as add, with '-'. On an empty display this gives "-", which opIndex
            // later treats as a leading sign rather than an operator.
            case R.id.sub: {
                String text = mEvaluateTextView.getText().toString();
                if(endWithsOp(text)){
                    text = text.substring(0, text.length() - 1) + "-";
                    mEvaluateTextView.setText(text);
                    mBtnSure.setText("=");
                } else if(isCanEvaluate(text)) {
                    text = evaluate(text);
                    mEvaluateTextView.setText(text + "-");
                } else {
                    mEvaluateTextView.setText(text + "-");
                    mBtnSure.setText("=");
                }
            }
            break;
            case R.id.multip: {
                String text = mEvaluateTextView.getText().toString();
                if(endWithsOp(text)){
                    text = text.substring(0, text.length() - 1) + "×";
                    mEvaluateTextView.setText(text);
                    mBtnSure.setText("=");
                } else if(isCanEvaluate(text)) {
                    text = evaluate(text);
                    mEvaluateTextView.setText(text + "×");
                } else {
                    mEvaluateTextView.setText(text + "×");
                    mBtnSure.setText("=");
                }
            }
            break;
            case R.id.divider: {
                String text = mEvaluateTextView.getText().toString();
                if(endWithsOp(text)){
                    text = text.substring(0, text.length() - 1) + "÷";
                    mEvaluateTextView.setText(text);
                    mBtnSure.setText("=");
                } else if(isCanEvaluate(text)) {
                    text = evaluate(text);
                    mEvaluateTextView.setText(text + "÷");
                } else {
                    mEvaluateTextView.setText(text + "÷");
                    mBtnSure.setText("=");
                }
            }
            break;
            // Toggles all four operator buttons together, based on the add button's current
            // visibility; the first-digit replacement also checks that visibility.
            case R.id.more: {
                if(mAdd.getVisibility() == View.GONE){
                    mAdd.setVisibility(View.VISIBLE);
                    mSub.setVisibility(View.VISIBLE);
                    mMul.setVisibility(View.VISIBLE);
                    mDiv.setVisibility(View.VISIBLE);
                } else {
                    mAdd.setVisibility(View.GONE);
                    mSub.setVisibility(View.GONE);
                    mMul.setVisibility(View.GONE);
                    mDiv.setVisibility(View.GONE);
                }
                break;
            }
            // Rejects a dot right after an operator or a second dot in the current operand, e.g.
            // "3+1.2" ignores the press while "3+1" becomes "3+1.".
            case R.id.btnDot:{
                String text = mEvaluateTextView.getText().toString();
                int opIndex = opIndex(text);
                int dotIndex = text.indexOf('.');
                if(opIndex != -1){
                    if(opIndex == text.length() - 1){
                        break;
                    }else{
                        text.substring(0, opIndex);
                        String curNum = text.substring(opIndex + 1);
                        if(curNum.contains(".")){
                            break;
                        }
                    }
                }else {
                    // Together with the next check, any existing dot blocks the press, whether
                    // inside or at the end: "12.5" and "12." stay as they are, while "12" becomes
                    // "12.".
                    if(dotIndex >= 0 && dotIndex < text.length() - 1 || !isValidateNum(text)){
                        break;
                    }
                    if(dotIndex == text.length() - 1){
                        break;
                    }
                }
                text += ".";
                mEvaluateTextView.setText(text);
            }
            break;
        }
    }
}
