/*
 * Adds a debug panel that lets a tester pick a URL and see the HTTP request and response headers
 * it produces. prepareTestData hooks into three points: code 5411 adds three buttons to a testing
 * block and stores the handler, while codes 7200 and 6130 pass outgoing HTTP and audio URLs to
 * interceptUrl once the matching flag is set. A URL the user accepts is saved under the
 * SHARED_URL_TO_LIST_HEADERS preference, which requestUrl reads first, falling back to the Config
 * property of the same key and then to a text prompt. loadAndListHeaders runs a Loader on a new
 * thread behind a progress dialog and posts the formatted result through the handler as a message
 * box. executeTest code 100 must have supplied the activity, and code 5411 the handler, before any
 * dialog can be shown.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.verticalui.TestingBlock;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

public class ListHttpHeadersTest extends SimpleTester {

    /**
     * Set by executeTest code 100 and used as the parent for every dialog; it stays null until
     * that call.
     */
    private Activity activity;
    private Context context;
    /**
     * Taken from the testing-block hook (code 5411). interceptUrl and Loader.displayHeaders post
     * their UI work through it, so both rely on the block having been built first.
     */
    private HandlerWrapper handler;

    /**
     * The flags are written from the handler's delayed runnables and read on whatever thread calls
     * prepareTestData, hence volatile. Both are cleared together once the user accepts a URL.
     */
    private volatile boolean interceptHttpRequests;
    private volatile boolean interceptAudioRequests;

    @Inject
    private Config config;

    /**
     * Injects the Config field through RoboGuice before storing the context, which is later used
     * for preferences and toasts.
     */
    public ListHttpHeadersTest(TestingHelper producer, Context context) {
        super(producer);
        RoboGuice.injectMembers(context, this);
        this.context = context;
    }

    @Override
    public void executeTest(int code, Object... params) {
        // Code 100 delivers the activity as params[0]. Code 502 asks the helper to turn on the
        // test-block feature, so that the 5411 hook runs.
        switch (code) {
            case 100:
                activity = (Activity)params[0];
                break;

            case 502:
                // Create test view
                testingHelper.switchFeature(TestingHelper.FEATURE_TEST_BLOCK, true);
                break;
        }
    }

    @Override
    public Object prepareTestData(int code, Object data, Object... params) {
        switch (code) {
            // Fires for an outgoing HTTP request. data is its URL string and is returned unchanged
            // whether or not it is intercepted.
            case 7200:
                synchronized (this) {
                    if(interceptHttpRequests) {
                        String url = (String) data;
                        interceptUrl(url);
                    }
                }
                break;

            // Works like 7200, but data is the episode being played, and its episode URL is the
            // one offered.
            case 6130:
                synchronized (this) {
                    if(interceptAudioRequests) {
                        AudioServiceController.EpisodeInfo info = (AudioServiceController.EpisodeInfo) data;
                        interceptUrl(info.getEpisodeUrl());
                    }
                }
                break;

            // Builds the UI. data is the running count of items in the block, and params are the
            // block, its LinearLayout and the handler.
            case 5411:
                int count = (Integer)data;
                TestingBlock testingBlock = (TestingBlock) params[0];
                Object layout = params[1];
                handler = (HandlerWrapper) params[2];

                testingBlock.createTestingItem((LinearLayout)layout, "Test Url", new Runnable() {
                    @Override
                    public void run() {
                        requestUrl();
                    }
                });

                // The runnable waits 10 seconds and then turns interception on. The flag stays on
                // until a URL is accepted in interceptUrl.
                testingBlock.createTestingItem((LinearLayout)layout, "Intercept Http requests 10 sec.", new Runnable() {
                    @Override
                    public void run() {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CustomToast.showToast(context, "Start intercept http requests");
                                synchronized (ListHttpHeadersTest.this) {
                                    interceptHttpRequests = true;
                                }
                            }
                        }, 10 * 1000);
                    }
                });

                testingBlock.createTestingItem((LinearLayout)layout, "Intercept Audio requests 10 sec.", new Runnable() {
                    @Override
                    public void run() {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CustomToast.showToast(context, "Start intercept Audio requests");
                                synchronized (ListHttpHeadersTest.this) {
                                    interceptAudioRequests = true;
                                }
                            }
                        }, 10 * 1000);
                    }
                });


                // Adds one for each of the three items created above so the block's running count
                // stays correct; for example, an incoming 4 is returned as 7.
                count ++;
                count ++;
                count ++;
                data = count;
                break;
        }

        return data;
    }

    /**
     * Shows the confirmation on the handler's thread because the caller may be a network or audio
     * thread. Accepting saves the URL with commit and stops both interceptions. Declining does
     * nothing, so the flags stay on and the next request is offered too.
     */
    private void interceptUrl(final String newUrl) {
        handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.showCancelableYesNoDialog(activity, "Use this url?", newUrl, new Runnable() {
                                @Override
                                public void run() {
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SHARED_URL_TO_LIST_HEADERS", newUrl).commit();
                                    interceptAudioRequests = false;
                                    interceptHttpRequests = false;
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        }
                    });

    }

    /**
     * Picks the URL from the saved preference, then from the Config property. With neither, it
     * opens the edit prompt empty. With one, a yes/no dialog either loads it or opens the prompt
     * pre-filled with it.
     */
    private void requestUrl()
    {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("SHARED_URL_TO_LIST_HEADERS", null);

        if(TextUtils.isEmpty(url)) {
            url = config.getProperty("SHARED_URL_TO_LIST_HEADERS");
        }

        if(TextUtils.isEmpty(url))
        {
            askUrl(url);
        }
        else
        {
            final String finalUrl = url;
            DialogUtils.showCancelableYesNoDialog(
                    activity,
                    "List headers for url?",
                    url,
                    new Runnable() {
                        @Override
                        public void run() {
                            loadAndListHeaders(finalUrl);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            askUrl(finalUrl);
                        }
                    });
        }
    }

    /**
     * Prompts for a URL in a URI text field. Saving an empty entry removes the preference so
     * requestUrl falls back to Config next time. The empty string is still passed to
     * loadAndListHeaders, where new URL rejects it and the invalid-url text is shown.
     */
    private void askUrl(String prevUrl)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle("Enter or Edit Url");

        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        alert.setView(input);

        input.setText(prevUrl);

        alert.setPositiveButton("Save & Load", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newUrlStr = input.getText().toString();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if(TextUtils.isEmpty(newUrlStr)) {
                    prefs.edit().remove("SHARED_URL_TO_LIST_HEADERS").commit();
                }
                else {
                    prefs.edit().putString("SHARED_URL_TO_LIST_HEADERS", newUrlStr).commit();
                }
                loadAndListHeaders(newUrlStr);

                dialog.cancel();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Cancelling the progress dialog (for example with back) cancels the loader, so a late result
     * is dropped instead of displayed. The loader runs on its own thread because the connection
     * blocks.
     */
    private void loadAndListHeaders(String url)
    {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Load data from url");
        progressDialog.setMessage(url);

        Loader loader = new UrlConnectionLoader(url, progressDialog);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                loader.cancel();
            }
        });
        progressDialog.show();
        new Thread(loader).start();
    }

    @Override
    public String getDescription() {
        return "DisplayAllHttpHeaders";
    }

    @Override
    public String getName() {
        return  "ListHttpHeaders";
    }

    /**
     * Run fetches the text off the UI thread. Then, under the loader's own lock, it either drops
     * the text if cancel already ran, or dismisses the dialog and shows the text. Both paths null
     * progressDialog, so the dialog is dismissed at most once.
     */
    private abstract class Loader implements  Runnable
    {
        protected String url;
        protected AlertDialog progressDialog;
        /**
         * Guarded by the loader's monitor. Once true it never resets, so repeated cancel calls do
         * nothing more.
         */
        protected boolean canceled;

        public Loader(String url, AlertDialog progressDialog) {
            this.url = url;
            this.progressDialog = progressDialog;
            this.canceled = false;
        }

        public void cancel()
        {
            synchronized (this) {
                if(!this.canceled) {
                    this.canceled = true;

                    if(this.progressDialog != null) {
                        this.progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }
        }

        @Override
        public void run() {
            String headers = getHeaders();
            synchronized (this) {
                if(!this.canceled) {
                    if(this.progressDialog != null) {
                        this.progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Skipped after a cancel, so a cancelled load neither logs nor shows its
                    // result.
                    displayHeaders(headers);
                }
            }
        }

        /**
         * Logs the full text, then posts the message box through the outer handler. With a null
         * handler, only the log entry remains.
         */
        private void displayHeaders(final String headers)
        {
            LogFactory.get().i(ListHttpHeadersTest.class, headers);

            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showMessageBox(activity, "Results: ", headers);
                    }
                });
            }
        }

        protected abstract  String getHeaders();

    }

    /**
     * Request properties are read before getResponseCode sends the request, so only properties
     * already set on the connection appear in that section.
     */
    private class UrlConnectionLoader extends Loader
    {
        public UrlConnectionLoader(String url, AlertDialog progressDialog) {
            super(url, progressDialog);
        }

        @Override
        protected String getHeaders() {
            StringBuilder sb = new StringBuilder();
            try
            {
                URL url = new URL(this.url);
                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    sb.append("List Request Headers:");
                    Map<String, List<String>> requestProperties = connection.getRequestProperties();
                    for(Map.Entry<String, List<String>> reqProp : requestProperties.entrySet())
                    {
                        sb.append("\nheader: '");
                        sb.append(reqProp.getKey());
                        sb.append("'\n values: \n");
                        for(String header : reqProp.getValue())
                        {
                            sb.append(header);
                            sb.append('\n');
                        }
                    }

                    sb.append("Execute\n");
                    // Performs the request; every getter after this reads the response already
                    // received.
                    int code = connection.getResponseCode();
                    sb.append("Result code: ");
                    sb.append(code);
                    sb.append('\n');

                    sb.append("Content Encoding : ");
                    sb.append(connection.getContentEncoding());
                    sb.append('\n');

                    sb.append("Response Message : ");
                    sb.append(connection.getResponseMessage());
                    sb.append('\n');

                    sb.append("Content Length: ");
                    sb.append(connection.getContentLength());
                    sb.append('\n');

                    sb.append("Content Type: ");
                    sb.append(connection.getContentType());
                    sb.append('\n');

                    sb.append("List Response headers:");
                    // The status line usually sits under a null key, which StringBuilder prints as
                    // null.
                    Map<String, List<String>> responseProperties = connection.getHeaderFields();
                    for(Map.Entry<String, List<String>> resProp : responseProperties.entrySet())
                    {
                        sb.append("\nheader: '");
                        sb.append(resProp.getKey());
                        sb.append("'\n values: \n");
                        for(String header : resProp.getValue())
                        {
                            sb.append(header);
                            sb.append('\n');
                        }
                    }

                    sb.append("Disconnect\n");
                    // Reached only when no exception occurred, so a failed request never prints
                    // Disconnect or Success.
                    connection.disconnect();
                    sb.append("Success!\n");
                }
                catch (IOException e) {
                    sb.append("Connection IO Error");
                    sb.append('\n');
                    sb.append(e.toString());
                    LogFactory.get().e(ListHttpHeadersTest.class, "Connection IO Error", e) ;
                }
            } catch (MalformedURLException e) {
                sb.append("Fail to load, invalid url");
                sb.append('\n');
                sb.append(e.toString());
                LogFactory.get().e(ListHttpHeadersTest.class, "Fail to load, invalid url", e);
            } catch (Throwable e) {
                sb.append("Fail to load throwable error");
                sb.append('\n');
                sb.append(e.toString());
                LogFactory.get().e(ListHttpHeadersTest.class, "Fail to load throwable error", e);
            }

            return sb.toString();
        }
    }
}
