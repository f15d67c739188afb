/*
 * Turns dimension resources designed for a base screen size into pixel sizes and margins for the
 * current screen, caches them per view id, and applies them to views' layout params. Initialize
 * reads the base width and height from resources and the screen size from shared preferences
 * (falling back to the display metrics), derives the scale ratios, then createCaculations builds
 * the entries; each entry caches its values when registered and is stored in the calculations
 * SparseArray under its id. Callers later use get to read a cached value, or setup and
 * setupWithParams to let an entry write into a view's layout params; unknown ids are logged and
 * yield DEFAULT_SIZE or no change. Some entries read other entries through get while caching, so
 * registration order inside the calc methods matters. Static helpers convert between px, dp and sp
 * and compute capped image sizes kept in static fields shared by every instance.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.ui.utils.CustomFont;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.vector.Vector2f;
import com.mirabex.tunekast3.views.AutoScrollingTextView;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.security.InvalidParameterException;

import roboguice.RoboGuice;

/**
 * One instance is shared through the Guice injector; its ratios and calculations reflect whatever
 * Context and screen size the most recent Initialize call saw.
 */
@Singleton
public class UiCalculations {

	/**
	 * Upper bounds in pixels for the static image-size getters; a computed size above a cap is
	 * replaced by the cap.
	 */
	public static final int MAX_LARGE_IMAGE_SIZE = 550;
	public static final int MAX_MEDIUM_IMAGE_SIZE = 300;
	/**
	 * Returned by get when no calculation is registered for the requested id, so callers receive
	 * -1 rather than an exception.
	 */
	public static final int DEFAULT_SIZE = -1;

	/**
	 * Fractions of the display width in pixels used by the image-size getters when minimizeMenory
	 * is false.
	 */
	public static final float MENU_IMAGE_FACTOR = 1.0f / 3.0f;
	public static final float CAROUSEL_IMAGE_FACTOR = 1.0f / 2.0f;
	public static final float MEDIUM_IMAGE_FACTOR = 1.0f / 3.0f;
	public static final float LARGE_IMAGE_FACTOR = 1.0f;

	public static final int MAX_MENU_IMAGE_SIZE = 250;
	
	/**
	 * Minimized fractions, applied while minimizeMenory is true, its initial value; the carousel
	 * factor is used unconditionally. For a 1080 px display they give large 540, medium 270 and
	 * menu 216 before capping.
	 */
	public static final float CAROUSEL_MINIMIZED_IMAGE_FACTOR = 10.0f / 27.0f;
	public static final float MENU_MINIMIZED_IMAGE_FACTOR = 1.0f / 5.0f;
	public static final float MEDIUM_MINIMIZED_IMAGE_FACTOR = 1.0f / 4.0f;
	public static final float LARGE_MINIMIZED_IMAGE_FACTOR = 1.0f / 2.0f;
	public static final boolean minimizeCarousel=true;
	public static final int MAX_CAROUSEL_IMAGE_SIZE=400;
	/**
	 * Scratch TypedValue shared by every getFloat call across all instances; access is serialized
	 * by synchronizing on it.
	 */
	private static TypedValue tempValue = new TypedValue();
	
	/**
	 * Divides by the display density, e.g. 300 px at density 2.0 gives 150 dp; dpToPx multiplies
	 * by the same factor.
	 */
	public static float pxToDp(float px, Context context)
	{
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static float dpToPx(float dp, Context context)
	{
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Converts with the display's scaled density, so the user's font-size setting affects the
	 * result; the cast truncates, e.g. 14.7 px becomes 14.
	 */
	public static int spToPx(float sp, Context context) {
		return (int)TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Reads a float resource value into the shared TypedValue with resolveRefs false, so
	 * references are not followed and the id should hold the value directly.
	 */
	@SuppressWarnings("resource")
	public static float getFloat(Context context, int id){
		if (tempValue == null)
			tempValue = new TypedValue();
		
		// The lock covers both the fill and the read, so a concurrent call cannot overwrite the
		// value between them.
		synchronized (tempValue) {
			context.getResources().getValue(id, tempValue, false);
			return tempValue.getFloat();
		}
		
	}
//#region Fields

	private Resources res;

	/**
	 * Static caches for the image-size getters, shared by every instance; 0 means not yet
	 * computed, so a computed size of 0 is recalculated on each call.
	 */
	private static int largeImageSize = 0;
	private static int mediumImageSize = 0;
	private static int menuImageSize = 0;
	private static int carouselImageSize=0;
	/**
	 * Chooses between the minimized and full image factors; it starts true and no code in this
	 * class assigns it.
	 */
	private static boolean minimizeMenory=true;

	/**
	 * Design-time reference size from the base_width and base_height dimensions; every scaled
	 * value is a resource value multiplied by screen size over this size.
	 */
	private float baseWidth;
	private float baseHeight;

	/**
	 * Screen size in pixels, taken from the SHARED_SCREEN_WIDTH and SHARED_SCREEN_HEIGHT
	 * preferences when stored, otherwise from the display metrics.
	 */
	private float screenWidth;
	private float screenHeight;
	/**
	 * Set equal to the screen height on each Initialize; setRootLayoutHeight can replace it until
	 * the next Initialize.
	 */
	private int rootLayoutHeight;
	private Context context;

	private TextPaint textPaint;
	/**
	 * widthRatio is base over screen and invWidthRatio screen over base, likewise for height;
	 * scaling multiplies by the inverse ratios, while fitSize compares the direct ratios to pick
	 * the driving axis.
	 */
	private float widthRatio, heightRatio;
	private float invWidthRatio, invHeightRatio;

	public static final float delta = 0.0001f;
	/**
	 * Reused by getWidthForText to receive text bounds without allocating a Rect per call.
	 */
	private Rect tempRect;
	/**
	 * Calculations keyed by view or marker id; Initialize clears it, or creates it on first use,
	 * before createCaculations refills it.
	 */
	private SparseArray<UiCalculation> calculations;
	private SharedPreferences prefs;
	/**
	 * Plain holder with no effect on the calculations; callers set and read it directly.
	 */
	private int mainScreenAdBanerSize = 0;

	public int getMainScreenAdBanerSize() {
		return mainScreenAdBanerSize;
	}

	public void setMainScreenAdBanerSize(int mainScreenAdBanerSize) {
		this.mainScreenAdBanerSize = mainScreenAdBanerSize;
	}

//#end region

	public static final String SHARED_MAIN_SCREEN_PLAYER_HEIGHT = "SHARED_MAIN_SCREEN_PLAYER_HEIGHT";
	public static final String SHARED_MAIN_SCREEN_PLAYER_WIDTH = "SHARED_MAIN_SCREEN_PLAYER_WIDTH";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_HEIGHT = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_HEIGHT";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_WIDTH = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_WIDTH";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_TOP_MARIGIN = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_TOP_MARIGIN";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_BACKGROUND_HEIGHT = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_BACKGROUND_HEIGHT";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_BACKGROUND_WIDTH = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_BACKGROUND_WIDTH";

	public static final String SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_HEIGHT = "SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_HEIGHT";
	public static final String SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_WIDTH = "SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_WIDTH";
	public static final String SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_TOP_MARIGIN = "SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_TOP_MARIGIN";

	public static final String SHARED_CURRENT_PLAYING_PLAYER_STATION_BUTTON_HEIGHT = "SHARED_CURRENT_PLAYING_PLAYER_STATION_BUTTON_HEIGHT";
	public static final String SHARED_CURRENT_PLAYING_PLAYER_STATION_BUTTON_WIDTH = "SHARED_CURRENT_PLAYING_PLAYER_STATION_BUTTON_WIDTH";

	public static final String SHARED_RADIO_PLAYER_VOLUME_BUTTON_HEIGHT = "SHARED_CURRENT_PLAYING_PLAYER_VOLUME_BUTTON_HEIGHT";
	public static final String SHARED_RADIO_PLAYER_VOLUME_BUTTON_WIDTH = "SHARED_CURRENT_PLAYING_PLAYER_VOLUME_BUTTON_WIDTH";

	/**
	 * Source of every dimen and dimenInPixels lookup; the default reads the res field, which
	 * Initialize assigns before its first lookup.
	 */
	public DimenProvider dimenProvider=new DefaultDimenProvider();

    /**
     * Field-injected by Guice after the constructor returns, so it is not yet set while the
     * constructor runs Initialize.
     */
    @Inject
    private TestingHelper testingHelper;

	/**
	 * Runs Initialize immediately, so every calculation exists as soon as the instance is created;
	 * tempRect is created here because Initialize does not recreate it.
	 */
	@Inject
	public UiCalculations(Context context){
		this.tempRect = new Rect();
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Initialize(context);
	}

	/**
	 * Can be called again to rebuild everything for a new Context or screen size. Order matters:
	 * res must be assigned before dimen is used, the ratios must exist before createCaculations,
	 * and the existing map is cleared and reused when present.
	 */
	public void Initialize(Context context){

		this.context = context;

		// Resets the large, medium and menu image caches so the next lines recompute them for this
		// Context; the carousel cache is not reset.
		clearImageSizes();

		// The returned sizes are discarded; these calls only refill the static caches.
		getLargeImagesSize(context);
		getMediumImagesSize(context);
		getMediumImagesSize(context);

		this.res = context.getResources();
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.baseWidth = dimen(R.dimen.base_width);

		this.baseHeight = dimen(R.dimen.base_height);

		// The second argument is the fallback used when the preference has never been stored; the
		// int result is widened to float.
		this.screenWidth = prefs.getInt("SHARED_SCREEN_WIDTH",
				res.getDisplayMetrics().widthPixels);

		this.screenHeight = prefs.getInt("SHARED_SCREEN_HEIGHT",
				res.getDisplayMetrics().heightPixels);

		this.rootLayoutHeight = (int) screenHeight;

		// Example: base width 720 on a 1440 px screen gives widthRatio 0.5 and invWidthRatio 2.0,
		// so scaledWidth(100) returns 200. A zero base or screen size would make these Infinity or
		// NaN.
		this.widthRatio = this.baseWidth / this.screenWidth;

		this.invWidthRatio = this.screenWidth / this.baseWidth;

		this.heightRatio = this.baseHeight / this.screenHeight;

		this.invHeightRatio = this.screenHeight / this.baseHeight;
		if(this.calculations!=null){
			this.calculations.clear();
		}else{
			this.calculations = new SparseArray<UiCalculation>();
		}

		// A fresh TextPaint per Initialize; the text helpers below reconfigure its typeface and
		// size on every call.
		textPaint = new TextPaint();

		// Must run last, since every calculation caches values derived from the resources and
		// ratios set above.
		createCaculations();
	}

	/**
	 * Sets the shared paint's typeface and size and returns its recommended line spacing from
	 * getFontSpacing, truncated to int.
	 */
	public int getHeightForText(float sizeInPixels, Typeface typeface) {
		textPaint.setTypeface(typeface);
		textPaint.setTextSize(sizeInPixels);
		return (int) textPaint.getFontSpacing();
	}

	/**
	 * Measures the ink bounds of the whole string into tempRect, which can differ from the advance
	 * width measureText would report; a null text fails at text.length().
	 */
	public int getWidthForText(String text, float sizeInPixels,
			Typeface typeface) {
		textPaint.setTypeface(typeface);
		textPaint.setTextSize(sizeInPixels);
		textPaint.getTextBounds(text, 0, text.length(), tempRect);
		return tempRect.width();
	}

	/**
	 * Searches downward for the largest text size whose line spacing fits the pixel height: it
	 * tries height, height minus step and so on, stopping at the first that fits. Example: height
	 * 5 and step 2 try 5, 3 and 1; if none fits the loop ends at -1, which is clamped to 0.
	 * textSizeStep must be positive for the search to move downward, and a height of 0 or less
	 * returns 0.
	 */
	public float findTextSizeForHeight(int height, Typeface typeface,
			float textSizeStep) {
		textPaint.setTypeface(typeface);
		float pos = height;
		float h = height;
		for (; pos > 0; pos -= textSizeStep) {
			textPaint.setTextSize(pos);
			// Written as not-greater-than so a size whose spacing exactly equals the height is
			// accepted.
			if (!(textPaint.getFontSpacing() > h)) {
				break;
			}
		}

		if (pos < 0) {
			pos = 0.0f;
		}

		return pos;
	}

	/**
	 * Scales the dimension by k before measuring, e.g. a 14 px dimension with k 1.5 is measured at
	 * 21 px.
	 */
	public int getHeightForTextForRes(int resource, Typeface typeface, float k) {
		return getHeightForText(dimen(resource) * k, typeface);
	}

	/**
	 * Returns null for an id that was never registered; get and the setup methods handle that case
	 * by logging.
	 */
	public UiCalculation getCalculation(int id) {
		return this.calculations.get(id);
	}

	public int getRootLayoutHeight() {
		return rootLayoutHeight;
	}

	public void setRootLayoutHeight(int height) {
		this.rootLayoutHeight = height;
	}

	public Context getContext() {
		return context;
	}

	public float getbaseWidth() {
		return baseWidth;
	}

	public float getBaseHeight() {
		return baseHeight;
	}

	public int getScreenHeight() {
		return (int) screenHeight;
	}

	public int getScreenWidth() {
		return (int) screenWidth;
	}

	/**
	 * Affects only lookups made after the call; values already cached keep the previous provider's
	 * dimensions until Initialize runs again.
	 */
	public void setDimenProvider(DimenProvider provider){
		this.dimenProvider=provider;
	}
	
	/**
	 * Returns a provider bound to this instance's res field, usable to restore the default after
	 * setDimenProvider.
	 */
	public DimenProvider createDefaultDimenProvider(){
		return new DefaultDimenProvider();
	}
	
	
	public float dimen(int id){
		return dimenProvider.dimen(id);
	}
	
	public int dimenInPixels(int id){
		return dimenProvider.dimenInPixels(id);
	}
	
	
	/**
	 * Converts a base-design length to screen pixels on one axis; the Dimen variants below do the
	 * same after looking up a dimension resource.
	 */
	public float scaledWidth(float width) {
		return width * invWidthRatio;
	}

	public float scaledHeight(float height) {
		return height * invHeightRatio;
	}

	public float scaledWidthDimen(int dimenId) {
		return dimen(dimenId) * invWidthRatio;
	}

	public float scaledHeightDimen(int dimenId) {
		return dimen(dimenId) * invHeightRatio;
	}

	/**
	 * Scales a base-design box to the screen keeping its aspect ratio: except when widthRatio is
	 * exactly 1, which scales by width, every branch scales by the smaller of invWidthRatio and
	 * invHeightRatio and derives the other axis from the box's proportions, so the result fits
	 * both screen axes. Example: base 720x1280 on a 1080x1600 screen gives inverse ratios 1.5 and
	 * 1.25, so a 200x100 box takes the height branch and becomes 250x125. Width and height must be
	 * non-zero because each is used as a divisor.
	 */
	public void fitSize(float width, float height, Vector2f vec2) {

		// Fit screen size

		if (this.widthRatio < 1) {
			// Screen larger than the base on both axes: a smaller heightRatio means height grows
			// more, so width, the smaller growth, drives the scale.
			if (this.heightRatio < 1) {
				if (heightRatio <= widthRatio) {
					vec2.x = width * this.invWidthRatio;
					vec2.y = vec2.x * height / width;
				} else {
					vec2.y = height * this.invHeightRatio;
					vec2.x = vec2.y * width / height;

				}
			} else {
				// Screen wider than the base but not taller: height grows by at most 1x, less than
				// width, so height drives the scale.
				vec2.y = height * this.invHeightRatio;
				vec2.x = vec2.y * width / height;
			}
		} else if (widthRatio > 1) {
			// Screen narrower than the base: the axis with the larger direct ratio shrinks more
			// and drives the scale; equal ratios take the height branch.
			if (heightRatio < widthRatio) {
				vec2.x = width * this.invWidthRatio;
				vec2.y = vec2.x * height / width;
			} else {
				vec2.y = height * this.invHeightRatio;
				vec2.x = vec2.y * width / height;
			}
		} else {
			// widthRatio exactly 1: the width stays at base size and the height follows the box's
			// aspect ratio, whatever heightRatio is.
			vec2.x = width * this.invWidthRatio;
			vec2.y = vec2.x * height / width;
		}
	}

	/**
	 * Delegates to the registered calculation; a missing id is logged and -1 is returned, so
	 * arithmetic built on the result, such as the podcast description heights, receives -1.
	 */
	public int get(int id, CalculationTypes calculationType) {
		UiCalculation uiCalculation = this.getCalculation(id);
		if (uiCalculation == null) {
			LogFactory.get().e(UiCalculations.class,
                    "Get: Required but not found for resourceId : " + id);
			return DEFAULT_SIZE;
		} else {
			return uiCalculation.get(calculationType, this);
		}
	}
	/**
	 * Setups view in viewRoot with view id equal to id
	 * @param viewRoot view to find
	 * @param id id of view to search and to load calculations for
	 */
	public void setupFind(int id, View viewRoot){
		// findViewById searches viewRoot and its descendants; whatever it returns is passed on
		// unchanged.
		View view = viewRoot.findViewById(id);
		setup(id, view);
	}

	/**
	 * Setups view with calculations with using view id to load calculation
	 * @param viewId id to load calculations for view
	 * @param view view to setup sizes, margins etc.
	 */
	public void setup(int viewId, View view) {
		// A missing calculation is only logged, so the view keeps its current layout params.
		UiCalculation uiCalculation = this.getCalculation(viewId);
		if (uiCalculation == null) {
			LogFactory.get().e(UiCalculations.class,
                    "Setup: Required but not found for resourceId : " + viewId);
		} else {
			uiCalculation.setupView(view, this);
		}
	}

	/**
	 * Scales the dimension resource for the given type and sets the value to the view layout parameters
	 * @param viewId dimension resource id to scale
	 * @param type type of value that you want to calculate and setup
	 * @param view view to setting chosen parameters
	 */
	public void calculateAndSetup(int viewId, CalculationTypes type, View view) {
		// Here viewId is a dimension resource, not a view id: it is scaled by invHeightRatio for
		// Height, TopMargin and BottomMargin and by invWidthRatio for Width, LeftMargin and
		// RightMargin, then truncated to int. Example: a 20 px dimension with invHeightRatio 1.5
		// sets a 30 px top margin.
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		switch (type) {
		case Height:
			layoutParams.height = (int) this.scaledHeightDimen(viewId);
			break;
		case TopMargin: {
			float value = this.scaledHeightDimen(viewId);
			// Margins are written only for RelativeLayout and LinearLayout params; any other
			// params type leaves the margin unchanged without an error.
			if (layoutParams instanceof RelativeLayout.LayoutParams)
				((RelativeLayout.LayoutParams) layoutParams).topMargin = (int) value;
			else if (layoutParams instanceof LinearLayout.LayoutParams)
				((LinearLayout.LayoutParams) layoutParams).topMargin = (int) value;
			break;
		}
		case BottomMargin: {
			float value = this.scaledHeightDimen(viewId);
			if (layoutParams instanceof RelativeLayout.LayoutParams)
				((RelativeLayout.LayoutParams) layoutParams).bottomMargin = (int) value;
			else if (layoutParams instanceof LinearLayout.LayoutParams)
				((LinearLayout.LayoutParams) layoutParams).bottomMargin = (int) value;
			break;
		}
		case Width:
			layoutParams.width = (int) this.scaledWidthDimen(viewId);
			break;
		case LeftMargin: {
			float value = this.scaledWidthDimen(viewId);
			if (layoutParams instanceof RelativeLayout.LayoutParams)
				((RelativeLayout.LayoutParams) layoutParams).leftMargin = (int) value;
			else if (layoutParams instanceof LinearLayout.LayoutParams)
				((LinearLayout.LayoutParams) layoutParams).leftMargin = (int) value;
			break;
		}
		case RightMargin: {
			float value = this.scaledWidthDimen(viewId);
			if (layoutParams instanceof RelativeLayout.LayoutParams)
				((RelativeLayout.LayoutParams) layoutParams).rightMargin = (int) value;
			else if (layoutParams instanceof LinearLayout.LayoutParams)
				((LinearLayout.LayoutParams) layoutParams).rightMargin = (int) value;
			break;
		}
		default:
			break;
		}
		// Reassigning the params, even the same object, makes the view request a new layout pass
		// with the new values.
		view.setLayoutParams(layoutParams);
	}

	/**
	 * Calculates values for this types, using for every type resource id from resourceIds array in same index.
	 * all values will setup at view
	 * @param resourceIds resource ids to load calculation
	 * @param types calculation types to calculate
	 * @param view view to set parameters
	 * @throws InvalidParameterException if arrays are null or have different count of items 
	 */
	public void calculateAndSetup(int[] resourceIds, CalculationTypes[] types, View view){
		// Applies pairs by index, resourceIds[i] with types[i], in array order; a later pair of
		// the same type overwrites an earlier one.
		if(resourceIds == null || types == null || resourceIds.length != types.length)
		{
			// The message lists every problem found; the length mismatch is reported only when
			// both arrays are present.
			String strEx = "";
			if(resourceIds == null)
				strEx += " 'resourceIds' can't be null,";
			if(types == null)
				strEx += " ''calculationTypes' can't be null,";
			if(resourceIds != null && types != null)
				strEx += " the number of elements in 'resourceIds' and 'calculationTypes' must be same";
			
			throw new InvalidParameterException("Incorrect parameter : " + strEx);
		}else{
			// Empty arrays of equal length pass validation and change nothing.
			for(int i = 0; i < resourceIds.length; i++)
				calculateAndSetup(resourceIds[i], types[i], view);
		}
	}

	/**
	 * Setting with using parameters. Works only for calculations that handle them.
	 * @param viewId id to load calculations
	 * @param view parent view
	 * @param params parameters to set it in calculations and then in view
	 */
	public void setupWithParams(int viewId, View view, Object... params) {
		// Unlike setup, hands extra arguments to the calculation; their meaning is set by each
		// calculation's setupViewWithParams, such as the Integer height read by
		// MainPlayerAdsCalculation.
		UiCalculation uiCalculation = this.getCalculation(viewId);
		if (uiCalculation == null) {
			LogFactory.get().e(UiCalculations.class,
                    "Setup: Required but not found for resourceId : " + viewId);
		} else {
			uiCalculation.setupViewWithParams(view, this, params);
		}
	}

	/**
	 * Setups view in activity with view id equal to id
	 * @param activity activity to find
	 * @param id id of view to search and to load calculations for
	 */
	public void setup(int id, Activity activity) {
		// The activity lookup happens only after the calculation is found, so a missing entry
		// costs no view search.
		UiCalculation uiCalculation = this.getCalculation(id);
		if (uiCalculation == null) {
			LogFactory.get().e(UiCalculations.class,
                    "Setup: Required but not found for resourceId : " + id);
		} else {
			View view = activity.findViewById(id);
			uiCalculation.setupView(view, this);
		}
	}
	
	/**
	 * Setups view in container with view id equal to id
	 * @param container container to find view
	 * @param id id of view to search and to load calculations for
	 */
	public void setup(int id, ViewContainer container) {
		// Looks the view up before checking for a calculation, unlike the Activity overload; the
		// result is passed through even when the container has no such view.
		View view = container.getView(id);
		UiCalculation uiCalculation = this.getCalculation(id);
		if (uiCalculation == null) {
			LogFactory.get().e(UiCalculations.class,
                    "Setup: Required but not found for resourceId : " + id);
		} else {
			uiCalculation.setupView(view, this);
		}
	}

	/**
	 * Clears all loaded calculations.
	 */
	public void clearCalculations() {
		// Leaves the map empty until Initialize or addCalculation fills it again, so get returns
		// DEFAULT_SIZE for every id in between.
		this.calculations.clear();
	}

	/**
	 * Synchronized on this instance so two calls cannot interleave their registrations. The groups
	 * run in this order because entries can read earlier ones through get while caching; the
	 * player controls layout, for instance, reads three main player heights registered just before
	 * it.
	 */
	public synchronized void createCaculations(){
		// Font at index 0 from the UiManager obtained through the RoboGuice injector; it is shared
		// by the podcast text and vertical cell calculations.
		CustomFont customFont = RoboGuice.getInjector(context).getInstance(UiManager.class).getCustomFont(0);
		this.calcMainMenu();
		this.calcCoachImages();
		this.calcBaseAdSizes();
		this.calcVerticalUi();
		this.calcAudioRecorderUi();
		this.calcCarModeOverlay();
		this.calcTraffic();
		this.calcGigyaOverlay();
		this.calcTestingUtils();
		addMainPlayerCalculations();
		calcPodcastsAndEpisodes(customFont);
		addVerticalCellsCalculations(customFont);
		
	}
	
	/**
	 * Main menu's view calculations
	 */
	public void calcMainMenu() {
		// Menu width comes from one scaled dimension; vertical_anti_scroll reads it back at setup
		// time.
		this.addCalculation(new OneDirectionCalculation(R.id.main_menu, R.dimen.menu_width, CalculationTypes.Width));
		// Caches nothing; at setup it sets the view's width to the screen width left over beside
		// the menu, e.g. 1080 - 270 = 810 px.
		this.addCalculation(new UiCalculation(R.id.vertical_anti_scroll) {
			@Override
			public void setupView(View view, UiCalculations uiCalculations) {
				int mainMenuWidth = uiCalculations.get(R.id.main_menu, CalculationTypes.Width);
				int width = UiCalculations.this.getScreenWidth() - mainMenuWidth;
				view.getLayoutParams().width = width;
			}
		});


		this.addCalculation(new OneDirectionCalculation(R.id.menu_footer, R.dimen.menu_under_button_size, CalculationTypes.Height));
		// Square button filling the footer height minus the margin, with that margin on every
		// side: footer 120 and margin 10 give a 110 px square with 10 px margins. It needs
		// menu_footer registered first, otherwise get returns -1, and its params cast requires a
		// LinearLayout parent.
		this.addCalculation(new OneDirectionCalculation(R.id.ui_menu_footer_button, R.dimen.menu_under_button_margin, CalculationTypes.Height) {
			@Override
			public void setupView(View view, UiCalculations uiCalculations) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
				int footerSize = uiCalculations.get(R.id.menu_footer, CalculationTypes.Height);
				int size = getCached(CalculationTypes.Height);
				layoutParams.width = layoutParams.height = footerSize - size;
				layoutParams.setMargins(size, size, size, size);
			}
		});

		// Uses the scaled dimension only as the top margin; the params cast requires a
		// RelativeLayout parent.
		this.addCalculation(new OneDirectionCalculation(R.id.menu_station_image, R.dimen.p_menu_station_logo_image_margin, CalculationTypes.Height) {
			@Override
			public void setupView(View view, UiCalculations uiCalculations) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.topMargin = getCached(CalculationTypes.Height);
			}
		});


		this.addCalculation(new OneDirectionCalculation(R.id.ui_menu_item, R.dimen.p_menu_item_height, CalculationTypes.Height));

		// Icon size and margins, each from its own dimension; the right margin is scaled with the
		// height ratio and the left margin with the width ratio.
		this.addCalculation(new TypedUiCalculation(R.id.ui_menu_item_image) {
			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				final float width = uiCalculations.scaledWidthDimen(R.dimen.p_menu_item_icon_width);
				final float height = uiCalculations.scaledHeightDimen(R.dimen.p_menu_item_icon_height);
				final float rightMargin = uiCalculations.scaledHeightDimen(R.dimen.p_menu_item_to_icon_margin);
				final float leftMargin = uiCalculations.scaledWidthDimen(R.dimen.p_menu_item_left_margin);

				put(CalculationTypes.Height, height);
				put(CalculationTypes.Width, width);
				put(CalculationTypes.RightMargin, rightMargin);
				put(CalculationTypes.LeftMargin, leftMargin);
			}
			
			@Override
			public void setupView(View view, UiCalculations uiCalculations) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				lp.height = (int)getCached(CalculationTypes.Height);
				lp.width = (int)getCached(CalculationTypes.Width);
				lp.rightMargin = (int)getCached(CalculationTypes.RightMargin);
				lp.leftMargin = (int)getCached(CalculationTypes.LeftMargin);
				
				view.setLayoutParams(lp);
			}
		});

		this.addCalculation(new MenuHeaderItemCalculation(R.id.ui_menu_header_sizes));
	}


	/**
	 * Coach images calculations
	 */
	public void calcCoachImages() {
		// Coach image entries are cached and stored by hand rather than through addCalculation;
		// each fits its image with fitSize and scales margins per axis.
		TypedUiCalculation calculation = new TypedUiCalculation(R.id.main_first_start_tap_to_continue) {
			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				Vector2f vec2 = new Vector2f();
				float width = UiCalculations.this.dimen(R.dimen.n_coach_main_tap_to_continue_width);
				float height = UiCalculations.this.dimen(R.dimen.n_coach_main_tap_to_continue_height);
				float topMargin = UiCalculations.this.dimen(R.dimen.n_coach_main_tap_to_continue_top_margin);

				// Width and height keep the image's design aspect ratio; the top margin scales
				// only with the screen height.
				uiCalculations.fitSize(width, height, vec2);
				float scaledTopMargin = uiCalculations.scaledHeight(topMargin);
				put(CalculationTypes.TopMargin, scaledTopMargin);
				put(CalculationTypes.Width, vec2.x);
				put(CalculationTypes.Height, vec2.y);
			}

			@Override
			public void setupView(View view,
					UiCalculations uiCalculations) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
						.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height = getCached(CalculationTypes.Height);
				lp.topMargin = getCached(CalculationTypes.TopMargin);
			}
		};
		// Performs the same two steps as addCalculation, caching first, keyed explicitly by the id
		// given to the constructor.
		calculation.cahceCaculation(this);
		calculations.put(R.id.main_first_start_tap_to_continue, calculation);
		
		// Anchored by bottom and right margins, each scaled on its own axis.
		TypedUiCalculation calculation1 = new TypedUiCalculation(R.id.main_first_start_mute) {
			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				Vector2f vec2 = new Vector2f();
				float width = UiCalculations.this.dimen(R.dimen.n_coach_main_mute_width);
				float height = UiCalculations.this.dimen(R.dimen.n_coach_main_mute_height);
				float bottomMargin = UiCalculations.this.dimen(R.dimen.n_coach_main_mute_bottm_margin);
				float rightMargin = UiCalculations.this.dimen(R.dimen.n_coach_main_mute_right_margin);

				uiCalculations.fitSize(width, height, vec2);
				float scaledBottomMargin = uiCalculations.scaledHeight(bottomMargin);
				float scaledRightMargin = uiCalculations.scaledWidth(rightMargin);
				put(CalculationTypes.BottomMargin, scaledBottomMargin);
				put(CalculationTypes.RightMargin, scaledRightMargin);
				put(CalculationTypes.Width, vec2.x);
				put(CalculationTypes.Height, vec2.y);
			}

			@Override
			public void setupView(View view,
					UiCalculations uiCalculations) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
						.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height= getCached(CalculationTypes.Height);
				lp.bottomMargin= getCached(CalculationTypes.BottomMargin);
				lp.rightMargin= getCached(CalculationTypes.RightMargin);
			}
		};
		calculation1.cahceCaculation(this);
		calculations.put(R.id.main_first_start_mute, calculation1);
		
		// The top margin scales with height and the right-margin dimension with width.
		TypedUiCalculation calculation2 = new TypedUiCalculation(R.id.main_first_start_more_info_image) {
			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				Vector2f vec2 = new Vector2f();
				float width = UiCalculations.this.dimen(R.dimen.n_coach_main_more_info_image_width);
				float height = UiCalculations.this.dimen(R.dimen.n_coach_main_more_info_image_height);
				float topMargin = UiCalculations.this.dimen(R.dimen.n_coach_main_more_info_image_top_margin);
				float rightMargin = UiCalculations.this.dimen(R.dimen.n_coach_main_more_info_image_right_margin);

				uiCalculations.fitSize(width, height, vec2);
				float scaledTopMargin = uiCalculations.scaledHeight(topMargin);
				float scaledRightMargin = uiCalculations.scaledWidth(rightMargin);
				put(CalculationTypes.TopMargin, scaledTopMargin);
				put(CalculationTypes.RightMargin, scaledRightMargin);
				put(CalculationTypes.Width, vec2.x);
				put(CalculationTypes.Height, vec2.y);
			}

			@Override
			public void setupView(View view,
					UiCalculations uiCalculations) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
						.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height= getCached(CalculationTypes.Height);
				lp.topMargin= getCached(CalculationTypes.TopMargin);
				lp.leftMargin = getCached(CalculationTypes.RightMargin);
			}
		};
		calculation2.cahceCaculation(this);
		calculations.put(R.id.main_first_start_more_info_image, calculation2);
		
		
		// Same pattern with only a top margin.
		TypedUiCalculation calculation3 = new TypedUiCalculation(R.id.main_first_start_scroll_page) {
			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				Vector2f vec2 = new Vector2f();
				float width = UiCalculations.this.dimen(R.dimen.n_coach_main_scroll_page_width);
				float height = UiCalculations.this.dimen(R.dimen.n_coach_main_scroll_page_height);
				float topMargin = UiCalculations.this.dimen(R.dimen.n_coach_main_scroll_page_top_margin);

				uiCalculations.fitSize(width, height, vec2);
				float scaledTopMargin = uiCalculations.scaledHeight(topMargin);
				put(CalculationTypes.TopMargin, scaledTopMargin);
				put(CalculationTypes.Width, vec2.x);
				put(CalculationTypes.Height, vec2.y);
			}

			@Override
			public void setupView(View view,
					UiCalculations uiCalculations) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
						.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height= getCached(CalculationTypes.Height);
				lp.topMargin= getCached(CalculationTypes.TopMargin);
			}
		};
		calculation3.cahceCaculation(this);
		calculations.put(R.id.main_first_start_scroll_page, calculation3);
	}

	/**
	 * Banner slots stretch to the full screen width with their height scaled by the same factor,
	 * preserving the banner's aspect. They start from whole-pixel dimensions and do not use the
	 * base-design ratios.
	 */
	private void calcBaseAdSizes() {
		this.addCalculation(new TypedUiCalculation(R.id.ui_base_banner_size_id) {
			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {


				float width = UiCalculations.this.dimenInPixels(R.dimen.base_banner_width);
				float height = UiCalculations.this.dimenInPixels(R.dimen.base_banner_height);


				// figure out the scale.
				float scaleRate = UiCalculations.this.screenWidth / width;

				// Example: a 320x50 px banner on a 1080 px screen gives scaleRate 3.375 and a
				// height of 168.75.
				width = UiCalculations.this.screenWidth;
				height *= scaleRate;

				put(CalculationTypes.Width, width);
				put(CalculationTypes.Height, height);

			}

			@Override
			public void setupView(View view,
					UiCalculations uiCalculations) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height = getCached(CalculationTypes.Height);
			}
		});

        // Same computation for the list banner dimensions.
        this.addCalculation(new TypedUiCalculation(R.id.ui_base_list_banner_size_id) {
            @Override
            public void cahceCaculation(UiCalculations uiCalculations) {

                float width = UiCalculations.this.dimenInPixels(R.dimen.base_list_banner_width);
                float height = UiCalculations.this.dimenInPixels(R.dimen.base_list_banner_height);


                // figure out the scale.
                float scaleRate = UiCalculations.this.screenWidth / width;

                width = UiCalculations.this.screenWidth;
                height *= scaleRate;

                put(CalculationTypes.Width, width);
                put(CalculationTypes.Height, height);

            }

            @Override
            public void setupView(View view,
                    UiCalculations uiCalculations) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.width = getCached(CalculationTypes.Width);
                lp.height = getCached(CalculationTypes.Height);
            }
        });
	}

	/**
	 * Audio recorder calculations
	 */
	private void calcAudioRecorderUi() {
		// Recorder button sized with fitSize, so it keeps its design aspect ratio.
		this.addCalculation(new TypedUiCalculation(R.id.recording_button_size_id) {

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				Vector2f vec2 = new Vector2f();
				float width = UiCalculations.this
						.dimen(R.dimen.n_recorder_button_width);
				float height = UiCalculations.this
						.dimen(R.dimen.n_recorder_button_height);

				uiCalculations.fitSize(width, height, vec2);
				put(CalculationTypes.Width, vec2.x);
				put(CalculationTypes.Height, vec2.y);
			}

			@Override
			public void setupView(View view,
								  UiCalculations uiCalculations) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height = getCached(CalculationTypes.Height);
			}
		});
		

		this.addCalculation(new TypedUiCalculation(R.id.recorder_controls) {

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				// Only the height is cached; the setupView override is empty, so the value is
				// reached through get.
				float size = uiCalculations
						.scaledHeight(UiCalculations.this
								.dimen(R.dimen.n_recorder_controls_height));
				put(CalculationTypes.Height, size);
			}

			@Override
			public void setupViewWithParams(View view,
					UiCalculations uiCalculations, Object... params) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				int heightDelta=((Number)params[0]).intValue();
				int widthDelta=((Number)params[0]).intValue();
				int size=uiCalculations.get(R.id.recording_button_size_id, CalculationTypes.Height);
			}
			
			@Override
			public void setupView(View view,
					UiCalculations uiCalculations) {
				
			}
		});
		this.addCalculation(new OneDirectionCalculation(R.id.player_audio_record_send_button, R.dimen.n_recorder_send_button_height,CalculationTypes.Height));

		this.addCalculation(new  SimpleScaledCalculation(R.id.play_pause_button_layout,R.dimen.p_new_player_control_button_size,R.dimen.p_new_player_control_button_size,this));

        this.addCalculation(new OneDirectionCalculation(R.id.recorder_controls_layout,
                R.dimen.n_recorder_height, CalculationTypes.Height));

        this.addCalculation(new OneDirectionCalculation(R.id.recorder_visualizer_view,
                R.dimen.n_recorder_visualizer_height, CalculationTypes.Height));

        // Square: the single cached Width value sets both sides, scaled from one dimension by the
        // height ratio; the two entries below follow the same pattern.
        this.addCalculation(new TypedUiCalculation(R.id.recorder_button_record_layout) {

            @Override
            public void cahceCaculation(UiCalculations uiCalculations) {
                float size = uiCalculations
                        .scaledHeightDimen(R.dimen.n_recorder_button_size);
                put(CalculationTypes.Width, size);
            }


            @Override
            public void setupView(View view,
                                  UiCalculations uiCalculations) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.width = getCached(CalculationTypes.Width);
                lp.height = getCached(CalculationTypes.Width);
                view.setLayoutParams(lp);
            }
        });

        this.addCalculation(new TypedUiCalculation(R.id.recorder_record_button_animation) {

            @Override
            public void cahceCaculation(UiCalculations uiCalculations) {
                float size = uiCalculations
                        .scaledHeightDimen(R.dimen.n_recorder_animation_button_max_size);
                put(CalculationTypes.Width, size);
            }


            @Override
            public void setupView(View view,
                                  UiCalculations uiCalculations) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.width = getCached(CalculationTypes.Width);
                lp.height = getCached(CalculationTypes.Width);
                view.setLayoutParams(lp);
            }
        });

        this.addCalculation(new TypedUiCalculation(R.id.recorder_play_button_play) {

            @Override
            public void cahceCaculation(UiCalculations uiCalculations) {
                float size = uiCalculations
                        .scaledHeightDimen(R.dimen.n_recorder_small_button_size);
                put(CalculationTypes.Width, size);
            }


            @Override
            public void setupView(View view,
                                  UiCalculations uiCalculations) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.width = getCached(CalculationTypes.Width);
                lp.height = getCached(CalculationTypes.Width);
                view.setLayoutParams(lp);
            }
        });

        this.addCalculation(new OneDirectionCalculation(R.id.recorder_send_button_layout, R.dimen.n_recorder_buttons_text_margin, CalculationTypes.LeftMargin));
	}

    /**
     * Vertical UI calculations
     */

    private void calcVerticalUi() {
        // Title row: width is the screen minus a margin on each side, height scales with the
        // screen, and the bottom margin is half the horizontal margin.
        TypedUiCalculation verticalTitleUiCell = new TypedUiCalculation(R.id.block_id_title_cell) {

            @Override
            public void cahceCaculation(UiCalculations uiCalculations) {

                // A whole-pixel margin taken from resources, not scaled by the base ratios.
                int horizontalElementsMargin = UiCalculations.this
                        .dimenInPixels(R.dimen.vertical_ui_cells_margin);

                float height = uiCalculations
                        .scaledHeight(UiCalculations.this
                                .dimen(R.dimen.n_vertical_title_cell_height));


                put(CalculationTypes.Height, height);
                put(CalculationTypes.LeftMargin, horizontalElementsMargin);
                // Integer division: a 15 px margin yields a 7 px bottom margin.
                put(CalculationTypes.BottomMargin, horizontalElementsMargin / 2);
            }

            @Override
            public void setupView(View view,
                                  UiCalculations uiCalculations) {
                // The cast requires the view to be a RecyclerView item.
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                int horizontalElementsMargin = getCached(CalculationTypes.LeftMargin);
                // Example: a 1080 px screen and a 16 px margin give a 1048 px wide item.
                int itemWidth = uiCalculations.getScreenWidth() - horizontalElementsMargin * 2;
                lp.width = itemWidth;
                lp.height = getCached(CalculationTypes.Height);
                lp.bottomMargin = getCached(CalculationTypes.BottomMargin);
                lp.leftMargin = horizontalElementsMargin;
                lp.rightMargin = horizontalElementsMargin;

                view.setLayoutParams(lp);
            }
        };

        verticalTitleUiCell.cahceCaculation(this);
        calculations.put(R.id.block_id_title_cell, verticalTitleUiCell);

        // Only caches margins for readers using get; its setupView changes nothing. Both margins
        // are scaled with the height ratio.
        TypedUiCalculation verticalUiCell = new TypedUiCalculation(R.id.block_id_cell) {

            @Override
            public void cahceCaculation(UiCalculations uiCalculations) {

                float leftMargin = UiCalculations.this
                        .scaledHeightDimen(R.dimen.n_vertical_title_cell_left_margin);

                float topMargin = UiCalculations.this
                        .scaledHeightDimen(R.dimen.n_vertical_title_cell_top_margin);

                put(CalculationTypes.LeftMargin, leftMargin);
                put(CalculationTypes.TopMargin, topMargin);

            }

            @Override
            public void setupView(View view,
                                  UiCalculations uiCalculations) {
            }
        };

        verticalUiCell.cahceCaculation(this);
        calculations.put(R.id.block_id_cell, verticalUiCell);

        // Only caches a scaled corner radius, stored under the Width key for get callers.
        TypedUiCalculation verticalCellImageRadius = new TypedUiCalculation(R.id.cell_image_corner_radius_id) {

            @Override
            public void cahceCaculation(UiCalculations uiCalculations) {


                float radius = UiCalculations.this
                        .scaledWidthDimen(R.dimen.n_vertical_cell_image_radius);


                put(CalculationTypes.Width, radius);

            }

        };

        verticalCellImageRadius.cahceCaculation(this);
        calculations.put(R.id.cell_image_corner_radius_id, verticalCellImageRadius);

        // Height-only entries for the more cell and, below, the share cell.
        TypedUiCalculation verticalMoreUiCell = new TypedUiCalculation(R.id.block_id_more_cell) {

            @Override
            public void cahceCaculation(UiCalculations uiCalculations) {


                float height = uiCalculations
                        .scaledHeight(UiCalculations.this
                                .dimen(R.dimen.n_vertical_more_cell_height));


                put(CalculationTypes.Height, height);

            }

            @Override
            public void setupView(View view,
                                  UiCalculations uiCalculations) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.height = getCached(CalculationTypes.Height);
            }
        };

        verticalMoreUiCell.cahceCaculation(this);
        calculations.put(R.id.block_id_more_cell, verticalMoreUiCell);


        TypedUiCalculation shareUiCell = new TypedUiCalculation(R.id.block_id_share_cell) {

            @Override
            public void cahceCaculation(UiCalculations uiCalculations) {


                float height = uiCalculations.scaledHeight(UiCalculations.this.dimen(R.dimen.n_vertical_share_cell_height));


                put(CalculationTypes.Height, height);

            }

            @Override
            public void setupView(View view,
                                  UiCalculations uiCalculations) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.height = getCached(CalculationTypes.Height);
            }
        };

        shareUiCell.cahceCaculation(this);
        calculations.put(R.id.block_id_share_cell, shareUiCell);

        // Search cell height scales a whole-pixel dimension by the height ratio; top and bottom
        // margins are each half the cell margin, truncated, so 15 gives 7.
        TypedUiCalculation searchUiCell = new TypedUiCalculation(R.id.block_id_podcast_search_cell) {

            @Override
            public void cahceCaculation(UiCalculations uiCalculations) {
                float height = uiCalculations.scaledHeight(
                        UiCalculations.this.dimenInPixels(R.dimen.n_vertical_search_cell_height));

                put(CalculationTypes.Height, height);
                int margin = uiCalculations.dimenInPixels(R.dimen.vertical_ui_cells_margin);

                int topMargin =margin / 2;
                put(CalculationTypes.TopMargin, (float)topMargin);
                put(CalculationTypes.BottomMargin, (float)topMargin);
            }

            @Override
            public void setupView(View view,
                                  UiCalculations uiCalculations) {
                // Casting to MarginLayoutParams works for any parent whose params support margins.
                ViewGroup.MarginLayoutParams lp =(ViewGroup.MarginLayoutParams) view.getLayoutParams();
                lp.height = getCached(CalculationTypes.Height);
                lp.bottomMargin = (int) getCached(CalculationTypes.BottomMargin);
                lp.topMargin = (int) getCached(CalculationTypes.TopMargin);
                view.setLayoutParams(lp);
            }
        };

        searchUiCell.cahceCaculation(this);
        calculations.put(R.id.block_id_podcast_search_cell, searchUiCell);

        this.addCalculation(new OneDirectionCalculation(R.id.vertical_view_share_icon,
                R.dimen.n_vertical_share_cell_icon_size, CalculationTypes.Height));

        TypedUiCalculation itemBottomBorder = new TypedUiCalculation(R.id.block_next_cell_offset) {

            @Override
            public void cahceCaculation(UiCalculations uiCalculations) {


                float height = uiCalculations
                        .scaledHeight(UiCalculations.this
                                .dimen(R.dimen.n_vertical_next_item_offset));


                put(CalculationTypes.Height, height);

            }

            @Override
            public void setupView(View view,
                                  UiCalculations uiCalculations) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.height = getCached(CalculationTypes.Height);
                view.setLayoutParams(lp);
            }
        };
        itemBottomBorder.cahceCaculation(this);
        calculations.put(R.id.block_next_cell_offset, itemBottomBorder);


        // Combined height of one title and one subtitle line at 1.2 times their text sizes, e.g.
        // 14 px and 12 px give 16.8 + 14.4 = 31.2.
        TypedUiCalculation commonCellTitleAndSubtitleHeight = new TypedUiCalculation(R.id.ui_common_cell_title_and_subtitle_height) {

            @Override
            public void cahceCaculation(UiCalculations uiCalculations) {

                float  titleSize = UiCalculations.this.dimenInPixels(R.dimen.vui_item_title_text_size)* 1.2f;
                float  subtitleSize = UiCalculations.this.dimenInPixels(R.dimen.vui_item_subtitle_text_size)* 1.2f;

                float height=titleSize+subtitleSize;

                put(CalculationTypes.Height, height);

            }
        };
        commonCellTitleAndSubtitleHeight.cahceCaculation(this);
        calculations.put(R.id.ui_common_cell_title_and_subtitle_height, commonCellTitleAndSubtitleHeight);

        // putRaw stores values by plain index rather than a CalculationTypes key; indexes 0, 2 and
        // 3 hold the small text size and index 1 the medium size.
        TypedUiCalculation uiCellTextSizeForStyles = new TypedUiCalculation(R.id.ui_cell_text_size_for_styles) {

            @Override
            public void cahceCaculation(UiCalculations uiCalculations) {
                putRaw(0, UiCalculations.this.dimenInPixels(R.dimen.small_text_size));
                putRaw(1, UiCalculations.this.dimenInPixels(R.dimen.medium_text_size));
                putRaw(2, UiCalculations.this.dimenInPixels(R.dimen.small_text_size));
                putRaw(3, UiCalculations.this.dimenInPixels(R.dimen.small_text_size));
            }
        };
        uiCellTextSizeForStyles.cahceCaculation(this);
        calculations.put(R.id.ui_cell_text_size_for_styles, uiCellTextSizeForStyles);

        // Same indexes, each value being the text size times 1.2 times 3, e.g. 14 px gives 50.4.
        TypedUiCalculation uiCellLineHeightForStyles = new TypedUiCalculation(R.id.ui_cell_line_height_for_styles) {

            @Override
            public void cahceCaculation(UiCalculations uiCalculations) {
                putRaw(0,
                        UiCalculations.this.dimenInPixels(R.dimen.small_text_size) * 1.2f * 3f);
                putRaw(1,
                        UiCalculations.this.dimenInPixels(R.dimen.medium_text_size) * 1.2f * 3f);
                putRaw(2,
                        UiCalculations.this.dimenInPixels(R.dimen.small_text_size) * 1.2f * 3f);
                putRaw(3,
                        UiCalculations.this.dimenInPixels(R.dimen.small_text_size) * 1.2f * 3f);
            }
        };

        uiCellLineHeightForStyles.cahceCaculation(this);
        calculations.put(R.id.ui_cell_line_height_for_styles, uiCellLineHeightForStyles);

        // RSS image size and its top and left margins are all scaled by the height ratio, so width
        // and height stay equal on any screen.
        TypedUiCalculation textImageImage = new TypedUiCalculation(R.id.vertical_view_rss_content_image) {

            @Override
            public void cahceCaculation(UiCalculations uiCalculations) {

                float imageSize = UiCalculations.this.dimenInPixels(R.dimen.vui_rss_text_image_image_size);
                float margin = UiCalculations.this.dimenInPixels(R.dimen.vui_rss_text_image_image_margin);
                float scalledImageSize = uiCalculations.scaledHeight(imageSize);
                float scalledMargin = uiCalculations.scaledHeight(margin);
                put(CalculationTypes.Height, scalledImageSize);
                put(CalculationTypes.Width, scalledImageSize);
                put(CalculationTypes.TopMargin, scalledMargin);
                put(CalculationTypes.LeftMargin, scalledMargin);

            }

            @Override
            public void setupView(View view, UiCalculations uiCalculations) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                lp.height = getCached(CalculationTypes.Height);
                lp.width = getCached(CalculationTypes.Width);
                lp.topMargin = getCached(CalculationTypes.TopMargin);
                lp.leftMargin = getCached(CalculationTypes.LeftMargin);

            }
        };
        textImageImage.cahceCaculation(this);
        calculations.put(R.id.vertical_view_rss_content_image, textImageImage);
        this.addCalculation(new OneDirectionCalculation(R.id.vertical_view_rss_text_image_layout, R.dimen.vui_rss_text_image_item_size, CalculationTypes.Height));

    }
	
	/**
	 * Car mode overlay - special layover with big buttons.
	 */
	private void calcCarModeOverlay() {
		// Exit button size comes from fitSize and keeps its aspect; its margins are scaled per
		// axis.
		TypedUiCalculation exitButton = new TypedUiCalculation(R.id.car_mode_exit) {

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				Vector2f vec2 = new Vector2f();
				float width = UiCalculations.this
						.dimen(R.dimen.n_car_mode_exit_width);
				float height = UiCalculations.this
						.dimen(R.dimen.n_car_mode_exit_height);

				uiCalculations.fitSize(width, height, vec2);

				float topMargin = uiCalculations
						.scaledHeightDimen(R.dimen.n_car_mode_exit_top_margin);
				float rightMargin = uiCalculations
						.scaledWidthDimen(R.dimen.n_car_mode_exit_right_margin);

				put(CalculationTypes.Width, vec2.x);
				put(CalculationTypes.Height, vec2.y);
				put(CalculationTypes.TopMargin, topMargin);
				put(CalculationTypes.RightMargin, rightMargin);

			}

			@Override
			public void setupView(View view,
					UiCalculations uiCalculations) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
						.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height = getCached(CalculationTypes.Height);
				lp.topMargin = getCached(CalculationTypes.TopMargin);
				lp.rightMargin = getCached(CalculationTypes.RightMargin);
			}
		};
		exitButton.cahceCaculation(this);
		calculations.put(R.id.car_mode_exit, exitButton);


		// Play button width is half the screen width minus twice the scaled left margin, and its
		// height keeps the design proportion. Example: a 1080 px screen, scaled margin 20 and
		// design size 300x200 give 500 by 333.3.
		TypedUiCalculation play = new TypedUiCalculation(R.id.car_mode_background_play) {

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				Vector2f vec2 = new Vector2f();
				float width = UiCalculations.this
						.dimen(R.dimen.n_car_mode_overlay_play_width);
				float height = UiCalculations.this
						.dimen(R.dimen.n_car_mode_overlay_play_height);
				float leftMargin = UiCalculations.this
						.dimen(R.dimen.n_car_mode_overlay_play_left_margin);
				float proportion=height/width;
				float scaledMargin=uiCalculations.scaledWidth(leftMargin);
				float _width=uiCalculations.getScreenWidth()/2.0f-2*scaledMargin;
				vec2.x=_width;
				vec2.y=_width*proportion;

				float bottomMargin = uiCalculations
						.scaledHeightDimen(R.dimen.n_car_mode_overlay_play_bottom_margin);
				// Stored under BottomMargin: half the screen height by integer division plus the
				// scaled bottom-margin dimension, e.g. 1920 gives 960 + 40 = 1000.
				float topMargin = uiCalculations.getScreenHeight()/2+bottomMargin;

				put(CalculationTypes.BottomMargin, topMargin);
				put(CalculationTypes.LeftMargin, scaledMargin);


				put(CalculationTypes.Width, vec2.x);
				put(CalculationTypes.Height, vec2.y);

			}

			@Override
			public void setupView(View view,
					UiCalculations uiCalculations) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
						.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height = getCached(CalculationTypes.Height);
				lp.bottomMargin = getCached(CalculationTypes.BottomMargin);
				lp.leftMargin = getCached(CalculationTypes.LeftMargin);
			}
		};
		play.cahceCaculation(this);
		calculations.put(R.id.car_mode_background_play, play);

		// Same computation as the play button using the volume dimensions and a right margin.
		TypedUiCalculation vol = new TypedUiCalculation(R.id.car_mode_background_volume) {

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				Vector2f vec2 = new Vector2f();
				float width = UiCalculations.this
						.dimen(R.dimen.n_car_mode_overlay_volume_width);
				float height = UiCalculations.this
						.dimen(R.dimen.n_car_mode_overlay_volume_height);
				float rightMargin = UiCalculations.this
						.dimen(R.dimen.n_car_mode_overlay_volume_right_margin);

				float proportion=height/width;
				float scaledMargin=uiCalculations.scaledWidth(rightMargin);
				float _width=uiCalculations.getScreenWidth()/2.0f-2*scaledMargin;
				vec2.x=_width;
				vec2.y=_width*proportion;

				float bottomMargin = uiCalculations
						.scaledHeightDimen(R.dimen.n_car_mode_overlay_volume_bottom_margin);
				float topMargin = uiCalculations.getScreenHeight()/2+bottomMargin;

				put(CalculationTypes.BottomMargin, topMargin);
				put(CalculationTypes.RightMargin, scaledMargin);


				put(CalculationTypes.Width, vec2.x);
				put(CalculationTypes.Height, vec2.y);

			}

			@Override
			public void setupView(View view,
					UiCalculations uiCalculations) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
						.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height = getCached(CalculationTypes.Height);
				lp.bottomMargin = getCached(CalculationTypes.BottomMargin);
				lp.rightMargin = getCached(CalculationTypes.RightMargin);
			}
		};
		vol.cahceCaculation(this);
		calculations.put(R.id.car_mode_background_volume, vol);

		// Weather panel spans the full width minus twice the scaled margin; its top margin is half
		// the screen height plus the scaled top margin, e.g. 960 + 30 = 990 on a 1920 px screen.
		TypedUiCalculation weather = new TypedUiCalculation(R.id.car_mode_background_weather) {

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				Vector2f vec2 = new Vector2f();
				float width = UiCalculations.this
						.dimen(R.dimen.n_car_mode_overlay_weather_width);
				float height = UiCalculations.this
						.dimen(R.dimen.n_car_mode_overlay_weather_height);
				float topMargin = UiCalculations.this
                        .dimen(R.dimen.n_car_mode_overlay_weather_top_margin);
				float rightMargin = UiCalculations.this
						.dimen(R.dimen.n_car_mode_overlay_weather_right_margin);

				float proportion=height/width;
				float scaledMargin=uiCalculations.scaledWidth(rightMargin);
				float _width=uiCalculations.getScreenWidth()-2*scaledMargin;
				vec2.x=_width;
				vec2.y=_width*proportion;

				float scaledTopMargin = uiCalculations
						.scaledHeight(topMargin);
				float topMarginUnscaled = uiCalculations.getScreenHeight()/2+scaledTopMargin;

				put(CalculationTypes.TopMargin, topMarginUnscaled);
				put(CalculationTypes.LeftMargin, scaledMargin);


				put(CalculationTypes.Width, vec2.x);
				put(CalculationTypes.Height, vec2.y);

			}

			@Override
			public void setupView(View view,
								  UiCalculations uiCalculations) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
						.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height= getCached(CalculationTypes.Height);
				lp.topMargin = getCached(CalculationTypes.TopMargin);
				lp.leftMargin = getCached(CalculationTypes.LeftMargin);

			}
		};
		weather.cahceCaculation(this);
		calculations.put(R.id.car_mode_background_weather, weather);

	}
	
	/**
	 * Gigya overlay calculations
	 */
	private void calcGigyaOverlay() {
		// Logo width and height are scaled independently, so unlike fitSize results its aspect
		// ratio follows the screen's.
		TypedUiCalculation logo = new TypedUiCalculation(R.id.main_gigya_station_logo) {

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				
				float scaledWidth = UiCalculations.this
						.scaledWidthDimen(R.dimen.n_gigya_main_station_logo_width);
				float scaledHight = UiCalculations.this
						.scaledHeightDimen(R.dimen.n_gigya_main_station_logo_height);

				put(CalculationTypes.Width, scaledWidth);
				put(CalculationTypes.Height, scaledHight);

			}

			@Override
			public void setupView(View view,
					UiCalculations uiCalculations) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
						.getLayoutParams();
				lp.width = getCached(CalculationTypes.Width);
				lp.height = getCached(CalculationTypes.Height);
				view.setLayoutParams(lp);
			}
		};
		logo.cahceCaculation(this);
		calculations.put(R.id.main_gigya_station_logo, logo);
		
		TypedUiCalculation layoutText = new TypedUiCalculation(R.id.main_gigya_overlay_text_title) {

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				
				float margin = UiCalculations.this
                        .scaledWidthDimen(R.dimen.n_gigya_overlay_padding);

				put(CalculationTypes.LeftMargin, margin);

			}

			@Override
			public void setupView(View view,
					UiCalculations uiCalculations) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
						.getLayoutParams();

				// One cached value sets both side margins, so the title is inset equally on each
				// side.
				lp.leftMargin = lp.rightMargin = getCached(CalculationTypes.LeftMargin);
				view.setLayoutParams(lp);
			}
		};
		layoutText.cahceCaculation(this);
		calculations.put(R.id.main_gigya_overlay_text_title, layoutText);
	}
	
	/**
	 * Traffic item calculations
	 */
	private void calcTraffic() {
		// Traffic row: full screen width and a height scaled by the height ratio.
		TypedUiCalculation layout = new TypedUiCalculation(R.id.traffic_item_root) {

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				
				float height = UiCalculations.this.dimen(R.dimen.n_trafic_item_height);
				height = UiCalculations.this
						.scaledHeight(height);
				float width = UiCalculations.this.getScreenWidth();

				put(CalculationTypes.Width, width);
				put(CalculationTypes.Height, height);

			}

			@Override
			public void setupView(View view, UiCalculations uiCalculations) {
				// Replaces the view's params with new AbsListView.LayoutParams carrying the cached
				// width and WRAP_CONTENT height.
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams((int)getCached(CalculationTypes.Width),ViewGroup.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(lp);
			}
		};
		layout.cahceCaculation(this);
		calculations.put(R.id.traffic_item_root, layout);
		// Square icons sized with fitSize, which keeps equal sides equal.
		TypedUiCalculation condition = new TypedUiCalculation(R.id.traffic_image_condition) {

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				Vector2f vec2=new Vector2f();
				float size = UiCalculations.this.dimen(R.dimen.n_trafic_road_condition_size);
				uiCalculations.fitSize(size, size, vec2);
			
				put(CalculationTypes.Width, vec2.x);
				put(CalculationTypes.Height, vec2.y);

			}

			@Override
			public void setupView(View view, UiCalculations uiCalculations) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.width = (int) getCached(CalculationTypes.Width);
				lp.height = (int) getCached(CalculationTypes.Height);
			}
		};
		condition.cahceCaculation(this);
		calculations.put(R.id.traffic_image_condition, condition);
		
		TypedUiCalculation road = new TypedUiCalculation(R.id.traffic_road_icon) {

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				Vector2f vec2=new Vector2f();
				float size = UiCalculations.this.dimen(R.dimen.n_trafic_road_icon_size);
				uiCalculations.fitSize(size, size, vec2);
				put(CalculationTypes.Width, vec2.x);
				put(CalculationTypes.Height, vec2.y);

			}

			@Override
			public void setupView(View view, UiCalculations uiCalculations) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.width = (int) getCached(CalculationTypes.Width);
				lp.height = (int) getCached(CalculationTypes.Height);
			}
		};
		road.cahceCaculation(this);
		calculations.put(R.id.traffic_road_icon, road);
		
		// Player area fitted with fitSize from its design width and height.
		TypedUiCalculation player = new TypedUiCalculation(R.id.traffic_player_layout) {

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				Vector2f vec2=new Vector2f();
				float width = UiCalculations.this.dimen(R.dimen.n_trafic_player_width);
				float height = UiCalculations.this.dimen(R.dimen.n_trafic_player_height);
				uiCalculations.fitSize(width, height, vec2);
				put(CalculationTypes.Width, vec2.x);
				put(CalculationTypes.Height, vec2.y);

			}

			@Override
			public void setupView(View view, UiCalculations uiCalculations) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.width = (int) getCached(CalculationTypes.Width);
				lp.height = (int) getCached(CalculationTypes.Height);
			}
		};
		player.cahceCaculation(this);
		calculations.put(R.id.traffic_player_layout, player);
	}
	
	/**
	 * line separators for testing version
	 */
	private void calcTestingUtils(){
		// Full-width separator whose thickness scales with the screen height.
		TypedUiCalculation line = new TypedUiCalculation(R.id.block_view_testing_line_id) {

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {

				float height = UiCalculations.this
						.dimen(R.dimen.n_vertical_ui_testing_line_height);
				height = UiCalculations.this
						.scaledHeight(height);
				float width = UiCalculations.this.getScreenWidth();


				put(CalculationTypes.Width, width);
				put(CalculationTypes.Height, height);

			}

			@Override
			public void setupView(View view,
					UiCalculations uiCalculations) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.width = (int) getCached(CalculationTypes.Width);
				lp.height = (int) getCached(CalculationTypes.Height);
			}
		};
		line.cahceCaculation(this);
		calculations.put(R.id.block_view_testing_line_id, line);
		
	}

	/**
	 * Caching happens before the entry is stored, so inside cahceCaculation an entry can read
	 * earlier entries through get but not itself. A second calculation with the same resource id
	 * replaces the first, since SparseArray.put overwrites.
	 */
	public void addCalculation(UiCalculation calculation) {
		calculation.cahceCaculation(this);
		calculations.put(calculation.getResourceId(), calculation);
	}

    private void addVerticalCellsCalculations(CustomFont font) {
        this.addCalculation(new VerticalUiCellCalculation(R.id.n_vertical_cell_id, font));


    }

	/**
	 * Podcast, download and RSS list rows. The text entries read the row heights and the podcast
	 * title values through get, so they must stay after those registrations.
	 */
	private void calcPodcastsAndEpisodes(final CustomFont font){
		this.addCalculation(new OneDirectionCalculation(R.id.podcasts_list_item, R.dimen.n_podcasts_list_item_height, CalculationTypes.Height));
		this.addCalculation(new OneDirectionCalculation(R.id.downloads_list_item, R.dimen.n_downloads_list_item_height, CalculationTypes.Height));
		this.addCalculation(new OneDirectionCalculation(R.id.rss_list_item, R.dimen.n_rss_list_item_height, CalculationTypes.Height));
		
		// Square images: the same dimension is passed for both sides.
		this.addCalculation(new SimpleSizeUiCalculation(R.id.rss_imageview,R.dimen.n_rss_list_item_image_size, R.dimen.n_rss_list_item_image_size));
		this.addCalculation(new SimpleSizeUiCalculation(R.id.podcast_imageview,R.dimen.n_podcasts_list_item_image_size, R.dimen.n_podcasts_list_item_image_size));
		this.addCalculation(new SimpleSizeUiCalculation(R.id.podcast_episode_imageview,R.dimen.n_podcasts_edpisodes_image_size, R.dimen.n_podcasts_edpisodes_image_size));
		
		this.addCalculation(new TypedUiCalculation(R.id.podcast_title_textview){
			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				float margin = uiCalculations.scaledHeightDimen(R.dimen.n_podcasts_list_item_text_margin);
				// Twice the line spacing of small text measured with the font's typeface and its
				// scale factor.
				float height = uiCalculations.getHeightForTextForRes(R.dimen.small_text_size, font.getTypeface(), font.getScale()) * 2f;
				put(CalculationTypes.Height, height);
				put(CalculationTypes.TopMargin, margin);
			}

			@Override
			public void setupView(View view, UiCalculations uiCalculations) {
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				lp.topMargin = (int) getCached(CalculationTypes.TopMargin);
                // The view itself is set to WRAP_CONTENT; the cached height is read by the
                // description and RSS entries below.
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				view.setLayoutParams(lp);
			}
		});
		this.addCalculation(new TypedUiCalculation(R.id.podcast_desc_textview){
			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				float parent = uiCalculations.get(R.id.podcasts_list_item, CalculationTypes.Height);
				float title = uiCalculations.get(R.id.podcast_title_textview, CalculationTypes.Height);
				float margin = uiCalculations.get(R.id.podcast_title_textview, CalculationTypes.TopMargin);
				// Example: row 200, title 60 and margin 20 give 200 - 60 - 20 - 10 = 110.
				float height = parent - title  - margin - margin / 2f;
				put(CalculationTypes.Height, height);
			}

			@Override
			public void setupView(View view, UiCalculations uiCalculations) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.height = (int) getCached(CalculationTypes.Height);
				view.setLayoutParams(lp);
			}
			
		});

		this.addCalculation(new TypedUiCalculation(R.id.downlads_desc_textview){
			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				float parent = uiCalculations.get(R.id.downloads_list_item, CalculationTypes.Height);
				float title = uiCalculations.get(R.id.podcast_title_textview, CalculationTypes.Height);
				float margin = uiCalculations.get(R.id.podcast_title_textview, CalculationTypes.TopMargin);
				// Subtracts one and a half titles and one and a half margins from the download row
				// height: with the same inputs 200 - 60 - 30 - 20 - 10 = 80.
				float height = parent - title - title / 2f - margin - margin / 2f;
				put(CalculationTypes.Height, height);
			}

			@Override
			public void setupView(View view, UiCalculations uiCalculations) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.height = (int) getCached(CalculationTypes.Height);
				view.setLayoutParams(lp);
			}

		});

		this.addCalculation(new TypedUiCalculation(R.id.rss_title_textview){
			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				float parent = uiCalculations.get(R.id.rss_list_item, CalculationTypes.Height);
				float margin = uiCalculations.get(R.id.podcast_title_textview, CalculationTypes.TopMargin) / 2f;
				// Row height minus half the podcast title margin, e.g. 200 - 10 = 190.
				float height = parent - margin;
				put(CalculationTypes.Height, height);
			}

			@Override
			public void setupView(View view, UiCalculations uiCalculations) {
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				lp.height = (int) getCached(CalculationTypes.Height);
				view.setLayoutParams(lp);
			}
			
		});

		
		this.addCalculation(new TypedUiCalculation(R.id.podcast_episode_text_layout){
			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				
				float height = uiCalculations.scaledHeightDimen(R.dimen.n_podcasts_episode_list_item_height);
				float margin = uiCalculations.scaledHeightDimen(R.dimen.n_podcasts_episode_list_item_margin);

				put(CalculationTypes.Height, height);
				put(CalculationTypes.TopMargin, margin);

			}

			@Override
			public void setupView(View view, UiCalculations uiCalculations) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

				lp.height = (int) getCached(CalculationTypes.Height);

				lp.topMargin = (int) getCached(CalculationTypes.TopMargin);
				// The cached top-margin value is applied to both the top and bottom margins.
				lp.bottomMargin = (int) getCached(CalculationTypes.TopMargin);

				view.setLayoutParams(lp);
			}

		});
		
		// Square image with both sides scaled by the width ratio.
		this.addCalculation(new TypedUiCalculation(R.id.episode_imageview){
			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				
				float size = uiCalculations.scaledWidthDimen(R.dimen.n_podcasts_image_size);

				put(CalculationTypes.Width, size);
				put(CalculationTypes.Height, size);

			}

			@Override
			public void setupView(View view, UiCalculations uiCalculations) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

				lp.width = (int) getCached(CalculationTypes.Width);
				lp.height = (int) getCached(CalculationTypes.Height);
				view.setLayoutParams(lp);
			}

		});

	}
	

	/**
	 * Main player entries; most wrap a single scaled dimension, and the controls layout near the
	 * end reads three of them back through get.
	 */
	private void addMainPlayerCalculations(){
		this.addCalculation(new TypedUiCalculation(R.id.ui_main_player_height){

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				final float scaledHeight = uiCalculations.scaledHeightDimen(R.dimen.main_player_height);
				put(CalculationTypes.Height, scaledHeight);
				put(CalculationTypes.Width, UiCalculations.this.getScreenWidth());
				// Top margin puts the player's bottom edge at the screen's bottom, e.g. 1920 - 300
				// = 1620; it uses the full screen height, not rootLayoutHeight.
				put(CalculationTypes.TopMargin, uiCalculations.getScreenHeight()-scaledHeight);
			}
			
			@Override
			public void setupView(View view, UiCalculations uiCalculations) {

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

				layoutParams.width = getCached(CalculationTypes.Width);
				layoutParams.height = getCached(CalculationTypes.Height);

				layoutParams.topMargin = getCached(CalculationTypes.TopMargin);

			}
			
		});
       this.addCalculation(new OneDirectionCalculation(R.id.ui_podcast_player_height,R.dimen.main_player_height,CalculationTypes.Height));
		this.addCalculation(new OneDirectionCalculation(R.id.ui_main_player_play_controls_height,R.dimen.main_player_play_controls_height,CalculationTypes.Height));
		this.addCalculation(new OneDirectionCalculation(R.id.ui_main_player_text_control_height,R.dimen.main_player_text_controls_height,CalculationTypes.Height));
		this.addCalculation(new OneDirectionCalculation(R.id.ui_main_player_play_controls_top_margin,R.dimen.main_player_play_controls_top_margin,CalculationTypes.Height));
		this.addCalculation(new OneDirectionCalculation(R.id.ui_main_player_play_controls_bottom_margin,R.dimen.main_player_play_controls_bottom_margin,CalculationTypes.Height));
		this.addCalculation(new OneDirectionCalculation(R.id.ui_main_player_seek_bar_height,R.dimen.main_player_seek_bar_height,CalculationTypes.Height));
		this.addCalculation(new SimpleScaledCalculation(R.id.ui_main_player_button_layout_width,R.dimen.main_player_play_button_height,R.dimen.main_player_play_button_height,this));
		this.addCalculation(new SimpleScaledCalculation(R.id.ui_main_player_button_size,R.dimen.main_player_button_size,R.dimen.main_player_button_size,this));
        this.addCalculation(new SimpleScaledCalculation(R.id.ui_main_player_button_layout_width_larger,R.dimen.main_player_play_button_height_larger,R.dimen.main_player_play_button_height_larger,this));
        this.addCalculation(new SimpleScaledCalculation(R.id.ui_main_player_button_size_larger,R.dimen.main_player_button_size_larger,R.dimen.main_player_button_size_larger,this));
        this.addCalculation(new SimpleScaledCalculation(R.id.ui_main_player_button_layout_width_little_bit_larger,
                R.dimen.main_player_play_button_height_little_bit_larger,
                R.dimen.main_player_play_button_height_little_bit_larger,this));
        this.addCalculation(new SimpleScaledCalculation(R.id.ui_main_player_button_size_little_bit_larger,
                R.dimen.main_player_button_size_little_bit_larger,
                R.dimen.main_player_button_size_little_bit_larger,this));
        this.addCalculation(new OneDirectionCalculation(R.id.player_progress_bar,R.dimen.main_player_seek_bar_height,CalculationTypes.Height));
		this.addCalculation(new OneDirectionCalculation(R.id.player_audio_record_progress_bar,R.dimen.main_player_small_seek_bar_height,CalculationTypes.Height));
        this.addCalculation(new SimpleScaledCalculation(R.id.ui_podcast_player_skip_button,R.dimen.podcast_player_skip_button_height,R.dimen.podcast_player_skip_button_width,this));
		// These margin entries cache a scaled width and apply it as a left or right margin in
		// setupView; the params cast requires a RelativeLayout parent.
		this.addCalculation(new OneDirectionCalculation(R.id.ui_main_player_button_left_margin,R.dimen.main_player_buttons_distance,CalculationTypes.Width){
			@Override
			public void setupView(View view, UiCalculations uiCalculations) {

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.leftMargin = getCached(CalculationTypes.Width);

			}
		});
		this.addCalculation(new OneDirectionCalculation(R.id.ui_main_player_button_right_margin,R.dimen.main_player_buttons_distance,CalculationTypes.Width){
			@Override
			public void setupView(View view, UiCalculations uiCalculations) {

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.rightMargin = getCached(CalculationTypes.Width);

			}
		});
		
		this.addCalculation(new OneDirectionCalculation(R.id.ui_main_player_most_left_button,R.dimen.main_player_buttons_sides_distance,CalculationTypes.Width){
			@Override
			public void setupView(View view, UiCalculations uiCalculations) {

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.leftMargin = getCached(CalculationTypes.Width);

			}
		});
		this.addCalculation(new OneDirectionCalculation(R.id.ui_main_player_most_right_button,R.dimen.main_player_buttons_sides_distance,CalculationTypes.Width){
			@Override
			public void setupView(View view, UiCalculations uiCalculations) {

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.rightMargin = getCached(CalculationTypes.Width);

			}
		});
		this.addCalculation(new SimpleScaledCalculation(R.id.player_play_button_layout,R.dimen.main_player_play_button_height,R.dimen.main_player_play_button_width,this));
		this.addCalculation(new SimpleScaledCalculation(R.id.player_next_button_layout,R.dimen.main_player_play_button_height,R.dimen.main_player_next_previous_button_width,this));
		// Applies the same scaled width as both left and right margin.
		this.addCalculation(new OneDirectionCalculation(R.id.ui_podcast_next_margin,R.dimen.main_player_next_margin,CalculationTypes.Width){
			@Override
			public void setupView(View view, UiCalculations uiCalculations) {

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.leftMargin = getCached(CalculationTypes.Width);
				layoutParams.rightMargin = getCached(CalculationTypes.Width);
			}
		});
        this.addCalculation(new OneDirectionCalculation(R.id.ui_podcast_prev_margin,R.dimen.main_player_prev_margin,CalculationTypes.Width){
            @Override
            public void setupView(View view, UiCalculations uiCalculations) {

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.leftMargin = getCached(CalculationTypes.Width);
                layoutParams.rightMargin = getCached(CalculationTypes.Width);
            }
        });
		// Copies values cached by earlier entries, so the play-controls height, top-margin and
		// bottom-margin entries must already be registered; a missing one would contribute -1.
		this.addCalculation(new TypedUiCalculation(R.id.player_play_controls_layout){

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				put(CalculationTypes.Height, uiCalculations.get(R.id.ui_main_player_play_controls_height,CalculationTypes.Height));
				put(CalculationTypes.Width, UiCalculations.this.getScreenWidth());
				put(CalculationTypes.TopMargin, uiCalculations.get(R.id.ui_main_player_play_controls_top_margin,CalculationTypes.Height));
				put(CalculationTypes.BottomMargin, uiCalculations.get(R.id.ui_main_player_play_controls_bottom_margin,CalculationTypes.Height));

			}
			
			@Override
			public void setupView(View view, UiCalculations uiCalculations) {

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

                layoutParams.width = (int) this.getCached(CalculationTypes.Width);
                layoutParams.height = getCached(CalculationTypes.Height);
                layoutParams.setMargins(0, getCached(CalculationTypes.TopMargin), 0, getCached(CalculationTypes.BottomMargin));

			}
			
		});
		
		this.addCalculation(new TypedUiCalculation(R.id.player_text_layout){

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				put(CalculationTypes.Height, uiCalculations.scaledHeightDimen(R.dimen.main_player_text_layout_height));
				put(CalculationTypes.Width, uiCalculations.scaledWidthDimen(R.dimen.main_player_text_layout_width));
				put(CalculationTypes.TopMargin, uiCalculations.scaledHeightDimen(R.dimen.main_player_text_layout_top_margin));

			}
			
			@Override
			public void setupView(View view, UiCalculations uiCalculations) {


				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

				layoutParams.width = getCached(CalculationTypes.Width);
				layoutParams.height = getCached(CalculationTypes.Height);

				layoutParams.topMargin = getCached(CalculationTypes.TopMargin);

			}
			
		});
		this.addCalculation(new TypedUiCalculation(R.id.player_title_text_view){

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				put(CalculationTypes.Height, uiCalculations.scaledHeightDimen(R.dimen.main_player_text_title_height));

			}
			
			@Override
			public void setupView(View view, UiCalculations uiCalculations) {


				((RelativeLayout.LayoutParams) view.getLayoutParams()).height = getCached(CalculationTypes.Height);
				// Font size is recomputed at each setup from a height-scaled dimension and applied
				// in pixels, so no further sp scaling happens.
				int textSize= (int) uiCalculations.scaledHeightDimen(R.dimen.main_player_text_title_font_size);
                // The TextView check comes first, so the AutoScrollingTextView branch is used only
                // for views that are not TextViews.
                if (view instanceof  TextView) {
                    ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                } else if (view instanceof  AutoScrollingTextView)
                    ((AutoScrollingTextView) view).setTextSize(textSize);


            }
			
		});
		this.addCalculation(new TypedUiCalculation(R.id.player_subtitle_text_view){

			@Override
			public void cahceCaculation(UiCalculations uiCalculations) {
				put(CalculationTypes.Height, uiCalculations.scaledHeightDimen(R.dimen.main_player_text_subtitle_height));
				put(CalculationTypes.TopMargin, uiCalculations.scaledHeightDimen(R.dimen.main_player_text_subtitle_top_margin));
			}
			
			@Override
			public void setupView(View view, UiCalculations uiCalculations) {


				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.height = getCached(CalculationTypes.Height);
				layoutParams.topMargin = getCached(CalculationTypes.TopMargin);

				int textSize= (int) uiCalculations.scaledHeightDimen(R.dimen.main_player_text_subtitle_font_size);
                if (view instanceof  TextView) {
                    ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                } else if (view instanceof  AutoScrollingTextView)
                    ((AutoScrollingTextView) view).setTextSize(textSize);

            }
			
		});

		// Registered like the others, but its ad-dependent values are filled by
		// cache(uiCalculations, pageMaster).
		this.addCalculation(new MainPlayerAdsCalculation(R.id.admarvel_view_layout_background));
		
		this.addCalculation(new OneDirectionCalculation(R.id.ui_podcast_seek_controls_height,R.dimen.main_player_button_layout_width,CalculationTypes.Height));


        this.addCalculation(new SimpleSizeUiCalculation(R.id.ui_top_bar_controls_size, R.dimen.p_new_top_bar_button_size,R.dimen.p_new_top_bar_button_size));
        this.addCalculation(new SimpleSizeUiCalculation(R.id.ui_top_bar_menu_control_size, R.dimen.p_new_top_bar_menu_control_size,R.dimen.p_new_top_bar_menu_control_size));
	}

	/**
	 * Integer division happens before the float multiply, so 1920 and 1930 both give 128.
	 */
	public int getMinimalHeightForLargeImagesFromAtlas(){
		return (int) (getScreenHeight()/15*1.0f);
	}
	/**
	 * Returns initialWidth * oldWidth / newWidth, e.g. 100 with old 720 and new 1080 gives about
	 * 66.7; a newWidth of 0 yields Infinity.
	 */
	public static float getScaledWidth(float initialWidth,float oldWidth,float newWidth){
		float ratio = newWidth / oldWidth;
		float newValue= initialWidth / ratio;
		return newValue;
	}
	/**
	 * Writes one value into RelativeLayout params for the given type and reapplies them; the cast
	 * throws for views whose params are of another class.
	 */
	public static void forRelativeLayoutSet(View view,int value, CalculationTypes type){
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) view.getLayoutParams();
		switch (type) {
		case Height:
			params.height = value;
			break;
		case TopMargin:
			params.topMargin = value;
			break;
		case BottomMargin:
			params.bottomMargin = value;
			break;
		case Width:
			params.width = value;
			break;
		case LeftMargin:
			params.leftMargin = value;
			break;
		case RightMargin:
			params.rightMargin = value;
			break;
		default:
			break;
		}
		view.setLayoutParams(params);
	}
	/**
	 * Only these three caches are reset; carouselImageSize keeps its first computed value.
	 */
	public void clearImageSizes() {
		largeImageSize = 0;
		mediumImageSize = 0;
		menuImageSize = 0;
	}
	
	/**
	 * Computed once from the display width in pixels, then capped: a 1440 px display gives 533,
	 * which is capped to 400.
	 */
	public static int getCarouselLargeImagesSize(Context context){
		if(carouselImageSize==0){
			int size=(int) (context.getResources().getDisplayMetrics().widthPixels * CAROUSEL_MINIMIZED_IMAGE_FACTOR);
			if(size>MAX_CAROUSEL_IMAGE_SIZE){
				carouselImageSize=MAX_CAROUSEL_IMAGE_SIZE;
			}else{
				carouselImageSize=size;
			}
		}
		return carouselImageSize;
	}
	
	/**
	 * Lazily computed and capped at MAX_LARGE_IMAGE_SIZE: with the minimized half factor a 1440 px
	 * display gives 720, capped to 550, while 1080 gives 540.
	 */
	public static int getLargeImagesSize(Context context) {
		if (largeImageSize == 0) {
			if(minimizeMenory){
				int size=(int) (context.getResources().getDisplayMetrics().widthPixels * LARGE_MINIMIZED_IMAGE_FACTOR);
				if(size>MAX_LARGE_IMAGE_SIZE){
					largeImageSize=MAX_LARGE_IMAGE_SIZE;
				}else{
					largeImageSize=size;
				}
			}else{
				int size=(int) (context.getResources().getDisplayMetrics().widthPixels * LARGE_IMAGE_FACTOR);
				if(size>MAX_LARGE_IMAGE_SIZE){
					largeImageSize=MAX_LARGE_IMAGE_SIZE;
				}else{
					largeImageSize=size;
				}							
			}
		}
		return largeImageSize;
	}

	/**
	 * Same pattern capped at 300: a 1080 px display gives 270 with the minimized quarter factor.
	 */
	public static int getMediumImagesSize(Context context) {
		if (mediumImageSize == 0) {
			if(minimizeMenory){
				int size=(int) (context.getResources().getDisplayMetrics().widthPixels  * MEDIUM_MINIMIZED_IMAGE_FACTOR);
				if(size > MAX_MEDIUM_IMAGE_SIZE){
					mediumImageSize = MAX_MEDIUM_IMAGE_SIZE;
				}else{				
					mediumImageSize = size;
				}
			}else{
				int size = (int) (context.getResources().getDisplayMetrics().widthPixels * MEDIUM_IMAGE_FACTOR);
				if(size > MAX_MEDIUM_IMAGE_SIZE){
					mediumImageSize = MAX_MEDIUM_IMAGE_SIZE;
				}else{
					mediumImageSize = size;
				}
			}
		}
		return mediumImageSize;
	}

	/**
	 * Same pattern capped at 250: a 1080 px display gives 216 with the minimized fifth factor;
	 * Initialize does not call this, so it is computed on the first call after a reset.
	 */
	public static int getMenuImagesSize(Context context) {
		if (menuImageSize == 0) {
			if(minimizeMenory){
				int size=(int) (context.getResources().getDisplayMetrics().widthPixels  * MENU_MINIMIZED_IMAGE_FACTOR);
				if(size > MAX_MENU_IMAGE_SIZE){
					menuImageSize = MAX_MENU_IMAGE_SIZE;
				}else{
					menuImageSize = size;
				}
			}else{
				int size = (int) (context.getResources().getDisplayMetrics().widthPixels * MENU_IMAGE_FACTOR);
				if(size > MAX_MENU_IMAGE_SIZE){
					menuImageSize = MAX_MENU_IMAGE_SIZE;
				}else{
					menuImageSize = size;
				}
			}
		}
		return menuImageSize;
	}

	/**
	 * Lets dimension lookups be replaced through setDimenProvider; dimen returns a float pixel
	 * value and dimenInPixels an int.
	 */
	public interface DimenProvider{
		float dimen(int id);
		int dimenInPixels(int id);
	}
		
	/**
	 * Inner class bound to the enclosing instance, so it reads whichever Resources Initialize last
	 * stored in res.
	 */
	public class DefaultDimenProvider implements DimenProvider{

		@Override
		public float dimen(int id) {
			// Returns the dimension converted to pixels as an unrounded float.
			return res.getDimension(id);
		}

		@Override
		public int dimenInPixels(int id) {
			// Returns whole pixels; Android rounds the value and keeps any non-zero dimension at
			// least one pixel.
			return res.getDimensionPixelSize(id);
		}
		
	}

	/**
	 * Ad container sized from the served ad's aspect ratio; cache must be called with the page
	 * data before setupView reads the values.
	 */
	public static class MainPlayerAdsCalculation extends TypedUiCalculation{
		/**
		 * Set after the first cache call even when pageMaster was null, so only the first call
		 * decides the values.
		 */
		private boolean cached=false;

		public MainPlayerAdsCalculation(int id) {
			super(id);
		}

		public void cache(UiCalculations uiCalculations,PageMaster pageMaster){
			if(!cached){

				// Scaled player height, stored as the ad container's bottom margin.
				int controlsHeight =(int)uiCalculations.scaledHeightDimen(R.dimen.p_new_player_height);

				if(pageMaster!=null) {
					try{
						// Ad width over height as a float ratio; the height is screen width
						// divided by it, e.g. 320x50 gives 6.4 and a 1080 px screen then gives
						// 168.
						float r=(float)Integer.parseInt(pageMaster.getAdWidth())/Integer.parseInt(pageMaster.getAdHeight());
						int height=(int) (uiCalculations.getScreenWidth()/r);
						put(CalculationTypes.Width,uiCalculations.getScreenWidth());
						put(CalculationTypes.Height,height);
						put(CalculationTypes.BottomMargin,controlsHeight);
					}catch(Exception e){
						put(CalculationTypes.Width,uiCalculations.getScreenWidth());
						put(CalculationTypes.Height,-2f);
						put(CalculationTypes.BottomMargin,controlsHeight);
					}

				}

				cached=true;
			}

		}
		
		/**
		 * Applies whatever cache stored; call cache before this.
		 */
		@Override
		public void setupView(View view, UiCalculations uiCalculations) {
			int width=(int)getCached(CalculationTypes.Width);
			int height=(int)getCached(CalculationTypes.Height);
			RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)view.getLayoutParams();
			lp.height=height;
			lp.width=width;
			lp.bottomMargin=(int)getCached(CalculationTypes.BottomMargin);
			view.setLayoutParams(lp);
		}


		/**
		 * Expects an Integer first argument, which becomes the view height with the width set to
		 * MATCH_PARENT; empty or non-Integer arguments leave the view unchanged.
		 */
		@Override
		public void setupViewWithParams(View view, UiCalculations uiCalculations, Object... params) {
			if(params.length<1||!(params[0] instanceof Integer))
				return;
			int bottomMargin=(Integer) params[0];
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.height=bottomMargin;
			lp.width= ViewGroup.LayoutParams.MATCH_PARENT;
			view.setLayoutParams(lp);
		}
	}
	
}
