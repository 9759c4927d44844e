/*
 * Screen for redeeming a voucher code. The code is submitted from the send button or from the
 * keyboard's send action, both going through submitCode. submitCode rejects an empty entry and
 * otherwise runs a BezahlController with the code. Its result comes back in onRedeemResult, which
 * shows a dialog and, on a successful redemption, notifies the app and removes the fragment once
 * that dialog is confirmed.
 */
package com.obnomex.baseapp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.BezahlController;
import com.obnomex.p4p.ServerApi;

import de.sz.obnomex.R;

import java.util.Vector;

public class SettingsRedeemCodeFragment extends BaseFragment implements
																BezahlController.RedeemResultListener, View.OnClickListener, TextView.OnEditorActionListener {

	EditText codeEdit;
	View sendButton;
	
	private void bindViews(View view) {
		codeEdit = (EditText)view.findViewById(R.id.couponRedeemAboCodeEdit);
		codeEdit.setOnEditorActionListener(this);
		
		sendButton = view.findViewById(R.id.couponRedeemSendButton);
		sendButton.setOnClickListener(this);
	}
	
	@Override
	public int getHeaderIcon() {
		return R.drawable.icon_header_settings;
	}
	
	@Override
	public String getHeaderTitle() {
		return this.getString(R.string.headerSettingsRedeemCode);
	}
	
	@Override
	public boolean dismiss() {
		getMainActivity().hideKeyboard(getView());
		// Removes itself with a fragment transaction and reports the dismissal as handled by
		// returning true.
		getFragmentManager().beginTransaction().remove(this).commit();
		return true;
	}
	
	public void submitCode(View v){ 
		// Looks the entry field up from the root of whichever view triggered the submit, so this
		// works for both the button and the edit field itself.
		String code = ((EditText) v.getRootView().findViewById(R.id.couponRedeemAboCodeEdit)).getText().toString();
		// Only an empty entry is rejected: a one-character code is sent.
		if (code.length() < 1) {
			getMainActivity().showMessageDialog(0, R.string.gutschein_code_failed_too_short, 0, null);
			return;
		}

		new BezahlController(getMainActivity(), this).execute(code);
	}
	
	@Override
	public void onClick(View view) {
		if (view == sendButton)
		{
			// Button submissions are ignored while the main activity is busy.
			if (getMainActivity().isBusy())
				return;
			
			submitCode(view);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings_redeem_code, container, false);
		bindViews(v);
		
		
		return v;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Other editor actions return false, leaving them to default handling.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			submitCode(v);
			return true;
		}
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onRedeemResult(ServerApi.Result<Vector<ServerApi.Coupon>> result) {
		
		// Success needs at least one coupon: success with an empty list shows the code-failed
		// message, and an unsuccessful result shows the network error.
		if (result.success && result.data.size()>0){
			getMainActivity().showMessageDialog(0, R.string.gutschein_code_completed, 0, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which){
					SettingsRedeemCodeFragment.this.dismiss();
				}
			});
			App.getInstance().notifyDocAccessUpdated();
		}else{
			getMainActivity().showMessageDialog(0, result.success?R.string.gutschein_code_failed:R.string.networkErrorTryAgain, 0, null);
		}
	}
	
}
