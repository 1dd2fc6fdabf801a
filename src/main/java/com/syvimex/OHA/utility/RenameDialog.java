/*
 * Builds a vertical form of two single-line fields prefilled with the stored texts and shows it in
 * an alert dialog titled from resources. The button listeners hand the outcome to the caller's
 * callback, so results arrive asynchronously, after show has returned.
 */
package com.syvimex.OHA.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dallafen.alpha.R;

/**
 * Lets the user edit a page's title and subtitle, as the device manager's rename entry asks.
 * OK reports the edited texts with ok set; Cancel reports the texts it was given, with ok cleared.
 */
public class RenameDialog {
	Context context;
	String title;
	String subtitle;

	/**
	 * Dismissing the dialog without pressing a button calls no method of this callback, since no
	 * cancel listener is set.
	 */
	public interface RenameCallback {
		void onRename(boolean ok, String title, String subTitle);
	}

	public RenameDialog(Context context, String title, String subtitle) {
		this.context = context;
		this.title = title;
		this.subtitle = subtitle;
	}

	public void show(final RenameCallback callback) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Final, so the OK listener can read the edited text when the button is pressed, not when
		// the dialog is built.
		final EditText titleEdit = new EditText(context);
		titleEdit.setSingleLine(true);
		titleEdit.setText(title);
		final EditText subtitleEdit = new EditText(context);
		subtitleEdit.setSingleLine(true);
		subtitleEdit.setText(subtitle);
		layout.addView(titleEdit);
		layout.addView(subtitleEdit);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.dev_manager));
		builder.setView(layout);
		builder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onRename(true, titleEdit.getText().toString(), subtitleEdit.getText().toString());
			}
		});
		builder.setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reports the texts captured by the constructor, discarding anything the user
				// typed.
				callback.onRename(false, title, subtitle);
			}
		});
		builder.show();
	}
}
