/*
 * Declares the integer ids of test points, grouped in nested classes by subsystem, and each
 * class's javadoc reserves a numeric range for its ids. The APIs that take a testPointId, such as
 * TestPointGroup.add and in and Tester.prepareTestData and executeTest, see only the bare int. So
 * the nested class holding a constant has no effect at runtime, and constants with equal values
 * cannot be told apart. Every constant also carries a TestPointTag whose tag counts from 1 in
 * declaration order within its own class; under CLASS retention that tag is kept in the class file
 * but cannot be read through runtime reflection.
 */
package com.mirabex.tunekast3.test;

/**
 * Класс для группирования тестовых точек.
 */
public class TestPoint {

    /**
     *  Рекламные баннеры
     * 20000-20999
     */
    public static class AdBanner { 
    	/**
    	 * Ids 20000-20007 come in pairs for each banner part, a set-lib-type step followed by a
    	 * create step, for the request, view, block and listener.
    	 */
    	@TestPointTag(tag=1) public static final int CREATE_BANNER_REQUEST_SET_LIB_TYPE    = 20000;
        @TestPointTag(tag=2) public static final int CREATE_BANNER_REQUEST_CREATE          = 20001;
        @TestPointTag(tag=3) public static final int CREATE_BANNER_VIEW_SET_LIB_TYPE      = 20002;
        @TestPointTag(tag=4) public static final int CREATE_BANNER_VIEW_CREATE             = 20003;
        @TestPointTag(tag=5) public static final int CREATE_BANNER_BLOCK_SET_LIB_TYPE     = 20004;
        @TestPointTag(tag=6) public static final int CREATE_BANNER_BLOCK_CREATE            = 20005;
        @TestPointTag(tag=7) public static final int CREATE_BANNER_LISTENER_SET_LIB_TYPE  = 20006;
        @TestPointTag(tag=8) public static final int CREATE_BANNER_LISTENER_CREATE         = 20007;
        /**
         * The ON_BANNER_REQUEST pair follows the same set-then-act pattern at 20008-20009.
         */
        @TestPointTag(tag=9) public static final int ON_BANNER_REQUEST_SET_LIB_TYPE       = 20008;
        @TestPointTag(tag=10) public static final int ON_BANNER_REQUEST_EXECUTE           = 20009;
    }

    /**
     * Cообщения, связанные с локалью 
     * 10200-10299
     */
    public static class Locale {
    	/**
    	 * Sits in 10200-10299, which lies inside the 10000-10999 span the Ui class reserves, so
    	 * the id alone does not separate locale points from UI points.
    	 */
    	@TestPointTag(tag=1) public static final int HTTP_UTILS_PARAM_LANG                = 10200; 
    }

	/**
	 * Cообщения, связанные с UI 
	 * 10000-10999
	 */
	public static class Ui {
	    /**
	     * Cообщения, связанные с UI PodcastAppPlayer
	     * 10000-10099
	     */
		public static class PodcastAppPlayer {
			/**
			 * 10010 lies in the PodcastAppPlayer sub-range 10000-10099, and the nested class
			 * restarts its tags at 1.
			 */
			@TestPointTag(tag=1) public static final int CHECK_NEED_SEEK_BAR        = 10010; 
		}
	}

    /**
     *  Android auto
     * 8000-8999
     */
    public static class AndroidAuto {

    	/**
    	 * 8000 starts the Android Auto range; the nested MainMenuItem takes 8100-8101 from the
    	 * same 8000-8999 span and numbers its own tags from 1.
    	 */
    	@TestPointTag(tag=1) public static final int CREATE_UI_CONTROLLER    = 8000;

        public static class MainMenuItem {
            @TestPointTag(tag=1) public static final int MENU_CREATED              = 8100;
            @TestPointTag(tag=2) public static final int MENU_TRAFFIC_DATA_URL     = 8101;
        }
    }

    /**
     *  Экран подкастов в виде сетки
     * 7300-7399
     */
    public static class TestVerticalUi {

    	/**
    	 * Values need not be consecutive: tag 1 is 7300 and tag 2 is 7350, so a tag gives a
    	 * position in the class, not an offset from the range start.
    	 */
    	@TestPointTag(tag=1) public static final int LOAD_PAGE_MASTER         = 7300;
    	@TestPointTag(tag=2) public static final int RSS_BLOCK_AFTER_SETUP_CELL         = 7350;   
    }

    /**
     *  Тест HTTP запросов через ATHttpUtils
     * 7200-7299
     */
    public static class TestMirabexHttpUtils {

    	/**
    	 * A single point at 7200, the base of its range.
    	 */
    	@TestPointTag(tag=1) public static final int INTERCEPT_URL        = 7200;
    }

	/**
	 *  Тест перехода на web-страницы
	 * 7100-7199
	 */
	public static class TestWebActivity {

		/**
		 * A single point at 7100, the base of its 7100-7199 range.
		 */
		@TestPointTag(tag=1) public static final int WEB_VIEW_BEFORE_LOAD_URL = 7100;
	}

	/**
	 *  Тест данных w TestWeather
	 * 7000-7099
	 */
	public static class TestWeather {

		/**
		 * The weather ids start at 7029 rather than at the range base 7000, while the tags still
		 * start at 1.
		 */
		@TestPointTag(tag=1) public static final int PARSE_WEATHER_MASTER_DATA = 7029;
		/**
		 * The JSON parse point follows the data parse point by one id, 7030 after 7029.
		 */
		@TestPointTag(tag=2) public static final int PARSE_WEATHER_MASTER_JSON = 7030;
	}

	/**
	 *  Тест контроллера аудиосервиса
	 * 6100-6199
	 */
	public static class TestAudioServiceController {

		/**
		 * The _NATIVE group takes 6110-6113 and the _CLIB pair 6114-6115, followed by single
		 * events up to 6120.
		 */
		@TestPointTag(tag=1) public static final int START_NATIVE        								= 6110;
		@TestPointTag(tag=2) public static final int STOP_NATIVE        									= 6111;
		@TestPointTag(tag=3) public static final int PAUSE_NATIVE        								= 6112;
		@TestPointTag(tag=4) public static final int RESUME_NATIVE        								= 6113;
		@TestPointTag(tag=5) public static final int START_CLIB        									= 6114;
		@TestPointTag(tag=6) public static final int STOP_CLIB        									= 6115;
		/**
		 * Stream reconnect, error stop and restart points take 6116-6118 in tag order.
		 */
		@TestPointTag(tag=7) public static final int RECONNECTED_STREAM									= 6116; 
		@TestPointTag(tag=8) public static final int ERROR_NOTIFY_STOP									= 6117; 
		@TestPointTag(tag=9) public static final int NEED_RESTART    									= 6118; 
		/**
		 * The video pair, 6119-6120, ends the consecutive run that began at 6110.
		 */
		@TestPointTag(tag=10) public static final int VIDEO_START    									= 6119;
		@TestPointTag(tag=11) public static final int VIDEO_STOP    									= 6120;
		/**
		 * The episode and preroll URL points jump to 6130 and 6140, so ids inside the 6100-6199
		 * range have gaps.
		 */
		@TestPointTag(tag=12) public static final int EPISODE_SET_URL   								= 6130;
		@TestPointTag(tag=13) public static final int PREROLL_AUDIO_SET_URL   							= 6140;
	}

	/**
	 *  Тест UI контролов проигрывателя
	 * 6000-6099
	 */
	public static class TestPlayerUiController {

		/**
		 * Numeric order differs from declaration order: BEFORE_PLAYER_VIEW_SETTED, tag 4, is 6001
		 * and falls between CREATE_PLAYER at 6000 and AFTER_PLAYER_VIEW_SETUP at 6002, so sorting
		 * by id gives an order the tags do not follow.
		 */
		@TestPointTag(tag=1) public static final int CREATE_PLAYER                                 = 6000;
		@TestPointTag(tag=2) public static final int AFTER_PLAYER_VIEW_SETUP                       = 6002;
		@TestPointTag(tag=3) public static final int AFTER_PLAYER_INITIALIZATION                    = 6003;
		@TestPointTag(tag=4) public static final int BEFORE_PLAYER_VIEW_SETTED                     = 6001;
	}

	/**
	 *  Тест меню для Аndroid Auto
	 * 5800-5899
	 */
	public static class TestAutoMusicService {

		/**
		 * Ids here are grouped by tens: 5800 for the root, 5810-5811 for test menu generation and
		 * 5820 for the reload check.
		 */
		@TestPointTag(tag=1) public static final int GET_MENU_ROOT                                 = 5800;
		@TestPointTag(tag=2) public static final int MENU_CHECK_NEED_RELOAD                        = 5820;
		@TestPointTag(tag=3) public static final int MENU_DISPLAY_ITEMS                            = 8012;
		@TestPointTag(tag=4) public static final int MENU_GENERATON_COMPLETE                       = 5811;
        /**
         * Declared after the completion point at 5811, yet its id, 5810, is lower.
         */
        @TestPointTag(tag=5) public static final int GENERATE_TEST_MENU_ITEM                       = 5810;
        @TestPointTag(tag=6) public static final int SELECT_TEST_MENU_ITEM                         = 8030;
	}

	/**
	 *  Тест для StationLoaderHelper
	 * 5600-5699
	 */
	public static class TestStationLoaderHelper {

		/**
		 * The declared order is 5600, 5620, 5610, so tag 3 holds the middle id.
		 */
		@TestPointTag(tag=1) public static final int LOAD_NAVIGATION_CONTROL_COMPLETE              = 5600;
		@TestPointTag(tag=2) public static final int LOAD_SILDER_MASTER_COMPLETE                   = 5620;
		@TestPointTag(tag=3) public static final int PREPARE_CAR_PODCASTS           		       = 5610;
	}

	/**
	 *  Тест для MainActivity
	 * 5400-5499
	 */
	public static class TestMainActivity {

		/**
		 * 5400 stands alone, while the two item points share the 5410 decade.
		 */
		@TestPointTag(tag=1) public static final int CAN_MAKE_SOME_WORK                       = 5400;  
		@TestPointTag(tag=2) public static final int TEST_BOCK_ITEM_SELECTED                  = 5410;
		@TestPointTag(tag=3) public static final int TEST_BOCK_CREATE_ITEMS                   = 5411;
	}

	/**
	 * Сообщения, связанные с тестом плейлистов
	 * 5200-5299
	 */
	public static class TestPlaylist {
		/**
		 * ACTIVITY_PREPAE_URL takes the range base 5200 although its tag is 4; the load outcome
		 * points follow at 5201-5203 and the next-data point at 5210.
		 */
		@TestPointTag(tag=1) public static final int ACTIVITY_LOAD_COMPLETE                  = 5201;
		@TestPointTag(tag=2) public static final int ACTIVITY_LOAD_TIMEOUT                   = 5202;
		@TestPointTag(tag=3) public static final int ACTIVITY_LOAD_ERROR                     = 5203;
		@TestPointTag(tag=4) public static final int ACTIVITY_PREPAE_URL                     = 5200;
		/**
		 * The next-data point takes 5210, apart from the 5200-5203 run.
		 */
		@TestPointTag(tag=5) public static final int ACTIVITY_NEXT_DATA_LOADED               = 5210;
	}

	/**
	 * Сообщения, связанные с Интенты, которые получает мынаш BradcastReceivers
	 * 5000-5099
	 */
	public static class REVEIVE_BROADCAST {
		/**
		 * Each broadcast point takes its own decade, 5000 and 5010.
		 */
		@TestPointTag(tag=1) public static final int MENU_SEND_SMS                            = 5000;  
		@TestPointTag(tag=2) public static final int MENU_CALL_STATION                        = 5010;  
	}

	/**
	 * Сообщения, данные, полученные через HTTP запросы
	 * 3000-3999
	 */
	public static class URI_TEST {
        @TestPointTag(tag=1) public static final int HTTP_UTILS_GET_AD_SYNC                   = 3000;
		@TestPointTag(tag=2) public static final int HTTP_UTILS_GET_PRE_ROLL_AUDIO            = 3001;
		@TestPointTag(tag=3) public static final int HTTP_UTILS_NAVIGATION_CONTROL             = 3002;
		@TestPointTag(tag=4) public static final int HTTP_PAUSE_APP_START_FOR_IMAGES_TEST      = 3003;
		@TestPointTag(tag=5) public static final int LOAD_PAGE_MASTER_ITEM_MODEL              = 3004;
		@TestPointTag(tag=6) public static final int USE_CUSTOM_RSS                           = 3005;
		@TestPointTag(tag=7) public static final int USE_DATA_FOR_WEB_VIEW                    = 3005;
	}

	/**
	 * Сообщения парсеров
	 * 2000-2999
	 */
	public static class Parser {
        /**
         * Parser ids step by 5 or 10 from 2000, but the page master pair, tags 11 and 12, takes
         * 2065-2066, between EPISODE_PARSER at 2060 and PODCAST_EPISODE_PARSER at 2070.
         */
        @TestPointTag(tag=1) public static final int AD_SYNC_DATA_PARSER                      = 2000;
		@TestPointTag(tag=2) public static final int STATION_PROFILE_PARSER                   = 2050;
		@TestPointTag(tag=3) public static final int PREROLL_AUDIO_PARSER                     = 2055;
		@TestPointTag(tag=4) public static final int EPISODE_PARSER                           = 2060;
		@TestPointTag(tag=5) public static final int PODCAST_EPISODE_PARSER                   = 2070;
		/**
		 * The playlist serialize pair, 2075-2076, sits between the podcast episode parser at 2070
		 * and the navigation parser at 2080.
		 */
		@TestPointTag(tag=6) public static final int PLAYLIST_SERIALIZE                   	  = 2075;
		@TestPointTag(tag=7) public static final int PLAYLIST_DESERIALIZE                  	  = 2076;
		@TestPointTag(tag=8) public static final int NAVIGATION_CONTROL_PARSER                = 2080;
		/**
		 * The multistation master and item parsers, at 2090 and 2095, hold the highest parser ids.
		 */
		@TestPointTag(tag=9) public static final int MULTISTATION_MASTER_PARSER               = 2090;
		@TestPointTag(tag=10) public static final int MULTISTATION_ITEM_PARSER                = 2095;
		
		@TestPointTag(tag=11) public static final int PAGE_MASTER_PARSER                      = 2065;
		@TestPointTag(tag=12) public static final int PAGE_MASTER_ITEM_PARSER                 = 2066;
	}

	/**
	 * Сообщения, связанные с объектом данных в полученные в сообщениях
	 * 1000-1999
	 */
	public static class Data {
        /**
         * Within 1000-1999, the ad sync input, parser type and result take 1000-1002, while the
         * station profile, multistation, traffic, playlist, weather, current master and navigation
         * points fill 1100-1132.
         */
        @TestPointTag(tag=1) public static final int MODEL_AD_SYNC_DATA_INPUT                 = 1000;
		@TestPointTag(tag=2) public static final int MODEL_AD_SYNC_DATA_PARSER_TYPE            = 1001;
		@TestPointTag(tag=3) public static final int MODEL_AD_SYNC_DATA                        = 1002;
		@TestPointTag(tag=4) public static final int STATION_PROFILE_PARSER_INPUT              = 1100;
		@TestPointTag(tag=5) public static final int STATION_PROFILE_PARSER_JSON               = 1101;
		@TestPointTag(tag=6) public static final int STATION_PROFILE_LOAD_COMPLETE             = 1102;
		@TestPointTag(tag=7) public static final int MULTISTATION_MASTER_PARSER_JSON           = 1111;
		/**
		 * The traffic points take 1120-1122, with the play-all parse at 1120 and the plain load at
		 * 1121.
		 */
		@TestPointTag(tag=8) public static final int TRAFFIC_MASTER_PLAY_ALL_PARSER_DATA       = 1120;
		@TestPointTag(tag=9) public static final int TRAFFIC_MASTER_LOAD_DATA                  = 1121;
		@TestPointTag(tag=10) public static final int TRAFFIC_MASTER_PLAY_ALL_LOAD_DATA        = 1122;

		/**
		 * Tags continue at 11 after the blank line; the blank line does not start a new numbering.
		 */
		@TestPointTag(tag=11) public static final int PLAYLIST_DATA                      	   = 1123;
		@TestPointTag(tag=12) public static final int WEATHER_AUDIO_DATA                       = 1124;
		/**
		 * The current master load and URL update take 1130-1131, and the navigation URL update
		 * follows at 1132.
		 */
		@TestPointTag(tag=13) public static final int CURRENT_MASTER_LOAD_DATA                       = 1130;
		@TestPointTag(tag=14) public static final int CURRENT_MASTER_UPDATE_URL                       = 1131;
		@TestPointTag(tag=15) public static final int NAVIGATION_CONTROL_UPDATE_URL                       = 1132;
	}

	/**
	 * Сообщения, связанные с запуском приложения
	 * 500-599
	 */
	public static class Application {
		/**
		 * The startup points use 500-503 consecutively, with tags 1-4.
		 */
		@TestPointTag(tag=1) public static final int FIRST_REQUEST                                 = 500; 
		@TestPointTag(tag=2) public static final int FIRST_LOAD_STATION_PROFILE                    = 501; 
		@TestPointTag(tag=3) public static final int TEST_MODULE_INITIALIZED                       = 502; 
		@TestPointTag(tag=4) public static final int CREATE_HANDLEWR_WRAPPER_INTERFACE             = 503; 
	}

	/**
	 * Сообщения, тест BaseAdActivityTest
	 * 400-499
	 */
	public static class BaseAdActivityTest {
		/**
		 * 400 and 401 mark the background and foreground transitions, 402-405 further foreground
		 * checks, and 406-407 ad request creation.
		 */
		@TestPointTag(tag=1) public static final int GO_BACKGROUND                                 = 400; 
		@TestPointTag(tag=2) public static final int GO_FORAGROUND                                 = 401; 
		@TestPointTag(tag=3) public static final int GO_FORAGROUND_AUDIO_SEERVICE_READY            = 402; 
		@TestPointTag(tag=4) public static final int GO_FORAGROUND_IS_AUDIO_STOPPED                = 403; 
		@TestPointTag(tag=5) public static final int GO_FORAGROUND_NEED_SPLASH                     = 404; 
		@TestPointTag(tag=6) public static final int GO_FORAGROUND_AFTER_SPLASH                    = 405; 
		@TestPointTag(tag=7) public static final int CREATE_VIDEO_REQUEST                          = 406; 
		/**
		 * The interstitial request creation at 407 is the highest id used in 400-499.
		 */
		@TestPointTag(tag=8) public static final int REQUEST_INTERSTITIAL_CREATE_REQUEST           = 407; 
	}

	/**
	 * Сообщения, связанные с работой контролов
	 * 200-299
	 */
	public static class TestControls {
	    
		/**
		 * The only point in the 200-299 range.
		 */
		@TestPointTag(tag=1) public static final int SINGLE_TEST_COMPLE                           = 200; 
	}

	

	/**
	 * Служебные сообщения, для механизма проверки
	 * 100-199
	 */
	public static class Activity {
		/**
		 * The lifecycle ids 100-106 skip 102, so ON_PAUSE is 103 while ON_RESUME is 101.
		 */
		@TestPointTag(tag=1) public static final int ON_CREATE                                    = 100; 
		@TestPointTag(tag=2) public static final int ON_RESUME                                    = 101; 
		@TestPointTag(tag=3) public static final int ON_PAUSE                                     = 103; 
		@TestPointTag(tag=4) public static final int ON_PAUSE_FINISHING                           = 104; 
		@TestPointTag(tag=5) public static final int ON_DESTROY                                   = 105; 
		/**
		 * NEED_STOP, at 106, is the highest lifecycle id.
		 */
		@TestPointTag(tag=6) public static final int NEED_STOP                                    = 106; 
	}

	/**
	 * Сообщения из загрузки ленты новостей
	 */
	public static class BreakingNews {
		/**
		 * No range is reserved for this class, and its ids 1 and 2 sit below the 100-199 service
		 * range.
		 */
		@TestPointTag(tag=1) public static final int INITIALIZE_SET_NEWS_URL                              = 1; 
		@TestPointTag(tag=2) public static final int INITIALIZE_CHECK_NEWS_URL                            = 2; 
	}


	/**
	 * Сообщения из запуска рекламных объявлений
	 * 300-399
	 */
	// 300 : CREATE_INTERSTITIAL
	// 301 : CALL_REQUEST_NEW_INTERSTITIAL
	// 302 : INITIALIZE_INTERSTITIAL_CONTROLLER
	// 303 : LISTENER_AD_VIDEO_ACTIBITY_LAUNCHED
	// 304 : LISTENER_AD_ACTIBITY_LAUNCHED
	// 305 : LISTENER_ON_CLICK_AD
	// 306 : LISTENER_ON_CLOSE
	// 307 : LISTENER_ON_FAIL_TO_RECEIVE
	// 308 : LISTENER_ON_RECEIVE_AD
	// 309 : LISTENER_ON_REQUEST             
	// 310 : TRY_TO_DISPLAY
	// 311 : CALL_DISPLAY_INTERSTITIAL
	// 312 : FIRE_METADATA_RECEIVED
	// 313 : START_METADATA_RECEIVER
	// 314 : STOP_METADATA_RECEIVER
	// 315 : CALL_RESUME
	// 317 : ACTIVITY_CHANGED
	// 318 : DISPOSE_CONTROLLER
	public static class Interstitial {
		/**
		 * The line comment above lists 300-318 under the same names, but the class continues to
		 * 331, and no constant here uses 316.
		 */
		@TestPointTag(tag=1) public static final int CREATE_INTERSTITIAL                           = 300; 
		@TestPointTag(tag=2) public static final int CALL_REQUEST_NEW_INTERSTITIAL                 = 301; 
		@TestPointTag(tag=3) public static final int INITIALIZE_INTERSTITIAL_CONTROLLER            = 302; 
		@TestPointTag(tag=4) public static final int LISTENER_AD_VIDEO_ACTIBITY_LAUNCHED           = 303; 
		@TestPointTag(tag=5) public static final int LISTENER_AD_ACTIBITY_LAUNCHED                 = 304; 
		@TestPointTag(tag=6) public static final int LISTENER_ON_CLICK_AD                          = 305; 
		@TestPointTag(tag=7) public static final int LISTENER_ON_CLOSE                             = 306; 
		/**
		 * The listener callbacks take 303-309 consecutively, with tags 4-10.
		 */
		@TestPointTag(tag=8) public static final int LISTENER_ON_FAIL_TO_RECEIVE                   = 307;
		@TestPointTag(tag=9) public static final int LISTENER_ON_RECEIVE_AD                        = 308;
		@TestPointTag(tag=10) public static final int LISTENER_ON_REQUEST                           = 309;
		@TestPointTag(tag=11) public static final int TRY_TO_DISPLAY                                = 310;
		@TestPointTag(tag=12) public static final int CALL_DISPLAY_INTERSTITIAL                     = 311;
		@TestPointTag(tag=13) public static final int FIRE_METADATA_RECEIVED                        = 312;
		@TestPointTag(tag=14) public static final int START_METADATA_RECEIVER                        = 313;
		/**
		 * The metadata receiver start and stop take 313-314, after the fire point at 312.
		 */
		@TestPointTag(tag=15) public static final int STOP_METADATA_RECEIVER                        = 314;
		@TestPointTag(tag=16) public static final int CALL_RESUME                                   = 315;
		@TestPointTag(tag=17) public static final int ACTIVITY_CHANGED                           	= 317;
		@TestPointTag(tag=18) public static final int DISPOSE_CONTROLLER                           	= 318;
		/**
		 * Ids from 319 on are missing from the line comment list above, so that list covers only
		 * part of this class.
		 */
		@TestPointTag(tag=19) public static final int START_AD_SYNC                           	    = 319;
		@TestPointTag(tag=20) public static final int STOP_AD_SYNC                           	    = 320;
		@TestPointTag(tag=21) public static final int AD_SYNC_UI_ADAPTER                           	= 321;
		@TestPointTag(tag=22) public static final int METADATA_REEIVER_RECEIVE                     	= 322;
		/**
		 * Tags 23-31 cover the poll timer and request steps, with ids counting up from 323.
		 */
		@TestPointTag(tag=23) public static final int POLL_STOP_TIMER                     	        = 323;
		@TestPointTag(tag=24) public static final int POLL_PRE_START_TIMER                     	    = 324;
		@TestPointTag(tag=25) public static final int POLL_START_TIMER_IF_NO                     	= 325;
		@TestPointTag(tag=26) public static final int POLL_CAN_START_TIMER                     	    = 326;
		@TestPointTag(tag=27) public static final int POLL_START_TIMER                     	        = 327;
		@TestPointTag(tag=28) public static final int POLL_TIMER_WAIT                     	        = 328;
		@TestPointTag(tag=29) public static final int POLL_TIMER_STATE_NOT_STARTED                     	= 328;
		@TestPointTag(tag=30) public static final int POLL_TIMER_REQUEST                     	    = 329;
		@TestPointTag(tag=31) public static final int POLL_REQUEST_INTERSTITIAL                     	= 330;
		/**
		 * Tag 32 is the highest tag in any group here.
		 */
		@TestPointTag(tag=32) public static final int CREATE_INTERSTITIAL_SELECT_AD_LIB             = 331;
	}
}
