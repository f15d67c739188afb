/*
 * A cell that shows the currently playing item's image. initialize() finds the image view and
 * gives both the cell and the image one shared listener. A tap on either sends the same
 * "sliderOrCurrentMasterItemClicked" local broadcast the carousel uses, with type, URL, texts and
 * image data taken from the displayable item at tap time. Until setDisplayableItem is called, or
 * after clearBlockData, taps send nothing.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

public class VerticalViewCurrentPlayingCell extends VerticalItemView{

	private ImageView imageView;
	/**
	 * The source of every extra in the click broadcast. It is null before setDisplayableItem is
	 * called and after clearBlockData.
	 */
	private CurrentMasterFactory.CurrentPlayingDisplayableItem displayableItem;

	public VerticalViewCurrentPlayingCell(Context context) {
		super(context);
	}
	public VerticalViewCurrentPlayingCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public VerticalViewCurrentPlayingCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDisplayableItem(CurrentMasterFactory.CurrentPlayingDisplayableItem item) {
		displayableItem = item;
	}

	@Override
	public void initialize() {
		super.initialize();

		imageView = (ImageView)findViewById(R.id.currentMasterImageView);
		// A clickable child takes the touches that land on it, so the image gets the same listener
		// below, and taps on the image still reach it.
		imageView.setClickable(true);

		setClickable(true);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null item makes the tap a no-op, not a broadcast with empty extras.
				if(displayableItem != null) {
					Intent intent = new Intent();

					intent.setAction("com.mirabex.WSOXFM.sliderOrCurrentMasterItemClicked");

					intent.putExtra("action_type", displayableItem.playDisplayableGetCellAtmType());
					intent.putExtra("action_url", displayableItem.playDisplayableGetCellAtmUrl());
					intent.putExtra("line1", displayableItem.playDisplayableGetTitle());
					intent.putExtra("line2", displayableItem.playDisplayableGetDescription());
					intent.putExtra("img_url", displayableItem.playDisplayableGetCellImageUrl());
					intent.putExtra("img_md5", displayableItem.playDisplayableGetCellImageMd5());

					// The analytics name is added only for a present, supported event, as in the
					// carousel cell.
					if (analyticsEvent != null && analyticsEvent.supported()) {
						intent.putExtra("com.mirabex.WSOXFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
					}

					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				}

			}
		};

		setOnClickListener(onClickListener);
		imageView.setOnClickListener(onClickListener);

	}

	public ImageView getImageView() {
		return imageView;
	}

	@Override
	public void clearBlockData() {
		super.clearBlockData();
		// Dropping the item disables clicks until a new one is set.
		displayableItem = null;
	}
}
