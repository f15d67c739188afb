/*
 * Picks an ad provider for each banner place, builds the banner view and wrapper for it, and runs
 * the banner loads one at a time. createPlace makes a place, createBannerForPlace or
 * createBannerForPlaceInBlock moves it to its next provider and puts a fresh ad view in its
 * parent, createListener builds the matching callback, and createAdBannerRequest turns all of that
 * into a queued request. A single-thread executor takes the head of the shared request list, hands
 * the load to the request's activity through addAdRequest, then blocks on the request's semaphore.
 * The listener wrappers release that semaphore when a load ends, and onPause or clearRequests
 * release it when the queue is dropped. The request list is guarded by synchronizing on the
 * controller.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdMarvelView.AdMarvelViewListener;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.ActivatedAlarmActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.AdManager.AdBannerPlace;
import com.mirabex.tunekast3.models.AdMaster.AdProvider;
import com.mirabex.tunekast3.models.AdMaster.AdType;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.Pair;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.tritondigital.ads.BannerView;
import com.tritondigital.ads.BannerView.BannerListener;
import com.elmelia.ads.lw.LVDOBannerAdListener;
import com.elmelia.ads.lw.LVDOConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Guice singleton, so every injection point shares one request list, one executor and one worker
 * runnable.
 */
@Singleton
public class AdBannerRequestController {

	@Inject
	private Config config;
	@Inject
	private UiCalculations uiCalculations;
	@Inject
	private TestingHelper testingHelper;
	@Inject
	private AdManager adManager;
	
	/**
	 * Set to true by addRequest just before each submission and set back to false when a run
	 * begins, so a true value means a submission has not started yet.
	 */
	private boolean executorIsDead = false;
	
	/**
	 * Each execution serves only the list head and is submitted once per addRequest call. If the
	 * list was cleared in the meantime, the run finds nothing and returns.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			
			executorIsDead = false;
			
			AdBannerRequest localRequest = null;
			
			log("run");
			
			// Reads the head under the lock but does not remove it. Keeping the in-flight request
			// at index 0 is what lets addRequest skip it when dropping duplicates.
			synchronized (AdBannerRequestController.this) {
				if (requests.size() > 0)
					localRequest = requests.get(0);
			}
			
			if (localRequest == null) {
				log("no more requests");
				return;
			}
			
			log("have request");
			
			if (localRequest == null || localRequest.getActivity() == null)
				return;
			
			final AdBannerRequest localRequest2 = localRequest;
			// The load is built through the activity's addAdRequest rather than on this executor
			// thread. The executor thread goes straight on to wait on the semaphore below.
			localRequest.getActivity().addAdRequest(new Runnable() {
				@Override
				public void run() {
					// Chooses the request's cast and create method by number: 2 for AdMarvel, 3
					// for DoubleClick and 4 for Triton, the same values the wrappers return from
					// libType. 255 goes to the testing helper, and any other value is only logged.
					int libType = localRequest2.getLibType();
					if (libType == 2) {
						createAdMarvelRequest((AdMarvelBannerRequest)localRequest2);
					}
					else if (libType == 3) {
						createDoubleClickRequest((DoubleClickBannerRequest)localRequest2);
					}
					else if (libType == 4) {
						createTritonRequest((TritonAdBannerRequest)localRequest2);
					}
					else if (libType == 255) {
						testingHelper.test(20009, libType, AdBannerRequestController.this, localRequest2);
					}
					else {
						logger.e("RequestController: fail to create adRequest, unknown libType = " + libType + " localRequest : " + localRequest2.toString());
					}
				}
			});
			// The semaphore is created with zero permits, so this blocks until a listener wrapper,
			// the busy-view branch of createDoubleClickRequest, or onPause/clearRequests releases
			// it. Until then no other request can start.
			try {
				log("acquire");
				localRequest.getSemaphore().acquire();
				log("acquire-complete");
			} catch (InterruptedException e) {
				// An interrupt is logged only in debug builds, and the request is still removed
				// below.
				log_e("RequestControllerListener: Interrrupted. ", e);
			}
			
			// Removal happens only after the wait. If onPause or clearRequests already emptied the
			// list, this remove finds nothing and changes nothing.
			synchronized (AdBannerRequestController.this) {
				requests.remove(localRequest);
			}
		}
	};
	private AdLoggerHelper logger = new AdLoggerHelper(AdBannerRequestController.class);
	/**
	 * One worker thread, so queued runs execute strictly in submission order and never overlap.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Pending banner requests. Index 0 is the one being loaded, and every access holds this
	 * object's monitor.
	 */
	private ArrayList<AdBannerRequest> requests = new ArrayList<AdBannerRequest>();
	
	@Inject 
	public AdBannerRequestController() {
	}
	
	/**
	 * Releases every pending semaphore so that an executor thread blocked on the head wakes up,
	 * then empties the list. The whole step runs under the same lock the runnable uses.
	 */
	public void onPause() {
		log("Pause");
		synchronized (this) {
	        for (AdBannerRequest request : requests) {
	        	log("Clear request: " + request);
	        	if (request.getSemaphore() != null)
	        		request.getSemaphore().release();
	        }
	        requests.clear();
        }		
	}

	/**
	 * Static counter, so ids keep rising across instances. The first id handed out is 1. It is
	 * incremented only inside addRequest's synchronized block.
	 */
	private static int requestId = 0;
	
	private int getRequestId() {
		requestId++;
		return requestId;
	}
	
	/**
	 * Turns a place into a queued load using the provider chosen by the last createBannerForPlace
	 * call. The listener must match the provider, as createListener returns it: an
	 * AdMarvelViewListener for "admarvel" and an AdListener for "google". The place's wrapper must
	 * hold an ad view of the same library. A null place, a null type, no current provider or an
	 * unknown provider name only logs, and nothing is queued.
	 */
	public void createAdBannerRequest(AdManager.AdBannerPlace place, Object listener) {
		
		if (place == null || place.getAdType() == null) {
			LogFactory.get().e("ADM: Fail to create Banner request, ad place or ad type is null");
			return;
		}
		
		AdProvider provider = place.getCurrentProvider();
		if (provider == null) {
			LogFactory.get().e("ADM: Fail to create Banner request, no providers for type = " + place.toString());
			return;
		}
		
		
		AdBannerRequest request = null;
		if (provider.nameIs("admarvel")) {
			String partnerId = provider.getParams().optString("partner_id");
			String siteId = provider.getParams().optString("site_id");
			// The ad_parameters string from the provider config is converted into the map sent
			// with the AdMarvel request.
			HashMap<String, Object> adParameters = MirabexAppUtils.createMapFromAdParameters(provider.getParams().optString("ad_parameters"));
			
			request = createAdMarvelBannerRequest(place.getKey(), place.getWrapper().getActivity(), adParameters, partnerId, siteId, (AdMarvelViewListener)listener, (AdMarvelView)place.getWrapper().getAdView());
			
			logger.i("ADM: Requesting AdMarvel banner (" + siteId + ")");
		}
		else if (provider.nameIs("google")) {
			String unitId = provider.getParams().optString("banner_id");
			HashMap<String, Object> customTargeting = MirabexAppUtils.createMapFromAdParameters(provider.getParams().optString("target_params"));
			// The parameters other than banner_id are passed through
			// DoubleClickUtils.filterOutParams and stored on the request alongside the targeting
			// map.
			Map<String, String> filteredParams = DoubleClickUtils.filterOutParams(provider.getParams(), "banner_id");
			request = createDoubleClickBannerRequest(place.getKey(), place.getWrapper().getActivity(), customTargeting, filteredParams, unitId, (AdListener)listener, (PublisherAdView)place.getWrapper().getAdView());
			
			logger.i("ADM: Requesting Google banner (" + unitId + ")");
		}
		else {
			LogFactory.get().e("ADM: Fail to create Banner request, unknown provider type = " + provider.getName() + ", tag : " + place.toString());
		}
		
		if (request != null)
			addRequest(request);
		
	}
	
	
	private AdBannerRequest createDoubleClickBannerRequest(String key, WithInterstitialRequest withInterstitialRequest, Map<String, Object> customTargeting, Map<String, String> params, String unitId, AdListener listener, PublisherAdView view) {
		return new DoubleClickBannerRequest(key, customTargeting, params, unitId, withInterstitialRequest, listener, view);
	}
	
	
	private AdBannerRequest createAdMarvelBannerRequest(String key, WithInterstitialRequest withInterstitialRequest, Map<String, Object> adParameters, String partnerId, String siteId, AdMarvelView.AdMarvelViewListener listener, AdMarvelView view) {
		return new AdMarvelBannerRequest(key, adParameters, partnerId, siteId, withInterstitialRequest, listener, view);
	}

	/**
	 * Loads a Triton banner at once on the calling thread, bypassing the queue and the executor.
	 * The wrapper listener is attached before loadAd so that it sees the result.
	 */
	public void createAndAddTritonBannerRequest(WithInterstitialRequest withInterstitialRequest, BannerListener listener, BannerView view, String key) {
		TritonAdBannerRequest request = new TritonAdBannerRequest(withInterstitialRequest, listener, view, key);
		view.setListener(new TritonBannerListenerWrapper(request, request.getSemaphore(), testingHelper, logger));
		request.loadAd();
	}
	
	/**
	 * Every queued request gets a new zero-permit semaphore so that the executor's acquire blocks
	 * until the load reports back. The request also gets a new id.
	 */
	private void addRequest(AdBannerRequest request) {
		synchronized (this) {
			request.setSemaphore(new Semaphore(0));
			request.setId(getRequestId());
			List<AdBannerRequest> requestToRemove = new ArrayList<AdBannerRequest>();
			AdBannerRequest localRequest; 
			// Starts at 1 so the in-flight head is never dropped. Example: the list is [A, B, C]
			// and C shows the same banner as the new D, so C is removed and the list becomes [A,
			// B, D].
			for (int i = 1; i < requests.size(); i++) {
				localRequest = requests.get(i);
				if (localRequest.isSameAdBanner(request)) {
					requestToRemove.add(localRequest);
				}
			}
			
			for (AdBannerRequest adBannerRequest : requestToRemove) {
				requests.remove(adBannerRequest);
			}
			
			// Here the pending requests are not just trimmed but released and cleared, so the
			// newest request is left alone in the list. Example: [A, B] has not run yet, and after
			// D is added the list is [D].
			if (executorIsDead) { // a queued run has not started yet
				clearRequests();
			}
			
			requests.add(request);
		}
		log("Added request : " + request.toString());
		// Set outside the lock, just before submitting, so the next addRequest can tell that this
		// run may not have started yet.
		executorIsDead = true;
		executor.execute(runnable);
	}
	
	
	public void hideBanners() {
		clearRequests();
	}
	
	/**
	 * Releases each pending semaphore, which wakes the executor if it is waiting on the head, and
	 * then empties the list. addRequest calls this while already holding the lock, which is
	 * allowed because Java monitors are reentrant.
	 */
	public void clearRequests() {
		if(requests == null || requests.isEmpty()) {
			return;
		}
		synchronized (this) {
	        for (AdBannerRequest request : requests) {
	        	log("Clear request: " + request);
	        	if (request.getSemaphore() != null)
	        		request.getSemaphore().release();
	        }
        }
        requests.clear();
	}
	
	public void showBanners() {
		for (AdBannerRequest request : requests) {
			
		}
	}
	
	
	private void log(String message) {
		logger.i("RequestController: " + message);
	}
	/**
	 * Errors reach the logger only when the testing helper reports a debug build.
	 */
	private void log_e(String message, Exception e) {
		if (testingHelper.isDebuging())
			logger.e("RequestController: " + message, e);
	}
	
	/**
	 * Runs through the activity's addAdRequest from the executor's dispatch. The request's
	 * semaphore is released either by DoubleClickViewListenerWrapper when the ad loads or fails,
	 * or at once below if the view is busy.
	 */
	public void createDoubleClickRequest(DoubleClickBannerRequest request) {
		PublisherAdView adView = request.getAdView();
		
		if (!adView.isLoading()) {
			PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
			
			// Each targeting value is cast to String. A value of any other type throws
			// ClassCastException here.
			for (String key : request.getCustomTargeting().keySet()) {
				builder.addCustomTargeting(key, (String) request.getCustomTargeting().get(key));
			}
			PublisherAdRequest adRequest = builder.build();
			
			
			adView.setAdListener(new DoubleClickViewListenerWrapper(request, request.getSemaphore(), logger, testingHelper));
			
			// The unit id is set only when the view has none, because a PublisherAdView keeps the
			// first id it is given. A reused view therefore keeps its original unit.
			if (adView.getAdUnitId() == null)
				adView.setAdUnitId(request.getUnitId());
			adView.loadAd(adRequest);
		}
		else {
			// A view that is already loading gets no second request. The caller's listener sees a
			// failure with code 0, and the semaphore is released straight away so the queue moves
			// on.
			request.getListener().onAdFailedToLoad(0);
			if (request.getSemaphore() != null)
				request.getSemaphore().release();
		}
		log("DoubleClick - requestNewAd: " + request.toString());
	}
	
	/**
	 * Turns on auto scaling and tablet fit, then requests an ad with the request's partner id,
	 * site id and parameters. AdMarvelViewListenerWrapper forwards the result and releases the
	 * semaphore on receive or failure.
	 */
	public void createAdMarvelRequest(AdMarvelBannerRequest request) {
		
		AdMarvelView adMarvelView = request.getAdMarvelView();
		adMarvelView.setEnableAutoScaling(true);
		adMarvelView.setEnableFitToScreenForTablets(true);
		
		String partnerId = request.getPartnerId();
		String siteId = request.getSiteId();
		Map<String, Object> adParameters = request.getAdParameters();
		Activity activity = request.getActivity().asActivity();
		
		adMarvelView.setListener(new AdMarvelViewListenerWrapper(request, request.getSemaphore(), logger, testingHelper));
        adMarvelView.requestNewAd(adParameters, partnerId, siteId, activity);
        log("AdMarvel - requestNewAd: " + request.toString());
	}
	
	/**
	 * Attaches a forwarding listener to the request's BannerView and calls the request's loadAd.
	 * With no view it returns before any load starts.
	 */
	public void createTritonRequest(TritonAdBannerRequest request) {
		
		BannerView adBannerView = request.getAdBannerView();
		log("createTritonBanner in view = " + adBannerView);
		if (adBannerView == null) {
			return;
		}
		Activity activity = request.getActivity().asActivity();
		
		adBannerView.setListener(new TritonBannerListenerWrapper(request, request.getSemaphore(), testingHelper, logger));
        request.loadAd();
        log("TritonBanner - requestNewAd");
	}
	
	/**
	 * Delegates to the wrapper. The DoubleClick and AdMarvel wrappers detach their listener and
	 * clear the place's parent view, while the Chocolate and Triton wrappers do nothing.
	 */
	public void removeBanner (AdBannerWrapper wrapper) {
		if (wrapper != null)
			wrapper.removeBanner();
	}
	
	@SuppressWarnings("unchecked")
	public boolean createBannerForPlaceInBlock(AdManager.AdBannerPlace place) {
		
		boolean result = false;
		
		AdBannerWrapper wrapper = place.getWrapper();
		
		if (wrapper != null) {
			removeBanner(place.getWrapper());
			place.setWrapper(null);
		}
		
		uiCalculations.setup(R.id.ui_base_list_banner_size_id, place.getParentView());
		
		showLoading(place);
		
		AdType adType = place.getAdType();
		if (adType != null && place.getAdType().hasProviders()) {
			AdProvider provider = null;
			// Provider rotation: index -1 becomes 0, and any other index becomes index + 1.
			// Example with 3 providers: a stored index of 2 becomes 3, which is at least the size,
			// so the index is reset to -1, the provider becomes null and the method returns false.
			// The next call then starts again at provider 0.
			int index = place.getProviderIndex() < 0 ? 0 : place.getProviderIndex() + 1;
			if (index >= place.getAdType().getProviders().size()) {
				index = -1;
			}
			else {
				provider = place.getAdType().getProviders().get(index);
			}
			place.setProviderIndex(index);
			place.setCurrentProvider(provider);
			
			if (provider != null) {
				AdBannerWrapper adBannerWrapper = null;
				if (provider.nameIs("admarvel")) { // ADMarvel
					adBannerWrapper = createAdMarvelBannerForBlock(place.getParentView(), place.getActivity());
				}
				else if (provider.nameIs("google")) {  // Google 
					ArrayList<String> data = DoubleClickUtils.getInterstitialSizes(provider.getParams());
					
					Pair<Integer, Integer>[] sizes = null;
					if (data != null && data.size() > 0) {
						sizes = new Pair[data.size()];
				    	for (int i = 0; i < data.size(); i++) {
				    		// Each configured size is written as width x height, so "320x50"
				    		// becomes the pair (320, 50). An entry that does not split into
				    		// exactly two parts leaves its slot null, and a part that is not a
				    		// number makes Integer.valueOf throw NumberFormatException.
				    		String[] size = data.get(i).split("x");  // format is : 123x321
				    		if (size.length == 2) {
				    			sizes[i] = new Pair<Integer, Integer>(Integer.valueOf(size[0]), Integer.valueOf(size[1]));
				    		}
				    	}
					}
					adBannerWrapper = createDoubleClickBannerForBlock(place.getParentView(), place.getActivity(), sizes);
				}
				else {
					LogFactory.e("Fail to create and add Banner: unknown provider type = " + provider.getName());
				}
				place.setWrapper(adBannerWrapper);
				if (adBannerWrapper != null) {
					adBannerWrapper.setPlace(place);
					
					// The player place key is "mainactivity_player", built by placeKeyFrom. The
					// comparison ignores case.
					if (place.getKey().equalsIgnoreCase(placeKeyFrom(MainActivity.class, "player"))) {
						if (adBannerWrapper instanceof AdMarvelBannerWrapper) {
							AdMarvelView adView = (AdMarvelView)adBannerWrapper.getAdView();
							// For AdMarvel the parent is made transparent and the ad's own
							// background takes the player colour, so only the ad area is coloured.
							place.getParentView().setBackgroundColor(Color.TRANSPARENT);
							adView.setAdMarvelBackgroundColor(place.getActivity().asActivity().getResources().getColor(R.color.main_player_background));
						}
						else if (adBannerWrapper.getAdView() instanceof View) {
							((View)adBannerWrapper.getAdView()).setBackgroundColor(place.getActivity().asActivity().getResources().getColor(R.color.main_player_background));
						}
						else {
							place.getParentView().setBackgroundColor(place.getActivity().asActivity().getResources().getColor(R.color.main_player_background));
						}
					}
					
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Replaces everything in the parent with a new PublisherAdView, centred horizontally with the
	 * default margin on the right. Each size pair becomes an AdSize, and with no pairs the view
	 * falls back to the 300x250 medium rectangle.
	 */
	public AdBannerWrapper createDoubleClickBannerForBlock(ViewGroup parentView, WithInterstitialRequest activity, Pair<Integer, Integer>[] data) {
		PublisherAdView adView = new PublisherAdView(parentView.getContext());

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int margin = parentView.getContext().getResources().getDimensionPixelSize(R.dimen.default_margin);
		params.setMargins(0, 0, margin, 0);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adView.setLayoutParams(params);
		
		parentView.removeAllViews();
		parentView.addView(adView);
		
		if (data != null && data.length != 0) {
			AdSize[] banners = new AdSize[data.length];
			for (int i = 0; i < data.length; i++) {
				banners[i] = new AdSize(data[i].getLeftValue(), data[i].getRightValue());
			}
			adView.setAdSizes(banners);
		}
		else {
			adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
		}
		
		return new DoubleClickBannerWrapper(adView, activity);
	}
	
	/**
	 * Same idea as the block variant, but the view is centred in the parent. The size list puts
	 * defaultSize first, when given, followed by every configured pair in order.
	 */
	public AdBannerWrapper createDoubleClickBannerForInterstitial(ViewGroup parentView, WithInterstitialRequest activity, Pair<Integer, Integer>[] data, AdSize defaultSize) {
		PublisherAdView adView = new PublisherAdView(parentView.getContext());

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		adView.setLayoutParams(params);
		
		parentView.removeAllViews();
		parentView.addView(adView);
		
		List<AdSize> banners = new ArrayList<AdSize>();
		if (defaultSize != null) {
			banners.add(defaultSize);
		}
		if(data != null) {
			for (Pair<Integer, Integer> pair : data) {
				banners.add(new AdSize(pair.getLeftValue(), pair.getRightValue()));
			}
		}
		adView.setAdSizes(banners.toArray(new AdSize[banners.size()]));
		
		return new DoubleClickBannerWrapper(adView, activity);
	}
	
	
	/**
	 * Clears the parent and adds an AdMarvel view with automatic height, centred horizontally with
	 * the default right margin.
	 */
	private AdBannerWrapper createAdMarvelBannerForBlock(ViewGroup parentView, WithInterstitialRequest activity) {
		AdMarvelView adView = new AdMarvelView(parentView.getContext(), com.admarvel.android.ads.AdSize.HEIGHT_AUTO);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int margin = parentView.getContext().getResources().getDimensionPixelSize(R.dimen.default_margin);
		params.setMargins(0, 0, margin, 0);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adView.setLayoutParams(params);
		
		parentView.removeAllViews();
		parentView.addView(adView);
		
		AdBannerWrapper wrapper = new AdMarvelBannerWrapper(adView, activity);
		return wrapper;
	}
	
	private AdBannerWrapper createChocolateBannerForBlock(ViewGroup parentView, WithInterstitialRequest activity) {
		AdBannerWrapper wrapper = new ChocolateBannerWrapper(parentView, activity);
		return wrapper;
	}
	
	
	
	private void showLoading(AdManager.AdBannerPlace place) {
	}
	
	/**
	 * Adds to the parent without clearing it; createBannerForPlace clears the parent first. When
	 * data is null no ad sizes are set on the view.
	 */
	private AdBannerWrapper createAndAddDoubleClickBanner(WithInterstitialRequest activity, ViewGroup parentView, Pair<Integer, Integer>[] data) {
		PublisherAdView adView = new PublisherAdView(activity.asActivity());
		adView.setLayoutParams(createLayoutParamsForBanner());
		
		if (data != null) {
			AdSize[] banners = new AdSize[data.length];
			for (int i = 0; i < data.length; i++) {
				banners[i] = new AdSize(data[i].getLeftValue(), data[i].getRightValue());
			}
			adView.setAdSizes(banners);
		}
		
		parentView.addView(adView);
		
		AdBannerWrapper wrapper = new DoubleClickBannerWrapper(adView, activity);
		return wrapper;
	}
	
	private AdBannerWrapper createAndAddAdMarvelBanner(WithInterstitialRequest activity, ViewGroup parentView) {
		AdMarvelView adView = new AdMarvelView(activity.asActivity(), com.admarvel.android.ads.AdSize.HEIGHT_AUTO);
		adView.setLayoutParams(createLayoutParamsForBanner());
		parentView.addView(adView);
		
		AdBannerWrapper wrapper = new AdMarvelBannerWrapper(adView, activity);
		return wrapper;
	}
	
	private TritonBannerWrapper createAndAddTritonBanner(WithInterstitialRequest activity, ViewGroup parentView) {
		BannerView bannerView = new BannerView(activity.asActivity());
		bannerView.setLayoutParams(createLayoutParamsForBanner());
		parentView.addView(bannerView);
		
		TritonBannerWrapper wrapper = new TritonBannerWrapper(bannerView, activity);
		return wrapper;
	}
	
	private AdBannerWrapper createAndAddChocolateBanner(WithInterstitialRequest activity, ViewGroup parentView) {
		
		AdBannerWrapper wrapper = new ChocolateBannerWrapper(parentView, activity);
		return wrapper;
	}
	
	private ViewGroup.LayoutParams createLayoutParamsForBanner() {
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, content height, centred in a
		// RelativeLayout parent.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		return params;
	}
	
	/**
	 * Builds the listener that createAdBannerRequest expects for the place's current provider. It
	 * reads the place's wrapper, so it must be called after a createBannerForPlace call has set
	 * one. A null place, a null type, no provider or an unknown provider name return null.
	 */
	public Object createListener(final AdManager.AdBannerPlace place, final Runnable onReceive, final Runnable onFailToReceive) {
		
		if (place == null || place.getAdType() == null) {
			LogFactory.get().e("Fail to create listener, ad place or adType is null");
			return null;
		}
		
		AdProvider provider = place.getCurrentProvider();
		if (provider == null) {
			LogFactory.get().e("Fail to create listener, there is no any providers at adType = " + place.toString());
			return null;
		}
		
		if (provider.nameIs("admarvel")) {
			return createAdMarvelListener(onReceive, onFailToReceive, place.getKey(), place.getWrapper().getActivity().asActivity());
		}
		else if (provider.nameIs("google")) {
			return createDoubleClickListener(onReceive, onFailToReceive, place.getKey(), place.getWrapper().getActivity().asActivity(), place.getWrapper().getAdView());
		}
		else {
			LogFactory.get().e("Fail to create listener, unknown provider type = " + provider.getName());
			return null;
		}
		
	}
	
	/**
	 * On load it runs onReceive and then tags the view with ad_banner_has_ad_to_show, so view must
	 * be an Android View. onAdLeftApplication marks the app as showing an ad, and a failure runs
	 * onFailToReceive.
	 */
	public Object createDoubleClickListener(Runnable onReceive, final Runnable onFailToReceive, final String tag, final Activity activity, final Object view) {
		logger.i("createAdViewListener" + " For:" + tag);
		final Runnable finalOnReceive = onReceive;
		
		return new AdListener() {
	        
			@Override
			public void onAdFailedToLoad(int error)
			{
	        	logger.e("createAdViewListener->onFailedToReceiveAd: Ad has not received, tag=" + tag + ", error=" + error);
	        	if (onFailToReceive != null)
	        		onFailToReceive.run();
	        }


			@Override
			public void onAdClosed() {
				logger.i("createAdViewListener->onClose" + " For: " + tag);
			}


			@Override
			public void onAdLeftApplication() {
				MirabexAppUtils.setShowingAd(true, activity);
				logger.i("createAdViewListener->onAdLeftApplication" + "  For: " + tag);
			}


			@Override
			public void onAdOpened() {
				logger.i("createAdViewListener->onAdOpened" + " For: " + tag);
			}


			@Override
			public void onAdLoaded()
			{
				logger.i("createAdViewListener->onAdLoaded: Ad has recieved" + " For: " + tag);
				if (finalOnReceive != null)
					finalOnReceive.run();
				((View)view).setTag(R.id.ad_banner_has_ad_to_show, Boolean.TRUE);
	        }
		};
	}
	
	/**
	 * Runs onReceive when a banner loads and onFailToReceive on an error. Either callback may be
	 * null, and a cleared banner is ignored.
	 */
	public BannerListener createTritonListener(final Runnable onReceive, final Runnable onFailToReceive, final String tag, final Activity activity) {
		logger.i("createAdViewListener" + " For:" + tag);
		
		return new BannerListener() {
			@Override
			public void onBannerLoaded(BannerView view) {
				if (onReceive != null) {
					onReceive.run();
				}
			}
			
			@Override
			public void onBannerError(BannerView view, int errorCode) {
				if(onFailToReceive != null) {
					onFailToReceive.run();
				}
			}
			
			@Override
			public void onBannerCleared(BannerView view) {
				
			}
		};
	}
	
	
	/**
	 * On receive it runs onReceive and then tags the AdMarvel view as having an ad to show. A
	 * click marks the app as showing an ad, and a failure runs onFailToReceive.
	 */
	public Object createAdMarvelListener(Runnable onReceive, final Runnable onFailToReceive, final String tag, final Activity activity) {
		logger.i("createAdViewListener" + " For:" + tag);
		final Runnable finalOnReceive = onReceive;
		
		return new AdMarvelViewListener() {
			
			@Override
			public void onRequestAd(AdMarvelView adMarvelView) {
				logger.i("createAdViewListener->onRequestAd" + " For: " + tag);
			}
	        
			@Override
	        public void onReceiveAd(AdMarvelView adMarvelView) {
	        	logger.i("createAdViewListener->onReceiveAd: Ad has recieved" + " For: " + tag);
				if (finalOnReceive != null)
					finalOnReceive.run();
				adMarvelView.setTag(R.id.ad_banner_has_ad_to_show, Boolean.TRUE);
	        }
	        
			@Override
	        public void onFailedToReceiveAd(AdMarvelView adMarvelView, int error, AdMarvelUtils.ErrorReason errorReason) {
	        	logger.e("createAdViewListener->onFailedToReceiveAd: Ad has not recieved, tag=" + tag + ", code=" + error + " resson=" + errorReason.toString());
	        	if (onFailToReceive != null)
	        		onFailToReceive.run();
	        }
			
			@Override
			public void onExpand(AdMarvelView adMarvelView) {
				logger.i("createAdViewListener->onExpand" + " For: " + tag);
			}
			
			@Override
			public void onClose(AdMarvelView adMarvelView) {
				logger.i("createAdViewListener->onClose" + " For: " + tag);
			}
			
			@Override
			public void onClickAd(AdMarvelView adMarvelView, String s)
			{
				MirabexAppUtils.setShowingAd(true, activity);
				logger.i("createAdViewListener->onClickAd" + "  For: " + tag + ", arg=" + s);
	        }


			@Override
			public void onAdUnloaded(AdMarvelView adMarvelView) {
				logger.i("createAdViewListener->onAdUnloaded" + " For: " + tag);
			}
	    };
	}
	
	/**
	 * When a banner loads and onReceive is given, the loaded view replaces the wrapper cell's
	 * contents before the callback runs. The loaded view is tagged as having an ad to show in
	 * every case.
	 */
	public Object createChocolateListener(Runnable onReceive, final Runnable onFailToReceive, final String tag, final Activity activity, final ChocolateBannerWrapper wrapper) {
		logger.i("createAdListener" + " For:" + tag);
		final Runnable finalOnReceive = onReceive;
		
		return new LVDOBannerAdListener() {

			@Override
			public void onBannerAdLoaded(View view) {
				logger.i("createAdViewListener->onReceiveAd: Ad has received" + " For: " + tag);
				if (finalOnReceive != null) {
					wrapper.getAdView().removeAllViews();
					wrapper.getAdView().addView(view);
					finalOnReceive.run();
				}
				view.setTag(R.id.ad_banner_has_ad_to_show, Boolean.TRUE);
			}

			@Override
			public void onBannerAdFailed(View view, LVDOConstants.LVDOErrorCode errorCode) {
				logger.e("createAdViewListener->onFailedToReceiveAd: Ad has not recieved, tag=" + tag + ", code=" + errorCode.toString());
				if (onFailToReceive != null)
					onFailToReceive.run();
			}

			@Override
			public void onBannerAdClicked(View clickedView) {
				MirabexAppUtils.setShowingAd(true, activity);
				logger.i("createAdViewListener->onClickAd" + "  For: " + tag);
			}

			@Override
			public void onBannerAdClosed(View closedView) {
				logger.i("createAdViewListener->onClose" + " For: " + tag);
			}
			
		};
	}
	
	/**
	 * Starts the provider index at -1 so that the first createBannerForPlace call picks provider
	 * 0. The key comes from the activity's runtime class; for example MainActivity with key
	 * "player" gives "mainactivity_player". If the type name finds no ad type, the create methods
	 * return false for this place.
	 */
	public AdManager.AdBannerPlace createPlace(String key, String typeName, WithInterstitialRequest activity, ViewGroup parentView) {
		AdManager.AdBannerPlace place = new AdManager.AdBannerPlace();
		place.setProviderIndex(-1);
		place.setCurrentProvider(null);
		place.setWrapper(null);
		place.setParentView(parentView);
		place.setActivity(activity);
		place.setKey(placeKeyFrom(activity.getClass(), key));
		place.setAdTypeName(typeName);
		place.setAdType(adManager.getAdMaster().byName(typeName));
		
		return place;
	}

	public AdManager getAdManager() {
		return adManager;
	}

	/**
	 * Skips provider rotation and always builds a Triton banner in the emptied parent view. The
	 * player place gets a fixed 320x50 banner size. The method returns true whenever it completes,
	 * since the wrapper is always created.
	 */
	public boolean createTritonBannerForPlace(AdBannerPlace place) {
		if (place.getWrapper() != null) {
			removeBanner(place.getWrapper());
			place.setWrapper(null);
		}
		place.getParentView().removeAllViewsInLayout();
		
		showLoading(place);
		
		TritonBannerWrapper wrapper = createAndAddTritonBanner(place.getActivity(), place.getParentView());
		place.setWrapper(wrapper);
		if (wrapper != null) {
			wrapper.setPlace(place);
			
			if (place.getKey().equalsIgnoreCase(placeKeyFrom(MainActivity.class, "player"))) {
					((BannerView)wrapper.getAdView()).setBannerSize(320, 50);
			}
			return true;
		}
		else {
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	public boolean createBannerForPlace(AdBannerPlace place) {
		
		if (!(place.getActivity().asActivity() instanceof MainActivity || place.getActivity().asActivity() instanceof ActivatedAlarmActivity)) {
			LogFactory.i("Ads enabled only on MainActivity");
			return false;
		}
		
		boolean result = false;
		
		AdBannerWrapper wrapper = place.getWrapper();
		
		if (wrapper != null) {
			removeBanner(place.getWrapper());
			place.setWrapper(null);
		}
		
		place.getParentView().removeAllViewsInLayout();
		
		uiCalculations.setup(R.id.ui_base_banner_size_id, place.getParentView());
		
		showLoading(place);
		
		AdType adType = place.getAdType();
		if (adType != null && place.getAdType().hasProviders()) {
			AdProvider provider = null;
			int index = place.getProviderIndex() < 0 ? 0 : place.getProviderIndex() + 1;
			if (index >= place.getAdType().getProviders().size()) {
				index = -1;
			}
			else {
				provider = place.getAdType().getProviders().get(index);
			}
			place.setProviderIndex(index);
			place.setCurrentProvider(provider);
			
			if (provider != null) {
				AdBannerWrapper adBannerWrapper;
				if (provider.nameIs("admarvel")) { // ADMarvel
					adBannerWrapper = createAndAddAdMarvelBanner(place.getActivity(), place.getParentView());
				}
				else if (provider.nameIs("google")) {  // Google 
					ArrayList<String> data = DoubleClickUtils.getInterstitialSizes(provider.getParams());
					
					Pair<Integer, Integer>[] sizes = null;
					if (data != null && data.size() > 0) {
						sizes = new Pair[data.size()];
				    	for (int i = 0; i < data.size(); i++) {
				    		String[] size = data.get(i).split("x");  // format is : 123x321
				    		if (size.length == 2) {
				    			sizes[i] = new Pair<Integer, Integer>(Integer.valueOf(size[0]), Integer.valueOf(size[1]));
				    		}
				    	}
					}
					adBannerWrapper = createAndAddDoubleClickBanner(place.getActivity(), place.getParentView(), sizes);
				}
				else {
					adBannerWrapper =  null;
					LogFactory.e("Fail to create and add Banner: unknown provider type = " + provider.getName());
				}
				place.setWrapper(adBannerWrapper);
				if (adBannerWrapper != null) {
					adBannerWrapper.setPlace(place);
					
					if (place.getKey().equalsIgnoreCase(placeKeyFrom(MainActivity.class, "player"))) {
						if (adBannerWrapper instanceof AdMarvelBannerWrapper) {
							AdMarvelView adView = (AdMarvelView)adBannerWrapper.getAdView();
							// The player colour comes from the station profile, which needs the
							// activity to be a MainActivity. A place from createPlace gets the
							// player key only from a MainActivity, because the key embeds the
							// activity's simple name.
							adView.setAdMarvelBackgroundColor(((MainActivity)place.getActivity().asActivity()).getStationProfile().getPlayerBgColor());
						}
						else if (adBannerWrapper.getAdView() instanceof View) {
							((View)adBannerWrapper.getAdView()).setBackgroundColor(((MainActivity)place.getActivity().asActivity()).getStationProfile().getPlayerBgColor());
						}
						else {
							place.getParentView().setBackgroundColor(((MainActivity)place.getActivity().asActivity()).getStationProfile().getPlayerBgColor());
						}
					}
					
					result = true;
				}
			}
		}
		return result;
	}
	
	public void initialize() {
	}


	/**
	 * Wraps a plain container view: tags are stored on the container and the lifecycle methods do
	 * nothing. Its ad content is put in by the listener from createChocolateListener.
	 */
	public static class ChocolateBannerWrapper implements AdBannerWrapper {
	
		private AdManager.AdBannerPlace place;
		private ViewGroup cellView;
		private WithInterstitialRequest activity;
		
		
		public ChocolateBannerWrapper(ViewGroup cellView, WithInterstitialRequest activity) {
			super();
			this.cellView = cellView;
			this.activity = activity;
		}
	
		@Override
		public void removeBanner() {
		}
	
		@Override
		public WithInterstitialRequest getActivity() {
			return activity;
		}
	
		@Override
		public AdManager.AdBannerPlace getPlace() {
			return place;
		}
		
		@Override
		public void setPlace(AdManager.AdBannerPlace place) {
			this.place = place;
		}
		
		@Override
		public void initialize(Activity activity) {
		}
	
		@Override
		public void resume(Activity activity) {
		}
	
		@Override
		public void pause(Activity activity) {
		}
		
		@Override
		public int libType() {
			return 2;
		}
	
		@Override
		public ViewGroup getAdView() {
			return cellView;
		}
	
		@Override
		public Object getTag(int key) {
			return cellView.getTag(key);
		}
		
		@Override
		public void setTag(int key, Object value) {
			cellView.setTag(key, value);
		}
		
		@Override
		public void destroy() {
		}
		
		@Override
		public void stop(Activity activity) {
			
		}
		@Override
		public void start(Activity activity) {
			
		}
		@Override
		public void notifyAddedToListView() {
		}
	}
	
	/**
	 * Holds a BannerView for Triton places. getTag returns the fixed string "tritonBanner" for
	 * every key, and setTag ignores its input.
	 */
	public static class TritonBannerWrapper implements AdBannerWrapper {
		
		private AdManager.AdBannerPlace place;
		private BannerView view;
		private WithInterstitialRequest activity;
		private String tag = "tritonBanner";
		
		
		public TritonBannerWrapper(BannerView view, WithInterstitialRequest activity) {
			super();
			if(view == null) {
				LogFactory.get().i("TritonBannerWrapper", "view is null");
			}
			this.view = view;
			this.activity = activity;
		}
		
		@Override
		public void removeBanner() {
		}
		
		@Override
		public WithInterstitialRequest getActivity() {
			return activity;
		}
		
		@Override
		public AdManager.AdBannerPlace getPlace() {
			return place;
		}
		
		@Override
		public void setPlace(AdManager.AdBannerPlace place) {
			this.place = place;
		}
		
		@Override
		public void initialize(Activity activity) {
		}
		
		@Override
		public void resume(Activity activity) {
		}
		
		@Override
		public void pause(Activity activity) {
		}
		
		@Override
		public int libType() {
			return 4;
		}
		
		@Override
		public Object getAdView() {
			return view;
		}
		
		@Override
		public Object getTag(int key) {
			return tag;
		}
		
		@Override
		public void setTag(int key, Object value) {
		}
		
		@Override
		public void destroy() {
		}
		
		@Override
		public void stop(Activity activity) {
			
		}
		@Override
		public void start(Activity activity) {
			
		}
		@Override
		public void notifyAddedToListView() {
		}
	}
	
	/**
	 * removeBanner detaches the listener and clears the parent view of the place, so setPlace must
	 * be called before it.
	 */
	public static class DoubleClickBannerWrapper implements AdBannerWrapper {

		private AdManager.AdBannerPlace place;
		private PublisherAdView view;
		private WithInterstitialRequest activity;
		
		
		public DoubleClickBannerWrapper(PublisherAdView view, WithInterstitialRequest activity) {
			super();
			this.view = view;
			this.activity = activity;
		}

		@Override
		public void removeBanner() {
			view.setAdListener(null);
			place.getParentView().removeAllViews();
		}

		@Override
		public WithInterstitialRequest getActivity() {
			return activity;
		}

		@Override
		public AdManager.AdBannerPlace getPlace() {
			return place;
		}
		
		@Override
		public void setPlace(AdManager.AdBannerPlace place) {
			this.place = place;
		}
		
		@Override
		public void initialize(Activity activity) {
		}

		@Override
		public void resume(Activity activity) {
		}

		@Override
		public void pause(Activity activity) {
		}
		
		@Override
		public int libType() {
			return 3;
		}

		@Override
		public Object getTag(int key) {
			return view.getTag(key);
		}
		
		@Override
		public void setTag(int key, Object value) {
			view.setTag(key, value);
		}

		@Override
		public Object getAdView() {
			return view;
		}
		
		@Override
		public void destroy() {
		}
		
		@Override
		public void stop(Activity activity) {
		}
		@Override
		public void start(Activity activity) {
			
		}
		@Override
		public void notifyAddedToListView() {
		}
	}
	
	
	/**
	 * The constructor turns off focus and animation and stops ads from expanding or opening
	 * without a click. The lifecycle calls are forwarded to the AdMarvel view.
	 */
	public static class AdMarvelBannerWrapper implements AdBannerWrapper {

		private AdManager.AdBannerPlace place;
		private AdMarvelView view;
		private WithInterstitialRequest activity;
		
		public AdMarvelBannerWrapper(AdMarvelView view, WithInterstitialRequest activity) {
			super();
			this.view = view;
			this.activity = activity;
			this.view.setFocusable(false);
			this.view.setDisableAnimation(true);
			this.view.setFocusableInTouchMode(false);
			this.view.allowAdsToExpandOrOpenWithoutClick(false);
		}

		@Override
		public void removeBanner() {
			// The view is destroyed and its listener removed before the parent is cleared. This
			// needs setPlace to have been called first.
			view.destroy();
			view.setListener(null);
			place.getParentView().removeAllViews();
		}

		@Override
		public WithInterstitialRequest getActivity() {
			return activity;
		}

		@Override
		public AdManager.AdBannerPlace getPlace() {
			return place;
		}
		
		@Override
		public void setPlace(AdManager.AdBannerPlace place) {
			this.place = place;
		}
		
		@Override
		public void initialize(Activity activity) {
			this.view.setDisableAnimation(true);
		}

		@Override
		public void resume(Activity activity) {
			view.resume(activity);
		}

		@Override
		public void pause(Activity activity) {
			view.pause(activity);
		}

		@Override
		public View getAdView() {
			return view;
		}
		
		@Override
		public Object getTag(int key) {
			return view.getTag(key);
		}
		
		@Override
		public void setTag(int key, Object value) {
			view.setTag(key, value);
		}

		@Override
		public int libType() {
			return 2;
		}
		
		@Override
		public void destroy() {
			view.destroy();

		}
		
		@Override
		public void stop(Activity activity) {
			view.stop(activity);
		}
		@Override
		public void start(Activity activity) {
			view.start(activity);
		}
		@Override
		public void notifyAddedToListView() {
			view.notifyAddedToListView();
		}
	}
	
	
	/**
	 * Common surface over the ad views of each library. The libType codes 2, 3 and 4 match the
	 * numbers the queue's dispatch switches on.
	 */
	public interface AdBannerWrapper {
		void destroy();

		WithInterstitialRequest getActivity();

		Object getAdView();

		AdManager.AdBannerPlace getPlace();

		Object getTag(int key);

		void initialize(Activity activity);

		int libType();

		void notifyAddedToListView();

		void pause(Activity activity);

		void removeBanner();

		void resume(Activity activity);

		void setPlace(AdManager.AdBannerPlace place);

		void setTag(int key, Object value);

		void start(Activity activity);

		void stop(Activity activity);
	}
	
	
	/**
	 * Forwards each event to the request's listener when both exist. On load or failure it also
	 * releases the request's semaphore, even if there is no listener, so the executor can take the
	 * next request.
	 */
	private static class DoubleClickViewListenerWrapper extends AdListener {
		private DoubleClickBannerRequest request;
        private Semaphore semaphore;
        private TestingHelper helper;
        private AdLoggerHelper logger;

        public DoubleClickViewListenerWrapper(DoubleClickBannerRequest request, Semaphore semaphore, AdLoggerHelper logger, TestingHelper helper) {
	        super();
	        this.request = request;
	        this.semaphore = semaphore;
	        this.helper = helper;
	        this.logger = logger;
        }

		@Override
		public void onAdOpened() {
			if (request != null && request.getListener() != null) {
				request.getListener().onAdOpened();
				logger.i("onAdOpened, by :" + this.request.toString());
			}
		}

		@Override
		public void onAdClosed() {
			if (request != null && request.getListener() != null) {
				request.getListener().onAdClosed();
				logger.i("onAdClosed, by :" + this.request.toString());
			}
		}

		@Override
		public void onAdLeftApplication() {
			if (request != null && request.getListener() != null) {
				request.getListener().onAdLeftApplication();
				logger.i("onAdLeftApplication(), by :" + this.request.toString());
			}
		}

		@Override
        public void onAdFailedToLoad(int errorCode) {
			if (request != null &&  request.getListener() != null) {
				logger.e("RequestControllerListener: onAdFailedToLoad (" + errorCode + "), by :" + this.request.toString());
				request.getListener().onAdFailedToLoad(errorCode);
        	}
        	if (semaphore != null) {
        		logger.e("RequestControllerListener: release-on-fail");
        		semaphore.release();
        	}
        }
		
		@Override
        public void onAdLoaded() {
			if (request != null && request.getListener() != null) {
				request.getListener().onAdLoaded();
				logger.i("onReceiveAd, by :" + request.toString());
			}
        	if (semaphore != null) {
        		logger.i("release-on-receive");
        		semaphore.release();
        	}
        }
	}
	
	
	/**
	 * Forwards each AdMarvel event to the request's listener when both exist. Receive and failure
	 * also release the semaphore, which ends the executor's wait on this request.
	 */
	private static class AdMarvelViewListenerWrapper implements AdMarvelViewListener {
		
		private AdMarvelBannerRequest request;
        private Semaphore semaphore;
        private TestingHelper helper;
        private AdLoggerHelper logger;
		
		public AdMarvelViewListenerWrapper(AdMarvelBannerRequest request, Semaphore semaphore, AdLoggerHelper logger, TestingHelper helper) {
	        super();
	        this.request = request;
	        this.semaphore = semaphore;
	        this.helper = helper;
	        this.logger = logger;
        }

		@Override
        public void onClickAd(AdMarvelView view, String arg) {
			if (request != null && request.getListener() != null) {
				request.getListener().onClickAd(view, arg);
				logger.i("onClock, by :" + this.request.toString());
			}
        }

		@Override
        public void onClose(AdMarvelView view) {
			if (request != null && request.getListener() != null) {
				request.getListener().onClose(view);
				logger.i("onClose, by :" + this.request.toString());
			}
        }

		@Override
        public void onExpand(AdMarvelView view) {
			if (request != null && request.getListener() != null) {
				request.getListener().onExpand(view);
				logger.i("onExpand, by :" + this.request.toString());
			}
        }

		@Override
        public void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason reason) {
			if (request != null && request.getListener() != null) {
				request.getListener().onFailedToReceiveAd(view, errorCode, reason);
				logger.e("RequestControllerListener: onFailToReceiveAd (" + errorCode + ", " + reason.toString() +  "), by :" + this.request.toString());
			}
        	if (semaphore != null) {
        		logger.e("RequestControllerListener: release-on-fail");
        		semaphore.release();
        	}
        }

		@Override
        public void onReceiveAd(AdMarvelView view) {
			if (request != null && request.getListener() != null) {
				request.getListener().onReceiveAd(view);
				logger.i("onReceiveAd, by :" + this.request.toString());
			}
        	if (semaphore != null) {
        		logger.i("release-on-receive");
        		semaphore.release();
        	}
        }

		@Override
        public void onRequestAd(AdMarvelView view) {
			if (request != null && request.getListener() != null) {
				request.getListener().onRequestAd(view);
				logger.i("on request ad, by :" + this.request.toString());
			}
        }

		@Override
        public void onAdUnloaded(AdMarvelView view) {
			if (request != null) {
				logger.i("onAdUnloaded, by :" + this.request.toString());
			}
		}
	}
	
	
	/**
	 * Forwards load, error and clear events to the request's listener, but only when both the
	 * request and the listener are present.
	 */
	private static class TritonBannerListenerWrapper implements BannerListener {
		
		private TritonAdBannerRequest request;
        private Semaphore semaphore;
        private TestingHelper helper;
        private AdLoggerHelper logger;
		
		public TritonBannerListenerWrapper(TritonAdBannerRequest request, Semaphore semaphore, TestingHelper helper, AdLoggerHelper logger) {
	        super();
	        this.request = request;
	        this.semaphore = semaphore;
	        this.helper = helper;
	        this.logger = logger;
        }

		@Override
		public void onBannerLoaded(BannerView view) {
			if (request != null && request.getListener() != null) {
				request.getListener().onBannerLoaded(view);
				logger.i("onBannerLoaded, by :" + request.toString());
			}
		}

		@Override
		public void onBannerError(BannerView view, int errorCode) {
			if (request != null && request.getListener() != null) {
				request.getListener().onBannerError(view,errorCode);
				logger.i("onBannerError, by :" + request.toString() +  "   error = " + errorCode);
			}
		}

		@Override
		public void onBannerCleared(BannerView view) {
			if (request != null && request.getListener() != null) {
				request.getListener().onBannerCleared(view);
				logger.i("onBannerCleared, by :" + request.toString());
			}
		}
	}
	
	/**
	 * Builds a lower-case key from the class's simple name and the given key. For example,
	 * MainActivity and "player" give "mainactivity_player".
	 */
	public static String placeKeyFrom(Class activityType, String key) {
		return (activityType.getSimpleName() + "_" + key).toLowerCase();
	}
}
