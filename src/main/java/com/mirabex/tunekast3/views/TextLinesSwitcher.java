package com.mirabex.tunekast3.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Cycles text lines through a TextSwitcher, using a one-shot Timer that is re-armed after each
 * switch.
 */
public class TextLinesSwitcher extends ViewController {
		
	/** Array of text lines. */
	private ArrayList<String> lines = null;
	
	/** Current text line shown at moment. */
	private int currentLine = -1;
		
	/** Timer for switching time. */
	private Timer timer = null;
		
	/** Text switching delay in milliseconds. */
	private long delay = DEFAULT_TEXT_SWITCH_DELAY;    

	/** Default text switching delay. */
	public static final long DEFAULT_TEXT_SWITCH_DELAY = 5000;		
	
	/** Text switcher itself. */
	private TextSwitcher textSwitcher;

    private TextView textView1;
    private TextView textView2;
	
	public TextLinesSwitcher (Context context) {
		super(context);
	}
	
	@Override
	public void initializeUi(ViewGroup vg, int viewId) {
		super.initializeUi(vg, viewId);
		textSwitcher = (TextSwitcher) view.findViewById(R.id.textSwitcher);
        textView1 = (TextView) view.findViewById(R.id.vertical_view_more_label);
        textView2 = (TextView) view.findViewById(R.id.textView2);

        // With no lines yet, this posts empty text and leaves no timer running.
        switchNext();
	}
	
	/**
	 * Set text lines. Text will appear at the moment of switching next.
	 * @param lines New text lines. 
	 */
	public synchronized void setTextLines(ArrayList<String> lines) {
		// The caller's list is held by reference; setText and onActivityDestroy clear it, which
		// also empties the caller's list.
		this.lines = lines;
		currentLine = -1;
	}
	
	/**
	 * Set new text lines and restarts with new text. 
	 * @param lines New text lines.
	 */
	public synchronized void setTextLinesAndRestart(ArrayList<String> lines) {
		cancelTimer();
		
		this.lines = lines;
		currentLine = -1;
		switchNext();
	}

	public synchronized ArrayList<String> getLines() {
		return lines;
	}

	/**
	 * Change text switching delay (takes effect on next scheduled switch).
	 * @param delay In milliseconds.
	 */
	public synchronized void setSwitchDelay(long delay) {
		this.delay = delay;
	}
	
	/**
	 * Change text switching delay and restarts.
	 * @param delay New delay in milliseconds.
	 */
	public synchronized void setSwitchDelayAndRestart(long delay) {
		cancelTimer();
		
		this.delay = delay;
		
		createTimer();
	}
	
	/**
	 * Get current text switching delay.
	 * @return Switching delay in milliseconds.
	 */
	public synchronized long getSwitchDelay() {
		return delay;
	}
	
	/**
	 * Sets a single text into switcher without animation and stops switching.
	 * @param text New text. Lines list is cleared.
	 */
	public synchronized void setText(String text) {
		
		// Cancel timer anyway.
		cancelTimer();
		
		// Reset current line.
		currentLine = -1; 
		
		// Reset lines list. 
		if ( lines != null ) {
			lines.clear();
			lines = null;
		}
		
		// Set text on switcher.
		if ( textSwitcher != null ) {
			
			// Set immediately, without animation.
			textSwitcher.setCurrentText(text);
		}
	}

    public void setTextColor(int color) {
        if (textView1 != null){
            textView1.setTextColor(color);
        }
        if (textView2 != null){
            textView2.setTextColor(color);
        }
    }
	
	/**
	 * Shows the next text line:
	 * 1) If lines array contains a single line, sets it without animation and stops the timer.
	 * 2) If it contains more lines, shows the next one (starting over after the last) and schedules the next switch.
	 * 3) If no lines exist, sets empty text and stops the timer.
 	 */
	private synchronized void switchNext() {
		boolean createTimer = false;
		String nextText = "";
		boolean noAnimationMode = false;
		
		// If text in array exists, await for switch.
		if ( lines != null && lines.size() > 0 ) {
			// If only one line, simply set that text and return no timer mode..
			if ( lines.size() == 1 ) {
				nextText = lines.get(0);
				
				// Set state for posting: no timer, no animation.
				currentLine = -1;
				createTimer = false;
				noAnimationMode = true;
			}
			
			// If more than one line, set cycling text switching. 
			else {				
				// currentLine starts at -1, so the first switch shows index 0; past the last line
				// it wraps to 0.
				currentLine++;
				if ( currentLine >= lines.size() ) currentLine = 0; 
				
				nextText = lines.get(currentLine);
				createTimer = true;
			}
		}
		
		// If not text on lines array, simply display nothing.
		else {
			nextText = "";
			currentLine = -1;
			createTimer = false;
		}
		
		// Display text (update on UI thread).

        final boolean oneLine = noAnimationMode;
        final String t = nextText;
		// switchNext also runs on the Timer thread, so switcher updates are posted; initializeUi
		// must have set viewGroup first.
		TextLinesSwitcher.this.viewGroup.post(
				new Runnable() {
						
					@Override
					public void run() {
						if ( textSwitcher != null ) {
                            if (oneLine){
                                // A single line is set without animation.
                                textSwitcher.setCurrentText(t);
                            }else{
                                textSwitcher.setText(t);
                            }

						}
					}
				}
			);
		
		// Act according to the state.
		if ( createTimer ) createTimer();
		else cancelTimer();
	}
	
	/**
	 * Breaks timer servicing if it exists. 
	 */
	private void cancelTimer() {
    	if(timer != null) {
            // Stops future runs only; a task already running still finishes its switch.
            timer.cancel();    		
            timer = null;
    	}
	}
	
	/**
	 * Cancels existing timer and creates the new one.
	 */
	private void createTimer() {
		// Clear previous timer if was.
		cancelTimer();
		
		// Create new timer.
		timer = new Timer();

		// Create task for content switching.
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				switchNext();    				
			}
		};
	        
		// One-shot: the delay is read at each re-arm, so setSwitchDelay applies from the next
		// switch.
		timer.schedule(task, delay);
	}
	
	@Override
	public void onActivityPause() {
		super.onActivityPause();
		cancelTimer();
	}
	
	@Override
	public synchronized void onActivityResume() {
		super.onActivityResume();
		// Resuming advances to the next line immediately.
		if ( lines != null ) switchNext();
	}
	
	@Override
	public synchronized void onActivityDestroy() {
		cancelTimer();
		
		if ( lines != null ) {
			lines.clear();
			lines = null;
		}
		
		// Posted updates check for null, so ones arriving after destroy do nothing.
		textSwitcher = null;
		
		super.onActivityDestroy();
	}
}
