/*
 * Settings screen for viewing, sharing, registering and unregistering the device's app id. Button
 * clicks in onClick start one of three background tasks (register, unregister, unregister all)
 * after showing the main activity's loading indicator. Each task reports back to its matching
 * on...Result method, which hides the indicator, clears the entry field and shows a message
 * dialog. The current id label is reread from UserContext on resume, after a successful unregister
 * and when the evAppInitDone event reaches uiEvent; after registering it takes the id from the
 * server response. The register and both unregister buttons do nothing while the main activity
 * reports busy.
 */
package com.obnomex.baseapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.RegisterAppIdTask;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.UnregisterAllAppIdsTask;
import com.obnomex.p4p.UnregisterAppIdTask;
import com.obnomex.p4p.UserContext;

import de.sz.obnomex.R;

public class SettingsAppIdFragment extends BaseFragment implements View.OnClickListener, RegisterAppIdTask.Listener,
		UnregisterAppIdTask.Listener, UnregisterAllAppIdsTask.Listener, UiEventListener {

	/**
	 * Label showing the current id, written from UserContext or, after registering, from the
	 * server response.
	 */
	TextView currentAppIdText;
	EditText appIdEdit;
	View registerButton;
	View sendByMailButton;
	View unregisterButton;
	View unregisterAllButton;
	
	
	/**
	 * Looks up the views in the inflated layout and makes this fragment the click listener of all
	 * four buttons, so onClick tells them apart by reference identity.
	 */
	private void bindViews(View view) {
		currentAppIdText =(TextView)view.findViewById(R.id.settAppIdCurrAppIdTextView);
		appIdEdit = (EditText)view.findViewById(R.id.settAppIdEdit);
		
		registerButton = view.findViewById(R.id.settAppIdRegisterButton);
		registerButton.setOnClickListener(this);
		
		sendByMailButton = view.findViewById(R.id.settAppIdSendByMailButton);
		sendByMailButton.setOnClickListener(this);
		
		unregisterButton = view.findViewById(R.id.settAppIdUnregisterButton);
		unregisterButton.setOnClickListener(this);
		
		unregisterAllButton = view.findViewById(R.id.settAppIdUnregisterAllButton);
		unregisterAllButton.setOnClickListener(this);
	}
	
	@Override
	public void onRegisterResult(ServerApi.AppIdResponse result) {
		// The indicator is hidden first so it goes away on every branch, including the null
		// result, which is treated as a failed connection.
		getMainActivity().hideLoading();
		if (result == null)
			getMainActivity().showMessageDialog(0, R.string.errorConnectionFailed, R.string.OK, null);
		else if (result.success)
		{
			appIdEdit.clearComposingText();
			appIdEdit.setText("");
			// Shows the id returned by the server rather than rereading UserContext.
			currentAppIdText.setText(result.appId);
			getMainActivity().showMessageDialog(0, R.string.settAppIdDeviceRegisterSuccess,
					R.string.OK, null);
			// Notifies the app that document access changed, as the unregister and redeem success
			// paths also do.
			App.getInstance().notifyDocAccessUpdated();
		}
		else
			getMainActivity().showMessageDialog(0, R.string.settAppIdDeviceRegisterFailed,
					R.string.OK, null);
	}
	
	@Override
	public int getHeaderIcon() {
		return R.drawable.icon_header_settings;
	}
	
	@Override
	public String getHeaderTitle() {
		return this.getString(R.string.headerSettingsAppId);
	}
	
	@Override
	public void onUnregisterAllResult(boolean result) {
		getMainActivity().hideLoading();
		// The entry field is cleared whatever the outcome; on false nothing is shown beyond hiding
		// the indicator.
		appIdEdit.clearComposingText();
		appIdEdit.setText("");
		if (result)
			getMainActivity().showMessageDialog(0, R.string.settAppIdUnregisterAllDevicesSuccess, 0, null);
	}
	
	@Override
	public void onClick(View view) {
		if (view == sendByMailButton)
		{
			String subject = getMainActivity().getString(R.string.settAppIdSendByMailSubject);
			// The body embeds the current app id through the string resource's format argument.
			String body = getMainActivity().getString(R.string.settAppIdSendByMailBody, UserContext.getCurrent().getAppId());
			Intent email = new Intent(Intent.ACTION_SENDTO);
			email.setData(Uri.parse("mailto:"));
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			email.putExtra(Intent.EXTRA_TEXT, body);
			
			// If no installed app handles the mailto intent, startActivity throws
			// ActivityNotFoundException and the user gets a dialog instead.
			try {
				getMainActivity().startActivity(email);
			} catch (ActivityNotFoundException ex) {
				getMainActivity().showMessageDialog(0, R.string.noEmailAppFound, R.string.ok, null);
			}
		}
		else if (view == registerButton)
		{
			if (getMainActivity().isBusy())
				return;
			
			String appId = appIdEdit.getText().toString();
			// Ids shorter than ten characters are rejected locally: a 9-character entry shows the
			// too-short dialog and no task runs.
			if (appId.length() < 10)
			{
				getMainActivity().showMessageDialog(0, R.string.settAppIdEnterIdTooShort, 0, null);
				return;
			}
			// Paired with hideLoading in onRegisterResult, which the task calls when done.
			getMainActivity().showLoading();
			new RegisterAppIdTask(appId, this).execute((Void)null);
		}
		else if (view == unregisterButton)
		{
			if (getMainActivity().isBusy())
				return;
			
			// Unregistering only starts from the dialog's yes button; no, having a null listener,
			// just closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
			builder.setMessage(R.string.settAppIdSureUnregisterDevice)
			       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
			        		getMainActivity().showLoading();
			        		// Passes the id that is current at the moment yes is tapped; the
			        		// result arrives in onUnregisterResult.
			        		new UnregisterAppIdTask(UserContext.getCurrent().getAppId(), SettingsAppIdFragment.this).execute((Void)null);
			           }
			       })
			       .setNegativeButton(R.string.no, null);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		else if (view == unregisterAllButton)
		{
			if (getMainActivity().isBusy())
				return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
			builder.setMessage(R.string.settAppIdSureUnregisterAllDevices)
			       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
			        		getMainActivity().showLoading();
			        		// Sends the current id; the result arrives in onUnregisterAllResult.
			        		new UnregisterAllAppIdsTask(UserContext.getCurrent().getAppId(), SettingsAppIdFragment.this).execute((Void)null);
			           }
			       })
			       .setNegativeButton(R.string.no, null);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings_app_id, container, false);
		bindViews(v);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Shows the id held by UserContext each time the fragment comes back to the front.
		currentAppIdText.setText(UserContext.getCurrent().getAppId());
		// The state loaded again after an unregistering comes with the device's new app id.
		EventTracker.addListener("evAppInitDone", this);
	}

	@Override
	public boolean uiEvent(String event, Object data) {
		// Events arriving while the fragment is not resumed leave the views alone and return
		// false; otherwise the label is reread and true is returned.
		if (!isResumed())
			return false;
		currentAppIdText.setText(UserContext.getCurrent().getAppId());
		return true;
	}
	
	@Override
	public void onUnregisterResult(boolean result) {
		getMainActivity().hideLoading();
		appIdEdit.clearComposingText();
		appIdEdit.setText("");
		if (result)
		{
			// Rereads UserContext after a successful unregister instead of using a value from the
			// task.
			currentAppIdText.setText(UserContext.getCurrent().getAppId());
			getMainActivity().showMessageDialog(0, R.string.settAppIdUnregisterDeviceSuccess, 0, null);
			App.getInstance().notifyDocAccessUpdated();
		}
	}
}
