/*
 * Wraps the Facebook SDK to share a link through ShareDialog and to post a message to a group feed
 * through the Graph API. postToStationWall reads the group id from Config and hands off to
 * postToGroupWall. postToGroupWall uses the current access token, or first starts a login with
 * publish permission and continues from the login callback. That callback only fires when the
 * hosting activity forwards its results through onActivityResult to the shared CallbackManager.
 * Outcomes reach callers only through the runnables they pass in.
 */
package com.mirabex.tunekast3.utils.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseAdActivity;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class FacebookHelper {
    @Inject
    private Config config;

    /**
     * Created once per instance; the login callback in postToGroupWall is registered on it, and
     * onActivityResult feeds results into it.
     */
    private CallbackManager fbCallbackManager;

    public FacebookHelper() {
        fbCallbackManager = CallbackManager.Factory.create();
    }

    public void shareLink(Activity activity, String link, String title, String description, String picUrl) {
        // A null or empty link makes this a no-op. The picture is optional and is only set when
        // non-empty.
        if (!TextUtils.isEmpty(link)) {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(link))
                    .setQuote(description)
                    .setContentTitle(title);
            if (!TextUtils.isEmpty(picUrl)) builder.setImageUrl(Uri.parse(picUrl));
            ShareLinkContent linkContent = builder.build();
            ShareDialog shareDialog = new ShareDialog(activity);
            shareDialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);
        }
    }

    /**
     * The hosting activity must forward its results here. Otherwise the login started by
     * postToGroupWall never reports back, and neither onSuccess nor onError runs.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (fbCallbackManager != null) fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onSuccess and onError are called without null checks, so both must be supplied.
     */
    public void postToGroupWall(Activity activity, final String message, final String groupId, final Runnable onSuccess, final Runnable onError) {
        // The token is passed via setParam and read back with getParam when the request is built,
        // so setParam must precede run.
        final RunnableWithParams<AccessToken> hasTokenRunnable = new RunnableWithParams<AccessToken>() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                String groupFeedPath = "/" + groupId + "/feed/";
                JSONObject data = null;
                try {
                    data = new JSONObject().put("message", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If the JSON body could not be built, no request is sent and onError runs
                // instead.
                if (data != null) {
                    LogFactory.get().i(FacebookHelper.class, "Fb Login success, receive fbAccess token, post to : "
                                    + groupFeedPath + ", data : " + String.valueOf(data)
                    );
                    GraphRequest request = GraphRequest.newPostRequest(getParam(), groupFeedPath, data, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse graphResponse) {
                            LogFactory.get().i(FacebookHelper.class, "Post result : " + graphResponse.getRawResponse());
                            // Runs once the request completes; the response is only logged, not
                            // inspected.
                            onSuccess.run();
                        }
                    });
                    request.setParameters(params);
                    request.executeAsync();
                }
                else {
                    onError.run();
                }
            }
        };
        // With no current token, the post is deferred until a login succeeds. A cancelled or
        // failed login ends in onError.
        if (AccessToken.getCurrentAccessToken() == null) {
            LoginManager loginManager = LoginManager.getInstance();
            loginManager.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    AccessToken accessToken = loginResult.getAccessToken();
                    hasTokenRunnable.setParam(accessToken);
                    hasTokenRunnable.run();
                }

                @Override
                public void onCancel() {
                    LogFactory.get().i(FacebookHelper.class, "Fb Login Canceled");
                    onError.run();
                }

                @Override
                public void onError(FacebookException e) {
                    LogFactory.get().e(FacebookHelper.class, "fb Login error", e);
                    onError.run();
                }
            });
            ArrayList<String> readPermissions = new ArrayList<String>(1);
            // Posting to a group needs a publish permission, hence a publish login rather than a
            // read login.
            readPermissions.add("publish_actions");
            loginManager.logInWithPublishPermissions(activity, readPermissions);
        } else {
            // With a token already present, the request is built and sent at once on the calling
            // thread.
            hasTokenRunnable.setParam(AccessToken.getCurrentAccessToken());
            hasTokenRunnable.run();
        }
    }

    /**
     * onFinish receives true on success and false on any failure. It is set, then posted to the
     * activity's handler wrapper rather than run directly.
     */
    public void postToStationWall(final BaseAdActivity activity, final String message, final RunnableWithParams<Boolean> onFinish) {
        String groupId = config.getProperty("fbStationGroupId");
        // Without a configured group id, the user sees a message box and false is reported with no
        // login or request attempted.
        if (TextUtils.isEmpty(groupId)){
            DialogUtils.showMessageBox(activity, activity.getString(R.string.facebook_title), activity.getString(R.string.facebook_no_station_group_id));
            LogFactory.get().e(FacebookHelper.class, "There is no Fb Station Group Id in config. Where to post?");
            onFinish.setParam(false);
            activity.getHandlerWrapper().post(onFinish);
        }
        else {
            postToGroupWall(
                    activity,
                    message,
                    groupId,
                    new Runnable() {
                        @Override
                        public void run() {
                            LogFactory.get().i(FacebookHelper.class, "Success post");
                            onFinish.setParam(true);
                            activity.getHandlerWrapper().post(onFinish);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            LogFactory.get().e(FacebookHelper.class, "Fail to post message to group wall");
                            onFinish.setParam(false);
                            activity.getHandlerWrapper().post(onFinish);
                        }
                    }
            );
        }
    }

}
