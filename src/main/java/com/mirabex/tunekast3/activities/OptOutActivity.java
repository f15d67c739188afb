/*
 * Shows an opt-out page, loaded from the content_url intent extra, in a WebView with JavaScript
 * enabled, and turns mailto links on that page into an email chooser instead of loading them.
 * Accepting stores the opt-out flag under two preference keys and shows a confirmation dialog. If
 * an external_url extra is present, confirming reopens this same screen on that URL in external
 * mode, where the buttons are hidden and the flags are written during setup. Cancel, the header
 * back button and confirming all finish the screen.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.axhive.logging.LogFactory;

public class OptOutActivity extends BaseActivity {

    WebView optOutContent;
    Button acceptButton;
    Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opt_out_activity);
        findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setupViews();
    }

    private void setupViews() {
        optOutContent = (WebView) findViewById(R.id.opt_out_content);
        acceptButton = (Button) findViewById(R.id.opt_out_accept_button);
        cancelButton = (Button) findViewById(R.id.opt_out_cancel_button);
        // Client that routes email links to the mail flow
        WebViewClient webViewClient = new WebViewClient() {
            // WebView calls this overload on Android 7.0 and later and the String overload below
            // on older versions. Both return handleUri's answer, where true stops the WebView from
            // loading the link itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                Uri uri = request.getUrl();
                return handleUri(uri);
            }

            // Covers older Android versions, which pass the link as a plain string.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Uri uri = Uri.parse(url);
                return handleUri(uri);
            }
        };

        // True only when this instance was opened from the confirmation dialog below to show an
        // external page; it defaults to false on a normal launch.
        final boolean usingExternalPolicySystem = getIntent().getBooleanExtra("using_external_policy_system", false);
        RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.opt_out_button_layout);

        // The accept and cancel buttons are hidden in external mode, so the flags are set here
        // instead, using the same keys and value as the accept handler.
        if(usingExternalPolicySystem) {
            buttonLayout.setVisibility(View.GONE);
            preferences.edit().putInt("tk_opt_out", 1).apply();
            preferences.edit().putInt("opt_out", 1).apply();
        }

        // Passed to loadUrl without a null or empty check.
        String url = getIntent().getStringExtra("content_url");

        optOutContent.getSettings().setJavaScriptEnabled(true);
        optOutContent.setWebViewClient(webViewClient);

        optOutContent.loadUrl(url);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // set preferences opt out
                preferences.edit().putInt("tk_opt_out", 1).apply();
                // Both keys receive 1, so code reading either key sees the opt-out.
                preferences.edit().putInt("opt_out", 1).apply();
                String externalName = getIntent().getStringExtra("external_name");
                String confirmationText = getString(R.string.opt_out_confirmation_text);
                // The extra text is appended only for a non-empty name: the base confirmation
                // text, then the combined-systems text, a space and the name.
                if(externalName != null && !externalName.isEmpty()) {
                    // Mention the external opt-out system as well
                    confirmationText += getString(R.string.opt_out_confirmation_internal_external_both_text) + " " + externalName;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(OptOutActivity.this);
                builder.setTitle(R.string.opt_out_title);
                builder.setMessage(confirmationText);
                // OK is the dialog's only button. Dismissing the dialog another way leaves this
                // screen open, with the flags already stored.
                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // navigate to external opt out url
                        String externalUrl = getIntent().getStringExtra("external_url");
                        // The new instance gets using_external_policy_system set to true, so it
                        // hides its buttons and writes both flags again as it sets up.
                        if(externalUrl != null && !externalUrl.isEmpty()) {
                            Intent intent = new Intent();
                            intent.setClass(OptOutActivity.this, OptOutActivity.class);
                            intent.setPackage(getPackageName());
                            intent.putExtra("content_url", externalUrl);
                            intent.putExtra("using_external_policy_system", true);
                            MirabexAppUtils.openActivity(OptOutActivity.this, OptOutActivity.class, intent);
                        }
                        // This screen is finished whether or not an external page was opened.
                        finish();
                    }
                });

                builder.create().show();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Returns true only for mailto links, after starting the email chooser. Any other URL returns
     * false, so the WebView loads it as usual.
     */
    private boolean handleUri(Uri uri) {
        if(uri.toString().startsWith("mailto:")) {
            // open email client with predefined text
            final String dest = uri.toString().replace("mailto:", "");
            LogFactory.get().i("Going to send an email to " + dest);
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email messages.
            sendIntent.setType("message/rfc822");
            sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{dest});
            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.opt_out_email_subject));
            // The message template is formatted with a single fixed argument.
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(getString(R.string.opt_out_email_message_template), "(placeholder)"));

            try {
                // If the chooser intent cannot be started, a message box says that no email client
                // is available.
                startActivity(Intent.createChooser(sendIntent, getString(R.string.email_send_title)));
            } catch(ActivityNotFoundException ex) {
                DialogUtils.showMessageBox(this, getString(R.string.logs_ui_no_email_clients));
            }

            // Returns true even when no client was found, so the WebView never loads the mailto
            // link itself.
            return true;
        }
        return false;
    }

    /**
     * The base class's load, restore and save hooks need no work here; apart from the preferences
     * already written, this screen keeps only view references.
     */
    @Override
    protected void onLoad() {

    }

    @Override
    protected void onRestore() {

    }

    @Override
    protected void onSave() {

    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }
}
