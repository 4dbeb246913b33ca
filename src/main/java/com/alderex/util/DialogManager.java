/*
 * Dialog fragment that shows one message with an OK button; the two-argument constructor also
 * attaches a click listener to that button.
 */
package com.alderex.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message with an OK button. With no arguments it tells that there is no connection.
 */
public class DialogManager extends DialogFragment {

	private String message = "No internet connection";
	private DialogInterface.OnClickListener listener;

	public DialogManager() {
	}

	public DialogManager(String message) {
		this.message = message;
	}

	public DialogManager(String message, DialogInterface.OnClickListener listener) {
		this.message = message;
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog is built against getActivity() each time the fragment creates it; with no
		// listener given, OK only closes it.
		return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton("OK", listener)
				.create();
	}
}
