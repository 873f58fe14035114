/*
 * Shows a dialog where the user enters a goods name and a category, then moves on to the number
 * keyboard screen. showWizard must run first: it binds the view fields, hands the goods and
 * category pick buttons straight to the activity, and wires the left and right buttons to this
 * object. The left button or a cancel only closes the dialog, while next closes it and starts
 * NumberKeybordActivity for a result. Each of these paths sets mIsFinished to true, which callers
 * read through isFinished.
 */
package org.soltador.accountrecorder.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.ui.AddSpendCreditActivity;
import org.soltador.accountrecorder.ui.NumberKeybordActivity;

public class AddCreditWizard implements View.OnClickListener {

	private AddSpendCreditActivity mActivity;
	private Dialog mDialog;
	private EditText mGoodsEditText;
	private TextView mGoodsCategoryEditText;
	private boolean mIsFinished = false;

	/**
	 * Needs showWizard to have run first, because the view fields are null until then.
	 */
	public void setGoodsText(String goods) {
		mGoodsEditText.setText(goods);
	}

	public void setGoodsCategoryText(String category) {
		mGoodsCategoryEditText.setText(category);
	}

	public String getGoodsText() {
		return mGoodsEditText.getText().toString();
	}

	public void showWizard(AddSpendCreditActivity activity) {
		mActivity = activity;

		LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate(R.layout.add_credit_wizard, null);
		Button btnSelectGoods = (Button) contentView.findViewById(R.id.btnSelectGoods);
		Button btnSelectGoodsCategory = (Button) contentView.findViewById(R.id.btnSelectGoodsCategory);
		mGoodsEditText = (EditText) contentView.findViewById(R.id.editTextGoods);
		mGoodsCategoryEditText = (TextView) contentView.findViewById(R.id.textViewGoodsCategory);

		// These two buttons report to the activity's own listener, not to this object's onClick.
		btnSelectGoods.setOnClickListener(activity);
		btnSelectGoodsCategory.setOnClickListener(activity);

		Dialog dialog = new Dialog(activity, R.style.dialog_style);
		dialog.setContentView(contentView);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				mIsFinished = true;
			}
		});

		Window w = dialog.getWindow();
		WindowManager wm = w.getWindowManager();
		Display display = wm.getDefaultDisplay();
		WindowManager.LayoutParams p = w.getAttributes();
		// The dialog is 90% of the display width, so a 720 px display gives 648 px.
		p.width = (int) (display.getWidth() * 0.9);
		dialog.getWindow().setAttributes(p);
		dialog.show();

		Button btnLeft = (Button) contentView.findViewById(R.id.btnLeft);
		Button btnRight = (Button) contentView.findViewById(R.id.btnRight);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		dialog.getWindow().setSoftInputMode(5);
		mDialog = dialog;
	}

	/**
	 * Goes on when keepingGoodsEmpty is true or the goods text is non-empty; otherwise nothing
	 * happens and the dialog stays open. Request code 1 identifies the result in the activity.
	 */
	public void next(boolean keepingGoodsEmpty) {
		String goods = mGoodsEditText.getText().toString();
		if (keepingGoodsEmpty || !TextUtils.isEmpty(goods)) {
			// cancel also runs the cancel listener set in showWizard, which sets the same flag.
			mDialog.cancel();
			mIsFinished = true;
			Intent i = new Intent(mActivity, NumberKeybordActivity.class);
			mActivity.startActivityForResult(i, 1);
		}
	}

	public boolean isFinished() {
		return mIsFinished;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			mDialog.cancel();
			mIsFinished = true;
			break;

		case R.id.btnRight:
			// The right button passes true, so it moves on even when the goods field is empty.
			next(true);
			break;

		case R.id.btnSelectGoods:
			// mActivity is null until showWizard runs, so a click before that is ignored.
			if (mActivity != null)
				mActivity.onClick(v);
			break;

		case R.id.btnSelectGoodsCategory:
			if (mActivity != null)
				mActivity.onClick(v);
			break;

		default:
			break;
		}
	}
}
