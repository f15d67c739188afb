/* Stand-in for the Twitter Kit SDK's TwitterAuthClient (twitter-core is not served by the
   registry): only the members TuneKast3 calls. Opens no sign-in screen: authorize answers with
   the session a test has set in TwitterCore's session manager, else with failure. */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session != null) {
            callback.success(new Result<TwitterSession>(session));
        } else {
            callback.failure(new TwitterException("Twitter sign-in is not available"));
        }
    }

    public void cancelAuthorize() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
