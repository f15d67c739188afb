package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playback history as a list plus an episode-id map over the same items. Adding a second item with
 * an existing episode id keeps both in the list, while the map points to the newer one.
 */
public class EpisodeHistoryMaster implements JsonStorable {
	
	/** The items. */
	private ArrayList<EpisodeHistoryItem> items = new ArrayList<EpisodeHistoryItem>();
	
	/** The item by episode. */
	private HashMap<String, EpisodeHistoryItem> itemByEpisode = new HashMap<String, EpisodeHistoryItem>(); 
	
	
    /**
     * Gets the array size.
     *
     * @return the array size
     */
    public int size() {
        return items.size();
    }
    
    /**
     * Adds the item.
     *
     * @param item the item
     * @param reSort whether to sort items by saved time afterwards
     */
    public void addItem(EpisodeHistoryItem item, boolean reSort) {
    	// Without reSort the new item stays at the end of the list.
    	items.add(item);
    	itemByEpisode.put(item.getEpisodeId(), item);

    	if(reSort) {
    		sortByTime();
    	}
    }
    
    /**
     * Gets the item.
     *
     * @param i the item index
     * @return the item
     */
    public EpisodeHistoryItem getItem(int i) {
    	// Throws IndexOutOfBoundsException when i is outside 0..size()-1.
    	return  items.get(i);
    }
    
    /**
     * Removes the item.
     *
     * @param i the item index
     */
    public void removeItem(int i){
    	EpisodeHistoryItem item = items.remove(i);
    	if(item!=null){
    		itemByEpisode.remove(item.getEpisodeId());
    	}
    }
    
    /**
     * Gets the item by episode.
     *
     * @param episodeId the episode id
     * @return the item for the episode
     */
    public EpisodeHistoryItem getByEpisode(String episodeId) {
    	return itemByEpisode.get(episodeId);
    }
    
	/**
	 * Always complete, and setJsonData ignores its input, so this class only writes JSON and never
	 * loads from it here.
	 */
	@Override
	public boolean getLoadComplete() {
		return true;
	}

	@Override
	public void setLoadComplete(boolean isComplete) {
	}

	@Override
	public String getJsonData(Context context) {
		JSONObject data = generateJsonData();
		return data.toString();
	}

	@Override
	public void setJsonData(String json) {
	}
	
	/**
	 * Sort by time.
	 */
	public void sortByTime(){
		Object[] objects = items.toArray();	
		// Arrays.sort on objects is stable, so items with equal savedTime keep their current
		// relative order.
		Arrays.sort(objects, new Comparator<Object>() {
			@Override
			public int compare(Object object1, Object object2) {
				EpisodeHistoryItem history1 = (EpisodeHistoryItem)object1;
				EpisodeHistoryItem history2 = (EpisodeHistoryItem)object2;
				
				//compare saved time, oldest first
				if(history1.getSavedTime() > history2.getSavedTime())
					return 1;
				else if(history1.getSavedTime() < history2.getSavedTime())
					return -1;
				else
					return 0;
			}

		});
		
		//put sorted items to base array list
		items.clear();
		for(Object object : objects) {
			items.add((EpisodeHistoryItem)object);
		}
	}
	
	/**
	 * Generate json data.
	 *
	 * @return the json object
	 */
	private JSONObject generateJsonData(){
		// Produces {"items":[{"episodeId","position","time"}, ...]} in list order; an empty
		// history gives an empty array. An item with a null episodeId has that key left out.
		JSONObject json = new JSONObject();
		try {
			JSONArray arr = new JSONArray();
		
			for(EpisodeHistoryItem item : items){
				JSONObject object = new JSONObject();
			
				object.put("episodeId", item.getEpisodeId());
				object.put("position", item.getPlayPosition());
				object.put("time", item.getSavedTime());
				
				arr.put(object);
			}

			json.put("items", arr);
		} catch (JSONException e) {
			LogFactory.get().e(EpisodeHistoryMaster.class, "fail to save items to json", e);
		}
		
		return json;
	}
}
