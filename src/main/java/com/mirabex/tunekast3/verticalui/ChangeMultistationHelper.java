/*
 * Switches the app to another station of a multistation setup and shows progress while the station
 * loads. ChangeStationTo moves the work to a new thread; doChangeStationTo finds the station in
 * the stored MultistationMaster, configures a StationLoaderHelper with the injected services and a
 * set of callbacks, and starts the load. The loader's callbacks rebuild the audio service
 * controller for station type 3, show connection errors, and finally call runMainActivity, which
 * closes the dialog and runs the finishing callback on the main looper. setContext must be called
 * first, because the dialogs and error strings use that activity.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.concurrent.Executors;

public class ChangeMultistationHelper {
	
	@Inject private ImageLoader imageLoader;
	@Inject private MirabexHttpUtils mirabexHttpUtils;
	@Inject private ImageDecoder imageDecoder;
	@Inject private Config config;
	@Inject private InterstitialController interstitialController;
	@Inject @Named("current_master")  private AtlasCache currentMasterAtlasCache; 
	@Inject private AdManager adManager;
	@Inject private AdSyncController adSyncController;
	@Inject private AdIdProviderHelper adIdProviderHelper;
	@Inject private StorageDAO storageDAO;
	@Inject private DataManager dataManager;
	@Inject private ObjectManagerHelper objectManager;
	@Inject private UiManager uiManager;
	@Inject private AnalyticsHelper analyticsHelper;
	@Inject private TestingHelper testingHelper;
	@Inject private TrafficHelper trafficHelper;
	@Inject private OmnitureHelper omnitureHelper;
	
	private BaseActivity context;
	private HandlerWrapper handlerWrapper;
	private ProgressDialog progressDialog;
	private StationProfile stationProfile;
	/**
	 * One entity is shared by the HandlerWrapper and the StationLoaderHelper, and it reports
	 * closed once isComplete is set by changeComplete.
	 */
	private ClosableEntity closableEntity = new ClosableEntity() {

		@Override
		public boolean isClosed() {
			return isComplete;
		}
	};
	/**
	 * Ensures runMainActivity acts only once per change; doChangeStationTo resets it.
	 */
	private boolean isMainActivityCalled = false;
	private Runnable beforeLoadigFinish = null;
	private Runnable beforeStartLoading = null;
	private boolean isComplete = false;
	public void setStationProfile(StationProfile stationProfile) {
		this.stationProfile = stationProfile;
	}

	public void setContext(BaseActivity context){
		this.context = context;
	}
	
	public void ChangeStationTo(final Context appContext, final HandlerWrapper handlerWrapper, String stationId){
		final String nextStaitonId = stationId;
		// The station change runs on its own thread, so doChangeStationTo must post any UI work to
		// the main looper.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				doChangeStationTo(appContext, nextStaitonId);
			}
		}).start();
		
	}
	
	private void doChangeStationTo(final Context appContext, final String stationId){
		// Both flags and the wrapper are reset on each change, so one helper can run several
		// changes in turn; the wrapper must exist before the first post or error dialog.
		isComplete = false;
		isMainActivityCalled = false;
		handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), closableEntity);
		if(beforeStartLoading != null){
			// This callback runs on the worker thread, not the main thread.
			beforeStartLoading.run();
		}
		
		// When nothing is stored, the change ends with the "not multistation" error dialog.
		MultistationMaster multistations = storageDAO.restoreData(MultistationMaster.class);
		if(multistations != null){
			final MultistationItem nextStation = multistations.getStationByStationId(stationId);
			if(nextStation != null){				
				final String nextStaitonDisplayName = nextStation.getDisplayStationName();
				// The progress dialog is created on the main looper because this method runs on a
				// worker thread.
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						ShowProgressDialog(nextStaitonDisplayName);
						
					}
				});
				final StationLoaderHelper loaderHelper = new StationLoaderHelper(appContext, closableEntity);
				loaderHelper.setStationProfile(stationProfile);
				loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
				loaderHelper.setImageLoader(imageLoader);
				loaderHelper.setCurrentMasterAtlasCache(currentMasterAtlasCache);
				loaderHelper.setImageDecoder(imageDecoder);
				loaderHelper.setConfig(config);
				loaderHelper.setContext(context);
				loaderHelper.setInterstitialController(interstitialController);
				loaderHelper.setAdManager(adManager);
				loaderHelper.setAdSyncController(adSyncController);
				loaderHelper.setAdIdProviderHelper(adIdProviderHelper);
				loaderHelper.setStorageDAO(storageDAO);
				loaderHelper.setDataManager(dataManager);
				loaderHelper.setUiManager(uiManager);
				loaderHelper.setAnalyticsHelper(analyticsHelper);
				loaderHelper.setTestingHelper(testingHelper);
				loaderHelper.setTrafficHelper(trafficHelper);
				loaderHelper.setOmnitureHelper(omnitureHelper);
				// Each station change gets a new pool of four threads.
				loaderHelper.setExecutor(Executors.newFixedThreadPool(4));
				loaderHelper.setMultistationMaster(multistations);
				loaderHelper.setContinueStartMultistation(new Runnable() {								
					@Override
					public void run() {
						loaderHelper.loadMultiStations();
					}
				});
				loaderHelper.setOnSliderMasterLoaded(new RunnableWithParams<Object[]>() {						
					@Override
					public void run() {
						// Parameters arrive in the order station profile, slider master, ad
						// master.
						StationProfile selectedStationProfile = (StationProfile)getParam()[0];
						SliderMaster sliderMaster = (SliderMaster)getParam()[1];
						AdMaster adMaster = (AdMaster)getParam()[2];
						// station type 3 needs its audio service controller rebuilt
						if((selectedStationProfile != null) && (selectedStationProfile.getStationType() == 3) &&
								(sliderMaster != null)){
							// The existing controller at index 0 of the object manager is disposed
							// before a new one is prepared from the loaded profile, slider master
							// and ad master.
							AudioServiceController audioServiceController = (AudioServiceController) objectManager.manager().get(0);									
							audioServiceController.dispose();
							objectManager.prepareAudioServiceController(ChangeMultistationHelper.this.context, 1, false, 
								storageDAO, adMaster, selectedStationProfile , sliderMaster);
						}
					}
				});
				loaderHelper.setContinueStartMaster(new Runnable() {
					@Override
					public void run() {
						loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
					}
				});
				loaderHelper.setOpenMainActivity(new Runnable() {
					@Override
					public void run() {
						//Run main App								
						runMainActivity();						
					}
				});									
				loaderHelper.setOnShowErrorMessage(new Runnable() {											
					@Override
					public void run() {
						CustomToast.showToast(context, R.string.connection_error);
					}
				});													
				// The loaded station image is ignored here.
				loaderHelper.setStationProfileImageLoaded(new StationLoaderHelper.LoadImageComplete() {
					
					@Override
					public void onComplete(Object bitmap, String imageUrl) {
						
					}
				});
				// Starts the load; the runnables set above are called as the loader reaches each
				// stage.
				loaderHelper.useSelectedMultiStation(nextStation);

			} else {				
				// The stored list has no entry with this station id.
				showErrorDialog(context.getString(R.string.multistation_change_station_error_message), "fail to change: can`t find station = "  + stationId + ", in Stations list");
			}
		} else {
			
			showErrorDialog(context.getString(R.string.multistation_change_station_is_not_multistation), "fail to change: can`t load MultistationMaster");
		}		
	}
	
	public boolean isMultistation(){
		// Calling equals on the literal means a missing property gives false; any value other than
		// "1" also gives false.
		return "1".equals(config.getProperty("multistation"));
	}
	
	private void changeComplete(){
		// After this, closableEntity reports closed.
		isComplete = true;
	}
	
	public void setBeforeLoadigFinish(Runnable beforeLoadigFinish){
		this.beforeLoadigFinish = beforeLoadigFinish;
	}
	
	public void setBeforeStartLoading(Runnable beforeStartLoading){
		this.beforeStartLoading = beforeStartLoading;
	}
	
	public void runMainActivity(){		
		// A second call in the same change only logs an error.
		if(!isMainActivityCalled){
			isMainActivityCalled = true;
			handlerWrapper.post(new Runnable() {							
				@Override
				public void run() {
					// Runs on the main looper: the dialog is closed first, then System.gc is
					// requested.
					HideProgressDialog();							
					System.gc();
					if(beforeLoadigFinish != null){
						// Both runnables are posted to the same main-looper handler, so
						// beforeLoadigFinish runs before changeComplete; with no finishing
						// callback set, isComplete stays false.
						handlerWrapper.post(beforeLoadigFinish);
						handlerWrapper.post(new Runnable() {
							
							@Override
							public void run() {
								changeComplete();
							}
						});
					}
				}
			});
		} 
		else {
			LogFactory.get().e(InterstitialController.class , "Multistation: Problem! - Main activity calls twice!!!");
		}
	}	
	
	/**
	 * errorString is shown to the user, and errorMessage only goes to the log.
	 */
	private void showErrorDialog(final String errorString, final String errorMessage){
		LogFactory.get().e(ChangeMultistationHelper.class, errorMessage);
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				DialogUtils.showMessageBox(context, errorString);
			}
		});		
	}
	
	private void ShowProgressDialog(String stationName){
		// Any earlier dialog is dismissed first, so the helper holds at most one.
		HideProgressDialog();
		// Show progress dialog
		progressDialog = ProgressDialog.show(context,
					context.getString(R.string.load_station_message_header), context
									.getString(R.string.load_station_message_label)
									+ stationName);
		// The user cannot cancel the dialog; only HideProgressDialog closes it.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		final TextView tvMessage = (TextView) progressDialog
				.findViewById(android.R.id.message);
		// Centers the header-plus-station-name message under the spinner.
		tvMessage.setGravity(Gravity.CENTER_HORIZONTAL);
	}
	private void HideProgressDialog(){
		// The null check and reset make repeated calls do nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
