/*
 * Shows a list of stations built from the serialized parameters in the launching intent, and
 * returns the user's choice to the caller as the activity result. Tapping a row finishes with
 * result code 200 and the row's id as an extra. The back key and both buttons finish with 201 and
 * no data. The podcasts image cache is activated in onResume and its pending work cancelled in
 * onPause, and every key or touch event resets the inherited auto-close controller.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;
import com.mirabex.tunekast3.utils.StationListAdapter;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class SelectStationActivity extends BaseAdActivity {
	
	@InjectView(R.id.select_station_label)		private TextView mainLabel;
	@InjectView(R.id.select_station_list)		ListView stationsList;
	@InjectView(R.id.select_station_back)		private Button button_back;
	@InjectView(R.id.select_station_now)		private Button button_now;
	@InjectView(R.id.ad_banner_container)		private RelativeLayout adBannerContainer;
	
	private ArrayList<MultistationItem> items;
	private LayoutInflater inflater;
	private boolean isFirst = false;;
	
	private AdManager.AdBannerPlace adPlace;
	
	@Inject
	private ImageLoader loader;
	@Inject
	private ImageDecoder decoder;
	
	@Inject
	@Named("podcasts_playlist")
	private AtlasCache atlasCache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_station_layout);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Intent localIntent = getIntent();
		Bundle bundle = localIntent.getExtras();
        // The caller must supply extras holding the parameters under this class's simple name; if
        // getExtras returns null, the getSerializable call throws.
        SelectMultistationParameters parameters = (SelectMultistationParameters)bundle.getSerializable(SelectMultistationParameters.class.getSimpleName());
        // Defaults to false. When true, it changes how the list is filled and hides the now button
        // below.
        isFirst = localIntent.getBooleanExtra("is_first", false);
        String name = localIntent.getStringExtra("name");
        mainLabel.setText(name);
        items = parameters.getItems();
        
        StationListAdapter localAdapter = new StationListAdapter(this, R.layout.select_station_item, MultistationActivity.fillStationsAndPodcasts(this, items, isFirst));
        localAdapter.setProperties(this, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Rows are expected to carry their ViewHolder as the view tag; a tap on an
				// untagged view is ignored and the activity stays open.
				StationListAdapter.ViewHolder holder = (StationListAdapter.ViewHolder)view.getTag();
                if(holder != null){                	
                	Intent mIntent = new Intent();
                	mIntent.putExtra("id", holder.id);
                	setResult(200, mIntent);
                	finish();
                }
			}
		}, atlasCache);
	    stationsList.setScrollingCacheEnabled(false);
	    stationsList.setAdapter(localAdapter);
	    
	    button_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				setResult(201);
				finish();
			}
		});
	    
	    // This button ends the screen the same way as the back button, so the caller cannot tell
	    // the two apart by result code.
	    button_now.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				setResult(201);
				finish();
			}
		});
	    
	    if(isFirst){
	    	button_now.setVisibility(View.GONE);
	    } else {
	    	button_now.setVisibility(View.VISIBLE);
	    }
	    
	    
	    // getAdView returns null until this assignment has run.
	    adPlace = adBannerRequestController.createPlace("select_station", "banner", this, adBannerContainer);
	    adBannerRequestController.createBannerForPlace(adPlace);
	    initializeAdBanner();

	}
	
	@Override
	public RelativeLayout getAdBannerContainer() {
		return adBannerContainer;
	}
	
	@Override
	protected AdBannerRequestController.AdBannerWrapper getAdView() {
		return (adPlace == null) ? null : adPlace.getWrapper();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops image work for rows that are no longer visible; onResume reactivates the cache
		// before rebinding the rows.
		atlasCache.cancelAll();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		atlasCache.activate();
        ((StationListAdapter) stationsList.getAdapter()).notifyDataSetChanged();
		autoCloseController.startTimer();
	}

	@Override
	public void onBackPressed() {
		// The result is set before the default back handling finishes the activity, so the caller
		// receives 201.
		setResult(201);
		super.onBackPressed();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Any key or touch input counts as activity and resets the auto-close controller.
		autoCloseController.reset();
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		autoCloseController.reset();
		return super.dispatchTouchEvent(ev);
	}
}
