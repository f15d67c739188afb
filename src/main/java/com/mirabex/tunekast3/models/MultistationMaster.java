/*
 * Holds a station list together with the raw JSON it was parsed from, and answers lookups over
 * that list: sorted distinct genres and cities, filters by genre or city, lookup by station or
 * podcast id, and the item matching the last played id. getJsonData starts from the raw text given
 * to setJsonData and writes the last update time and last played id over it, so setJsonData must
 * be called first. The list is shared rather than copied. setCurrentMasterItems stores the
 * caller's list, and getStations hands out the same object.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MultistationMaster implements JsonStorable, Serializable {

    /**
     * Raw JSON text kept only so getJsonData can reparse it and overlay the two tracked values on
     * each call.
     */
    private String jsonData;

    /**
     * Stays at -1 until set, and is written into the output JSON under "last_update_time".
     */
    private long lastUpdateTime = -1;
    private long timeTaken;
    private String listMd5;
    private String pageName;
    private String pageTitle;
    private String[] tabs;
    /**
     * Starts empty, so getLastSelectedMultistationItem returns null until an id is set.
     */
    private String lastPlayedStationId = "";

    private int cachePriod;
    private String cachePollUrl;

    /**
     * getSize, getMultistationItem and addCurrentMasterItem tolerate this being set to null, but
     * the genre, city, copy, lookup and podcast-removal methods iterate it directly.
     */
    private List<MultistationItem> stations = new ArrayList<MultistationItem>();

	public static final String SHARED_MULTISTATION_FIRST = "SHARED_MULTISTATION_FIRST";
	
	public String getLastPlayedStationId() {
		return lastPlayedStationId;
	}

	public void setLastPlayedStationId(String lastPlayedStationId) {
		this.lastPlayedStationId = lastPlayedStationId;
	}

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

	public int getCachePriod() {
		return cachePriod;
	}
	
	public void setCachePriod(int cachePriod) {
		this.cachePriod = cachePriod;
	}
	
	public String getCachePollUrl() {
		return cachePollUrl;
	}

	public void setCachePollUrl(String cachePollUrl) {
		this.cachePollUrl = cachePollUrl;
	}

	public long getTimeTaken() {
		return timeTaken;
	}

	public void setTimeTaken(long timeTaken) {
		this.timeTaken = timeTaken;
	}

    public String getListMd5() {
        return listMd5;
    }

    public void setListMd5(String listMd5) {
        this.listMd5 = listMd5;
    }

    public List<MultistationItem> getStations() {
        return stations;
    }

    public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	/**
	 * Keeps the caller's list object itself, so later changes made through either reference are
	 * seen by both.
	 */
	public void setCurrentMasterItems(List<MultistationItem> items) {
        this.stations = items;

    }

    /**
     * Does nothing when the list has been set to null.
     */
    public void addCurrentMasterItem(MultistationItem item) {
        if (null != stations) {
            stations.add(item);
        }
    }

    public String[] getTabs() {
        return tabs;
    }

    public void setTabs(String[] tabs) {
        this.tabs = tabs;
    }

    /**
     * Always reports loaded, and setLoadComplete below ignores its argument, so this model has no
     * loading state.
     */
    @Override
    public boolean getLoadComplete() {
        return true;
    }

    @Override
    public void setLoadComplete(boolean value) {
    }

	public int getSize(){
		return null != stations ? stations.size() : 0;
	}
	
	/**
	 * Returns null for a null list or any position outside 0..size-1. For example, position 3 on a
	 * three-item list gives null.
	 */
	public MultistationItem getMultistationItem (int position){
		MultistationItem item = null;
		if (null != stations && position >= 0 && position < stations.size()){
			item = stations.get (position);
		}
		return item;
	}
	
	public void setPageTitle (String pageTitle){
		this.pageTitle = pageTitle;
	}
	
	public String getPageTitle (){
		return pageTitle;
	}
	
    /**
     * Reparses the stored text and adds or replaces the two keys. If parsing throws JSONException,
     * the error is logged and null is returned.
     */
    @Override
    public String getJsonData(Context context) {
        JSONObject json = null;
		try {
			json = new JSONObject(jsonData);
			json.put("last_update_time", lastUpdateTime);
			json.put("last_played_station_id", lastPlayedStationId);
		} catch (JSONException e) {
			LogFactory.get().e(MultistationMaster.class, "fail to get json", e);
		}
        return null != json ? json.toString() : null;
    }

    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
    
    /**
     * A set removes duplicates, then the natural case-sensitive string order is applied. For
     * example, Rock, Jazz, Rock and an empty name give [Jazz, Rock].
     */
    public List<String> getGenres (){
    	HashSet<String> genres = new HashSet<String>();
    	for (MultistationItem item: stations){
    		if (!TextUtils.isEmpty(item.getGenreName())){
    			genres.add(item.getGenreName());
    		}
    	}
    	List<String> res = new ArrayList<String>(genres);
    	Collections.sort(res);
    	return res;
    }
    
    /**
     * Shallow copy: the caller may add to or remove from the returned list without touching the
     * master, but the items themselves are shared.
     */
    public ArrayList<MultistationItem> getForNoFull (){
    	ArrayList<MultistationItem> noFull = new ArrayList<MultistationItem>();
    	noFull.addAll(stations);
    	return noFull;
    }
    
    /**
     * Same as getGenres but over city names: distinct, non-empty, and sorted.
     */
    public List<String> getCites (){
    	HashSet<String> cites = new HashSet<String>();
    	for (MultistationItem item : stations){
    		if (!TextUtils.isEmpty(item.getCity())){
    			cites.add(item.getCity());
    		}
    	}
    	List<String> res = new ArrayList<String>(cites);
    	Collections.sort(res);
    	return res;
    }
    
    /**
     * Exact, case-sensitive match. Items with an empty genre are skipped, so a null or empty
     * argument yields an empty list.
     */
    public ArrayList<MultistationItem> getStationsByGenre (String genre){
    	ArrayList<MultistationItem> res = new ArrayList<MultistationItem>();
    	for (MultistationItem item : stations){
    		if (!TextUtils.isEmpty(item.getGenreName()) && item.getGenreName().equals(genre)){
    			res.add(item);
    		}
    	}
    	return res;
    }
    
    /**
     * Exact, case-sensitive city match. A null or empty argument yields an empty list.
     */
    public ArrayList<MultistationItem> getStationsByCity (String city){
    	ArrayList<MultistationItem> res = new ArrayList<MultistationItem>();
    	for (MultistationItem item: stations){
    		if (!TextUtils.isEmpty(item.getCity()) && item.getCity().equals(city)){
    			res.add(item);
    		}
    	}
    	return res;
    }
    
	/**
	 * Null when no id is recorded or when no current item carries that id.
	 */
	public MultistationItem getLastSelectedMultistationItem() {
		return !TextUtils.isEmpty(lastPlayedStationId) ? getStationByStationId(lastPlayedStationId) : null;
	}

	/**
	 * Podcast items are matched on their podcast id and all others on their station id, ignoring
	 * case. The first match in list order wins, and an empty or null id returns null.
	 */
	public MultistationItem getStationByStationId(final String stationId){
		if (!TextUtils.isEmpty(stationId)) {
			Iterator<MultistationItem> iter = stations.iterator();
			while (iter.hasNext()){
				MultistationItem item = iter.next();
				if (item.isPodcast()){
					if (stationId.equalsIgnoreCase(item.get_podcastId())) return item;
				}
				else {
					if (stationId.equalsIgnoreCase(item.getStationId())) return item;
				}
			}
		}
		return null;
	}

	/**
	 * Builds the filtered copy first, then clears and refills the same list object, so references
	 * obtained from getStations see the change.
	 */
	public void removePodcasts() {
		ArrayList<MultistationItem> itemsWithoutPodcasts = new ArrayList<MultistationItem>();
		for (MultistationItem item : stations) {
			if (!item.isPodcast()) {
				itemsWithoutPodcasts.add(item);
			}

		}
		stations.clear();
		stations.addAll(itemsWithoutPodcasts);
	}

}
