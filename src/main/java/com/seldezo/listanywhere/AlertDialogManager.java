package com.seldezo.listanywhere;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a simple alert with a title, a message and an OK button.
 */
public class AlertDialogManager {

	/**
	 * status false marks the alert as an error with the alert icon; null or true shows no icon.
	 */
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		// Needs a context that can show a window, such as an Activity.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		if (status != null && !status) {
			alertDialog.setIcon(R.drawable.alert);
		}
		// The button text is fixed and does not come from the string resources.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
}
