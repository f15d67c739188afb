/*
 * Carries the settings of one page layout entry as raw strings and numbers, plus two values
 * derived from them: the style as an Integer array and the alignment as a small int code. Both
 * derived values are filled by parseProperties. getParsedLayoutStyle calls it lazily, the first
 * time the array is null and layoutStyle is non-empty. getParsedLayoutAlign never starts parsing,
 * so it reports 0 until one of those calls has run. Changing layoutStyle or layoutAlign after
 * parsing leaves the cached results as they were until parseProperties runs again.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class PageMasterItem implements Serializable {

	private static final long serialVersionUID = 5085096817409845031L;
	private String layoutStyle;
	private String layoutContent;
	private String layoutTitleImageMd5;
	private String layoutContentType;
	private String layoutTitle;
	private String layoutNxtScrnTitle;
	private String layoutTitleImageUrl;
	private String layoutSrcUrl;
	private BaseModel.AnalyticsEventSupport eventName = new BaseModel.AnalyticsEventSupport();
	private boolean layoutPauseRadio;
	/**
	 * Null means not parsed yet; an empty array means parsing ran and found no usable style. Only
	 * the null case makes getParsedLayoutStyle parse again.
	 */
	private Integer[] parsedLayoutStyle = null;
	private int layoutItemMaxWidth;
	private int layoutItemMaxHeight;
	private int layoutPoll;
	private int layoutPauseDuration;
	
	private String layoutMoreUrl;
	private String layoutPollUrl;
	private String layoutMoreDest;
	/**
	 * Both lists start empty, but their setters store whatever reference they are given, including
	 * null.
	 */
	private ArrayList<String> layoutPollUrls = new ArrayList<String>();
	private ArrayList<String> layoutMoreUrls = new ArrayList<String>();
	
	private String layoutAlign;
	/**
	 * Code derived from layoutAlign by parseProperties: 0 for empty or unrecognised text, 1 left,
	 * 2 center, 3 right.
	 */
	private int parsedLayoutAlign;
	
	public static final byte LAYOUT_DISPLAY_TEXT_DO_NOT_DISPLAY = 0;
	public static final byte LAYOUT_DISPLAY_TEXT_DISPLAY = 1;
	public static final byte LAYOUT_DISPLAY_TEXT_DEFAULT = LAYOUT_DISPLAY_TEXT_DISPLAY;
	/**
	 * Starts as LAYOUT_DISPLAY_TEXT_DISPLAY (1) unless the setter changes it.
	 */
	private byte layoutDisplayText = LAYOUT_DISPLAY_TEXT_DEFAULT;
	
	private int layoutScrollTime;
	
	private boolean layoutDisplayCaption;
	
	private boolean layoutShare;
	
	public String getLayoutNxtScrnTitle() {
		return layoutNxtScrnTitle;
	}
	public void setLayoutNxtScrnTitle(String layoutNxtScrnTitle) {
		this.layoutNxtScrnTitle = layoutNxtScrnTitle;
	}
	public String getLayoutSrcUrl() {
		return layoutSrcUrl;
	}
	public void setLayoutSrcUrl(String layoutSrcUrl) {
		this.layoutSrcUrl = layoutSrcUrl;
	}
	public String getLayoutTitle() {
		return layoutTitle;
	}
	public void setLayoutTitle(String layoutTitle) {
		this.layoutTitle = layoutTitle;
	}
	public String getLayoutTitleImageUrl() {
		return layoutTitleImageUrl;
	}
	public void setLayoutTitleImageUrl(String layoutTitleImageUrl) {
		this.layoutTitleImageUrl = layoutTitleImageUrl;
	}
	public BaseModel.AnalyticsEventSupport getEventName() {
		return eventName;
	}
	public String getLayoutTitleImageMd5() {
		return layoutTitleImageMd5;
	}
	public void setLayoutTitleImageMd5(String layoutTitleImageMd5) {
		this.layoutTitleImageMd5 = layoutTitleImageMd5;
	}
	public String getLayoutStyle() {
		return layoutStyle;
	}
	public void setLayoutStyle(String layoutStyle) {
		this.layoutStyle = layoutStyle;
	}
	public String getLayoutContent() {
		return layoutContent;
	}
	public void setLayoutContent(String layoutContent) {
		this.layoutContent = layoutContent;
	}
	public String getLayoutContentType() {
		return layoutContentType;
	}
	public void setLayoutContentType(String layoutContentType) {
		this.layoutContentType = layoutContentType;
	}
	public boolean isLayoutPauseRadio() {
		return layoutPauseRadio;
	}
	public void setLayoutPauseRadio(boolean layoutPauseRadio) {
		this.layoutPauseRadio = layoutPauseRadio;
	}
	public int getLayoutItemMaxWidth() {
		return layoutItemMaxWidth;
	}
	public void setLayoutItemMaxWidth(int layoutItemMaxWidth) {
		this.layoutItemMaxWidth = layoutItemMaxWidth;
	}
	public int getLayoutItemMaxHeight() {
		return layoutItemMaxHeight;
	}
	public void setLayoutItemMaxHeight(int layoutItemMaxHeight) {
		this.layoutItemMaxHeight = layoutItemMaxHeight;
	}
	public int getLayoutPoll() {
		return layoutPoll;
	}
	public void setLayoutPoll(int layoutPoll) {
		this.layoutPoll = layoutPoll;
	}
	
	
	
	public ArrayList<String> getLayoutMoreUrls() {
		return layoutMoreUrls;
	}
	public void setLayoutMoreUrls(ArrayList<String> layoutMoreUrls) {
		this.layoutMoreUrls = layoutMoreUrls;
	}

	public void setLayoutShare(boolean layoutShare) {
		this.layoutShare = layoutShare;
	}
	public boolean isLayoutShare() {
		return layoutShare;
	}
	/**
	 * Returns the single layoutMoreUrl field, the same value as getLayoutMoreUrl, not an entry of
	 * layoutMoreUrls.
	 */
	public String getAnyLayoutMoreUrl(){
		return layoutMoreUrl;
	}
	
	public int getLayoutPauseDuration() {
		return layoutPauseDuration;
	}
	public void setLayoutPauseDuration(int layoutPauseDuration) {
		this.layoutPauseDuration = layoutPauseDuration;
	}
	public String getLayoutPollUrl() {
		return layoutPollUrl;
	}
	public void setLayoutPollUrl(String layoutPollUrl) {
		this.layoutPollUrl = layoutPollUrl;
	}	
	public ArrayList<String> getLayoutPollUrls() {
		return layoutPollUrls;
	}
	public void setLayoutPollUrls(ArrayList<String> layoutPollUrls) {
		this.layoutPollUrls = layoutPollUrls;
	}
	/**
	 * When layoutStyle is null or empty and nothing has been parsed, this returns null rather than
	 * an empty array. Passing null to setParsedLayoutStyle makes the next call parse again.
	 */
	public Integer[] getParsedLayoutStyle() {
		if (parsedLayoutStyle == null && !TextUtils.isEmpty(this.layoutStyle)){
			parseProperties();
		}
		return parsedLayoutStyle;
	}
	public void setParsedLayoutStyle(Integer[] parsedLayoutStyle) {
		this.parsedLayoutStyle = parsedLayoutStyle;
	}
	public String getLayoutMoreDest() {
		return layoutMoreDest;
	}
	public void setLayoutMoreDest(String layoutMoreDest) {
		this.layoutMoreDest = layoutMoreDest;
	}
	public String getLayoutMoreUrl() {
		return layoutMoreUrl;
	}
	public void setLayoutMoreUrl(String layoutMoreUrl) {
		this.layoutMoreUrl = layoutMoreUrl;
	}
	
	
	
	public String getLayoutAlign() {
		return layoutAlign;
	}
	
	public void setLayoutAlign(String layoutAlign) {
		this.layoutAlign = layoutAlign;
	}
	
	/**
	 * Holds 0 until parseProperties has run at least once.
	 */
	public int getParsedLayoutAlign() {
		return parsedLayoutAlign;
	}
	
	public byte getLayoutDisplayText() {
		return layoutDisplayText;
	}
	public void setLayoutDisplayText(byte layoutDisplayText) {
		this.layoutDisplayText = layoutDisplayText;
	}
	
	public int getLayoutScrollTime() {
		return layoutScrollTime;
	}
	
	public void setLayoutScrollTime(int layoutScrollTime) {
		this.layoutScrollTime = layoutScrollTime;
	}
	
	public boolean isLayoutDisplayCaption() {
		return layoutDisplayCaption;
	}
	
	public void setLayoutDisplayCaption(boolean layoutDisplayCaption) {
		this.layoutDisplayCaption = layoutDisplayCaption;
	}
	
	
	/**
	 * Splits layoutStyle on "-" and parses each piece as an int, so "2-1-3" gives [2, 1, 3]. Any
	 * piece that fails, as in "2-x", makes the whole result an empty array and logs an error; a
	 * partial array is never kept. The alignment is mapped to its code afterwards in every case,
	 * even when the style failed.
	 */
	public void parseProperties(){
		if (TextUtils.isEmpty(layoutStyle)){
			parsedLayoutStyle = new Integer[0];
			LogFactory.get().e(PageMasterItem.class, "Can`t parse style. layoutStyle are empty");
		}
		else {
			String[] layoutStylesStrings = layoutStyle.split("-");
			
			// For input made only of dashes, such as "-" or "--", split returns an empty array
			// because Java drops trailing empty strings, and that case takes the else branch.
			// Trailing dashes are dropped the same way, so "2-1-" still parses as [2, 1].
			if (layoutStylesStrings != null && layoutStylesStrings.length > 0){
				try {
					ArrayList<Integer> prStyles = new ArrayList<Integer>();
					for (String string : layoutStylesStrings) {
						// parseInt throws for empty, spaced or non-numeric pieces and for values
						// beyond int range. A leading dash, as in "-2", produces an empty first
						// piece and so lands in the catch.
						prStyles.add(Integer.parseInt(string));
					}
	
					parsedLayoutStyle = new Integer[prStyles.size()];
					for(int i = 0; i < prStyles.size(); i++){
						parsedLayoutStyle[i] = prStyles.get(i);
					}
					
				}
				catch (Exception e) {
					parsedLayoutStyle = new Integer[0];
					
					LogFactory.get().e(PageMasterItem.class, "Can`t parse style. LayoutStyle are invalid. style=" + layoutStyle, e);
				}
			}
			else {
				parsedLayoutStyle = new Integer[0];
				
				LogFactory.get().e(PageMasterItem.class, "Can`t parse style. LayoutStyle are invalid. style=" + layoutStyle);
			}
		}
		
		// The comparisons below ignore case, so "LEFT" and "Left" both give 1.
		if (TextUtils.isEmpty(layoutAlign)){
			parsedLayoutAlign = 0;
		}
		else if ("left".equalsIgnoreCase(layoutAlign)){
			parsedLayoutAlign = 1;
		}
		else if ("center".equalsIgnoreCase(layoutAlign)){
			parsedLayoutAlign = 2;
		}
		else if ("right".equalsIgnoreCase(layoutAlign)){
			parsedLayoutAlign = 3;
		}
		else {
			// Any other text, for example "justify", gets 0, the same as an empty value.
			parsedLayoutAlign = 0;
		}
	}

	@Override
	public String toString() {
		// parsedLayoutStyle prints as "null" when no parse has happened yet.
		return "PageMasterItem [layoutStyle=" + layoutStyle
				+ ", parsedLayoutStyle=" + Arrays.toString(parsedLayoutStyle)
				+ ", layoutContent=" + layoutContent + ", layoutPoll="
				+ layoutPoll + ", layoutPauseDuration=" + layoutPauseDuration
				+ ", layoutPollUrl=" + layoutPollUrl + ", layoutMoreUrl="
				+ layoutMoreUrl + ", layoutMoreDest=" + layoutMoreDest + "]";
	}
}
