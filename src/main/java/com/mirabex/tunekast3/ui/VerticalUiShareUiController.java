/*
 * Shares text from vertical-UI share cells to Twitter and Facebook, and shows progress on the cell
 * that started the share. After setActivity, setupView must run before any share, because it finds
 * the activity's auth layout and web view and builds the TwitterHelper for that activity. A share
 * stores its cell, marks the controller busy through onStart and registers it on the activity's
 * back-pressed stack in UiManager. onSuccess or onError then hides loading and the web view,
 * clears the cell and unregisters the controller. One web view serves both as a full-size visible
 * page and as a zero-sized page that loads out of sight.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseAdActivity;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.social.FacebookHelper;
import com.mirabex.tunekast3.utils.social.TwitterHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.mirabex.tunekast3.verticalui.VerticalViewShareCell;
import com.mirabex.tunekast3.verticalui.VerticalViewShareWithFacebookCell;
import com.mirabex.tunekast3.verticalui.VerticalViewShareWithTwitterCell;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

public class VerticalUiShareUiController extends UiController implements TwitterHelper.TweetInterface {

    private BaseAdActivity activity;

    private TwitterHelper twitterHelper;

    @Inject
    private FacebookHelper facebookHelper;

    /**
     * Set by onStart and cleared by onSuccess or onError; while it is true, tweet requests are
     * dropped.
     */
    private boolean inWork = false;

    private ViewGroup webViewLayout;

    private WebView webView;

    /**
     * Cell whose share is running; loading display and back-press handling go through it, and null
     * means no share is running.
     */
    private VerticalViewShareCell currentShareCell;

    @Inject
    private VerticalUiController verticalUiController;

    @Override
    public int getCategory() {

        // Same category that UiManager.createVerticalUiShareController uses to find and reuse this
        // controller.
        return 90;
    }

    @Override
    public int handleBackPressed(Activity activity) {
        // With no active cell this returns 0; otherwise it returns 2 when the cell's tryToCancel
        // succeeds and 3 when it does not, and UiManager reads the value through
        // UiController.BackPressedResult.
        if (currentShareCell != null) {
            return currentShareCell.tryToCancel() ? 2 : 3;
        }
        return 0;
    }

    public void setActivity(BaseAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setupView() {
        webViewLayout = (ViewGroup) activity.findViewById(R.id.main_auth_layout);
        webView = (WebView) activity.findViewById(R.id.main_auth_web_view);

        twitterHelper = new TwitterHelper(activity);
    }

    @Override
    public void onStart() {
        inWork = true;
        if (currentShareCell != null) {
            currentShareCell.showLoading(true);
        }
        // While the share runs, UiManager.handleBackPressed for this activity reaches this
        // controller's handleBackPressed.
        activity.getUiManager().addControllerToBackPressedStack(activity, this);
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public WebView getStationLoginWebView() {
        return webView;
    }

    @Override
    public HandlerWrapper getHandler() {
        return activity.getHandlerWrapper();
    }

    @Override
    public void displayLoading(boolean visible) {
        if (currentShareCell != null) {
            currentShareCell.showLoading(visible);
        }
    }

    @Override
    public void displayWebView(boolean visible) {
        webViewLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Restores full size, because displayStationLoginWebView may have shrunk the view to zero
        // by zero.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        webView.setLayoutParams(params);

        webView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(String message) {
        LogFactory.get().e(activity.getClass(), "Fail to share with twitter : " + message);
        DialogUtils.showMessageBox(activity, activity.getString(R.string.error_title), message);
        inWork = false;
        // Runs before currentShareCell is cleared, because displayLoading reaches only the stored
        // cell.
        displayLoading(false);
        displayWebView(false);

        currentShareCell = null;
        activity.getUiManager().removeControllerFromBackPressedStack(activity, this);
    }

    @Override
    public void onSuccess(String message) {
        LogFactory.get().i(activity.getClass(), "Share message with twitter - success. " + message);

        if (currentShareCell != null) {
            // Only a successful share clears the cell's share content; onError leaves it in place.
            currentShareCell.clearShare();
        }

        inWork = false;
        displayLoading(false);
        displayWebView(false);

        currentShareCell = null;
        activity.getUiManager().removeControllerFromBackPressedStack(activity, this);
    }

    @Override
    public void displayStationLoginWebView(boolean visible) {

        if (visible) {
            displayLoading(true);

            // The web view stays visible but at zero width and height, so a page can load without
            // showing while the cell shows loading.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            params.height = 0;
            params.width = 0;
            webView.setLayoutParams(params);

            webView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            webView.setLayoutParams(params);
        }
    }

    public void tweet(VerticalViewShareWithTwitterCell cell, String twitString) {
        // A tweet asked for while a share runs is ignored; this path does not call onStart itself.
        if (!inWork) {
            currentShareCell = cell;
            twitterHelper.tweet(twitString, this);
        }
    }

    public void fbPostToWall(VerticalViewShareWithFacebookCell cell, String fbString) {

        currentShareCell = cell;
        // Marks the controller busy and registers it for back presses before posting; the callback
        // then reports success with an empty message.
        onStart();
        facebookHelper.postToStationWall(activity, fbString, new RunnableWithParams<Boolean>() {
            @Override
            public void run() {
                VerticalUiShareUiController.this.onSuccess("");
            }
        });
    }
}
