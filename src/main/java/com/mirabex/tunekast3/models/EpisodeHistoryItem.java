package com.mirabex.tunekast3.models;

/**
 * Saved playback progress for one episode. episodeId is the lookup key in EpisodeHistoryMaster,
 * and savedTime decides that class's sort order.
 */
public class EpisodeHistoryItem {
	
	/** The episode ID. */
	private String episodeId;
	
	/** The play position. */
	private int playPosition;
	
	/** The saved time. */
	private long savedTime;

	/**
	 * Gets the episode id.
	 *
	 * @return the episode id
	 */
	public String getEpisodeId(){
		return episodeId;
	}
	
	/**
	 * Sets the episode id.
	 *
	 * @param episodeId the new episode id
	 */
	public void setEpisodeId(String episodeId){
		this.episodeId = episodeId;
	}
	
	/**
	 * Gets the play position.
	 *
	 * @return the play position
	 */
	public int getPlayPosition(){
		return playPosition;
	}
	
	/**
	 * Sets the play position.
	 *
	 * @param playPosition the new play position
	 */
	public void setPlayPosition(int playPosition){
		this.playPosition = playPosition;
	}
	
	/**
	 * Gets the saved time.
	 *
	 * @return the saved time
	 */
	public long getSavedTime(){
		return savedTime;
	}
	
	/**
	 * Sets the saved time.
	 *
	 * @param savedTime the new saved time
	 */
	public void setSavedTime(long savedTime){
		this.savedTime = savedTime;
	}
}
