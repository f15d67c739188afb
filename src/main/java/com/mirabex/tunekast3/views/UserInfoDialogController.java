/*
 * Shows a contact form (first name, last name, email, telephone) inside a given parent and hides
 * or shows it by changing visibility, not by opening a window. initialize must run first, because
 * it builds the view that every other method uses. One text watcher re-checks all four fields on
 * each edit and turns the send button on or off. Send copies the trimmed fields into the shared
 * UserInfo and posts onOkPressed to the parent's queue. Cancel and back press both post onCaneled,
 * and both hide the form.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.models.UserInfo;

public class UserInfoDialogController {
	private Button sendButton;
	private Button cancelButton;

	private EditText fieldFirstName;
	private EditText fieldLastName;
	private EditText fieldEmail;
	private EditText fieldTelephone;

	private BaseActivity context;
	private ViewGroup dialogParentView;
	private Runnable onOkPressed;
	/**
	 * Posted by the cancel button and by processBackPressing when the form is showing.
	 */
	private Runnable onCaneled;
	private String okButtonLabel;
	/**
	 * Guards showDialog and hideDialog so that repeated calls do nothing; it starts false to match
	 * the GONE state set in initialize.
	 */
	private boolean isDialogShown;

	private UserInfo userInfo;
	private View dialogView;
	
	public UserInfoDialogController(BaseActivity context, ViewGroup dialogParentView,
			Runnable onOkPressed, Runnable onCaneled, String okButtonLabel, UserInfo userInfo) {
		super();
		this.context = context;
		this.dialogParentView = dialogParentView;
		this.onOkPressed = onOkPressed;
		this.onCaneled = onCaneled;
		this.okButtonLabel = okButtonLabel;
		this.userInfo = userInfo;
		isDialogShown = false;
	}
	
	
	public void initialize() {	
		// Inflate dialog.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because a parent is passed, inflate attaches the layout and returns dialogParentView
		// itself, so later visibility changes apply to that whole container.
		dialogView = inflater.inflate(R.layout.user_name_and_enail_dialog,
				dialogParentView);

		context.getUiManager().setDefaultFontForView(dialogView);

		// Find fields.
		fieldFirstName = (EditText) dialogView
				.findViewById(R.id.auth_first_name_field);
		fieldLastName = (EditText) dialogView
				.findViewById(R.id.auth_last_name_field);
		fieldEmail = (EditText) dialogView.findViewById(R.id.auth_email_field);
		fieldTelephone = (EditText) dialogView
				.findViewById(R.id.auth_telephone_field);

		// Find buttons.
		sendButton = (Button) dialogView.findViewById(R.id.auth_button_send);
		sendButton.setText(okButtonLabel);
		// The order matters: the fields are copied into userInfo before the callback is posted, so
		// the callback sees the new values.
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDataFromDialog(userInfo);
				// Posting rather than calling runs the callback after this click handler returns,
				// when the form is already hidden.
				dialogParentView.post(onOkPressed);
				hideKeyboard();
				hideDialog();
			}
		});

		cancelButton = (Button) dialogView.findViewById(R.id.auth_button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogParentView.post(onCaneled);
				hideDialog();
			}
		});

		// Set text change listener.
		TextWatcher textWather = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

				// Runs after any edit in any of the four fields: valid input gives white bold
				// custom font, otherwise the button is disabled with a dimmer colour and default
				// typeface.
				if(isOnButtonEnabled()) {
					// Make button enabled.
					sendButton.setEnabled(true);
					sendButton.setTextColor(context.getResources()
							.getColor(R.color.color_white));
					sendButton.setTypeface(context.getUiManager()
							.getCustomFont(Typeface.BOLD).getTypeface(),
							Typeface.BOLD);

				} else {
					// Make button disabled.
					sendButton.setEnabled(false);
					sendButton.setTextColor(context.getResources()
							.getColor(R.color.color_recorder_visualizer));
					sendButton.setTypeface(context.getUiManager()
							.getDefaultTypeface(), Typeface.NORMAL);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {				
			}
		};

		// One watcher serves all fields, because the check always reads every field, not just the
		// one that changed.
		fieldFirstName.addTextChangedListener(textWather);
		fieldLastName.addTextChangedListener(textWather);
		fieldEmail.addTextChangedListener(textWather);
		fieldTelephone.addTextChangedListener(textWather);

		// Set default values.
		updateViewByUserInfo();

		// Hide dialog.
		dialogView.setVisibility(View.GONE);
	}
	
	private void hideKeyboard () {
		InputMethodManager imm = (InputMethodManager) dialogView.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
	}
	
	
	
	private void updateViewByUserInfo() {
		// Update text views.
		if (userInfo != null) {
			fieldFirstName.setText(userInfo.getFirstName());
			fieldLastName.setText(userInfo.getLastName());
			fieldEmail.setText(userInfo.getEmail());
			fieldTelephone.setText(userInfo.getTelephone());
		} else {
			fieldFirstName.setText("");
			fieldLastName.setText("");
			fieldEmail.setText("");
			fieldTelephone.setText("");
		}
	}
	
	public static boolean isValidEmail(CharSequence target) {
	    if (TextUtils.isEmpty(target)) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	
	/**
	 * Each field is trimmed first, so a name of only spaces counts as empty and keeps the button
	 * disabled.
	 */
	private boolean isOnButtonEnabled() {
	    return	!TextUtils.isEmpty(fieldFirstName.getText().toString().trim())
	    && !TextUtils.isEmpty(fieldLastName.getText().toString().trim())
	    && isValidEmail(fieldEmail.getText().toString().trim())
	    && !TextUtils.isEmpty(fieldTelephone.getText().toString().trim());
	}
	
	/**
	 * Stores trimmed text and then marks the data as loaded.
	 */
	private void getDataFromDialog (UserInfo destinationUserInfo) {
		destinationUserInfo.setFirstName(fieldFirstName.getText().toString().trim());
		destinationUserInfo.setLastName(fieldLastName.getText().toString().trim());
		destinationUserInfo.setEmail(fieldEmail.getText().toString().trim());
		destinationUserInfo.setTelephone(fieldTelephone.getText().toString().trim());
		destinationUserInfo.setLoadComplete(true);
	}
	
	/**
	 * Refills the fields from userInfo on each show, so edits left by an earlier cancel are
	 * dropped.
	 */
	public void showDialog() {
		if (isDialogShown == false) {
			// Update view by user info.
			updateViewByUserInfo();
			
			// Make visible.
			dialogView.setVisibility(View.VISIBLE);
			
			// Set dialog return mode.
			isDialogShown = true;
		}
	}
	
	public void hideDialog() {
		if(isDialogShown) {
			dialogView.setVisibility(View.GONE);
			isDialogShown = false;
		}
	}
	
	/**
	 * Does not touch the fields; the new values appear on the next showDialog.
	 */
	public void setUserInfo (UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	public UserInfo getUserInfo () {
		return userInfo;
	}
	
	public boolean isDialogShown () {
		return isDialogShown;
	}
	
	/**
	 * Returns true only when the form was open and the press was used to close it; otherwise the
	 * caller should handle back itself.
	 */
	public boolean processBackPressing() {
	    boolean isProcessed = false;
		if(isDialogShown) {
			hideDialog();
			dialogParentView.post(onCaneled);
			isProcessed = true;
		}
		return isProcessed; 
	}

}
