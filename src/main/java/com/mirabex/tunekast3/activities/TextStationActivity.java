/*
 * Lets the user text a message plus an email address to a station's content URL. onCreate reads
 * the URL and station name from the extras and wires the close and send buttons through lazy
 * getters. It leaves send disabled and shows the 240-character count, then focuses the message
 * field and opens the keyboard after a short delay. Every edit in either field re-runs
 * validateInputData, and send is enabled only when the message is non-empty and the email matches
 * the pattern. Sending validates again, posts the text, reports the outcome as a notification and
 * closes the screen at once without waiting for the reply.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;
import com.axhive.utils.NotificationUtils;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

public class TextStationActivity extends BaseAdActivity {
    /**
     * Extra keys the launching intent must supply: the station name for the title and the URL the
     * message is posted to.
     */
    public static final String STATION_NAME_PARAMETER = "stationName";
    public static final String CONTENT_URL_PARAMETER = "contentUrl";
    @InjectView(R.id.text_station)
    private View background;
    /**
     * Several views are found lazily by their getters, which also attach listeners on first use,
     * so the getters must only run after setContentView.
     */
    private EditText smsText;
    @InjectView(R.id.email_address)
    private EditText email;
    private Button sendText;
    private TextView charsLeft;
    /**
     * Compiled on the first validation that reaches the email check, then reused.
     */
    private Pattern emailPattern;
    private ImageView imgTextClose;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    /**
     * Set on the first close tap so that repeated taps do not call finish again.
     */
    private boolean viewClosing;

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_station);
        Intent intent = getIntent();
        url = intent.getStringExtra(CONTENT_URL_PARAMETER);
        String stationName = intent.getStringExtra(STATION_NAME_PARAMETER);
        ((TextView)findViewById(R.id.title)).setText(getString(R.string.text_station_title, stationName));

        // Called for its side effect of attaching the close listener.
        getTxtClose();
        getSendTextStation().setEnabled(false);
        viewClosing = false;
        // Starts the counter at the full 240; the message watcher recomputes it after each edit.
        getCharsLeft().setText(String.format(getString(R.string.text_characters), 240));

        // After 500 ms the message field is focused again and the soft keyboard is shown.
        handlerWrapper.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSmsText().requestFocus();
                toggleKbd(true);
            }
        }, 500L);

        getSmsText().requestFocus();
        // Edits to the email re-check the form so the send button tracks both fields.
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkupAndEnableSendButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private ImageView getTxtClose() {
        if(imgTextClose == null) {
            imgTextClose = (ImageView)this.findViewById(R.id.closeText);
            imgTextClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(viewClosing) {
                        return;
                    }
                    viewClosing = true;
                    finish();
                }
            });
        }
        return imgTextClose;
    }

    private void toggleKbd(boolean show) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            imm.showSoftInput(getSmsText(), 0);
        } else {
            imm.hideSoftInputFromWindow(getSmsText().getWindowToken(), 0);
        }
    }

    public String validateInputData() {
        String errorMessage = null;

        String sms = getSmsText().getText().toString(),msg = null;

        if (StringUtils.isEmpty(sms)) {
            errorMessage = getString(R.string.text_message_text_required);
        } else {
            if (emailPattern == null) {
                emailPattern = Pattern.compile("^[-!#$%&'*+/0-9=?A-Z^_a-z{|}~](\\.?[-!#$%&'*+/0-9=?A-Z^_a-z{|}~])*@[a-zA-Z](-?[a-zA-Z0-9])*(\\.[a-zA-Z](-?[a-zA-Z0-9])*)+$", Pattern.CASE_INSENSITIVE);
            }
            msg = email.getText().toString();
            Matcher matcher = emailPattern.matcher(msg);
            if (!matcher.matches()) {
                errorMessage = getString(R.string.text_email_required);
            }
        }
        return errorMessage;
    }

    private void onTextSend() {
        // validate data
        String message = validateInputData();
        // A non-empty result is the validation error, shown in a dialog whose OK button just
        // dismisses it.
        if (StringUtils.isNotEmpty(message)) {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        } else {
            LogFactory.get().i(TextStationActivity.class, new Date().toString());
            LogFactory.get().i(TextStationActivity.class, getSmsText().getText().toString());
            // The request is asynchronous and the activity finishes right after it is issued, so
            // results are shown through the application context.
            mirabexHttpUtils.sendText(url, getSmsText().getText().toString(), email.getText().toString(), handlerWrapper, new DataCallback<TextStation>() {
                @Override
                public void onReady(TextStation textStation) {
                    // A null result from a successful request shows nothing.
                    if (textStation != null) {
                        NotificationUtils.showMessage(getApplicationContext(), handlerWrapper.getHandler(), textStation.getMessage());
                    }
                }

                @Override
                public void onError(Exception e) {
                    LogFactory.get().e(this.getClass(), e.getMessage(), e);
                    NotificationUtils.showMessage(getApplicationContext(), handlerWrapper.getHandler(), getString(R.string.sms_send_failed_message));
                }

                @Override
                public void onTimeout(SocketTimeoutException e) {
                    LogFactory.get().e(this.getClass(), e.getMessage(), e);
                    NotificationUtils.showMessage(getApplicationContext(), handlerWrapper.getHandler(), getString(R.string.sms_send_failed_message));
                }
            });
            // The share is recorded when the request is sent, not when it succeeds.
            omnitureHelper.onShared(this);
            finish();
        }
    }

    /**
     * Created on first use, with a click handler that runs onTextSend.
     */
    private Button getSendTextStation() {
        if(sendText == null) {
            sendText = (Button)this.findViewById(R.id.sms_send);
            sendText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTextSend();
                }
            });
        }
        return sendText;
    }

    private EditText getSmsText() {
        if(smsText == null) {
            smsText = (EditText)this.findViewById(R.id.sms_text);
            smsText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The length is captured before posting; for example, 15 characters typed
                    // shows 225 left.
                    final int charsUsed = editable.length();
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            getCharsLeft().setText(String.format(getString(R.string.text_characters), 240 - charsUsed));
                        }
                    });

                    // Re-validates the whole form after each message edit.
                    checkupAndEnableSendButton();
                }
            });
        }
        return smsText;
    }

    /**
     * Send is enabled exactly when validateInputData reports no error.
     */
    protected void checkupAndEnableSendButton() {
        if (StringUtils.isEmpty(validateInputData())) {
            getSendTextStation().setEnabled(true);
        } else {
            getSendTextStation().setEnabled(false);
        }
    }

    private TextView getCharsLeft() {
        if (charsLeft == null) {
            charsLeft = (TextView)findViewById(R.id.chars_left);
        }
        return charsLeft;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The auto-close timer starts on each resume, and key or touch input resets it.
        autoCloseController.startTimer();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reset happens before dispatch, so every input counts as activity.
        autoCloseController.reset();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        autoCloseController.reset();
        return super.dispatchTouchEvent(ev);
    }
}
