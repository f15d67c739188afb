/*
 * Displays one web-view block cell: a rounded image with an optional title strip underneath, and a
 * click that sends a local broadcast. initialize() finds both child views, builds the shared
 * background drawables and installs the click listener, so it must run before any setter that
 * touches titleView or imageView, because those stay null until then. The setters only store the
 * strings that the click listener later copies into the broadcast. When pauseAudio is set and a
 * controller has been assigned, a click also pauses whichever of radio or episode is playing and
 * records that on the block's data.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.mirabex.tunekast3.views.RoundedImageView;

public class VerticalViewWebViewCell extends VerticalItemView {

	private TextView titleView = null;
	private RoundedImageView imageView = null;
	private String url = "";
	private boolean pauseAudio = false;
	private String destType = "";
	private String nextScreenTitle = "";
	private String line1 = "";
	private String imgUrl = "";
	private String imgMd5 = "";
    private WebViewBlockController webController;
	/**
	 * Built once in initialize(); hideTitleView() and showTitle() swap between these two so the
	 * image background matches whether the title strip is shown.
	 */
	private Drawable withoutTitleImageBackground;
	private Drawable withTitleImageBackground;

	public VerticalViewWebViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalViewWebViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public VerticalViewWebViewCell(Context context) {
		super(context);
	}

	@Override
	public void initialize() {
		super.initialize();

		float radius =   controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);

		titleView = (AutoEllipsizedTextView) findViewById(R.id.vertical_view_webview_title);
		// The title strip and the "with title" image background use complementary corner flags, so
		// together they form one rounded shape.
		titleView.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(getContext(),radius,Color.WHITE,false,false,true,true));
		// Left padding is a quarter of the corner radius in pixels, so text clears the rounded
		// edge.
		titleView.setPadding(controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius)/4, 0, 0, 0);

		withoutTitleImageBackground = ColorChanger.buildRoundedDrawable(getContext(),radius,Color.WHITE,true,true,true,true);
		withTitleImageBackground = ColorChanger.buildRoundedDrawable(getContext(),radius,Color.WHITE,true,true,false,false);

		imageView = (RoundedImageView) findViewById(R.id.vertical_view_webview_image);
		imageView.setRadius(radius);

		// Runs only after imageView and both drawables exist, because hideTitleView() uses all
		// three.
		hideTitleView();


		// The listener reads the fields at click time, so values set after initialize() are the
		// ones sent.
		clearText();
		setClickable(true);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent broadCastIntent = new Intent(); 
				broadCastIntent.setAction("com.mirabex.WSOXFM.sliderOrCurrentMasterItemClicked");
				broadCastIntent.putExtra("action_type", destType);
				broadCastIntent.putExtra("action_url", url);
				if (analyticsEvent != null && analyticsEvent.supported()) {
					broadCastIntent.putExtra("com.mirabex.WSOXFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
				}

				// webController is assigned only through setWebController(), which setupCell()
				// calls. Radio is checked first, so if radio is playing, episode state is never
				// examined.
				if (pauseAudio && webController != null) {
					if ( webController.getFactory().getMainActivity().getAudioServiceController().isRadioPlaying()){
						//we should pause the radio
						webController.getFactory().getMainActivity().getAudioServiceController().pauseRadio();
						// The nested data is cast to WebViewBlockData, so this cell assumes it is
						// bound to a line of a web-view block.
						if(getData()!= null && getData().getData()!= null) {
							((WebViewBlockData) getData().getData()).setRadioWasPaused(true);
						}
					} else if (webController.getFactory().getMainActivity().getAudioServiceController().isEpisodePlaying()){
						//we should pause the episode
						webController.getFactory().getMainActivity().getAudioServiceController().pauseEpisode();
						if(getData()!= null && getData().getData()!= null) {
							((WebViewBlockData) getData().getData()).setEpisodeWasPaused(true);
						}
					}
				}

				broadCastIntent.putExtra("line1", line1);
				broadCastIntent.putExtra("line2", nextScreenTitle);
				broadCastIntent.putExtra("img_url", imgUrl);
				broadCastIntent.putExtra("img_md5", imgMd5);
				// LocalBroadcastManager delivers only to receivers registered in this app process.
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadCastIntent);

			}
		});
	}

	public void setTitleText(String titleText) {
		if (TextUtils.isEmpty(titleText)) {
			hideTitleView();
			titleView.setText("");
		} else {
			showTitle();
			titleView.setText(titleText);
		}
	}

	public ImageView getImageView() {
		return imageView;
	}
	
	public TextView getTitleView() {
		return titleView;
	}

	public void setUrl(String ulr) {
		url = ulr;
	}
	
	public void setDestType(String destType) {
		this.destType  = destType;
	}

	public void setLine1(String line1) {
		this.line1 = line1 ;
	}

	/**
	 * An empty or null title falls back to a string resource. clearBlockData() sets the field to
	 * "" directly, so the fallback is not applied there.
	 */
	public void setNextScreenTitle(String text) {
		if (TextUtils.isEmpty(text)) {
			this.nextScreenTitle = getContext().getString(R.string.default_title_for_web_view_cell);
		} else {
			this.nextScreenTitle = text;
		}
	}

	public void setImgMd5(String imageMd5) {
		this.imgMd5 = imageMd5;
	}
	
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setImageSize(int containerWidth , int containerHeight){
		if (this.imageView != null){
			// Casts the image's params, so the layout must place the image inside a
			// RelativeLayout.
			RelativeLayout.LayoutParams imageParams =
					(RelativeLayout.LayoutParams) imageView.getLayoutParams();
			imageParams.width = containerWidth;
			imageParams.height = containerHeight;
			imageView.setLayoutParams(imageParams);
		}
	}
	
	public void setPauseAudio(boolean pause) {
		pauseAudio = pause;
	}


	/**
	 * Resets every click payload field and pauseAudio, so a recycled view cannot broadcast the
	 * previous item's URL or pause audio before setupCell() runs again.
	 */
	@Override
	public void clearBlockData() {
		super.clearBlockData();		
		titleView.setText("");
		hideTitleView();
		url = "";
		destType  = "";
		line1 = "";
		imgUrl = "";
		nextScreenTitle = "";
		imgMd5 = "";
		pauseAudio = false;
	}

	public void clearText() {
		titleView.setText("");
	}

	public void setWebController(WebViewBlockController webController) {
		this.webController = webController;
	}


	public void hideTitleView(){
		titleView.setVisibility(GONE);
		imageView.setCornersEnabled(true,true,true,true);
		imageView.setBackgroundDrawable(withoutTitleImageBackground);
	}

	public void showTitle(){
		titleView.setVisibility(VISIBLE);
		imageView.setCornersEnabled(true,true,false,false);
		imageView.setBackgroundDrawable(withTitleImageBackground);
	}

	/**
	 * Setting min, max and exact lines to the same value fixes the title height at that many
	 * lines, whatever the text length.
	 */
	public void setMaxLines(int lines){
		titleView.setMinLines(lines);
		titleView.setMaxLines(lines);
		titleView.setLines(lines);
	}
}
