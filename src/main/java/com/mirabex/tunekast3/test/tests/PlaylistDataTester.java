/*
 * Hooks a test into the app's numbered data points and activity events to exercise the playlist
 * screen. prepareTestData rewrites data in place as it passes through. It appends a fixed JSON
 * body at point 1123, adds a menu item whose next screen leads to point 1123, and trims playlists
 * to a cap that shrinks each time a PlaylistActivity is reported. executeTest moves the int field
 * state from 0 to 1 on event 5400, scheduling the playlist screen to open, and from 1 to 3 when
 * that screen reports event 100. The nested State, StateProcessor and StatePoints types form a
 * code-driven state machine that the constructor begins to build.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.MenuItemParser;
import com.mirabex.tunekast3.test.utils.DataGenerators;
import com.mirabex.tunekast3.test.utils.TesterJsonConfigurationEditorBuilder;
import com.mirabex.tunekast3.test.utils.TesterWithTimeout;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.logging.ToFileLogger;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistDataTester extends TesterWithTimeout
{
	/**
	 * Delay of 5*1000, i.e. 5000, passed to postDelayed before the playlist screen is opened from
	 * the main screen.
	 */
	public static final int OPEN_PLAYLIST_FROM_MAIN_ACTIVTIY_DELAY = 5*1000;
	/**
	 * Filled by Guice injection; prepareTestData uses it at point 2080 to turn the test JSON into
	 * a MenuItem, so it must be injected before that point is reached.
	 */
	@Inject	private MenuItemParser menuItemParser;
	
	/**
	 * Last Activity passed with event 100, of any type.
	 */
	private Activity activity;
	/**
	 * Set only when event 100 carries a PlaylistActivity; showLinesCount does nothing while it is
	 * null.
	 */
	private PlaylistActivity playlistActivity;
	
	
	/**
	 * State machine built by createStates and started by startTest.
	 */
	public StateProcessor processor;

	/**
	 * Names for the values of the outer int field state; executeTest and onTimeout use the same
	 * numbers as literals (0 open, 1 wait, 3 initialization, 2 finishing).
	 */
	public static class States
	{
		public static final int OPEN_PLAYLIST = 0;
		public static final int WAIT_OPEN_PLAYLIST = 1;
		public static final int FINISHING_WORK = 2;
		public static final int INITIALIZATION = 3;
	}
	
	/**
	 * A StateProcessor that also carries a test's id, name, result data and its own state counter,
	 * separate from the outer tester's state field.
	 */
	public static class StetedTest extends StateProcessor
	{
		public int id;
		public String testName;
		public int state = 0;
		public String testResult;
		public SparseArray<Object> testResults;
		
		@Override
		public void start(Object... args)
		{
			// Set before delegating, so the counter reads 1 even when no start state is set and
			// super.start does nothing.
			state = 1;
			super.start(args);
		}
	}

	/**
	 * Maps each code to its own state id through a SparseArray, for states reached by several
	 * different codes.
	 */
	public static class HashedStatePoints implements StatePoints
	{
		private SparseArray<Integer> stateIds;
		
		public HashedStatePoints(){
			stateIds = new SparseArray<Integer>();
		}
		
		public HashedStatePoints(SparseArray<Integer> stateIds){
			this.stateIds = stateIds;
		}
		
		public void add(int code, State state)
		{
			// SparseArray.append also accepts codes out of order, and a code added twice keeps
			// only the latest state id.
			stateIds.append(code, state.getId());
		}
		
		public void add(int code, int state)
		{
			stateIds.append(code, state);
		}
		
		public SparseArray<Integer> getPoints()
		{
			return stateIds;
		}
		public void setPoints(SparseArray<Integer> stateIds)
		{
			this.stateIds = stateIds;
		}
		
		@Override
		public int getStateId(int code)
		{
			Integer id = stateIds.get(code);
			// -1 marks an unmapped code; StateProcessor.getFor ignores any negative id, so real
			// state ids must be zero or more.
			return id == null ? -1 : id;
		}
	}

	/**
	 * Maps a set of codes to one single state id.
	 */
	public static class ArrayStatePoints implements StatePoints
	{
		private int[] points;
		private int stateId;
		
		public ArrayStatePoints(ArrayList<Integer> points, int id)
		{
			this.stateId = id;
			this.points = new int[points.size()];
			for (int i=0; i<points.size(); i++)
			{
				this.points[i] = points.get(i);
			}
			// Sorted once here because getStateId relies on binary search. Example: codes {9,2,5}
			// with id 4 become {2,5,9}; code 5 gives 4 and code 3 gives -1.
			Arrays.sort(this.points);
		}
		
		public ArrayStatePoints(int[] points, int id)
		{
			this.stateId = id;
			this.points = points;
			// Sorts the caller's array in place rather than a copy, so the caller sees it
			// reordered.
			Arrays.sort(this.points);
		}
		
		@Override
		public int getStateId(int code)
		{
			int res = Arrays.binarySearch(points, code);
			return (res >= 0) ? stateId : -1;
		}
	}

	/**
	 * Maps inclusive ranges of codes to state ids; the first range in list order that contains the
	 * code wins, and -1 is returned when none do.
	 */
	public static class SegmentStatePoints implements StatePoints
	{
		public static class SegmentStatePoint
		{
			private int from;
			private int to;
			private int stateId;
			
			public SegmentStatePoint(int from, int to, int stateId){
				// Bounds given in either order are normalized so from <= to; for example (10, 5,
				// 3) covers 5 through 10 for state 3.
				if (to >= from)
				{
					this.from = from;
					this.to = to;
				}
				else
				{
					this.to = from;
					this.from = to;
				}
				
				this.stateId = stateId;
			}
			
			public boolean isIn(int point){
				// Both ends are included.
				return (point >= from && point <= to);
			}
			
			public int getStateId()
			{
				return stateId;
			}
		}
		
		private ArrayList<SegmentStatePoint> points;
		
		@Override
		public int getStateId(int code)
		{
			int stateId = -1;
			for (SegmentStatePoint el : points)
			{
				if (el.isIn(code))
				{
					stateId = el.getStateId();
					break;
				}
			}
			return stateId;
		}
	}

	/**
	 * Callbacks a State fires about itself: onStarted when entered as the start state, onSwitch
	 * when moving toward another state id, and one of onError, onContinue or onUnknow according to
	 * which point set resolves a code in check.
	 */
	public static interface StateListener
	{
		void onStarted(State state, Object... args);
		void onSwitch(State current, int next, Object... args);
		void onError(State state, int code, Object... args);
		void onContinue(State state, int code, Object... args);
		void onUnknow(State state, int code, Object... args);
	}

	/**
	 * No-op adapter so a listener can override only the callbacks it needs.
	 */
	public static class SimpleStateListener implements StateListener
	{
		@Override
		public void onStarted(State state, Object... args){}
		@Override
		public void onSwitch(State current, int next, Object... args){}
		@Override
		public void onError(State state, int code, Object... args){}
		@Override
		public void onContinue(State state, int code, Object... args){}
		@Override
		public void onUnknow(State state, int code, Object... args){}
	}

	public static interface StatePoints
	{
		int getStateId(int point);
	}
	
	/**
	 * Counter for generated state ids; next pre-increments, so after construction or reset the
	 * first value is 1, and after setTo(n) it is n + 1.
	 */
	public static class IdGenerator
	{
		private int id = 0;
		
		public int next()
		{
			return ++id;
		}
		
		public void reset()
		{
			id = 0;
		}

		public void setTo(int id)
		{
			this.id = id;
		}
	}
	
	/**
	 * A node of the state machine: three StatePoints sets decide what a code means in this state
	 * and the listener receives the outcome; the processor is not stored but passed into check.
	 */
	public static class State
	{
		protected int pointId;
		protected int type;
		protected int id;
		protected String name;

		protected StatePoints nextPoints;
		protected StatePoints errorPoints;
		protected StatePoints continuePoints;
		
		protected StateListener listener;
		
		
		/**
		 * A null id means the state is entered as the start state; a non-null id is the id of the
		 * state being switched to, and in both cases only the listener is told.
		 */
		public void start(Integer id, Object... args)
		{
			if (id == null)
			{
				if (listener != null){
					listener.onStarted(this, args);
				}
			}
			else
			{
				if (listener != null){
					listener.onSwitch(this, id, args);
				}
			}
		}
		
		/**
		 * Resolves code against the point sets in fixed priority, next, then error, then continue,
		 * else unknown, so a code in several sets triggers only the first match. A point counts
		 * only if its id is registered in processor; an id with no registered State falls through
		 * to the next set.
		 */
		public void check(int code, StateProcessor processor, Object... args)
		{
			State nState = processor.getFor(nextPoints, code);
			if (nState != null)
			{
				// Passes this state's own id as the current one, so switchTo finds this state only
				// if it was registered under the id it carries; neither this call nor switchTo
				// changes the processor's currentState.
				processor.switchTo(nState.getId(), id, args);
			}
			else
			{
				State eState = processor.getFor(errorPoints, code);
				if (eState != null)
				{
					if (listener != null){
						listener.onError(this, code, args);
					}
				}
				else
				{
					State cState = processor.getFor(continuePoints, code);
					if (cState != null)
					{
						if (listener != null){
							listener.onContinue(this, code, args);
						}
					}
					else
					{
						if (listener != null){
							listener.onUnknow(this, code, args);
						}
					}
				}
			}
		}

		/**
		 * Fluent setters returning this, so id and name can be chained when a state is built.
		 */
		public State name(String name)
		{
			this.name = name;
			return this;
		}
		
		public State id(int id)
		{
			this.id = id;
			return this;
	    }
		
		public int getPointId()
		{
			return pointId;
		}
		public void setPointId(int pointId)
		{
			this.pointId = pointId;
		}

		public int getType()
		{
			return type;
		}
		public void setType(int type)
		{
			this.type = type;
		}

		public int getId()
		{
			return id;
		}
		public void setId(int id)
		{
			this.id = id;
		}

		public String getName()
		{
			return name;
		}
		public void setName(String name)
		{
			this.name = name;
		}

		
		public StatePoints getNextPoints()
		{
			return nextPoints;
		}
		public void setNextPoints(StatePoints nextPoints)
		{
			this.nextPoints = nextPoints;
		}

		
		public StatePoints getErrorPoints()
		{
			return errorPoints;
		}
		public void setErrorPoints(StatePoints errorPoints)
		{
			this.errorPoints = errorPoints;
		}

		public StatePoints getContinuePoints()
		{
			return continuePoints;
		}
		public void setContinuePoints(StatePoints continuePoints)
		{
			this.continuePoints = continuePoints;
		}

		
		public StateListener getListener()
		{
			return listener;
		}
		public void setListener(StateListener listener)
		{
			this.listener = listener;
		}
	}
	
	/**
	 * Registry of states keyed by id plus the current state; execute feeds codes to the current
	 * state's check, which calls back into getFor and switchTo.
	 */
	public static class StateProcessor
	{
		protected SparseArray<State> states;
		protected State successState;
		protected State failureState;
		protected IdGenerator genId;
		protected State startState;
		protected State currentState;

		public StateProcessor()
		{
			states = new SparseArray<State>();
			genId = new IdGenerator();
			startState = null;
			currentState = null;
			successState = null;
			failureState = null;
		}
			
		/**
		 * A negative id asks for a generated one from genId (1, 2, ...); put replaces any state
		 * already stored under that id, and the State's own id field is not changed to match.
		 */
		public void putState(int id, State state)
		{
			if (id < 0){
				id = genId.next();
			}
			states.put(id, state);
		}
		
		/**
		 * Returns null when points is null, when the code is unmapped (-1), or when the mapped id
		 * has no registered state.
		 */
		public State getFor(StatePoints points, int code)
		{
			if (points != null)
			{
				int sId = points.getStateId(code);
				if (sId >= 0)
				{
					return states.get(sId);
				}
			}
			return null;
		}
		
		public State getState(int id)
		{
			return states.get(id);
		}

		/**
		 * Does nothing without a start state; otherwise makes it current and fires onStarted
		 * through start(null, ...).
		 */
		public void start(Object... args)
		{
			if (startState != null){
				currentState = startState;
				currentState.start(null, args);
			}
		}
		
		public SparseArray<State> getStates()
		{
			return states;
		}
		public void setStates(SparseArray<State> states)
		{
			this.states = states;
		}

		public State getStartState()
		{
			return startState;
		}
		
		public void setStartState(State startState)
		{
			this.startState = startState;
		}
		
		public State getCurrentState()
		{
			return currentState;
		}
		public void setCurrentState(State currentState)
		{
			this.currentState = currentState;
		}

		public State getSuccessState()
		{
			return successState;
		}
		public void setSuccessState(State successState)
		{
			this.successState = successState;
		}

		public State getFailureState()
		{
			return failureState;
		}
		public void setFailureState(State failureState)
		{
			this.failureState = failureState;
		}
		
		/**
		 * Looks up the state stored under current and tells its listener about the move to next;
		 * nothing happens if no state is stored there.
		 */
		public void switchTo(int next, int current, Object... args){
			State cState = states.get(current);
			if (cState != null){
				cState.start(next, args);
			}
		}
		
		/**
		 * Codes arriving before start, or when no start state was set, are dropped.
		 */
		public void execute(int code, Object... args)
		{
			if (currentState != null)
			{
				currentState.check(code, this, args);
			}
		}
	}

	/**
	 * Plain holder for an id and two data generators.
	 */
	public static class TestDataProcessor
	{
		protected int id;
		protected HashMap<Integer, Object> states;
		
		protected DataGenerators.DataGenerator dataGenerator;
		protected DataGenerators.DataGenerator modelGenerator;
		
		public int getId()
		{
			return id;
		}
		public void setId(int id)
		{
			this.id = id;
		}

		public DataGenerators.DataGenerator getDataGenerator()
		{
			return dataGenerator;
		}
		public void setDataGenerator(DataGenerators.DataGenerator dataGenerator)
		{
			this.dataGenerator = dataGenerator;
		}
		

		public DataGenerators.DataGenerator getModelGenerator()
		{
			return modelGenerator;
		}
		public void setModelGenerator(DataGenerators.DataGenerator modelGenerator)
		{
			this.modelGenerator = modelGenerator;
		}
	}
	
	
	/**
	 * Field initializers like this run after super(testingHelper) returns and before the rest of
	 * the constructor, so the logger and the defaults below are ready when the constructor logs
	 * and reads them.
	 */
	ToFileLogger log = new ToFileLogger();
	
	/**
	 * Progress of the test: 0 waits for event 5400, 1 waits for the playlist screen, 3 follows its
	 * arrival, and 2 is the only value in which event 101 finishes activities.
	 */
	int state = 0;
	
	/**
	 * Value maxItemsNow resets to after dropping below zero; DEC is how much it drops per reported
	 * PlaylistActivity.
	 */
	private int MAX_ITEMS = 47;
	private int DEC = 4;
	
	/**
	 * Cap applied to playlists in prepareTestData; saved as playlist_current, so a stored
	 * configuration resumes the shrinking sequence.
	 */
	private int maxItemsNow = MAX_ITEMS;
	
	/**
	 * When false, prepareTestData leaves playlists untouched; the other points still run.
	 */
	private boolean enabled = true;
	
	public PlaylistDataTester(TestingHelper testingHelper)
	{
		super(testingHelper);
		
		log.i(PlaylistDataTester.class, "\n\n\n------------------------------------------");
		log.i(PlaylistDataTester.class, "\t\t\tInitialize testing");
		log.i(PlaylistDataTester.class, "------------------------------------------\n\n\n");
		
		// Round-trips the field defaults through their JSON form, so the tester starts from the
		// same values getConfiguration reports, then builds the state machine.
		setConfiguration(getConfiguration());
		createStates();
	}
	
	@Override
	public void setConfiguration(Object config)
	{
		// Accepts either a JSONObject or its JSON text; anything else goes to the base class.
		if(config != null && (config instanceof JSONObject || config instanceof String))
		{
			JSONObject jo = null;
			if (config instanceof String)
			{
				try
				{
					jo = new JSONObject((String)config);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					jo = null;
				}
			}
			else
			{
				jo = (JSONObject)config;
			}
			
			// Missing keys fall back to the defaults; playlist_current falls back to 47 itself,
			// not to the new playlist_maxItems.
			enabled = jo.optBoolean("test_enabled", true);
			MAX_ITEMS = jo.optInt("playlist_maxItems",47);
			DEC = jo.optInt("playlist_decrement", 4);
			maxItemsNow = jo.optInt("playlist_current", 47);
		}
		else
		{
			super.setConfiguration(config);
		}
	}

	@Override
	public View createConfigurationView(final Activity activity, Runnable onConfigurationComplete)
	{
		final TesterJsonConfigurationEditorBuilder builder = new TesterJsonConfigurationEditorBuilder(activity);
		
		// The editor starts from the current values and, when compiled, applies its result through
		// setConfiguration before signaling completion.
		builder.fromJson((JSONObject)getConfiguration());
		builder.compile(new Runnable ()
		{
			
			@Override
			public void run()
			{
				setConfiguration(builder.getResult());
				onConfigurationComplete.run();
			}
		});
		return builder.getView();
	}
	
	@Override
	public Object getConfiguration()
	{
		Object conf = null;
		try
		{
			conf = new JSONObject().put("test_enabled",enabled).put("playlist_maxItems", MAX_ITEMS).put("playlist_decrement", DEC).put("playlist_current", maxItemsNow);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			conf = null;
		}
		return conf;
	}
	
	@Override
	protected long getTimeout(){
		// 2*60*1000, i.e. 120000, handed to TesterWithTimeout.
		return 2*60*1000;
	}
	
	@Override
	protected void onTimeout(){
		switch(state){
		case 0:
			//wait while OPEN_PLAYLIST event to make action
			break;
		case 1:
			//wait while PlaylistActivity will be start
			break;
		case 2:
			break;
		}
	}
	
	  /**
	   * Posts the toast through the playlist screen's handler so it is shown from that handler's
	   * thread; a no-op until a PlaylistActivity has been reported.
	   */
	  private void showLinesCount(final int lines) {
			if( playlistActivity != null )
			{
				playlistActivity.getHandlerWrapper().post(new Runnable()
				{
					@Override
					public void run()
					{
						 CustomToast.showToast(playlistActivity, "Max lines is : " + lines);
					}
				});
			}
		}
	  
	@Override
	public Object prepareTestData(int code, Object data, Object... args){
		
		switch (code){
		// Appends a fixed JSON body to the caller's StringBuilder; the menu item added at point
		// 2080 leads its next screen here.
		case 1123:
			StringBuilder sb = (StringBuilder)data;
			sb.append("{\n\t\"time_taken\" : 0.0197728428934\n}");
			break;
		case 2080:
			// Adds a Playlist entry to the navigation menu, in both item lists, with its
			// next-screen URL set to the URI TestingHelper builds for point 1123.
			NavigationControl menu = (NavigationControl)data;
			MenuItem elem = null;
			try
			{
				String testElementConfig = "{\n" + 
				"\"name\": \"Playlist\",\n" + 
				"\"enabled_url\": \"http://static.radio-app.example/stations/st_grp_master/img/nv/h/v5/80x128/playlist_en.png\",\n" + 
				"\"enabled_md5\": \"2359483cbc141552757d8a80c74d976f\",\n" + 
				"\"focus_url\": \"http://static.radio-app.example/stations/st_grp_master/img/nv/h/v5/80x128/playlist_sel.png\",\n" + 
				"\"focus_md5\": \"c91d5a79d060c84e0c8ab7746915b821\",\n" + 
				"\"disabled_url\": \"\",\n" + 
				"\"disabled_md5\": \"\",\n" + 
				"\"nxt_scrn_url\": \""+TestingHelper.testUriForPoint(1123)+"\",\n" + 
				"\"view_type\": \"list11\",\n" + 
				"\"view_scrn\": \"\",\n" + 
				"\"nxt_scrn_title\": \"Playlist\"\n" + 
				"}";
				JSONObject jo = new JSONObject(testElementConfig);
				elem = menuItemParser.deserialize(jo, null);
			}
			catch (JSONException e)
			{
			}
			// The count is raised together with the lists so it matches the item added.
			menu.setElementCount(menu.getElementCount()+1);
			menu.getMenuItems().add(elem);
			menu.getMenuItemsWithoutAd().add(elem);
			break;
		
		case 2076:
		case 5210:
			
			// Trims the playlist in place to the current cap. Example: with maxItemsNow 43 and
			// calculateTotal returning 50, EOL is set to 1 and the last cell item is removed 7
			// times, stopping early if the cells run out.
			if (enabled){
				Playlist pl = (Playlist)data;
				
				// Read once so the toast and the trim use the same cap.
				int max = maxItemsNow;
				showLinesCount(max);
				int curLength = pl.calculateTotal();
				if (curLength >= max){
					pl.getCells().setEol("1");
				}
				for (int i=0; i<(curLength-max) && pl.getPlaylistCells().size() > 0; i++){
					pl.removeLastCellItem();
				}
			}
			break;
		case 5200:
			break;
		}
		
		// Data is changed in place and the same object is returned for every code, including
		// unlisted ones.
		return data;
	}
	
	/**
	 * Opens PlaylistActivity after the delay, with test extras for the next-screen URL, title and
	 * station name.
	 */
	private void openPlaylistActivity(final MainActivity mainActivity){
		mainActivity.getHandlerWrapper().postDelayed(new Runnable(){
			@Override
			public void run(){
				Intent intent = new Intent();
			    intent.setClass(mainActivity, PlaylistActivity.class);
			    intent.putExtra("nxt_scrn_url", "TestPlayListUrl");
			    intent.putExtra("nxt_scrn_title", "Testing playlist");
			    intent.putExtra("station_name", "Testing playlist");
				MirabexAppUtils.openActivity(mainActivity, PlaylistActivity.class, intent);
			}
		}, OPEN_PLAYLIST_FROM_MAIN_ACTIVTIY_DELAY);
	}
	
	public ArrayList<StetedTest> tests = new ArrayList<StetedTest>();
	public int testsIndex;
	
	
	/**
	 * Creates a fresh processor; only state00, with id 0, is installed, as the start state, and
	 * the other states here are created with names only.
	 */
	private void createStates()
	{
		processor = new StateProcessor();
		//start state
		{
			State state00 = new State();
			state00.id(0).name("Start playlist state");
			
			ArrayStatePoints ap;
			
			ap = new ArrayStatePoints(new int[]{}, 1);
			
			
			processor.setStartState(state00);
		}
		
		
		State state01 = new State();
		state01.setName("Wait main activity loaded, to open playlist");
		
		State state02 = new State();
		state02.setName("Wait open playlist activity");
		
		State state03 = new State();
		state03.setName("Initialization of Test");
		
		State state04 = new State();
		state04.setName("Select testing sequence");
		
		State state05 = new State();
		state05.setName("Testing sequence successful");
		
		State state06 = new State();
		state06.setName("Testing sequence fail, run next sequence");
		
		State state07 = new State();
		state07.setName("Testing sequence fail, restart activity, run next sequence");
		
		State state08 = new State();
		state08.setName("Testing sequence critical failure - close app.");
		
		State state09 = new State();
		state09.setName("Test complete, no more sequences");
		
		State state10 = new State();
		state10.setName("Close all activities, finishing test");
		
		State state11 = new State();
		state11.setName("Test complete");
	}
	
	@Override
	public void startTest()
	{
		// Base setup runs first, then the state machine enters its start state.
		super.startTest();
		processor.start();
	}
	
	
	@Override
	public void executeTest(int event, Object... args)
	{
		switch (event){
		// args[0] must be an Activity.
		case 100:
			activity = (Activity) args[0];
			if (args[0] instanceof PlaylistActivity){
				playlistActivity = (PlaylistActivity) args[0];
				
				// Each reported playlist screen lowers the cap by DEC, wrapping to MAX_ITEMS once
				// negative. With defaults 47 and 4: 43, 39, ... 7, 3, then -1, which becomes 47.
				maxItemsNow -= DEC;
				if (maxItemsNow < 0){
					maxItemsNow = MAX_ITEMS;
				}
				
				// Only the first playlist screen after event 5400 moves the test on; later ones
				// just lower the cap.
				if (state == 1){
					state = 3; //test initialization
				}
			}
			break;
		case 101:
			// Activities are closed only in state 2; in other states event 101 is ignored.
			if (state == 2){
				Activity acc = (Activity) args[0];
				finishActivity(acc);
				
			}
			break;
		case 5400:
			// The state check lets the playlist screen be scheduled only once; args[0] must be a
			// MainActivity.
			if (state == 0){ //create task to test
				state = 1;
				MainActivity mainActivity = (MainActivity)args[0];
				openPlaylistActivity(mainActivity);
			}
			break;
		}
	}
	
	@Override
	protected void Fail(String reason, Object... args)
	{
		super.Fail(reason, args);
	}
	
	/**
	 * Playlist and main screens are finished after 3*1000 through their own handler; any other
	 * Activity is finished at once with an error log.
	 */
	private void finishActivity(final Activity acc){
		if (acc instanceof PlaylistActivity){
			final PlaylistActivity pla = (PlaylistActivity)acc;
			pla.getHandlerWrapper().postDelayed(new Runnable(){
				@Override
				public void run()
				{
					log.i(PlaylistDataTester.class, "Finishing activitiy : " + acc.getClass().getSimpleName());
					acc.finish();
				}
			}, 3*1000);
		}else if (acc instanceof MainActivity){
			final MainActivity mac = (MainActivity)acc;
			mac.getHandlerWrapper().postDelayed(new Runnable(){
				@Override
				public void run()
				{
					log.i(PlaylistDataTester.class, "Finishing activitiy : " + acc.getClass().getSimpleName());
					acc.finish();
				}
			}, 3*1000);
		} else{
			log.e(PlaylistDataTester.class, "Finishing unknown activity");
			acc.finish();
		}
	}
	
	private void testInitialization(){
	}

	
}
