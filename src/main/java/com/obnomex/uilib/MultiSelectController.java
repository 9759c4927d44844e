/*
 * Drives a "select several items, then act on them" mode. The select button hides the normal
 * views, shows the selection views and disables confirm. toggleSelected adds or removes items and
 * enables confirm while anything is selected. Confirm either runs performAction at once or first
 * shows a confirmation dialog whose OK runs the action and then leaves selection mode through the
 * cancel path. Subclasses supply the action and react to mode changes.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import de.sz.obnomex.R;

import java.util.HashSet;

public abstract class MultiSelectController implements View.OnClickListener, DialogInterface.OnClickListener
{
	/**
	 * Perform the action on the selected objects.
	 */
	public abstract void performAction(HashSet<Object> selectedObjects, ProgressDialog progressDialog);

	// called from setSelectionMode
	public abstract void onSelectionModeChanged(boolean newMode);

	// called when the user declines the confirmation dialog
	public void onCancelled(){ };

	/**
	 * May be null, in which case no click listener is attached. The cancel and confirm buttons are
	 * dereferenced unconditionally and must be non-null.
	 */
	protected View selectButton;
	protected View cancelButton;
	protected View confirmButton;
	protected View[] selectionViews;
	protected View[] normalViews;

	protected boolean selectionMode = false;

	/**
	 * Shared with callers through getSelectedItems, which returns this live set rather than a
	 * copy.
	 */
	protected HashSet<Object> selectedItems = new HashSet<Object>();

	/**
	 * Stays null when no confirmation message is given, and that switches confirm to run the
	 * action immediately.
	 */
	protected AlertDialog confirmDialog ;
	protected ProgressDialog progressDialog;

	public MultiSelectController(Activity activity, View selectButton, View cancelButton, View confirmButton,
			View[] selectionViews, View[] normalViews, CharSequence actionConfirmationMessage, CharSequence actionProgMessage)
	{
		this.selectButton = selectButton;
		if (this.selectButton != null)
			selectButton.setOnClickListener(this);
		this.cancelButton = cancelButton;
		cancelButton.setOnClickListener(this);
		this.confirmButton = confirmButton;
		confirmButton.setOnClickListener(this);

		this.normalViews = normalViews;
		this.selectionViews = selectionViews;

		if (actionConfirmationMessage != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			confirmDialog =
					builder.setMessage(actionConfirmationMessage).setPositiveButton(R.string.ok, this).setNegativeButton(R.string.cancel, this).create();
		}

		// Handed to performAction. It is indeterminate and not cancelable, so its lifetime is left
		// to the subclass's action.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(actionProgMessage);
	}
	
	public void enterSelectionMode()
	{
		for (int i = 0; i < normalViews.length; i++)
			normalViews[i].setVisibility(View.INVISIBLE);
		for (int i = 0; i < selectionViews.length; i++)
			selectionViews[i].setVisibility(View.VISIBLE);
		
		// Confirm starts disabled because nothing is selected yet. toggleSelected enables it.
		confirmButton.setEnabled(false);
		setSelectionMode(true);
	}

	public void exitSelectionMode()
	{
		for (int i = 0; i < selectionViews.length; i++)
			selectionViews[i].setVisibility(View.INVISIBLE);
		for (int i = 0; i < normalViews.length; i++)
			normalViews[i].setVisibility(View.VISIBLE);
		setSelectionMode(false);
		// The set is cleared after the mode change is reported, so onSelectionModeChanged(false)
		// can still see the old selection.
		selectedItems.clear();
	}

	public HashSet<Object> getSelectedItems()
	{
		return selectedItems;
	}

	public boolean getSelectionMode()
	{
		return selectionMode;
	}

	public boolean isSelected(Object obj)
	{
		return selectedItems.contains(obj);
	}

	protected void setSelectionMode(boolean enabled)
	{
		selectionMode = enabled;
		onSelectionModeChanged(enabled);
	}

	/**
	 * Toggles the selection of an object in the items set.
	 * @param object the tag of the view to be selected
     * @return true if the object has been selected, false if it has been de-selected
     */
	public boolean toggleSelected(Object object)
	{
		// A successful remove means the object was selected. Otherwise it is added, so one call
		// flips the state either way.
		if (selectedItems.remove(object))
		{
			// de-selected; disable the button when nothing is left
			if (selectedItems.size() == 0)
			{
				confirmButton.setEnabled(false);
				confirmButton.postInvalidate();
			}
			return false;
		}
		else
		{
			// selected
			selectedItems.add(object);

			// always enabled after 1st selection
			confirmButton.setEnabled(true);
			confirmButton.postInvalidate();
			return true;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			// A copy is passed because the next step clears selectedItems through
			// exitSelectionMode. Without the copy, the action would see an empty set.
			performAction(new HashSet<Object>(selectedItems), progressDialog);
			onClick(cancelButton);
		}
		else if (which == DialogInterface.BUTTON_NEGATIVE)
			onCancelled();
	}

	@Override
	public void onClick(View v)
	{
		if (v == selectButton)
			enterSelectionMode();
		else if (v == cancelButton)
			exitSelectionMode();
		else if (v == confirmButton)
		{
			if (confirmDialog == null)
			{
				// This path does not leave selection mode, unlike the dialog's OK path.
				performAction(new HashSet<Object>(selectedItems), progressDialog);
			}
			else
				confirmDialog.show();
		}
	}
}
