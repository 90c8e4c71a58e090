/*
 * Dialog builder whose dialog carries a checkbox; each toggle commits its state under prefs_name
 * in the default preferences. Building is delegated to an inner AlertDialog.Builder that holds the
 * checkbox layout and a close button. Only the title, message and icon setters are forwarded to
 * it. Other Builder calls made on this object go to the superclass state, which create() and
 * show() never use.
 */
package quameto.android.photoframe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class AlertDialogBuilderWithCheckbox extends AlertDialog.Builder {
	/**
	 * Inner builder that actually makes the dialog.
	 */
	AlertDialog.Builder adb;
	public String prefs_name;
	public CheckBox dontShowAgain;
	Context _ctx;
	public AlertDialogBuilderWithCheckbox(Context ctx, String prefs_name) {
		super(ctx);
		_ctx=ctx;
		this.prefs_name=prefs_name;
		adb=new AlertDialog.Builder(_ctx);
		LayoutInflater adbInflater = LayoutInflater.from(_ctx);
		View alertLayout=adbInflater.inflate(R.layout.checkbox, null);
		dontShowAgain=(CheckBox)alertLayout.findViewById(R.id.skip);
		adb.setView(alertLayout);
		// A null listener makes the button only dismiss the dialog.
		adb.setPositiveButton(R.string.close, null);
		dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saves on every toggle, so the choice holds even if the dialog is closed another
				// way.
				storeCheckState();
			}
		});
	}

	public AlertDialog create()
	{
		return adb.create();
	}

	public AlertDialog show()
	{
		return adb.show();
	}

	public AlertDialog.Builder setTitle(int textResId) {
		// Returns the inner builder, so chained calls after this one go straight to it.
		return adb.setTitle(textResId);
	}

	public AlertDialog.Builder setTitle(CharSequence text) {
		return adb.setTitle(text);
	}

	public AlertDialog.Builder setMessage(int textResId) {
		return adb.setMessage(textResId);
	}

	public AlertDialog.Builder setMessage(CharSequence text) {
		return adb.setMessage(text);
	}

	public AlertDialog.Builder setIcon(int drawableResId) {
		return adb.setIcon(drawableResId);
	}

	public AlertDialog.Builder setIcon(Drawable icon) {
		return adb.setIcon(icon);
	}

	public void storeCheckState(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefs_name, dontShowAgain.isChecked());
		editor.commit();
	}

}
