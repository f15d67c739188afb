package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.axhive.logging.LogFactory;
import com.elmelia.ads.lw.LVDOAdRequest;
import com.elmelia.ads.lw.LVDOConstants;
import com.elmelia.ads.lw.PreRollVideoAd;
import com.elmelia.ads.lw.PreRollVideoAdListener;

/**
 * Full-screen Chocolate (LVDO) pre-roll that InterstitialController opens for a "chocolate"
 * interstitial provider: loads the pre-roll waterfall in a PreRollVideoAd, shows it when loaded
 * and closes when it ends or fails. Each step is reported on the broadcast InterstitialController
 * listens to (tunekast5.preroll.BroadcastAction, extra methodType: onAdLoaded, onAdShown,
 * onAdClicked, onAdShownError, onAdCompleted, onAdFailed).
 */
public class ChocolatePrerollActivity extends BaseActivity {

    public static final String BROADCAST_ACTION = "tunekast5.preroll.BroadcastAction";
    public static final String EXTRA_METHOD_TYPE = "methodType";

    private PreRollVideoAd preRollVideoAd;
    private boolean loaded;
    private boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        preRollVideoAd = new PreRollVideoAd(this);
        root.addView(preRollVideoAd, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        preRollVideoAd.setListener(new PreRollVideoAdListener() {
            @Override
            public void onPrerollAdLoaded(View prerollAd) {
                loaded = true;
                report("onAdLoaded");
                preRollVideoAd.showAd();
            }

            @Override
            public void onPrerollAdFailed(View prerollAd, LVDOConstants.LVDOErrorCode error) {
                LogFactory.get().w(ChocolatePrerollActivity.class, "Pre-roll failed: " + error);
                end();
            }

            @Override
            public void onPrerollAdShown(View prerollAd) {
                report("onAdShown");
            }

            @Override
            public void onPrerollAdShownError(View prerollAd, LVDOConstants.LVDOErrorCode error) {
                LogFactory.get().w(ChocolatePrerollActivity.class, "Pre-roll not shown: " + error);
                report("onAdShownError");
                end();
            }

            @Override
            public void onPrerollAdClicked(View prerollAd) {
                report("onAdClicked");
            }

            @Override
            public void onPrerollAdCompleted(View prerollAd) {
                end();
            }
        });
        // after onCreate, so an answer that closes the screen comes when it is running
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                preRollVideoAd.loadAd(new LVDOAdRequest(ChocolatePrerollActivity.this));
            }
        });
    }

    private void report(String methodType) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_METHOD_TYPE, methodType);
        sendBroadcast(intent);
    }

    /**
     * Tells the controller once that the pre-roll is over (completed once loaded, else failed)
     * and closes
     */
    private void end() {
        if (!finished) {
            finished = true;
            report(loaded ? "onAdCompleted" : "onAdFailed");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        end();
    }

    @Override
    protected void onPause() {
        super.onPause();
        preRollVideoAd.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        preRollVideoAd.onResume();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            end();
        }
        preRollVideoAd.destroyView();
        super.onDestroy();
    }

    @Override
    protected void onLoad() {
    }

    @Override
    protected void onRestore() {
    }

    @Override
    protected void onSave() {
    }
}
