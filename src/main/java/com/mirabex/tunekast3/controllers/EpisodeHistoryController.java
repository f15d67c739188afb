/*
 * Keeps a persisted list of saved playback positions per episode, capped at MAX_STORED_ITEMS, and
 * tracks the id of the episode now playing. Nothing works until initialize runs at stage
 * RESTORE_BASE_ACTIVITY or ON_CREATE, which injects storageDAO and loads the saved history. Before
 * that, lookups return null or -1 and saves are silently ignored. Each accepted savePosition
 * writes the whole history back through store, and dispose resets to an empty, uninitialized state
 * so a later initialize reloads from storage.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.EpisodeHistoryItem;
import com.mirabex.tunekast3.models.EpisodeHistoryMaster;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Calendar;

import roboguice.RoboGuice;

@Singleton
public class EpisodeHistoryController implements ObjectManager.ManagedObject{

	/**
	 * Once the history holds this many entries, each new episode evicts the entry at index 0.
	 */
	public static int MAX_STORED_ITEMS = 200;

	private EpisodeHistoryMaster history = new EpisodeHistoryMaster();
	private boolean initialized = false;
	@Inject
	private StorageDAO storageDAO;

	/**
	 * Keep current playing episode in privately
	 * */
	private String currentPlayingEpisodeId;

	public void restore(){
		if(initialized){
			// A null result from storage, for example when nothing was saved yet, is replaced by
			// an empty history so later calls never see null.
			history = storageDAO.restoreDataFromPersistence(EpisodeHistoryMaster.class);
			if(history == null)
				history = new EpisodeHistoryMaster();
		}
	}

	public void setCurrentPlayingEpisodeId(String currentPlayingEpisodeId) {
		this.currentPlayingEpisodeId = currentPlayingEpisodeId;
	}

	public String getCurrentPlayingEpisodeId() {
		return currentPlayingEpisodeId;
	}

	public void store(){
		if(initialized)
			storageDAO.backupDataToPersistence(history);
	}

	public EpisodeHistoryItem getByEpisodeIs(String id){
		// Returns null both before initialization and for an episode with no entry.
		return initialized ? history.getByEpisode(id) : null;
	}

	public int getEpsiodePosition(String episodeId){
		EpisodeHistoryItem item = getByEpisodeIs(episodeId);
		// Gives -1 when there is no saved position; savePosition never stores a negative value, so
		// -1 cannot be confused with a real one.
		return item != null ? item.getPlayPosition() : -1;
	}

	public void savePositionForCurrentEpisode(int newPosition){
		// If no current episode id was set, the id is empty and savePosition only logs an error.
		savePosition(currentPlayingEpisodeId, newPosition);
	}

	public void savePosition(String episodeId, int newPosition){
		if(initialized){
			// Empty ids and negative positions are rejected. For example, savePosition("x", -5)
			// logs and stores nothing.
			if(!TextUtils.isEmpty(episodeId) && newPosition >= 0){
				EpisodeHistoryItem historyItem = getByEpisodeIs(episodeId);
				if(historyItem != null){
					historyItem.setPlayPosition(newPosition);
				}else{
					historyItem = new EpisodeHistoryItem();
					historyItem.setEpisodeId(episodeId);
					historyItem.setPlayPosition(newPosition);
					historyItem.setSavedTime(Calendar.getInstance().getTimeInMillis());

					if(history.size() < MAX_STORED_ITEMS){
						if(history.size() > 0){
							// The flag given to addItem is true only when the last stored entry is
							// newer than the new one. For example, a last entry saved at 5000 ms
							// and a new one at 4000 ms gives true.
							if(history.getItem(history.size()-1).getSavedTime() > historyItem.getSavedTime()){// insert item with desc sort by date time
								history.addItem(historyItem, true);
							}else{
								history.addItem(historyItem, false);
							}
						}
						else history.addItem(historyItem, false);

					}else{
						// Evicting first keeps the size at the cap, for example 200 → 199 → 200.
						// This needs MAX_STORED_ITEMS of at least 2 so that an entry remains for
						// the following getItem.
						history.removeItem(0);
						if(history.getItem(history.size()-1).getSavedTime() > historyItem.getSavedTime()){// insert item with desc sort by date time
							history.addItem(historyItem, true);
							history.sortByTime();
						}else{
							history.addItem(historyItem, false);
						}
					}
				}
				// Runs after both updates and inserts, so every accepted position is persisted
				// immediately.
				store();
			}else{
				LogFactory.get().e(EpisodeHistoryController.class, "Fail to save position. Empty episode Id, or invalid position");
			}
		}
	}

	@Override
	public void initialize(Context context, int initStage) {
		// Stages MAIN_ACTIVITY (1) and SPLASH_LOADED (4) are ignored. The first call with 2 or 3
		// initializes, and any later call is a no-op until dispose clears the flag.
		if((initStage == ObjectManager.Initializer.RESTORE_BASE_ACTIVITY || initStage == ObjectManager.Initializer.ON_CREATE) && !initialized){
			initialized = true;
			RoboGuice.injectMembers(context.getApplicationContext(), this);
			restore();
		}
	}

	@Override
	public void dispose() {
		// Nothing is stored here, since each accepted save was already persisted.
		// currentPlayingEpisodeId is kept.
		history = new EpisodeHistoryMaster();
		initialized = false;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public int getName() {
		return ObjectManager.Names.EPISODE_HISTORY_CONTROLLER;
	}

	@Override
	public void configure(Context context, Object config) {
		//nothing to do
	}
}
