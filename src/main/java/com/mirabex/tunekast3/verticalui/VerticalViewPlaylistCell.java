/*
 * Shows one playlist tile in a vertical list: a rounded image with a white rounded text box, where
 * the text box shows the title and subtitle. The setters for title and subtitle redraw the text at
 * once. The other setters only store values that the click handler reads later. A click either
 * switches station or sends a local broadcast built from the stored fields. initialize() must run
 * before any text setter, because it is what looks up the text and image views. clearBlockData()
 * empties every stored field so the cell can be filled again.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.logging.LogFactory;

public class VerticalViewPlaylistCell extends VerticalItemView {

	private RoundedImageView imageView;
	private AutoEllipsizedTextView textView;

	/**
	 * The string fields start as empty strings, not null, so an untouched cell sends empty extras
	 * and shows empty text.
	 */
	private String url = "";
	private String destType = "";
	private String title = "";
	private String subtitle = "";
	private String nextScreenTitle = "";
        private String imgUrl = "";
        private String imgMd5 = "";
	/**
	 * Defaults to 0, and only the value 7 takes the station-switch branch of the click handler.
	 */
	private int contentType;
	/**
	 * Optional extras merged into the click intent, with null meaning none. The reference is kept
	 * as given, so clearBlockData() empties the caller's own Bundle object.
	 */
	private Bundle additionalIntentParameters;

	public VerticalViewPlaylistCell(Context context) {
		super(context);
	}

	public VerticalViewPlaylistCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	public VerticalViewPlaylistCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize() {
		super.initialize();

		// One radius is shared by the text background and the image corners, and the corner flags
		// below are complementary, so the two pieces join into one rounded card.
		float radius = controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);

		textView = (AutoEllipsizedTextView) findViewById(R.id.vertical_view_playlist_text);
		textView.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(getContext(), radius, Color.WHITE,false,false,true,true));
		// The left text inset is a quarter of the corner radius in whole pixels, because the cast
		// truncates before the division: 18.6px becomes 18, and 18 / 4 = 4px.
		textView.setPadding((int)controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius)/4,0,0,0);

		imageView = (RoundedImageView) findViewById(R.id.vertical_view_playlist_image);
		imageView.setRadius(radius);
		imageView.setCornersEnabled(true, true, false, false);

		setClickable(true);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// content type 7: the url holds the id of another station to switch to
				if(VerticalViewPlaylistCell.this.contentType == 7 &&
						VerticalViewPlaylistCell.this.controller.getChangeMultistationHelper().isMultistation()) {
					try {
						// The url is handed over as the station id without conversion; any
						// exception is only logged, and the click then does nothing else.
						String id = url;
						VerticalViewPlaylistCell.this.controller.getChangeMultistationHelper().ChangeStationTo(getContext(), VerticalViewPlaylistCell.this.controller.getHandler(), id);
					} catch (Exception ex) {
						LogFactory.get().e(VerticalViewPlaylistCell.class, "Fail to parse next station id");
					}
				} else {
					Intent intent = new Intent();
					intent.setAction("com.mirabex.WSOXFM.sliderOrCurrentMasterItemClicked");

					intent.putExtra("action_type", destType);
					intent.putExtra("action_url", url);
					intent.putExtra("img_url", imgUrl);
					intent.putExtra("img_md5", imgMd5);
					// The subtitle travels as line1 and the next-screen title as line2; the title
					// itself is never sent.
					intent.putExtra("line1", subtitle);
					intent.putExtra("line2", nextScreenTitle);

					if (additionalIntentParameters != null) {
						// This is added after the standard extras, so a key in the bundle that
						// matches one above, such as "action_url", replaces it.
						intent.putExtras(additionalIntentParameters);
					}

					// The analytics name is attached only when the inherited analyticsEvent exists
					// and reports itself supported.
					if (analyticsEvent != null && analyticsEvent.supported()) {
						intent.putExtra("com.mirabex.WSOXFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
					}

					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				}
			}
		});
	}

	public void setAdditionalIntentParameters(Bundle additionalIntentParameters) {
		this.additionalIntentParameters = additionalIntentParameters;
	}

	public void setTitleText(String text) {
		title = text;

		updateText();
	}

	public void setSubtitleText(String text) {
		subtitle = text;

		updateText();
	}

	/**
	 * Not displayed; it is read only when the tile is clicked.
	 */
	public void setNextScreenTitle(String text) {
		nextScreenTitle = text;
	}

	public RoundedImageView getImageView() {
		return imageView;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDestType(String destType) { this.destType = destType; }

	public void setContentType(int contentType) { this.contentType = contentType; }

	public void setImgMd5(String img_md5) { this.imgMd5 = img_md5; }

	public void setImgUrl(String img_url) { this.imgUrl = img_url; }

	@Override
	public void clearBlockData() {
		super.clearBlockData();
		// The image gets a background refresh through the controller, while the text is blanked
		// and each stored field is reset to empty.
		controller.refreshImageBackground(imageView);
		textView.setText("");
		url = "";
		destType = "";
		title = "";
		nextScreenTitle = "";
		subtitle = "";
		imgUrl = "";

		if (additionalIntentParameters != null) {
			additionalIntentParameters.clear();
			additionalIntentParameters = null;
		}

                imgMd5 = "";
	}

	/**
	 * A null or empty title shows the subtitle alone; otherwise the title goes on its own line, so
	 * "Top 40" and "Hits" become "Top 40\nHits".
	 */
	private void updateText() {

		String text = "";
		if (TextUtils.isEmpty(title)) {
			text = subtitle;
		} else {
			text = title + "\n" + subtitle;
		}

		textView.setText(text);
	}

	/**
	 * Unlike clearBlockData(), this leaves url, type, image and extras in place and only blanks
	 * the text fields.
	 */
	public void clearText() {
		title = "";
		nextScreenTitle = "";
		subtitle = "";

		updateText();
	}

	/**
	 * Setting min, max and exact lines to one value fixes the text box at exactly that many lines,
	 * whatever the text length.
	 */
	public void setMaxTextViewLines(int lines) {
		textView.setMaxLines(lines);
		textView.setMinLines(lines);
		textView.setLines(lines);
	}
}
