/*
 * Collects user and password and checks them locally. It then runs TokenSubscriptionCheck.check on
 * a UiTask background thread and handles the result on the UI thread in onLoginResult. Typed input
 * and credentials delivered by the ev_one_tap_cre event take the same path: uiEvent fills the
 * fields and calls onClick with the login button. onClick returns early while MainActivity reports
 * itself busy, and a loading indicator stays up until the result arrives.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obnomex.baseapp.subscription.TokenSubscriptionCheck;
import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;
import com.obnomex.p4p.UiTask;
import com.obnomex.p4p.model.SubscriptionCheck;

import de.sz.obnomex.R;

/**
 * Sign-in with the subscription's user and password, checked by the subscription service
 * (TokenSubscriptionCheck). A refused sign-in shows the service's reason. On opening it asks the
 * sign-in service for a saved credential (MainActivity.requestOneTapSignIn), which arrives as
 * ev_one_tap_cre [id, password] and signs in as if typed; a sign-in that succeeds offers to save
 * the password.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener, UiEventListener {

	EditText userEdit;
	EditText passwordEdit;
	View loginButton;

	@Override
	public String getHeaderTitle() {
		return getString(R.string.headerLogin);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_login, container, false);
		userEdit = v.findViewById(R.id.loginUserEdit);
		passwordEdit = v.findViewById(R.id.loginPasswordEdit);
		loginButton = v.findViewById(R.id.loginButton);
		loginButton.setOnClickListener(this);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The listener is registered before the one-tap request, so a credential that arrives at
		// once is not missed.
		EventTracker.addListener("ev_one_tap_cre", this);
		getMainActivity().requestOneTapSignIn();
	}

	@Override
	public boolean uiEvent(String eventId, Object payload) {
		// Returns false, leaving the event unhandled, when the fragment has no view and its fields
		// are gone.
		if (!isAdded() || getView() == null)
			return false;
		// The payload must be a two-element array, the id first and then the password.
		String[] credential = (String[]) payload;
		userEdit.setText(credential[0]);
		passwordEdit.setText(credential[1]);
		onClick(loginButton);
		return true;
	}

	@Override
	public void onClick(View v) {
		if (getMainActivity().isBusy())
			return;
		String user = userEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		// The user name is trimmed only for the emptiness test, while a password of just spaces is
		// accepted; both are passed on as typed.
		if (user.trim().isEmpty() || password.isEmpty()) {
			getMainActivity().showMessageDialog(0, R.string.loginMissingInput, R.string.OK, null);
			return;
		}
		getMainActivity().hideKeyboard(v);
		getMainActivity().showLoading();
		// The result of createSource is cast, so this screen relies on it being a
		// TokenSubscriptionCheck; the same object later supplies the email and the error shown.
		final TokenSubscriptionCheck check = (TokenSubscriptionCheck) BaseApp.getInstance().createSource(user, password);
		new UiTask<Void, Void, SubscriptionCheck.CheckResult>() {
			@Override
			protected SubscriptionCheck.CheckResult doInBackground(Void... params) {
				return check.check();
			}

			@Override
			protected void onPostExecute(SubscriptionCheck.CheckResult result) {
				// The password captured at tap time is passed on, so a successful login can offer
				// to save it even if the field has changed since.
				onLoginResult(check, result, password);
			}
		}.execute();
	}

	void onLoginResult(TokenSubscriptionCheck check, SubscriptionCheck.CheckResult result, String password) {
		getMainActivity().hideLoading();
		if (result == SubscriptionCheck.CheckResult.VALID) {
			// The login state changes first, then the password is saved under the email the check
			// reports rather than the typed user name. The fragment closes when the success dialog
			// is confirmed.
			BaseApp.getInstance().onLoginStateChanged(true);
			getMainActivity().savePassword(check.getEmail(), password);
			getMainActivity().showMessageDialog(0, R.string.loginSuccess, R.string.OK, (dialog, which) -> dismiss());
		} else if (result == SubscriptionCheck.CheckResult.INVALID) {
			check.showErrorForCode(getMainActivity());
		} else {
			getMainActivity().showMessageDialog(0, R.string.networkErrorTryAgain, R.string.OK, null);
		}
	}
}
