/* Stand-in for the LVDO/Chocolate ad SDK's CriteoPrerollAd (missing from the first commit): a
   Criteo 300x250 display ad shown as a pre-roll, as AmazonPrerollAd does for Amazon: the banner
   in a container with a countdown (skippable after setSkipIn), the ad sound with an optional
   mute button, closed when the countdown ends, on skip, or when the container leaves the
   window. */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.criteo.publisher.BidResponse;
import com.criteo.publisher.Criteo;
import com.criteo.publisher.CriteoBannerAdListener;
import com.criteo.publisher.CriteoBannerView;
import com.criteo.publisher.CriteoErrorCode;
import com.criteo.publisher.model.AdSize;
import com.criteo.publisher.model.BannerAdUnit;

class CriteoPrerollAd implements CriteoBannerAdListener {

    private static final String TAG = "CriteoPrerollAd";

    private final Activity activity;
    private final float screenDensity;
    private final int width;
    private final int height;

    private CriteoBannerAdListener externalListener;
    private CriteoBannerView bannerView;
    private FrameLayout adContainerView;
    private TextView countDownTextView;
    private CountDownTimer timer;
    private MediaPlayer mediaPlayer;

    private final long duration = 16000;
    private long millisRemaining = duration;
    private long millisSkip;
    private boolean doShowMuteButton;
    private boolean muted;
    private boolean isDismissed;

    CriteoPrerollAd(Activity activity) {
        this.activity = activity;
        screenDensity = activity.getResources().getDisplayMetrics().density;
        width = (int) (screenDensity * 300);
        height = (int) (screenDensity * 250);
    }

    void setSkipIn(long ms) {
        millisSkip = ms;
    }

    void showMuteButton(boolean showMuteButton) {
        doShowMuteButton = showMuteButton;
    }

    View getExternalAdView() {
        return adContainerView;
    }

    void loadAd(CriteoBannerAdListener listener, String zoneId) {
        externalListener = listener;
        BannerAdUnit adUnit = new BannerAdUnit(zoneId, new AdSize(300, 250));
        BidResponse bidResponse = Criteo.getInstance().getBidResponse(adUnit);
        if (!bidResponse.isBidSuccess()) {
            onAdFailedToReceive(CriteoErrorCode.ERROR_CODE_NO_FILL);
            return;
        }
        bannerView = new CriteoBannerView(activity, adUnit);
        bannerView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        bannerView.setCriteoBannerAdListener(this);
        bannerView.loadAd(bidResponse.getBidToken());
    }

    void showAd() {
        if (isActivityDestroyed() || adContainerView == null) {
            return;
        }
        adContainerView.removeAllViews();
        adContainerView.addView(bannerView);

        countDownTextView = new TextView(activity);
        countDownTextView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        countDownTextView.setTextColor(Color.WHITE);
        countDownTextView.setBackgroundColor(Color.parseColor("#AD000000"));
        countDownTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        int pad = (int) (3 * screenDensity);
        countDownTextView.setPadding(pad, pad, pad, pad);
        adContainerView.addView(countDownTextView);
        if (doShowMuteButton) {
            addMuteButton();
        }
        adContainerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                dismiss();
            }
        });
        playSound();
        startCountdown();
    }

    void pause() {
        stopSound();
        if (timer != null) {
            timer.cancel();
        }
    }

    void resume() {
        if (millisRemaining > 0 && !isDismissed && countDownTextView != null) {
            playSound();
            startCountdown();
        }
    }

    void cleanUp() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        stopSound();
    }

    private void dismiss() {
        if (isDismissed) {
            return;
        }
        isDismissed = true;
        millisRemaining = 0;
        cleanUp();
        if (externalListener != null) {
            externalListener.onAdClosed();
        }
    }

    private void startCountdown() {
        if (isActivityDestroyed()) {
            return;
        }
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(millisRemaining, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                millisRemaining = millisUntilFinished;
                long toSkip = millisRemaining - (duration - millisSkip);
                if (millisSkip > 0 && toSkip <= 0) {
                    countDownTextView.setText("(Ad: " + (millisUntilFinished / 1000) + ") Skip >> ");
                    countDownTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
                } else if (millisSkip > 0) {
                    countDownTextView.setText("Skip in " + toSkip / 1000);
                } else {
                    countDownTextView.setText("Closes in " + millisUntilFinished / 1000);
                }
            }

            @Override
            public void onFinish() {
                dismiss();
            }
        };
        timer.start();
    }

    private void addMuteButton() {
        final ImageView imageView = (ImageView) activity.getLayoutInflater().inflate(R.layout.choc_mute_button, null, false);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM));
        imageView.setImageResource(R.drawable.choc_volume_up_small_white_18dp);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muted = !muted;
                try {
                    if (mediaPlayer != null) {
                        if (muted) {
                            mediaPlayer.pause();
                        } else {
                            mediaPlayer.start();
                        }
                    }
                } catch (Throwable t) {
                    ElmeliaLogger.d(TAG, "mute failed: " + t);
                }
                imageView.setImageResource(muted ? R.drawable.choc_volume_off_small_white_18dp
                        : R.drawable.choc_volume_up_small_white_18dp);
            }
        });
        adContainerView.addView(imageView);
    }

    private void playSound() {
        stopSound();
        if (muted) {
            return;
        }
        try {
            mediaPlayer = MediaPlayer.create(activity, LVDOAdUtil.getAdSoundResource());
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        } catch (Throwable t) {
            ElmeliaLogger.d(TAG, "playSound failed: " + t);
        }
    }

    private void stopSound() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (Throwable t) {
            ElmeliaLogger.d(TAG, "stopSound failed: " + t);
        }
        mediaPlayer = null;
    }

    private boolean isActivityDestroyed() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    @Override
    public void onAdReceived(View view) {
        if (isActivityDestroyed()) {
            return;
        }
        adContainerView = new FrameLayout(activity);
        adContainerView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        externalListener.onAdReceived(view);
    }

    @Override
    public void onAdFailedToReceive(CriteoErrorCode code) {
        ElmeliaLogger.d(TAG, "onAdFailedToReceive " + code);
        externalListener.onAdFailedToReceive(code);
    }

    @Override
    public void onAdLeftApplication() {
        externalListener.onAdLeftApplication();
    }

    @Override
    public void onAdClicked() {
        externalListener.onAdClicked();
    }

    @Override
    public void onAdOpened() {
        externalListener.onAdOpened();
    }

    @Override
    public void onAdClosed() {
        dismiss();
    }
}
