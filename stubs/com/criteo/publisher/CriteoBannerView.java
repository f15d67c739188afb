/* Stand-in for the Criteo Publisher SDK's CriteoBannerView (not served by the registry): only the
   members TuneKast3 calls. A plain view that loads nothing from the net: loadAd answers
   onAdReceived on the main thread for a bid's token, else onAdFailedToReceive(NO_FILL). */
package com.criteo.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.criteo.publisher.model.BannerAdUnit;

public class CriteoBannerView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CriteoBannerAdListener listener;

    public CriteoBannerView(Context context, BannerAdUnit adUnit) {
        super(context);
    }

    public void setCriteoBannerAdListener(CriteoBannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final BidToken bidToken) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (bidToken != null) {
                    listener.onAdReceived(CriteoBannerView.this);
                } else {
                    listener.onAdFailedToReceive(CriteoErrorCode.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
