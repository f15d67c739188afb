/*
 * Shows one news-feed tile: a rounded image above a white rounded text area that is fixed at four
 * lines by default. A click is routed by the item type of the inherited data field. Weather and
 * traffic items open their menu screens using urls from the station profile. Any other item sends
 * a "sliderOrCurrentMasterItemClicked" broadcast, either as a video episode or as a web page.
 * setNextScreenTitle() chooses its default text from the same item type, so data should be set
 * before it is called. clearBlockData() resets the text, the image background and all stored click
 * fields for reuse.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.views.EllipsizingTextView;
import com.mirabex.tunekast3.views.RoundedImageView;

public class VerticalViewRssCell extends VerticalItemView {

	private RoundedImageView imageView;
	private EllipsizingTextView contentView;

	/**
	 * The string fields start as empty strings, so the click extras are empty rather than null on
	 * an unfilled cell.
	 */
	private String url = "";
	private String source = "";
	private String guid = "";

        private String imgUrl = "";
        private String imgMd5 = "";

	private String nextScreenTitle = "";

	public VerticalViewRssCell(Context context) {
		super(context);
	}

	public VerticalViewRssCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	public VerticalViewRssCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize() {
		super.initialize();

		// One radius is shared by the image's top corners and the text area's complementary
		// corners, so the two form one rounded card.
		float radius = controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);

		imageView = (RoundedImageView) findViewById(R.id.vertical_view_rss_image);
		imageView.setRadius(radius);
		imageView.setCornersEnabled(true, true, false, false);

		contentView = (EllipsizingTextView) findViewById(R.id.vertical_view_rss_content);
		contentView.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(getContext(), radius, Color.WHITE,false,false,true,true));
		// The left inset is a quarter of the radius, truncated to whole pixels before dividing:
		// 18.6px gives 18 / 4 = 4px.
		contentView.setPadding((int)controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius)/4,0,0,0);
		contentView.setText("");
		// The text area starts fixed at four lines until setMaxLines() is called with another
		// count.
		setMaxLines(4);

		setClickable(true);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// item type 12 is the weather cell, 13 the traffic cell
				if(data != null && BlockFactory.getItemTypeFromLocalId(data.getType()) == 12){
					Intent intent = new Intent();
					intent.setAction("com.mirabex.WSOXFM.menuItemClicked");
					intent.putExtra("com.mirabex.WSOXFM.USE_NAME", true);
					intent.putExtra("com.mirabex.WSOXFM.menuItemExtras", MenuActions.WEATHER_MENU_NAME);
					intent.putExtra("com.mirabex.WSOXFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_WEATHER);
					// For weather and traffic, the target url comes from the station profile, and
					// this cell's own url is ignored.
					intent.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getWeatherUrl());
					intent.putExtra("nxt_scrn_title", nextScreenTitle);

					if (analyticsEvent != null && analyticsEvent.supported()) {
						intent.putExtra("com.mirabex.WSOXFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
					}

					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				} else if(data != null && BlockFactory.getItemTypeFromLocalId(data.getType()) == 13){
					Intent intent = new Intent();
					intent.setAction("com.mirabex.WSOXFM.menuItemClicked");
					intent.putExtra("com.mirabex.WSOXFM.USE_NAME", true);
					intent.putExtra("com.mirabex.WSOXFM.menuItemExtras", MenuActions.TRAFFIC_NAME);
					intent.putExtra("com.mirabex.WSOXFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_TRAFFIC);
					intent.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getTrafficUrl());
					intent.putExtra("nxt_scrn_title", nextScreenTitle);

					if (analyticsEvent != null && analyticsEvent.supported()) {
						intent.putExtra("com.mirabex.WSOXFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
					}

					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				} else {
					Intent intent = new Intent();
					intent.setAction("com.mirabex.WSOXFM.sliderOrCurrentMasterItemClicked");
					// The source is compared without regard to case, and a guid is also required:
					// "YouTube" with guid "abc" becomes video_episode, while "YouTube" with an
					// empty guid falls back to web1.
					if(!TextUtils.isEmpty(source) && "youtube".equalsIgnoreCase(source) && !TextUtils.isEmpty(guid)) {
						intent.putExtra("action_type", "video_episode");
						intent.putExtra("line2", nextScreenTitle);
						intent.putExtra("action_url", url);
						intent.putExtra("action_guid", guid);
					} else {
						intent.putExtra("action_type", "web1");
						intent.putExtra("action_url", url);
						intent.putExtra("line2", nextScreenTitle);
						intent.putExtra("img_url", imgUrl);
						intent.putExtra("img_md5", imgMd5);
					}
					if (analyticsEvent != null && analyticsEvent.supported()) {
						intent.putExtra("com.mirabex.WSOXFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
					}

					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				}
			}
		});
	}

	public void setNextScreenTitle(String text) {
		// An empty or null title is replaced by the weather title for item type 12, and by the
		// generic default for every other type, including traffic. The choice depends on data at
		// the moment of the call.
		if (TextUtils.isEmpty(text)) {
			if(data != null && BlockFactory.getItemTypeFromLocalId(data.getType()) == 12){
				nextScreenTitle = getResources().getString(R.string.weather_title);
			} else {
				nextScreenTitle =  getContext().getString(R.string.default_title_for_rss_view_cell);
			}
		} else {
			nextScreenTitle = text;
		}
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSource(String source) {this.source = source;}

	public void setGuid(String guid) {this.guid = guid;}

	/**
	 * The text goes straight to the view without being stored, so nothing but clearText() or
	 * clearBlockData() brings it back.
	 */
	public void setContentText(String text) {
		contentView.setText(text);
	}

	public void setImgMd5(String img_md5) { this.imgMd5 = img_md5; }

	public void setImgUrl(String img_url) { this.imgUrl = img_url; }

	@Override
	public void clearBlockData() {
		super.clearBlockData();
		contentView.setText("");
		// The image background is refreshed through the controller; the inherited data is left to
		// the superclass.
		controller.refreshImageBackground(imageView);
		url = "";
		source = "";
		guid = "";
		nextScreenTitle = "";
		imgUrl = "";
        	imgMd5 = "";
	}

	/**
	 * Only the visible text is blanked; the url, source, guid and image fields stay in place.
	 */
	public void clearText() {
		contentView.setText("");
	}

	/**
	 * Setting min, max and exact lines to the same value fixes the height at exactly that many
	 * lines.
	 */
	public void setMaxLines(int lines) {
		contentView.setMinLines(lines);
		contentView.setMaxLines(lines);
		contentView.setLines(lines);
	}
}
