/*
 * Shows an Amazon 300x250 banner as a timed preroll ad. loadAd reuses a cached AdLayout when it
 * belongs to the same activity, or requests a new one; onAdLoaded caches the layout, builds the
 * container and tells the external listener. showAd must follow a successful load, because
 * renderAd fills the container that onAdLoaded creates: it adds the banner, a countdown label and
 * an optional mute button, plays a sound and starts the countdown. The timer, the skip tap and
 * detaching the container all lead to onAdDismissed, which reports only once. millisRemaining is
 * shared by the timer ticks and resume, so a paused ad continues from where it stopped.
 */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;

class AmazonPrerollAd implements AdListener {
    private static final String TAG = "AmazonPrerollAd";
    private static final String PARTNER_NAME = "amazon_preroll";

    /**
     * Converts dp to pixels for the ad size and paddings; at density 2.0 the 300x250 dp ad becomes
     * 600x500 px.
     */
    private final float screenDensity;

    private AdLayout amazonAdLayout;

    private AdListener externalListener;
    private Activity activity;

    private FrameLayout adContainerView;
    private TextView countDownTextView;

    private int width;
    private int height;

    private MediaPlayer mediaPlayer;

    /**
     * Set by the first onAdDismissed and never cleared, so each instance reports dismissal at most
     * once.
     */
    private boolean isDismissed;

    private CountDownTimer timer;

    /**
     * Total ad length in ms. millisRemaining starts from it and drops with each timer tick. A
     * millisSkip of 0 means no skip is offered and the label shows "Closes in" instead.
     */
    private long duration = 16000;
    private long millisRemaining;
    private long millisSkip = 0;

    /**
     * Set on the label before skipping is allowed; it makes the label clickable but does nothing
     * when tapped.
     */
    private View.OnClickListener nonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Set on the label once the skip point is reached, so a tap ends the ad through the same
     * once-only dismiss path.
     */
    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onAdDismissed(null);
        }
    };


    private boolean doShowMuteButton;
    /**
     * Holds the icon shown on the mute button and also serves as the mute state: the volume-up
     * icon means sound is playing.
     */
    private int soundButtonRes = R.drawable.choc_volume_up_small_white_18dp;

    public AmazonPrerollAd(Activity activity) {
        this.activity = activity;
        screenDensity = activity.getResources().getDisplayMetrics().density;
        width = (int) (screenDensity * 300);
        height = (int) (screenDensity * 250);
        millisRemaining = duration;
    }

    public void loadAd(AdListener adListener) {
        externalListener = adListener;
        try {
            View view = LVDOBannerPartnerHelper.get(PARTNER_NAME);
            if (view != null) {
                // A cached view is reused only if it was built with this same activity; a view
                // from another context is evicted and a fresh ad is requested below.
                if (view.getContext() != null && view.getContext().equals(activity)) {
                    ElmeliaLogger.d(TAG, "BannerCache. found banner view in cache: " + view + " for key: " + LVDOConstants.PARTNER.AMAZON.name());
                    amazonAdLayout = (com.amazon.device.ads.AdLayout) view;
                    amazonAdLayout.setListener(this);
                    // The cached layout has already loaded, so the load callback runs at once with
                    // null ad and properties, and the external listener receives those nulls.
                    onAdLoaded(null, null);
                    return;
                }
                else{
                    ElmeliaLogger.w(TAG, "BannerCache. found banner view in cache, but different original context."
                            + "  view context: " + (view.getContext()) + " current: " + activity + " for key: " + LVDOConstants.PARTNER.AMAZON.name());
                    LVDOBannerPartnerHelper.remove(PARTNER_NAME);
                }
            }
        } catch (Throwable t) {
            // Any error during the cache lookup falls through to a fresh request.
            ElmeliaLogger.e(TAG, "cached native ad failed: " + t);
        }
// no cached ad. need to create a new one.
        amazonAdLayout = new AdLayout(activity, AdSize.SIZE_300x250);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width, height);
        amazonAdLayout.setLayoutParams(parms);
        amazonAdLayout.setListener(this);
        final AdTargetingOptions adOptions = new AdTargetingOptions();
        amazonAdLayout.loadAd(adOptions);
    }

    private void initializeViews() {
        adContainerView = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        adContainerView.setLayoutParams(params);
    }

    /**
     * Milliseconds after the start at which skipping is offered; set it before showAd so the first
     * tick uses it.
     */
    public void setSkipIn(long ms) {
        millisSkip = ms;
    }

    /**
     * Also resets millisRemaining, so the next countdown runs for the full new length.
     */
    public void setDuration(long ms) {
        duration = ms;
        millisRemaining = ms;
    }

    public View getExternalAdView() {
        return adContainerView;
    }

    /**
     * Rendering runs on the UI thread. Any error while rendering is reported to the listener as a
     * load failure.
     */
    public void showAd() {
        if (isActivityDestroyed()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    renderAd();
                } catch (Throwable t) {
                    log("showAd failed: " + t);
                    onAdFailedToLoad(null, null);
                }
            }
        });
    }

    private void renderAd() {
        // The layout is now in use, so it is taken out of the cache; a later onAdLoaded puts a
        // layout back.
        LVDOBannerPartnerHelper.remove(PARTNER_NAME);
        adContainerView.removeAllViews();
        adContainerView.addView(amazonAdLayout);
        countDownTextView = createCountdownTextView();
        adContainerView.addView(countDownTextView);
        createMuteButton();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        countDownTextView.setLayoutParams(params);

        // play sound
        playSound();

        // start countdown
        startCountdown();

        // When the host detaches the container, the timer and sound stop and the ad counts as
        // dismissed.
        adContainerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                log("onViewAttachedToWindow ");
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                log("onViewDetachedFromWindow ");
                cleanUp();
                AmazonPrerollAd.this.onAdDismissed(null);
            }
        });
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        log("onAdLoaded");
        if (isActivityDestroyed()) return;
        // Cached so that a later loadAd in the same activity can skip the network request.
        LVDOBannerPartnerHelper.put(PARTNER_NAME, amazonAdLayout);
        try {
            initializeViews();
        } catch (Throwable t) {
            log("onAdLoaded failed to initializeViews: " + t);
            onAdFailedToLoad(null, null);
            return;
        }

        // externalListener is set by loadAd, which always runs before this callback.
        externalListener.onAdLoaded(ad, adProperties);

    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError adError) {
        log("onAdFailedToLoad error: " + adError);
        externalListener.onAdFailedToLoad(ad, adError);
    }

    @Override
    public void onAdExpanded(Ad ad) {
        log("onAdExpanded");
        externalListener.onAdExpanded(ad);
    }

    @Override
    public void onAdCollapsed(Ad ad) {
        log("onAdCollapsed");
        externalListener.onAdCollapsed(ad);
    }

    @Override
    public void onAdDismissed(Ad ad) {
        if (isDismissed){
            return;
        }

        log("onAdDismissed");
        isDismissed = true;

        // Zero remaining time keeps resume from restarting the sound and the countdown after
        // dismissal.
        millisRemaining = 0;
        externalListener.onAdDismissed(ad);
    }

    private void log(String msg) {
        Log.i(TAG, msg);
    }

    private boolean isActivityDestroyed() {
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        if (activity.isDestroyed()) {
            return true;
        }

        return false;
    }

    private void playSound() {
        if (isActivityDestroyed()) {
            return;
        }
// play sound
        try {
            log("playSound ");
            stopSound();
            // MediaPlayer.create returns an already prepared player or null. On null, the next
            // call throws and the catch ends playback quietly. The prepared listener may never
            // fire, which is why start is also called directly below.
            mediaPlayer = MediaPlayer.create(activity, LVDOAdUtil.getAdSoundResource());
            mediaPlayer.setOnPreparedListener(
                    new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            mediaPlayer.start();
                        }
                    }
            );
        } catch (Throwable t) {
            log("playSound failed: " + t);
            return;
        }
        try {
            mediaPlayer.start();
        } catch (Throwable t) {
//            do nothing
        }

    }


    /**
     * The player is paused before it is released. Release runs in finally, so the player is freed
     * even if pause throws, and the field is nulled so later calls skip it.
     */
    private void stopSound() {
        try {
            if (mediaPlayer != null) {
                log("stopSound ");
                try {
                    mediaPlayer.pause();
                } finally {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        } catch (Throwable t) {
            log("stopSound failed: " + t);
        }
    }

    /**
     * Releases the player and cancels the timer but keeps millisRemaining, so resume can continue
     * the countdown.
     */
    public void pause() {
        stopSound();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Creates a new player, so the sound starts again from the beginning, while the countdown
     * continues from the stored remaining time.
     */
    public void resume() {
        if (millisRemaining > 0) {
            playSound();
            startCountdown();
        }
    }

    public void cleanUp() {
        log("cleanUp ");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        stopSound();
    }

    private void startCountdown() {
        if (isActivityDestroyed()) {
            return;
        }
        log("startCountdown ");
        if (timer != null) {
            timer.cancel();
        }
        // Each new timer starts from millisRemaining and ticks once per second. Any earlier timer
        // is cancelled first, so only one timer runs at a time.
        timer = new CountDownTimer(millisRemaining, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        millisRemaining = millisUntilFinished;
                        if (millisSkip > 0) {

                            // Example: duration 16000 and skip 5000 give millisRemaining - 11000.
                            // At a tick of 15000 the label reads "Skip in 4". At 11000 the result
                            // is 0, so the label reads "(Ad: 11) Skip >>" and a tap now dismisses
                            // the ad.
                            long remainingToSkip = millisRemaining - (duration - millisSkip);
                            if (remainingToSkip <= 0) {
                                countDownTextView.setPadding((int) (3 * screenDensity), (int) (2 * screenDensity), (int) (3 * screenDensity), (int) (2 * screenDensity));
                                countDownTextView.setText("(Ad: " + (millisUntilFinished / 1000) + ") Skip >> ");
                                countDownTextView.setOnClickListener(dismissClickListener);
                            } else {
                                countDownTextView.setText("Skip in " + remainingToSkip / 1000);
                                countDownTextView.setOnClickListener(nonClickListener);
                            }
                        } else {
                            countDownTextView.setText("Closes in " + millisUntilFinished / 1000);
                        }
                    }
                });

            }

            @Override
            public void onFinish() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AmazonPrerollAd.this.onAdDismissed(null);
                    }
                });
            }

        };
        timer.start();
    }

    public long getMillisRemaining() {
        return millisRemaining;
    }

    /**
     * Builds a small label with white text on a translucent black background. Its padding starts
     * at zero and grows once skipping becomes possible.
     */
    private TextView createCountdownTextView() {
        TextView textView = new TextView(activity);
        ViewGroup.LayoutParams inViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(inViewParams);
        textView.setTextColor(Color.parseColor("#FFFFFFFF"));
        textView.setBackgroundColor(Color.parseColor("#AD000000"));
        textView.setPadding(0, 0, 0, 0);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        return textView;
    }

    private void createMuteButton() {
        // The button is shown only if showMuteButton(true) was called before showAd.
        if (!doShowMuteButton) return;

        final ImageView imageView = (ImageView) activity.getLayoutInflater().inflate(R.layout.choc_mute_button, null, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);
        imageView.setLayoutParams(params);
        imageView.setPadding((int) (3.0f * screenDensity), (int) (16.0f * screenDensity), (int) (16.0f * screenDensity), (int) (3.0f * screenDensity));
        imageView.setImageResource(R.drawable.choc_volume_up_small_white_18dp);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each tap flips between the two icons and pauses or restarts the player to
                    // match.
                    if (soundButtonRes == R.drawable.choc_volume_up_small_white_18dp) {
                        soundButtonRes = R.drawable.choc_volume_off_small_white_18dp;
                        pauseSound(true);
                    } else {
                        soundButtonRes = R.drawable.choc_volume_up_small_white_18dp;
                        pauseSound(false);
                    }
                } catch (Throwable t) {
//                    do nothing
                }

                imageView.setImageResource(soundButtonRes);
            }

        });
        adContainerView.addView(imageView);
    }

    /**
     * Muting pauses playback instead of lowering the volume, so unmuting continues from the same
     * point. It does nothing if no player exists.
     */
    private void pauseSound(boolean isMute) {
        try {
            if (mediaPlayer != null) {
                log("pauseSound ");
                if (isMute) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
            }
        } catch (Throwable t) {
            log("pauseSound failed: " + t);
        }
    }

    public void showMuteButton(boolean showMuteButton) {
        this.doShowMuteButton = showMuteButton;
    }
}
