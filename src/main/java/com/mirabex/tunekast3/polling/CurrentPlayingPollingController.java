/*
 * Current-master polling controller that adds breaking news handling to its parent's
 * metadata-driven polling. A breaking news intent replaces the shown model with a single item
 * built from the news and pauses polling. The finish intent restores the saved model, clears the
 * adapter's metadata and news JSON, and polls again. The model adapter must be a
 * CurrentMasterModelAdapter, since it is cast to that type.
 */
package com.mirabex.tunekast3.polling;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.parsers.BreakingNewsItemJsonParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

public class CurrentPlayingPollingController extends MetaDataDrivenPollingController<CurrentMaster>{
	@Inject
	private Context context;
	
	@Inject
	private ParserFactory parserFactory;
	
	/**
	 * Guards start and finish so that repeated calls do not start or stop the parent twice.
	 */
	private boolean isStarted = false;
	/**
	 * The model shown before the first breaking news, restored when the news ends.
	 */
	private CurrentMaster previousCurrentMaster = null;
	/**
	 * True from a breaking news intent until its finish intent; while it is set, polling loads are
	 * skipped.
	 */
	private boolean waitEndOfBreakingNews = false;
	
	
	@Override
	public void start(ModelAdapter<CurrentMaster> modelAdapter,
			UIAdapter<CurrentMaster> uiAdapter, boolean isActivityVisible, Object noticeController) {
		
		if (!isStarted ) {			
			super.start(modelAdapter, uiAdapter, isActivityVisible, noticeController);
			isStarted = true;
		}
	}	
	
	@Override
	public void finish() {
		if (isStarted ) {	
				
			isStarted = false;
			super.finish();
		}
	}

	@Override
	protected void loadContentAndUpdateUI(int attempts) {
		if (!waitEndOfBreakingNews){
			super.loadContentAndUpdateUI(attempts);
		}
	}

	@Override
	protected void onReceiveMetadata(Context context, Intent intent) {
		// An intent without the type extra is handled as a regular metadata update.
		int intentType = intent.getIntExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_DEFAULT);
		if (intentType == CurrentMasterFactory.INTENT_DEFAULT) {
			super.onReceiveMetadata(context,intent);
		} else if (intentType == CurrentMasterFactory.INTENT_BREAKING_NEWS) {
			
			// Set before the duplicate check, so even a repeated notification keeps polling
			// paused.
			waitEndOfBreakingNews = true;
			String breakingNewsItemJSON = intent.getStringExtra("BREAING_NEWS_DATA");
			
			boolean isNeedRefreshData = false;
			// skip a breaking news notification identical to the one already shown
			if (modelAdapter != null && TextUtils.equals(((CurrentMasterModelAdapter)modelAdapter).getCurrentBreakingNewsJSON() , breakingNewsItemJSON) ) {
				isNeedRefreshData =  false; 
			} else {
				isNeedRefreshData = true;
			}
			LogFactory.get().i(CurrentPlayingPollingController.class, "receive breaking news metadata: needRefresh = " + isNeedRefreshData);
			
			if (isNeedRefreshData ){	
				if (modelAdapter != null) {
					((CurrentMasterModelAdapter)modelAdapter).setCurrentBreakingNewsJSON(breakingNewsItemJSON);
				}
				
				// The parser factory must return a BreakingNewsItemJsonParser for this class, or
				// the cast throws.
				BreakingNewsItem breakingNewsItem = (BreakingNewsItem) ((BreakingNewsItemJsonParser)parserFactory.getParser(BreakingNewsItem.class)).parse(breakingNewsItemJSON);
				LogFactory.get().i(CurrentPlayingPollingController.class, "updated breaking news = " + breakingNewsItem);
				
				CurrentMasterItem item = new CurrentMasterItem();
				item.setBreakingNews(true);
				item.setCellImageUrl(breakingNewsItem.getImageUrl());
				item.setCellImageMd5(breakingNewsItem.getImageMd5());
				
				int currentIndex = 0;
				// Only the first two news lines are shown, as line2 and line3; for lines A, B and
				// C, C is read but ignored, and no more than four lines are ever examined.
				while (currentIndex < breakingNewsItem.getLines().size() && currentIndex < 4) {
					String line = breakingNewsItem.getLines().get(currentIndex);
					switch (currentIndex) {
						case 0: 
							item.setLine2(line);
							break;
						case 1:
							item.setLine3(line);
							break;
						case 2:
							break;
						case 3:
							break;
						default:
							break;
					}
					currentIndex++;
				}
				CurrentMaster newModel = new CurrentMaster();
				newModel.addCurrentMasterItem(item);
				// Saved only when nothing is saved yet, so a second breaking news before the
				// finish still restores the regular model, not the first news.
				if (previousCurrentMaster == null) {
					previousCurrentMaster = getModel();
				}
				setModel(newModel);
				
				// Nothing follows the UI update, so the completion runnable is empty.
				uiAdapter.updateUI(newModel, new Runnable() {
					@Override
					public void run() {
					}
				});
			}
			
		} else if (intentType == CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH) {
			// Cleared before loadContentAndUpdateUI below, which the override would otherwise
			// skip.
			waitEndOfBreakingNews = false;
			if (previousCurrentMaster != null) {
				setModel(previousCurrentMaster);
				previousCurrentMaster = null;
			}
			LogFactory.get().i(CurrentPlayingPollingController.class, "breaking news finish.");
			
			
			getModel().setNeedRefresh(true);
			if (modelAdapter != null) {	
				LogFactory.get().i(CurrentPlayingPollingController.class, "reseting metadata");
				// Clearing the metadata and the stored news JSON means the same breaking news is
				// no longer treated as a repeat and will be shown again.
				modelAdapter.setMetadata(null);
				
				LogFactory.get().i(CurrentPlayingPollingController.class, "reseting breaking news json");
				((CurrentMasterModelAdapter)modelAdapter).setCurrentBreakingNewsJSON(null);
			} else {
				LogFactory.get().i(CurrentPlayingPollingController.class, "modelAdapter = null");
			}
			loadContentAndUpdateUI(2);
			
		} else {
			LogFactory.get().i(CurrentPlayingPollingController.class, "Metadata receiver, receive message, type = " + intentType + " intent: " + intent);
		}
	}
}
