/*
 * A carousel slide view. initialize() finds its title, counter, rounded image and caption box,
 * gives them a corner radius from the controller's dimensions, and attaches a click listener. The
 * setters store the slide's destination and caption fields, and the listener packs them into a
 * local "sliderOrCurrentMasterItemClicked" broadcast. When pauseAudio is set and a carousel
 * controller is attached, a click first pauses whichever of radio or episode is playing and
 * records that on the block's CarouselBlockData. clearBlockData() resets the fields so the cell
 * can be reused. initialize() must run before setTitleText, setCounterText, clearText or
 * showCaptions, because each of them uses a view that initialize() assigns.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.logging.LogFactory;

public class VerticalViewCarouselCell extends VerticalItemView {

	private TextView titleView = null;
	private TextView counterView = null;
	private RoundedImageView imageView = null;
	private LinearLayout textBoxLayout = null;

	private String url = "";
	private boolean pauseAudio = false; 
	private String destType = "";
	private String nextScreenTitle = "";
	private String line1 = "";
	private String imgUrl = "";
	private String imgMd5 = "";
	private String imageLogicalName= "";

	/**
	 * Set through setCarouselController. Both the audio pause on click and loadImageFromCache do
	 * nothing while it is null.
	 */
	private CarouselBlockController carouselController = null;
	
	public VerticalViewCarouselCell(Context context) {
		super(context);
	}

	public VerticalViewCarouselCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalViewCarouselCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	public void initialize() {
		super.initialize();

		// The same radius shapes the text box background and the image, so their corners match.
		float radius = controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);
		
		Drawable previewRoundedActiveDrawable = ColorChanger.buildRoundedDrawable(this.getContext(), radius, Color.WHITE, true, true, true, true);
	    
		// The layout must hold an AutoEllipsizedTextView under this id, or the cast throws. The
		// left padding is a quarter of the radius in pixels, so a 16px radius gives a 4px inset.
		titleView = (AutoEllipsizedTextView)findViewById(R.id.vertical_view_carousel_title);
		titleView.setPadding(controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius) / 4, 0, 0, 0);
		
		counterView = (TextView)findViewById(R.id.vertical_view_carousel_counter);
		
		textBoxLayout = (LinearLayout)findViewById(R.id.vertical_view_carousel_text_box);
		textBoxLayout.setBackgroundDrawable(previewRoundedActiveDrawable);
		
		imageView = (RoundedImageView)findViewById(R.id.vertical_view_carousel_image);
		imageView.setRadius(radius);
		
		// Starts the title empty until setTitleText fills it.
		clearText();

		setClickable(true);
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every extra is read when the tap happens, so the values from the latest setter
				// calls are the ones sent.
				Intent intent = new Intent();

				intent.setAction("com.mirabex.WSOXFM.sliderOrCurrentMasterItemClicked");

				intent.putExtra("action_type", destType);
				intent.putExtra("action_url", url);

				// The analytics name is attached only when an event is set and reports itself as
				// supported.
				if (analyticsEvent != null && analyticsEvent.supported()) {
					intent.putExtra("com.mirabex.WSOXFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
				}

				// The else-if means radio is checked first and at most one source is paused per
				// click. The block data is cast to CarouselBlockData, so any other payload type
				// would throw here.
				if(pauseAudio && carouselController != null) {
					if(carouselController.getFactory().getMainActivity().getAudioServiceController().isRadioPlaying()) {
						carouselController.getFactory().getMainActivity().getAudioServiceController().pauseRadio();
						if(getData() != null && getData().getData() != null) {
							CarouselBlockData data = (CarouselBlockData)getData().getData();
							data.setRadioWasPaused(true);
						}
					} else if (carouselController.getFactory().getMainActivity().getAudioServiceController().isEpisodePlaying()) {
						carouselController.getFactory().getMainActivity().getAudioServiceController().pauseEpisode();
						if(getData() != null && getData().getData() != null) {
							CarouselBlockData data = (CarouselBlockData)getData().getData();
							data.setEpisodeWasPaused(true);
						}
					}	
				}

				intent.putExtra("line1", line1);
				intent.putExtra("line2", nextScreenTitle);
				intent.putExtra("img_url", imgUrl);
				intent.putExtra("img_md5", imgMd5);

				// The broadcast goes out last, after any pause has been recorded on the block
				// data.
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			}

		});
	}


	public void setTitleText(String title) {
		titleView.setText(title);
	}
	
	/**
	 * Formats the position with no range check; for example, current 2 and total 5 show "2 / 5".
	 */
	public void setCounterText(int current, int total) {
		String counter = current + " / " + total; 
		counterView.setText(counter);
	}

	public ImageView getImageView() {
		return imageView;
	}

	public TextView getTitleView() {
		return titleView;
	}

	public TextView getCounterView() {
		return counterView;
	}

	public LinearLayout getTextBoxLayout() {
		return textBoxLayout;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDestType(String destType) {
		this.destType = destType;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	/**
	 * A null or empty title is replaced by the default string resource, so the broadcast's line2
	 * is never empty.
	 */
	public void setNextScreenTitle(String nextScreenTitle) {
		if (TextUtils.isEmpty(nextScreenTitle)) {
			this.nextScreenTitle = getContext().getString(R.string.default_title_for_web_view_cell);
		} else {
			this.nextScreenTitle = nextScreenTitle;
		}
	}
	public void setImgMd5(String imgMd5) {
		this.imgMd5 = imgMd5;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}


	/**
	 * Does nothing before initialize() assigns imageView. It assumes the image's layout params are
	 * RelativeLayout.LayoutParams and overwrites only their width and height.
	 */
	public void setImageSize(int w, int h) {
		if(imageView != null){
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
	        layout.width = w;
	        layout.height = h;
	        imageView.setLayoutParams(layout);
		}
	}
	
	public void setPauseAudio(boolean pauseAudio) {
		this.pauseAudio = pauseAudio;
	}

	/**
	 * Resets the click payload and texts. carouselController and imageLogicalName are kept as they
	 * are.
	 */
	@Override
	public void clearBlockData() {
		super.clearBlockData();
		
		titleView.setText("");
		counterView.setText("");
		url = "";
		destType = "";
		line1 = "";
		imgUrl = "";
		nextScreenTitle = "";
		imgMd5 = "";
		pauseAudio = false;
	}
	
	public void clearText() {		
		titleView.setText("");
	}

	public void setCarouselController(CarouselBlockController controller) {
		carouselController = controller;
	}
	public void setImageLogicalName(String logicalName) {
		this.imageLogicalName = logicalName;
	}

	/**
	 * Does nothing without a controller or a non-empty logical name. The load goes through the
	 * shared carousel atlas cache and passes imgUrl and imgMd5, so those should be set before
	 * calling.
	 */
	public void loadImageFromCache() {
		if(carouselController != null){
			if(!TextUtils.isEmpty(imageLogicalName)) {
				VerticalUiController uiController = carouselController.getFactory().verticalUi();
				LogFactory.get().i(VerticalViewCarouselCell.class, "CAROUSEL: loading = " + imageLogicalName);
				uiController.checkAndLoadImage(imageLogicalName, imgUrl, imgMd5, imageView, uiController.getCarouselMasterAtlasCache(), null, null, true);
			}
		}
	}

	/**
	 * GONE removes the caption box from layout entirely, rather than just hiding it.
	 */
	public void showCaptions(boolean show) {
		textBoxLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
