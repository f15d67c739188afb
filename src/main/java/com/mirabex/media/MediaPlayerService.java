/*
 * Runs one Android bound service that plays audio through one of three back ends. Files use
 * Android's MediaPlayer (TYPE_NATIVE). Network streams use the StreamPlayer pipeline fed by a
 * buffered, reconnecting network stream that parses inline metadata (TYPE_CLIB). Triton streams
 * use TritonPlayer. Clients drive it through the IMediaService binder stub, and every change of
 * state is published as a local broadcast whose action is chosen by the current type; the action
 * names are built by initializeStaticValues, so that must run first. The fields state, type,
 * context, url and the player references are shared between binder calls, listener callbacks,
 * worker threads and the timer, and most mutations hold the service monitor. Audio focus, headset,
 * noisy-audio, Bluetooth and phone events pause or stop playback and later resume what they
 * interrupted. Wi-Fi and partial wake locks are taken when playback starts and released by every
 * stop path.
 */
package com.mirabex.media;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.media.listeners.ProgressiveErrorListener;
import com.mirabex.media.listeners.ProgressiveStreamListener;
import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.NetworkReconectingStream;
import com.mirabex.media.utils.NetworkStreamProvider;
import com.mirabex.media.utils.NotificationSettings;
import com.mirabex.media.utils.StreamBufferingListener;
import com.axhive.logging.LogFactory;
import com.axhive.utils.HandlerWithDelayInterface;
import com.axhive.utils.StringUtils;
import com.tritondigital.player.TritonPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerService extends Service implements HandlerWithDelayInterface {

    public static final String EXTRA_SHOW_ERROR_MESSAGE = "SHOW_ERROR_MESSAGE";

    
	//=============Contexts ===================================================
    public static final String STOP_CONTEXT = "stop_context";
	
	/**
	 * Stop reasons. notifyStop stores the last one in stopContext, and the focus-gain handler
	 * restarts a stream only when it is STOP_BY_INTERUPT, so a user stop is never undone by
	 * regaining focus.
	 */
	public static final int STOP_BY_USER = 0;
	public static final int STOP_BY_END = 1;
	public static final int STOP_BY_INTERUPT = 2;
	public static final int STOP_BY_ERROR = 3;
	
	/**
	 * Extra key for the play context; every broadcast below carries getContext(). The CONTEXT_*
	 * values say what kind of audio is playing and are mapped by contextToString and the
	 * is*Context helpers.
	 */
	public static final String CONTEXT = "context";
	public static final int CONTEXT_STREAM = 0;                                                               
	public static final int CONTEXT_FILE = 1;
	public static final int CONTEXT_AD_BEFORE_STREAM = 2;
	/**
	 * Extra key for the playback position in milliseconds, sent with stop and pause broadcasts;
	 * POSITION_NOT_USED (-1) is sent when no position was captured.
	 */
	public static final String NATIVE_POSITION = "native_position";
	public static final int POSITION_NOT_USED = -1;
	public static final int CONTEXT_BREAKING_NEWS = 4;
	public static final int CONTEXT_WEATHER_AUDIO = 6;
	public static final int CONTEXT_ALARM_INTRO = 7;
    public static final int CONTEXT_TRAFFIC_AUDIO = 8;
	/**
	 * Pause reasons kept in pauseContext by notifyPause. They share numbers with CONTEXT_* values
	 * (4 equals CONTEXT_BREAKING_NEWS), but they are only ever compared against pauseContext.
	 */
	public static final int PAUSE_BY_USER = 4;
	public static final int PAUSE_BY_INTERUPT = 5;
	public static final int CONTEXT_PODCAST_APP = 9;

	//===============States, types ============================================
	public static final int STATE_STOPPED = 0;
	public static final int STATE_PLAYING = 1; 
	public static final int STATE_BUFFERING = 2;
	public static final int STATE_PAUSED = 3;
	
	/**
	 * Back-end kinds held in `type`; each notify* method picks its broadcast action family from
	 * this value.
	 */
	public static final int TYPE_PROXY = 0;
	public static final int TYPE_NATIVE = 1;                    
	public static final int TYPE_CLIB = 2;	
	public static final int TYPE_TRITON = 3;

    //notification identifier
    public static final int NOTIFICATION_ID = 4445;

	//===============List of actions====================================================
	public static String NEED_RESTART_ACTION;
	private static final String NEED_RESTART_ACTION_VALUE = "MediaPlayerService.RestartService";
	
	public static String BUFFERING_ACTION;
	private static final String BUFFERING_ACTION_VALUE = "MediaPlayerService.Buffering";

	public static String START_ACTION;
	private static final String START_ACTION_VALUE = "MediaPlayerService.Start";
	
	public static String STOP_ACTION;
	private static final String STOP_ACTION_VALUE = "MediaPlayerService.Stop";
	
	public static String STOP_NATIVE_ACTION;
	private static final String STOP_NATIVE_ACTION_VALUE = "MediaPlayerService.StopNative";
	
	public static String PAUSE_NATIVE_ACTION;
	private static final String PAUSE_NATIVE_ACTION_VALUE = "MediaPlayerService.PauseNative";
	
	public static String START_NATIVE_ACTION;
	private static final String START_NATIVE_ACTION_VALUE = "MediaPlayerService.StartNative";
	
	public static String RESUME_NATIVE_ACTION;
	private static final String RESUME_NATIVE_ACTION_VALUE = "MediaPlayerService.ResumeNative";
	
	public static String BUFFERING_NATIVE_ACTION;
	private static final String BUFFERING_NATIVE_ACTION_VALUE = "MediaPlayerService.BufferingNative";
	
	public static String RECONNECTED_STREAM_ACTION;
	private static final String RECONNECTED_STREAM_ACTION_VALUE = "MediaPlayerService.ReconnectedStream";
	
	public static String STOP_CLIB_ACTION;
	private static final String STOP_CLIB_ACTION_VALUE = "MediaPlayerService.StopCLib";
	
	public static String START_CLIB_ACTION;
	private static final String START_CLIB_ACTION_VALUE = "MediaPlayerService.StartCLib";
	
	public static String BUFFERING_CLIB_ACTION;
	private static final String BUFFERING_CLIB_ACTION_VALUE = "MediaPlayerService.BufferingCLib";
	
	public static String BUFFER_UPDATE_ACTION;
	private static final String BUFFER_UPDATE_ACTION_VALUE = "MediaPlayerService.BufferingUpdate";
	
	public static String BUFFER_STATE_CHANGED_ACTION;
	private static final String BUFFER_STATE_CHANGED_ACTION_VALUE = "MediaPlayerService.BufferingStateChanged";
	
	public static String STREAM_BUFERRING_ACTION;
	private static final String STREAM_BUFERRING_ACTION_VALUE = "MediaPlayerService.StreamBuffering";
	
	//===============Triton
	public static String STOP_TRITON_ACTION;
	private static final String STOP_TRITON_ACTION_VALUE = "MediaPlayerService.StopTriton";
	
	public static String PAUSE_TRITON_ACTION;
	private static final String PAUSE_TRITON_ACTION_VALUE = "MediaPlayerService.PauseTriton";
	
	public static String START_TRITON_ACTION;
	private static final String START_TRITON_ACTION_VALUE = "MediaPlayerService.StartTriton";
	
	public static String RESUME_TRITON_ACTION;
	private static final String RESUME_TRITON_ACTION_VALUE = "MediaPlayerService.ResumeTriton";
	
	public static String BUFFERING_TRITON_ACTION;
	private static final String BUFFERING_TRITON_ACTION_VALUE = "MediaPlayerService.BufferingTriton";

    public static String SHOW_TRITON_BANNER_ACTION;
    private static final String SHOW_TRITON_BANNER_ACTION_VALUE = "MediaPlayerService.ShowTritonBanner";

    public static String SHOW_NOTIFICATION_ACTION;
	private static final String SHOW_NOTIFICATION_VALUE = "MediaPlayerService.ShowNotification";

    public static String HIDE_NOTIFICATION_ACTION;
	private static final String HIDE_NOTIFICATION_VALUE = "MediaPlayerService.HideNotification";

	public static String UPDATE_NOTIFICATION_ACTION;
	private static final String UPDATE_NOTIFICATION_VALUE = "MediaPlayerService.UpdateNotification";

	public static String NOTIFICATION_PLAYER_ACTION;
	private static final String NOTIFICATION_PLAYER_VALUE = "MediaPlayerService.NotificationPlayer";

	//=========================================================
	public static String TARGET_AMOUNT;
	public static final String TARGET_AMOUNT_ACTION_VALUE = "targetAmount";
	
	public static String LOADED_AMOUNT;
	public static final String LOADED_AMOUNT_ACTION_VALUE = "loadedAmount";
	
	public static String BUFFER_PERCENT;
	public static final String BUFFER_PERCENT_ACTION_VALUE = "BufferPercent";
	
	public static String PLAY_PERCENT;
	public static final String PLAY_PERCENT_ACTION_VALUE = "PlayPercent";
	
	//=========================================================
	public static String METADATA_RECEIVED;
	public static final String METADATA_RECEIVED_ACTION_VALUE = "MetadataReceived";
	public static String METADATA_RECEIVED_COMMERCIAL;
	public static final String METADATA_RECEIVED_COMMERCIAL_ACTION_VALUE = "MetadataReceivedCommercial";
	public static String METADATA_ENABLED;
	public static final String METADATA_ENABLED_ACTION_VALUE = "MetadataEnabled";
	public static String METADATA_HAS;
	public static final String METADATA_HAS_ACTION_VALUE = "MetadataHas";
	public static String METADATA;
	public static final String METADATA_ACTION_VALUE = "Metadata";
	
	/////////////////////////////
	
	public static String AFTER_NOTIFICATION_ACTION;
	private static final String AFTER_NOTIFICATION_ACTION_VALUE = "AFTER_NOTIFICATION";

	// ===========Constants==========================================	
	private static final String LOCAL_FILE_NAME = "25-05-2013_06-22-12.raw";

	private static final int TIMEOUT = 10000;
	/**
	 * Passed to AudioInputStream as its metadata buffer length when playStream wraps the data
	 * stream.
	 */
	private static final int METADATA_BUFFER_LENGTH = 16384;
	private static final int BYTES_IN_KB = 1000;
    /**
     * Fallback buffer sizes used by openInputDataStream when preferences are absent or throw. Note
     * they are passed to StreamBuffering in the order total, resume-download, start-play, not the
     * order declared here.
     */
    private static final int DEFAULT_TOTAL_BUFFER_SIZE = 256000;
    private static final int DEFAULT_BUFFER_START_PLAY = 131072;
    private static final int DEFAULT_BUFFER_RESUME_DOWNLOAD = 235000;

    /**
     * playCLib copies this into restDecodeErrorRetryAttempts. Each decode error spends one attempt
     * by calling playStream directly; once the count reaches 0, the next error goes to
     * tryRestartStream instead.
     */
    public static final int DECODE_ERROR_RETRY_ATTEMPTS = 5;
    /**
     * Reconnection limit handed to NetworkStreamProvider for every stream that openInputDataStream
     * opens.
     */
    public static final int MAX_RECONNECTIONS = 1;

    /**
     * How many times the reload timer calls play() on the Triton player before giving up with
     * STOP_BY_ERROR.
     */
    private static final int TRITON_MAX_RELOAD_CONST = 3;

    /**
     * Defaults for AudioTrackPool. onCreate reads the PREF_* keys from default shared preferences
     * and falls back to these.
     */
    public final static int DEFAULT_MAX_SAMPLES_TO_WRITE = 512;
    public final static int DEFAULT_AUDIO_TRACK_SAMPLES = 300000;

    public final static String PREF_AUDIO_TRACK_SAMPLES = "PREF_AUDIO_TRACK_SAMPLES";
    public final static String PREF_MAX_SAMPLES_TO_WRITE = "PREF_MAX_SAMPLES_TO_WRITE";
    /**
     * Audio-mode and format codes. getAudioMode returns LQ_AUDIO_MODE unless preferences say
     * otherwise, and playStream passes the result to StreamPlayer.play.
     */
    public static final int UNKNOWN_FORMAT = 4;
    public static final int HQ_AUDIO_MODE = 1;
    public static final int LQ_AUDIO_MODE = 2;
    public static final int AACP_FORMAT = 1;
    public static final int AAC_FORMAT = 2;
    public static final int MP3_FORMAT = 3;
    public static final int RTSPPROXY_AUDIO_MODE = -1;

    //==========================================================
	private final static boolean ENABLE_STREAM_SAVER = false;
	private static final boolean PLAY_FROM_SAVED_FILE = false;
    /**
     * Public and mutable; getNotificationBuilder reads the icon, and reads the default title when
     * notificationSettings has no title, only at the moment it first builds the notification.
     */
    public static int ICON_FOR_NOTIFICATION_RES = android.R.drawable.ic_dialog_info;
    public static String DEFAULT_NOTIFICATION_TITLE = "";

    //=========================================================
	private NetworkReconectingStream networkStream;
	
	//services
	private AudioTrackPool audioTrackPool;
	private AudioManager audioManager;
   

	/**
	 * Values from assets config.properties, or -1 when missing or unparsable. playStream uses them
	 * only when shared preferences lack SampleRateFromService or ChannelsCountFromService.
	 */
	private int channelsFromConfig;
	private int sampleRateFromConfig;
    /**
     * Current play context, set through setContext by each play path and sent with every
     * broadcast.
     */
    private int context;
    private BroadcastReceiver errorStopBroadcastReciver;
    /**
     * Main-looper handler used by post and postDelayed; onDestroy sets it to null so later posts
     * are dropped.
     */
    private Handler handler;
	private WifiManager.WifiLock mWifiLock;

    /**
     * Back-end type that was playing when a phone call interrupted it; CALL_STATE_IDLE reads it to
     * choose how to resume.
     */
    private int interruptedType;

    private PowerManager.WakeLock wakeLock;

    private volatile boolean destroyed = false;

    /**
     * Set while a stop() worker is pending and cleared when it finishes; the next stop() logs its
     * value.
     */
    private volatile boolean operationInProgress = false;

    /**
     * Flag from the most recent caller. Each play, pause and stop overwrites it, the device
     * receivers reuse it, and the notify* methods refresh the notification text only when it is
     * true.
     */
    private boolean showNotificationMessage = true;

    /**
     * Text shown while buffering (notifyBuffering passes it to updateNotification); each binder
     * play call replaces it and tryRestartStream sends it along.
     */
    private String playContext = "Starting radio";

    /**
     * Decode-error retries left for the current stream; only playCLib resets it, so retries made
     * by playStream itself keep counting down.
     */
    private int restDecodeErrorRetryAttempts = 0;
    /////////////
    private int state;
    private int type;
    /**
     * Reason given to the last notifyStop call; the focus-gain handler reads it.
     */
    private int stopContext;
    private String url;
    /**
     * Reason for the last pause; focus gain resumes the native player only when it is
     * PAUSE_BY_INTERUPT.
     */
    private int pauseContext = PAUSE_BY_USER;
    /**
     * Retry timer and counter for Triton reloads. The state listener creates the timer at most
     * once, and state 203 or stopTriton cancels it and resets the counter.
     */
    private Timer reloadTritonTimer = null;
    private int reloadTritonCount = 0;
    /**
     * Title set by notifySongChanged and shown by notifyPlaying when the notification is enabled.
     */
    private String songTitle = "";



    /**
     * Set when a phone call interrupts active playback, cleared when the idle call state resumes
     * it or when a new playStream or playFile starts.
     */
    private boolean radioInterrupted = false;
    //native player
    private MediaPlayer mediaPlayer = null;
    /**
     * Start offset in milliseconds to seek to once the native player is prepared; the prepared
     * listener resets it to 0 after seeking.
     */
    private int nativePosition;
    //triton player
    private TritonPlayer tritonPlayer = null;
    /**
     * Triton parameters saved by playTritonStream so that focus gain can restart the same station.
     */
    private String tritonMount;
    private String tritonStationName;
    private String tritonBroadcaster;
    private Integer tritonPassStreamUrl;
    private TelephonyManager telephonyManager = null;
    
    
    // Stream player
    private StreamPlayer streamPlayer = null;
    /**
     * Stream the StreamPlayer reads: first the buffered packet stream, then the AudioInputStream
     * wrapping it. Every teardown path closes it, clears the packet-stream cache and sets it to
     * null.
     */
    private BasePacketInputStream dataStream = null;
	private AudioInputStream audioInputStream = null;
 
    /**
     * Transient and permanent focus loss are handled the same way: stream back ends stop with
     * STOP_BY_INTERUPT, and any other context pauses the native player with PAUSE_BY_INTERUPT.
     * Focus gain resumes only what an interruption stopped. No notification text is updated on
     * loss.
     */
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {



        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            	LogFactory.get().i(MediaPlayerService.class, "AUDIOFOCUS_LOSS_TRANSIENT");
            	if (state == STATE_PLAYING || state == STATE_BUFFERING) {
            		LogFactory.get().i(MediaPlayerService.class, "state == STATE_PLAYING || state == STATE_BUFFERING");
            		// In stream context only CLib and Triton are stopped; outside it, pauseNative
            		// acts only if the native player is the one playing.
            		if (getContext() == CONTEXT_STREAM) {
            			if (type == TYPE_CLIB) {
            				LogFactory.get().i(MediaPlayerService.class, "stopCLib");
            				stopCLib(STOP_BY_INTERUPT, false);
            			}
                        else if (type == TYPE_TRITON) {
                            LogFactory.get().i(MediaPlayerService.class, "stopTriton");
                            stopTriton(STOP_BY_INTERUPT, false);
                        }
            		}
            		else {
            			LogFactory.get().i(MediaPlayerService.class, "pauseNative");
            			pauseNative(false, PAUSE_BY_INTERUPT);
            		}
            	}
            } 
            else if (focusChange ==  AudioManager.AUDIOFOCUS_GAIN) {
            	//resume playback
            	LogFactory.get().i(MediaPlayerService.class, "AUDIOFOCUS_GAIN");
            	if (getContext() == CONTEXT_STREAM) {
            		LogFactory.get().i(MediaPlayerService.class, "context == CONTEXT_STREAM");
            		// Restarts only after an interruption and only while still paused or stopped,
            		// so focus gain cannot restart a stream the user stopped or one that is
            		// already running.
            		if (stopContext == STOP_BY_INTERUPT && (state == STATE_PAUSED || state == STATE_STOPPED)) {
            			if (type == TYPE_CLIB) {
            				LogFactory.get().i(MediaPlayerService.class, "playCLib");
                            playCLib(url, CONTEXT_STREAM, true);
            			}
                        else if (type == TYPE_TRITON) {
                            LogFactory.get().i(MediaPlayerService.class, "playTriton");
                            // Replays Triton with the parameters saved by the last
                            // playTritonStream call, with notification updates enabled.
                            playTritonStream(url, CONTEXT_STREAM, true, tritonMount, tritonBroadcaster, tritonStationName, tritonPassStreamUrl);
                        }
            		}
				}
            	else {
            		// A native pause made by the user (PAUSE_BY_USER) is left alone on focus gain.
            		if (pauseContext == PAUSE_BY_INTERUPT) {
                		LogFactory.get().i(MediaPlayerService.class, "resumeNative");
                    	resumeNative(false);
            		}
            	}
            } 
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Stop playback
            	LogFactory.get().i(MediaPlayerService.class, "AUDIOFOCUS_LOSS");
            	if (state == STATE_PLAYING || state == STATE_BUFFERING) {
            		LogFactory.get().i(MediaPlayerService.class, "state == STATE_PLAYING || state == STATE_BUFFERING");
            		if (getContext() == CONTEXT_STREAM) {
            			if (type == TYPE_CLIB) {
            				LogFactory.get().i(MediaPlayerService.class, "stopCLib");
            				stopCLib(STOP_BY_INTERUPT, false);
            			}
                        else if (type == TYPE_TRITON) {
                            LogFactory.get().i(MediaPlayerService.class, "stopTriton");
                            stopTriton(STOP_BY_INTERUPT, false);
                        }
            		}
            		else {
            			LogFactory.get().i(MediaPlayerService.class, "pauseNative");
            			pauseNative(false, PAUSE_BY_INTERUPT);
            		}
            	}
            }
        }
	};
	
   
    
    /**
     * Runs after prepareAsync in playFile: seeks to the requested start, clears it so a later
     * prepare starts at 0, then starts. PLAYING is broadcast even when seek or start throws,
     * because the notify call is outside the try.
     */
    private MediaPlayer.OnPreparedListener nativePreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mPlayer) {
			LogFactory.get().i(MediaPlayerService.class, "start playing");
	        try {
	        	int duration = mPlayer.getDuration();
	        	LogFactory.get().i(MediaPlayerService.class, "Duration = " + duration);
	        	if (nativePosition > 0) {
	        		mPlayer.seekTo(nativePosition);
	        		nativePosition = 0;
	        	}
	            mPlayer.start();
	        }
	        catch (Exception e) {
	        	LogFactory.get().e(MediaPlayerService.class, "", e);
	        }
	        notifyPlaying(STATE_PLAYING);
	    }
	};
	
	
	/**
	 * End of file stops with STOP_BY_END; stop() releases the player on its worker thread and
	 * broadcasts the native stop.
	 */
	private MediaPlayer.OnCompletionListener nativeCompleteListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mPlayer) {
			stop(true, STOP_BY_END, showNotificationMessage);
		}
	};
	
	/**
	 * Reports progress only while playing. The buffered point is converted from percent to
	 * milliseconds; for example, 40 percent of a 300000 ms track sends 120000 together with the
	 * current position.
	 */
	private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate( MediaPlayer mPlayer, int percent) {
			if (mPlayer.isPlaying()) {
				int duration = 0;
		        try {
		        	duration = mPlayer.getDuration();
				} catch (Exception e) {
					LogFactory.get().e(MediaPlayerService.class, "can't get duration",
							e);
				}
				int position = 0;
		        try {
					position = mPlayer.getCurrentPosition();
				} catch (Exception e) {
					LogFactory.get().e(MediaPlayerService.class,
							"can't get current position", e);
				}
				notifyBufferUpdate(duration, position, percent);
			}
		}
	};
	
	/**
	 * Forwards each StreamBuffering progress percentage as a STREAM_BUFERRING_ACTION broadcast.
	 */
	private StreamBufferingListener streamBufferingListener = new StreamBufferingListener() {
		
		@Override
		public void onBuffering(int percent) {
			notifyStreamBuffering(percent);
		}
	};
	
	
	/**
	 * Stops with STOP_BY_ERROR and no notification text. Returning true marks the error as
	 * handled, so MediaPlayer does not also call the completion listener.
	 */
	private MediaPlayer.OnErrorListener mediaPlayerErrorListener = new MediaPlayer.OnErrorListener() {
		
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
        	LogFactory.get().e(MediaPlayerService.class, "Media plaer Error. What=" + what + ", Extra=" + extra);
        	stop(true, STOP_BY_ERROR, false);
            return true;
        }
    };
	
	/**
	 * Headset plug is a sticky broadcast, so registering delivers the current state at once; the
	 * sticky check keeps that first delivery from pausing playback.
	 */
	private BroadcastReceiver headphonesReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
			if(isInitialStickyBroadcast()) { // should disregard the sticky intent
		           return;
		    }
	        String action = intent.getAction();
	        
	        LogFactory.get().i(MediaPlayerService.class, "in receiver Headset Plug");
	
	        if(action.compareTo(Intent.ACTION_HEADSET_PLUG) == 0) {//headset plugged in or out
	            int headSetState = intent.getIntExtra("state", 0);
	            LogFactory.get().i(MediaPlayerService.class, "Headset plug, state (0-unplugged):" + headSetState);
	            // A state of 0 is the unplug case. Native pauses as a user pause and CLib stops
	            // with STOP_BY_USER, so neither focus gain nor call-idle logic will resume them.
	            // Triton and proxy types reach the warning branch and keep playing.
	            if (headSetState == 0) {
	            	if (state == STATE_BUFFERING || state == STATE_PLAYING) {//if player is doing something, need to stop it and release
		            	if (type == TYPE_NATIVE) {
		            		pauseNative(showNotificationMessage);
		            	}
		            	else if (type == TYPE_CLIB){
		            		stopCLib(STOP_BY_USER, showNotificationMessage);
		            	}
		            	else {
		            		LogFactory.get().w(MediaPlayerService.class, "Audio is not stopped because can't detect type of playing audio");
		            	}
	            	}
	            	LogFactory.get().i(MediaPlayerService.class, "in receiver Headset Plug, restart service");
	            }
	        }
		}
	};
	
	/**
	 * Same pause and stop rules as the headset unplug, triggered when Android reports audio is
	 * about to become noisy.
	 */
	private BroadcastReceiver audioBecomingNoisyReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
			LogFactory.get().i(MediaPlayerService.class, "in receiver audioBecomingNoisyReceiver");
        	if (state == STATE_BUFFERING || state == STATE_PLAYING) { //something is playing
        		LogFactory.get().i(MediaPlayerService.class, "something is playing");
            	if (type == TYPE_NATIVE) {
            		LogFactory.get().i(MediaPlayerService.class, "stopping native");
            		pauseNative(showNotificationMessage);
            	}
            	else if (type == TYPE_CLIB){
            		LogFactory.get().i(MediaPlayerService.class, "stopping clib");
            		stopCLib(STOP_BY_USER, showNotificationMessage);
            	}
            	else {
            		LogFactory.get().w(MediaPlayerService.class, "Audio is not stopped because can't detect type of playing audio");
            	}
        	}
        	LogFactory.get().i(MediaPlayerService.class, "in receiver audioBecomingNoisyReceiver restart service");
		}
	};
	
	/**
	 * Only ACL_DISCONNECTED acts, using the headset rules; a connect or any other action is only
	 * logged.
	 */
	private BroadcastReceiver bluetoothConnectedReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
			if(isInitialStickyBroadcast()) { // should disregard the sticky intent
		           return;
		    }
        	if("android.bluetooth.device.action.ACL_CONNECTED".equals(intent.getAction())) {
        		LogFactory.get().i(MediaPlayerService.class, "in receiver bluetooth connected");
        		//do nothing
        	}
        	else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(intent.getAction())) {
    			LogFactory.get().i(MediaPlayerService.class, "in receiver bluetooth disconnected");
        	}
        	else {
    			LogFactory.get().i(MediaPlayerService.class, "in receiver bluetooth unknown :" + intent.getAction());
        	}
        	if("android.bluetooth.device.action.ACL_DISCONNECTED".equals(intent.getAction())) {
	        	if (state == STATE_BUFFERING || state == STATE_PLAYING) { //something is playing
	        		LogFactory.get().i(MediaPlayerService.class, "something is playing");
	            	if (type == TYPE_NATIVE) {
	            		LogFactory.get().i(MediaPlayerService.class, "stopping native");
	            		pauseNative(showNotificationMessage);
	            	}
	            	else if (type == TYPE_CLIB){
	            		LogFactory.get().i(MediaPlayerService.class, "stopping clib");
	            		stopCLib(STOP_BY_USER, showNotificationMessage);
	            	}
	            	else {
	            		LogFactory.get().w(MediaPlayerService.class, "Audio is not stopped because can't detect type of playing audio");
	            	}
        		}
        	}
        	LogFactory.get().i(MediaPlayerService.class, "in receiver bluetooth restart service");
		}
	};
	
	/**
	 * Registered only when it can be (see onCreate). An outgoing call interrupts playback the same
	 * way a ringing call does, and shares radioInterrupted with phoneStateListener, whose idle
	 * state performs the resume.
	 */
	private CustomBroadcastReceiver outgoingCallReceiver = new CustomBroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
				if (getState() == STATE_PLAYING || getState() == STATE_BUFFERING) {
					radioInterrupted = true;
					interruptedType = type;
					switch (interruptedType) {
					case TYPE_NATIVE:
						pauseNative(showNotificationMessage);
						break;
					case TYPE_CLIB:
						stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
						break;
					case TYPE_PROXY:
						stop(true, STOP_BY_INTERUPT, showNotificationMessage);
						break;
					}
				}
	        }
		}
	};
	
	/**
	 * The `state` parameter is the call state and shadows the field, so the service state is read
	 * through getState() here.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				if (getState() == STATE_PLAYING || getState() == STATE_BUFFERING) {
					radioInterrupted = true;
					interruptedType = type;
					switch (interruptedType) {
					case TYPE_NATIVE:
						pauseNative(showNotificationMessage);
						break;
					case TYPE_CLIB:
						stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
						break;
					case TYPE_PROXY:
						stop(true, STOP_BY_INTERUPT, showNotificationMessage);
						break;
					}
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// Resumes only if a call marked playback as interrupted and the service is still
				// paused or stopped; clearing the flag first makes this fire once per
				// interruption.
				if ((getState() == STATE_STOPPED || getState() == STATE_PAUSED) && radioInterrupted) {
					radioInterrupted = false;
					switch (interruptedType) {
					case TYPE_NATIVE:
						resumeNative(showNotificationMessage);
						break;
					case TYPE_CLIB:
						LogFactory.get().i(MediaPlayerService.class, "playCLib - CALL_STATE_IDLE");
						// CLib is restarted from the saved url in CONTEXT_STREAM whatever context
						// it had before.
						playCLib(url, CONTEXT_STREAM, showNotificationMessage);
						break;
					case TYPE_PROXY:
						//do nothing
						break;
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Binder interface handed to clients by onBind. Each method forwards to a service method, and
	 * most of those take the service monitor, which serialises them with listener callbacks.
	 */
	private final IMediaService.Stub m_binder = new IMediaService.Stub() {

        @Override
        public int state() {
            return getState();
        }

        @Override
        public void stop(boolean showNotificationMessage) {
            // stop() only releases the native MediaPlayer; CLib and Triton have their own stop
            // calls below.
            MediaPlayerService.this.stop(true, STOP_BY_USER, showNotificationMessage);
        }

		@Override
		public void stopContext(int context, boolean showNotificationMessage) {
			// The incoming value is used as the stop reason, not as a play context.
			MediaPlayerService.this.stop(true, context, showNotificationMessage);
		}
	
		@Override
		public void setStartContext(int context) {
			MediaPlayerService.this.setContext(context);
		}
		
		@Override
		public void playNativeContext(String playContext, String url, int position, int context, boolean showNotificationMessage) {
			MediaPlayerService.this.playContext = playContext;
			// The native path goes through createNativePlayer, which first stops a running CLib or
			// Triton back end.
			MediaPlayerService.this.createNativePlayer(url, position, context, showNotificationMessage);
		}

		@Override
		public void stopNative(boolean showNotificationMessage) {
			MediaPlayerService.this.stop(true, STOP_BY_USER, showNotificationMessage);
		}
		
		@Override
		public void stopNativeContext(int stopContext, boolean showNotificationMessage) {
			MediaPlayerService.this.stop(true, stopContext, showNotificationMessage);
		}
		
		@Override
		public void playTritonStream(String playContext, int context, String url, String tritonMount, String tritonBroadcaster, String tritonStationName, int tritonPassStreamUrl, boolean showNotificationMessage) throws RemoteException {
			MediaPlayerService.this.playContext = playContext;
			MediaPlayerService.this.playTritonStream(url, context, showNotificationMessage, tritonMount, tritonBroadcaster, tritonStationName,  tritonPassStreamUrl);
		}

		@Override
		public void stopTriton(boolean showNotificationMessage) throws RemoteException {
			MediaPlayerService.this.stopTriton(STOP_BY_USER, showNotificationMessage);
		}
		
		@Override
		public void notifySongChanged(String songTitle) throws RemoteException {
			MediaPlayerService.this.notifySongChanged(songTitle);
		}
		
		@Override
		public String getUrl() throws RemoteException {
			// Returns the last url set by any play path, whatever back end is active.
			return MediaPlayerService.this.url;
		}
		
		@Override
		public void pause(boolean showNotificationMessage) throws RemoteException{
			// pause and resume act only on the native player; other types are ignored by
			// pauseNative and resumeNative.
			MediaPlayerService.this.pauseNative(showNotificationMessage);
		}
	
		@Override
		public void resume(boolean showNotificationMessage) throws RemoteException{
			MediaPlayerService.this.resumeNative(showNotificationMessage);
		}
		
		@Override
		public int getNativePosition() throws RemoteException{
			return MediaPlayerService.this.getPosition();
		}
		
		@Override
		public int getDuration() throws RemoteException{
			return MediaPlayerService.this.getNativeDuration();
		}
		
		@Override
		public void seek(int position) throws RemoteException{
			MediaPlayerService.this.seekNative(position);
		}
		//=======

		@Override
		public void prepareCLib(String url) throws RemoteException {
			// Opens and starts buffering the stream ahead of play; playStream later reuses the
			// same packet stream when the url matches ignoring case.
			MediaPlayerService.this.prepareStream(url);
			
		}

		@Override
		public void playCLib(String playContext, String url, boolean showNotificationMessage) throws RemoteException {
			MediaPlayerService.this.playContext = playContext;
			LogFactory.get().i(MediaPlayerService.class, "stub - playCLib - PlayCLib");
			MediaPlayerService.this.playCLib(url, CONTEXT_STREAM, showNotificationMessage);
		}
		
		@Override
		public void playCLibContext(String playContext, String url, int context, boolean showNotificationMessage) {
			MediaPlayerService.this.playContext = playContext;
			LogFactory.get().i(MediaPlayerService.class, "stub - playCLib - Playclibcontext");
			MediaPlayerService.this.playCLib(url, context, showNotificationMessage);
		}
		
		@Override
		public void stopCLib(boolean showNotificationMessage) throws RemoteException {
			MediaPlayerService.this.stopCLib(STOP_BY_USER, showNotificationMessage);
		}
		
		@Override
		public void stopCLibContext(int stopContext, boolean showNotificationMessage) throws RemoteException {
			MediaPlayerService.this.stopCLib(stopContext, showNotificationMessage);
		}
		
		@Override
		public int getType() throws RemoteException {
			return MediaPlayerService.this.getType();
		}
		
		@Override
		public int getContext() throws RemoteException {
			return MediaPlayerService.this.getContext();
		}
		
		@Override
		public void setMediaPreferences(IMediaPreferences preferences)
				throws RemoteException {
			// Until this is set, openInputDataStream and getAudioMode fall back to their defaults.
			MediaPlayerService.this.preferences = preferences;
			
		}
		
		@Override
		public void setMediaNotifications(IMediaNotifications notifications)
				throws RemoteException {
			// The cached builder reads the title only when it is created, so a new title appears
			// after resetNotification or unbind clears the builder.
			notificationSettings.setTitle(notifications.getNotificationTitle());
			notificationSettings.setText(notifications.getNotificationMessage());
			notificationSettings.setIcon(notifications.getNotificationIconId());
		}
		
		
		@Override
		public boolean isMediaPreferencesReady() throws RemoteException {
			return MediaPlayerService.this.preferences != null;
		}
		
		public boolean isWorking() throws RemoteException {
			return MediaPlayerService.this.isWorking();
		}

		@Override
		public String getEpisodeAudioUrl() throws RemoteException {
			// Stored for clients only; no playback path in the service reads it.
			return MediaPlayerService.this.episodeAudioUrl;
		}

		@Override
		public void setEpisodeAudioUrl(String episodeAudioUrl)
				throws RemoteException {
			MediaPlayerService.this.episodeAudioUrl = episodeAudioUrl;
		}
		
		public boolean isStreamHasMetadate() throws RemoteException {
			return streamHasMetadata();
		}
		
		public void requestStreamMetadataEnabled() throws RemoteException {
			MediaPlayerService.this.requestStreamMetadataEnabled();
		}

		// These forward to the notification methods: show again, rebuild as foreground, or
		// suppress until reset.
		public void updateNotification() {
			MediaPlayerService.this.updateNotification();
		}

		public void resetNotification() {
			MediaPlayerService.this.resetNotification();
		}

		public void doNotDisplayNotificationUntilReset() {
			MediaPlayerService.this.doNotDisplayNotificationUntilReset();
		}

	};

    /**
     * canUseNotification gates every foreground or notify call; serviceIsInForaground tells
     * startServiceForagroundAndDisplayNotification whether to remove the old notification first.
     */
    private boolean serviceIsInForaground = false;
    private boolean canUseNotification = true;
    private NotificationCompat.Builder notificationBuilder = null;
    private NotificationSettings notificationSettings;

    private String episodeAudioUrl = "";

    /**
     * Tag for the Wi-Fi lock created in initWifiAndCPULocker.
     */
    private String BLOOMBERG_WIFI_LOCKER = "Bloomberg wifi locker";
	private IMediaPreferences preferences;
	
	/**
	 * Packet stream cached per url by getPacketInputStream, so prepareStream and playStream share
	 * one connection.
	 */
	private BasePacketInputStream packetInputStream = null;
	private String packetInputStreamUrl = null;
	
	private static ProgressiveStreamListener progressiveStreamListener;
	/**
	 * Static custom view for the notification, set by the app through the setter and read when the
	 * builder is created.
	 */
	private static RemoteViews internalStubForNotificationRemoteViews;
	
	public static RemoteViews getRemoteViewsForNotificationPlayer() {
		return internalStubForNotificationRemoteViews;
	}
	
	public static void setRemoteViewsForNotificationPlayer(RemoteViews startedRemoteViewsForNotificationPlayer) {
		MediaPlayerService.internalStubForNotificationRemoteViews = startedRemoteViewsForNotificationPlayer;
	}
	
	/**
	 * Created lazily and kept in a static field, so one instance serves every later call.
	 */
	private ProgressiveStreamListener getProgressiveStreamListener() {
		if (progressiveStreamListener == null) {
			progressiveStreamListener = new ProgressiveStreamListener() {
			
			@Override
			public void bufferStateChanged(InputStream progressiveInputStream, long targetAmount,
					long loadedAmount) {
				notifyBufferStateChanged(targetAmount, loadedAmount);
			}
			};
		}
		return progressiveStreamListener;
	}
	
	/**
	 * Teardown matches StreamPlayer's onError: stop the player, close the data stream and clear
	 * the packet-stream cache so the next play opens a fresh connection.
	 */
	final com.mirabex.media.listeners.ProgressiveErrorListener progressiveStreamErrorListener = new com.mirabex.media.listeners.ProgressiveErrorListener() {
			
			@Override
			public void error(Exception e) {
				if (streamPlayer != null) {
					streamPlayer.stop();
					streamPlayer = null;
				}
				
				if (dataStream != null) {
					try {
						dataStream.close();
					}
					catch (Exception ex) {
						LogFactory.get().e(MediaPlayerService.class, ex.toString());
					}
					clearPacketInputStream();
					dataStream = null;
				}
				// If the user has already stopped, nothing is restarted; otherwise BUFFERING is
				// broadcast and a restart is requested by broadcast.
				if (state != STATE_STOPPED) {
					notifyBuffering(STATE_BUFFERING, true);
					tryRestartStream();
				}
			}
		};

	/**
	 * Maps Triton player state codes onto service broadcasts: 201 means buffering, 203 means
	 * playing and resets retries, 206 means paused with the player position, 202 starts the retry
	 * timer, and 200 stops with an error.
	 */
	private com.tritondigital.player.MediaPlayer.OnStateChangedListener playerStateListener = new com.tritondigital.player.MediaPlayer.OnStateChangedListener() {

		@Override
		public void onStateChanged(final com.tritondigital.player.MediaPlayer player, int playerState) {
			LogFactory.get().i("TritonPlayerModule", "Triton player state = " + playerState);
			if (playerState == 201) {
				notifyBuffering(STATE_BUFFERING);
			}
			else if (playerState == 203) {
				if (reloadTritonTimer != null) {
					reloadTritonTimer.cancel();
					reloadTritonTimer = null;
				}
				reloadTritonCount = 0;
				notifyPlaying(STATE_PLAYING);
			}
			else if (playerState == 206) {
				notifyPause(STATE_PAUSED, PAUSE_BY_USER, player.getPosition());
			}
			else if (playerState == 202) {
				// retry playing a few times, then give up and stop
				if (reloadTritonTimer == null) {
					// The timer first fires after 5 s and then every 10 s. play() is called at 5,
					// 15 and 25 s (the count goes 1, 2, 3), and the tick at 35 s finds the count
					// at 3 and stops with STOP_BY_ERROR. The null check keeps a repeated 202 from
					// starting a second timer.
					reloadTritonTimer = new Timer("TritonReloadTimer");
					reloadTritonTimer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							if (reloadTritonCount < TRITON_MAX_RELOAD_CONST) {
								reloadTritonCount++;
								player.play();
							}
							else {
								reloadTritonCount = 0;
								stopTriton(STOP_BY_ERROR, true);
								reloadTritonTimer = null;
								cancel();
							}
						}
					}, 5000L, 10000L);
				}
			}
			else if (playerState == 200) {
				stopTriton(STOP_BY_ERROR, true);
			}
		}
	};

	private com.tritondigital.player.MediaPlayer.OnCuePointReceivedListener onCuePointReceivedListener = new com.tritondigital.player.MediaPlayer.OnCuePointReceivedListener() {

		@Override
		public void onCuePointReceived(com.tritondigital.player.MediaPlayer player, Bundle cuePoint) {
			LogFactory.get().i("TritonPlayer", "onCuePointReceived");
			String adUrl;
			// The ad URL comes from "ad_vast", or from "ad_vast_url" when that is empty; a null
			// cue point means no ad.
			if (cuePoint != null) {
				adUrl = cuePoint.getString("ad_vast");
				if (TextUtils.isEmpty(adUrl)) {
					adUrl = cuePoint.getString("ad_vast_url");
				}
				if (cuePoint.getString("cue_type", "").equals("track")) {
					String title = cuePoint.getString("cue_title");
					String artist = cuePoint.getString("track_artist_name");
					if (title == null) {
						title = "";
					}
					if (artist == null) {
						artist = "";
					}
					// Missing parts become empty strings, so an artist-less cue titled "News" is
					// sent as " - News"; it is skipped only when both parts are empty.
					if (title.isEmpty() && artist.isEmpty()) {
						LogFactory.get().i("TritonPlayer", "Not found track title");
					}
					else {
						LogFactory.get().i("TritonPlayer", "Found track title: " + artist + " - " + title);
						Intent intent = new Intent(METADATA_RECEIVED);
						intent.putExtra(METADATA, artist + " - " + title);
						LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
					}
				}
			}
			else {
				adUrl = null;
			}
			// Any non-null URL triggers a banner broadcast tagged with the current context.
			if (adUrl == null) {
				LogFactory.get().i("TritonPlayer", "Not found ad url for triton banner");
			}
			else {
				LogFactory.get().i("TritonPlayer", "Found ad url for triton banner");
				Intent intent = new Intent();
				intent.putExtra(CONTEXT, getContext());
				intent.setAction(SHOW_TRITON_BANNER_ACTION);
				intent.putExtra("ad_url", adUrl);
				LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
			}
		}
	};
     
	// ==============implementation=============================================
    public void prepareStream(String url) {
    	synchronized (this) {
    		try {
    			StreamBuffering streamBuffering = (StreamBuffering)getPacketInputStream(url);
    			if (streamBuffering != null) {
    				if (!streamBuffering.isThreadInWork()) {
    					LogFactory.get().i(MediaPlayerService.class, "Prepare Stream");
    					streamBuffering.startThread();
    				}
    				else {
    					LogFactory.get().i(MediaPlayerService.class, "Stream already prepared");
    				}
    			}
			}
			catch (Exception e) {
				LogFactory.get().e(MediaPlayerService.class,"" + e.toString(), e);
			}
		}
    	
    }

    /**
     * When something is active or paused, the callback runs on the stop() worker thread after the
     * player is released and STOP_BY_INTERUPT is broadcast. Otherwise it runs at once on the
     * calling thread.
     */
    private void stopIfPlaying(Runnable postStopCallback) {
        if (state == STATE_PLAYING || state == STATE_BUFFERING || state == STATE_PAUSED) {
        	stop(true, STOP_BY_INTERUPT, showNotificationMessage, postStopCallback);
        }
        else if (postStopCallback != null) {
        	postStopCallback.run();
        }
    }
	
	/**
	 * Acts only when the native player is actually playing. The position is read before pausing so
	 * the pause broadcast carries it, and a failed pause falls back to a full stop.
	 */
	private void pauseNative(boolean showNotificationMessage, int context) {
		synchronized (this) {
            this.showNotificationMessage = showNotificationMessage;
			if (type == TYPE_NATIVE && state == STATE_PLAYING) {
		        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
		        	try {
		        		int position = mediaPlayer.getCurrentPosition();
		        		
		        		mediaPlayer.pause();
		        		
		        		notifyPause(STATE_PAUSED, context, position);
		        	}
		        	catch (Exception e) {
			    		LogFactory.get().e(MediaPlayerService.class,  "pausing failed", e);
			    		stop(true, STOP_BY_INTERUPT, showNotificationMessage);
			    	}
	        	}
			}
		}
	}
	
	private void pauseNative(boolean showNotificationMessage) {
		pauseNative(showNotificationMessage, PAUSE_BY_USER);
	}
	
	/**
	 * Focus is requested again before starting, since focus may have been lost while paused. Start
	 * is attempted for any existing native player, whatever the current state.
	 */
	private void resumeNative(boolean showNotificationMessage) {
		synchronized (this) {
            this.showNotificationMessage = showNotificationMessage;
			LogFactory.get().i(MediaPlayerService.class, "resumeNative");
			audioManager.requestAudioFocus(onAudioFocusChangeListener,
	        		// Use the music stream.
	                AudioManager.STREAM_MUSIC,
	                // Request permanent focus.
	                AudioManager.AUDIOFOCUS_GAIN);
	        
	        if (type == TYPE_NATIVE && mediaPlayer != null) {
	        	try {
		    		mediaPlayer.start();
		    		notifyResume(STATE_PLAYING);
	        	}
	        	catch (Exception e) {
		    		LogFactory.get().e(MediaPlayerService.class,  "resume failed", e);
		    		stop(true, STOP_BY_INTERUPT, showNotificationMessage);
		    	}
	        }
		}
	}

    /**
     * Asks listeners to restart the service by broadcasting NEED_RESTART_ACTION with the current
     * context.
     */
    private void notifyNeedRestart() {
		LogFactory.get().i(MediaPlayerService.class, "Notify - need restart service");
        Intent intent = new Intent(NEED_RESTART_ACTION);
        intent.putExtra(CONTEXT, getContext());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sets the state before broadcasting, so receivers that query the service see the new state.
     */
    private void notifyPlaying(int state) {
        this.state = state;
        Intent intent = new Intent();

        intent.putExtra(CONTEXT, getContext());

        if (type == TYPE_PROXY) {
            intent.setAction(START_ACTION);
        } else if (type == TYPE_NATIVE) {
            intent.setAction(START_NATIVE_ACTION);
        } else if (type == TYPE_CLIB) {
            intent.setAction(START_CLIB_ACTION);
        } else if (type == TYPE_TRITON) {
            intent.setAction(START_TRITON_ACTION);
        } else {
			LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (showNotificationMessage) {
            updateNotification(songTitle);
        }
    }

	private void notifyBufferStateChanged(long targetAmount, long loadedAmount) {
        Intent intent = new Intent();
        intent.setAction(BUFFER_STATE_CHANGED_ACTION);
        intent.putExtra(CONTEXT, getContext());
        intent.putExtra(TARGET_AMOUNT, targetAmount);
        intent.putExtra(LOADED_AMOUNT, loadedAmount);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void notifyBufferUpdate(int duration, int position, int percent) {
        Intent intent = new Intent();
        intent.setAction(BUFFER_UPDATE_ACTION);
        intent.putExtra(CONTEXT, getContext());
        // The percentage is turned into milliseconds of buffered media: 25 percent of 200000 ms
        // sends 50000.
        intent.putExtra(BUFFER_PERCENT, percent * duration / 100);
        intent.putExtra(PLAY_PERCENT, position);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void notifyStreamBuffering(int percent) {
        Intent intent = new Intent();
        intent.setAction(STREAM_BUFERRING_ACTION);
        intent.putExtra(CONTEXT, getContext());
        intent.putExtra(BUFFER_PERCENT, percent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void notifyBuffering(int state) {
		notifyBuffering(state, false);
	}

    /**
     * Records the state, broadcasts the type-specific buffering action, and shows playContext in
     * the notification text.
     */
    private void notifyBuffering(int state, boolean force) {
        this.state = state;

        Intent intent = new Intent();

        intent.putExtra(CONTEXT, getContext());

        if (type == TYPE_PROXY) {
            intent.setAction(BUFFERING_ACTION);
        } else if (type == TYPE_NATIVE) {
            intent.setAction(BUFFERING_NATIVE_ACTION);
        } else if (type == TYPE_CLIB) {
            intent.setAction(BUFFERING_CLIB_ACTION);
        } else if (type == TYPE_TRITON) {
            intent.setAction(BUFFERING_TRITON_ACTION);
        } else {
			LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (showNotificationMessage) {
            updateNotification(playContext);
        }
	}

    /**
     * notifyStop without a position sends POSITION_NOT_USED.
     */
    private void notifyStop(int state, int context) {
		notifyStop(state, context, POSITION_NOT_USED);
	}
	
	/**
	 * Stores the state and reason before broadcasting, because the focus-gain handler decides on
	 * restarts from stopContext. The notification text is cleared.
	 */
	private void notifyStop(int state, int context, int position) {
		LogFactory.get().e(MediaPlayerService.class, "in stop notification");
        this.state = state;
        this.stopContext = context;

        Intent intent = new Intent();

        intent.putExtra(CONTEXT, getContext());

        intent.putExtra(STOP_CONTEXT, context);

        intent.putExtra(NATIVE_POSITION, position);

        if (type == TYPE_PROXY) {
            intent.setAction(STOP_ACTION);
        } else if (type == TYPE_NATIVE) {
            intent.setAction(STOP_NATIVE_ACTION);
        } else if (type == TYPE_CLIB) {
            intent.setAction(STOP_CLIB_ACTION);
        } else if (type == TYPE_TRITON) {
            intent.setAction(STOP_TRITON_ACTION);
        } else {
			LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (showNotificationMessage) {
            updateNotification("");
        }
    }
	
	/**
	 * Only the native type has a resume action; any other type is logged and broadcast with no
	 * action.
	 */
	private void notifyResume(int state) {
		this.state = state;
        Intent intent = new Intent();
        intent.putExtra(CONTEXT, getContext());
        if (type == TYPE_NATIVE) {
            intent.setAction(RESUME_NATIVE_ACTION);
        } else {
			LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (showNotificationMessage) {
            updateNotification("");
        }
    }
	
	/**
	 * Native and Triton pauses both carry the position, and pauseContext is kept for the
	 * focus-gain check.
	 */
	private void notifyPause(int state, int context, int position) {
		this.state = state;
		this.pauseContext = context;
        Intent intent = new Intent();
        intent.putExtra(CONTEXT, getContext());
        if (type == TYPE_NATIVE) {
            intent.setAction(PAUSE_NATIVE_ACTION);
            intent.putExtra(NATIVE_POSITION, position);
        } else if (type == TYPE_TRITON) {
            intent.setAction(PAUSE_TRITON_ACTION);
            intent.putExtra(NATIVE_POSITION, position);
        } else {
			LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (showNotificationMessage) {
            updateNotification("");
        }
    }
	
	/**
	 * Seeks only on an existing native player; a failure is logged and playback continues where it
	 * was.
	 */
	private void seekNative(int position) {
		synchronized (this) {
			if (type == TYPE_NATIVE && mediaPlayer != null) {
		    	try {
		    		System.out.println("pos:" + mediaPlayer.getCurrentPosition() + " seek to " + position);
		    		mediaPlayer.seekTo(position);
		    		System.out.println("pos2:" + mediaPlayer.getCurrentPosition());
		    	}
		    	catch (Exception e) {
		    		LogFactory.get().e(MediaPlayerService.class,  "", e);
		    	}
			}
		}
	}
	
	/**
	 * Returns 0 when no native player exists, another type is active, or the player throws;
	 * getPosition follows the same rule.
	 */
	private int getNativeDuration() {
		synchronized (this) {
			if (type == TYPE_NATIVE && mediaPlayer != null) {
				try {
					return mediaPlayer.getDuration();
				}
				catch (Exception e) {
					LogFactory.get().e(MediaPlayerService.class,  "", e);
				}
			}
		}
		return 0;
	}
	
	private int getPosition() {
		synchronized (this) {
			if (type == TYPE_NATIVE && mediaPlayer != null) {
				try {
					return mediaPlayer.getCurrentPosition();
				}
				catch (Exception e) {
					LogFactory.get().e(MediaPlayerService.class,  "", e);
				}
			}
		}
		return 0;
	}
	
	
	
	private BasePacketInputStream getPacketInputStream(String packetInputStreamUrl) throws Exception {
		synchronized (this) {
			if (packetInputStream == null) {
				this.packetInputStreamUrl = packetInputStreamUrl;
				packetInputStream = openInputDataStream(packetInputStreamUrl, progressiveStreamErrorListener);
			}
			else {
				if (!this.packetInputStreamUrl.equalsIgnoreCase(packetInputStreamUrl)) {
					packetInputStream.close();
					this.packetInputStreamUrl = packetInputStreamUrl;
					packetInputStream = openInputDataStream(packetInputStreamUrl, progressiveStreamErrorListener);
				}
			}
			return packetInputStream;
		}
	}
	
	/**
	 * Drops the cache without closing anything; callers close dataStream first.
	 */
	private void clearPacketInputStream() {
		packetInputStream = null;
		packetInputStreamUrl = null;
	}
	
	
	// ==============helpers=====================================================
	@SuppressWarnings("unused")
	private BasePacketInputStream openInputDataStream(String url, ProgressiveErrorListener errorListener) throws Exception {
		int totalSize;
    	int bufferLimit;
    	int resumeDownloadSize;
    	if (preferences == null) {
			LogFactory.get().e(MediaPlayerService.class, "Media preferenses is null, maybe service not bind?");
    		totalSize = DEFAULT_TOTAL_BUFFER_SIZE;
    		bufferLimit = DEFAULT_BUFFER_START_PLAY;
    		resumeDownloadSize = DEFAULT_BUFFER_RESUME_DOWNLOAD;
    	}
    	else {
    		try { 
    			totalSize = preferences.getPrefTotalBufferSize();
				bufferLimit = preferences.getPrefBufferStartPlay();
				resumeDownloadSize = preferences.getPrefBufferResumeDownload();
			} 
    		catch (Exception e) { 
				LogFactory.get().e(MediaPlayerService.class, "Media preferenses get buffer settings error.", e);
				totalSize = DEFAULT_TOTAL_BUFFER_SIZE;
	    		bufferLimit = DEFAULT_BUFFER_START_PLAY;
	    		resumeDownloadSize = DEFAULT_BUFFER_RESUME_DOWNLOAD;
			}
    	}
		NetworkStreamProvider provider = new NetworkStreamProvider(url, MAX_RECONNECTIONS, this);
		networkStream = new NetworkReconectingStream(provider);
		
		StreamBuffering streamBuffering = new StreamBuffering(networkStream, totalSize, resumeDownloadSize, bufferLimit, false);
		streamBuffering.setBufferingListener(streamBufferingListener);
		return streamBuffering;
	}
	
	/**
	 * The explicit audio-mode preference wins over the default one. For example, a default of "1"
	 * and a mode of "2" gives 2; a mode of "" or "x" keeps 1; with no preferences set, the result
	 * is LQ_AUDIO_MODE.
	 */
	private int getAudioMode() {
		int audioMode = LQ_AUDIO_MODE;
        try {
			if (preferences != null) {
				audioMode = Integer.parseInt(preferences.getAudioModeDefault());
			}
        }
        catch (Exception e) {
			LogFactory.get().e(MediaPlayerService.class, e.toString());
        }
		String mode = "";
		try {
			if (preferences != null) {
				mode = preferences.getPrefAudioMode();
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaPlayerService.class, "Can't execute method", e);
		}
		if (StringUtils.isNotEmpty(mode)) {
			try {
				audioMode = Integer.parseInt(mode);
			}
	        catch (Exception e) {
				LogFactory.get().e(MediaPlayerService.class, e.toString());
	        }
		}
		return audioMode;
	}

    /**
     * Polls every 700 ms on a new thread until the state leaves PLAYING and BUFFERING, then runs
     * the action on that thread. Interrupts are swallowed, so only a state change ends the wait.
     */
    private void performWhenPlayerStopped(final Runnable startAACPlayer) {
        Thread aacPlayerStarter = new Thread(new Runnable() {
            public void run() {
                while (getState() == STATE_PLAYING || getState() == STATE_BUFFERING) {
                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException e) {
                    }
                }
                startAACPlayer.run();
            }
        }, "performWhenPlayerStopped");
        aacPlayerStarter.start();
    }

    /**
     * Builds the CLib pipeline under the monitor. It stops any existing stream player and relocks,
     * because stopCLib releases the locks. It then picks audio parameters, wires the StreamPlayer
     * callbacks, opens and wraps the data stream and starts play. It ends by broadcasting
     * BUFFERING; onAudioStarted later switches the state to PLAYING.
     */
    private void playStream(final String url, int context)
	{
		synchronized (this) {
			
			if (streamPlayer != null) {
				stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
				lockWifiAndCPU();
			}
			radioInterrupted = false;
			this.url = url;
			
			type = TYPE_CLIB;
	        setContext(context);
			
	        int sampleRate;
	        int channels;
	        
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        
	        sampleRate = prefs.getInt("SampleRateFromService", -1);
	        
	        // A missing preference reads as -1 and falls back to the config value, which is itself
	        // -1 when config.properties lacks it.
	        if (sampleRate == -1) {
	            sampleRate = sampleRateFromConfig;
			}
	        channels = prefs.getInt("ChannelsCountFromService", -1);
	        
	        if (channels == -1) {
	        	channels = channelsFromConfig;
	        }
	        
	        LogFactory.get().i(MediaPlayerService.class, "create stream player");
	        
	        streamPlayer = new StreamPlayer(audioTrackPool, sampleRate, channels, this, this);
	        streamPlayer.setOnAudioStarted(new Runnable() {
	            public void run() {
	            	notifyPlaying(STATE_PLAYING);
	            }
	        });
	        // Broadcasts a STOP_BY_ERROR stop, then closes and drops the stream. The player
	        // reference is only cleared here, not stopped.
	        streamPlayer.setOnAudioStoppedOnError(new Runnable() {
	            public void run() {
	            	synchronized (MediaPlayerService.this) {
	            		notifyStop(STATE_STOPPED, STOP_BY_ERROR);
		            	if (dataStream != null) {
		            		try
		            		{
		            			dataStream.close();
		            		}
		            		catch (Exception e) {
		            			LogFactory.get().e(MediaPlayerService.class,  e.toString());
		            		}
		            		clearPacketInputStream();
		            		dataStream = null;
		            	}
		                streamPlayer = null;
	            	}
	            }
	        });
	        streamPlayer.setReopenStream(new Runnable() {
	            public void run() {
	            	synchronized (this) {
	            	}
	            }
	        });
	        // Teardown is identical to progressiveStreamErrorListener: stop the player, close the
	        // stream, clear the cache, then request a restart unless already stopped.
	        streamPlayer.setOnError(new Runnable() {
	        	public void run() {
	            	synchronized (MediaPlayerService.this) {
	                    if (streamPlayer != null) {
	    	            	streamPlayer.stop();
	    	            	streamPlayer = null;
	                    }

		            	if (dataStream != null) {
	    	            	try
	    	            	{
	    	            		dataStream.close();
	    	            	}
		            		catch (Exception e) {
		            			LogFactory.get().e(MediaPlayerService.class,  e.toString());
		            		}
	    	            	clearPacketInputStream();
	    	            	dataStream = null;
		            	}
		            	
		            	if (state != STATE_STOPPED) {	            		
		            		notifyBuffering(STATE_BUFFERING, true);
            				tryRestartStream();
		            	}
			        }
			    }
	        });
	        
	        // The cleanup and retry run on a new thread that takes the service monitor. While
	        // attempts remain, it calls playStream again with the same url and context; once they
	        // are used up, it falls back to tryRestartStream.
	        streamPlayer.setOnDecodeError(new Runnable() {
	        	public void run() {
					new Thread(new Runnable() {
						@Override
						public void run() {
							synchronized (MediaPlayerService.this) {
								if (streamPlayer != null) {
									streamPlayer.stop();
									streamPlayer = null;
								}

								if (dataStream != null) {
									try {
										dataStream.close();
									} catch (Exception e) {
										LogFactory.get().e(MediaPlayerService.class, e.toString());
									}
									clearPacketInputStream();
									dataStream = null;
								}

								if (restDecodeErrorRetryAttempts > 0) {
									restDecodeErrorRetryAttempts--;

									notifyBuffering(STATE_BUFFERING, true);
									playStream(url, context);
								} else {
									notifyBuffering(STATE_BUFFERING, true);
            						tryRestartStream();
								}
							}
						}
					}, "retryAfterDecodeError").start();
			    }
	        });

	        
	        try {
				// Reuses a stream opened earlier by prepareStream for the same url; on failure
				// dataStream stays null and a restart is requested below.
				dataStream = getPacketInputStream(url);
			} 
	        catch (Exception e) {
				LogFactory.get().e(MediaPlayerService.class,  e.toString(), e);
			}
				
			Intent intent = new Intent(MediaPlayerService.METADATA_ENABLED);
	        	
			if (dataStream != null) {
				// An offset of 0 means the stream carries no inline metadata, so clients are told
				// METADATA_HAS is false.
				if (networkStream.getMetaDataOffset() == 0) {
		       		intent.putExtra(MediaPlayerService.METADATA_HAS, false);
		       	}
		       	else {
		       		intent.putExtra(MediaPlayerService.METADATA_HAS, true);
		       	}
		        	
		       	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
					
				// Wraps the buffered stream to split out metadata. StreamTitle goes out as
				// METADATA_RECEIVED, commercial URLs as METADATA_RECEIVED_COMMERCIAL, an offset
				// change rebroadcasts METADATA_ENABLED, and a reconnect broadcasts
				// RECONNECTED_STREAM_ACTION.
				audioInputStream = new AudioInputStream(dataStream, networkStream.getMetaDataOffset(), METADATA_BUFFER_LENGTH);
				audioInputStream.setOnMetadataChanged(new Runnable(){
					@Override
					public void run() {
						final Map<String,String> metaData = audioInputStream.getMetadata();
						final AudioInputStream.MetaDataType metaDataType = audioInputStream.getMetaDataType();
						if(metaData != null){
							if (metaDataType == AudioInputStream.MetaDataType.METADATA_TYPE_NORMAL && metaData.containsKey("StreamTitle")) {
			        			Intent intent = new Intent(METADATA_RECEIVED);
			        			intent.putExtra(METADATA, metaData.get("StreamTitle"));
			        			LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
							}
							else if (metaDataType == AudioInputStream.MetaDataType.METADATA_TYPE_COMMERCIAL) {
				        		Intent intent = new Intent(METADATA_RECEIVED_COMMERCIAL);
				        		intent.putExtra(METADATA, audioInputStream.getMetaDataCommercialUrl());
				        		LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
							}
						}
					}});
				audioInputStream.setOnMetadataOffsetChanged(new Runnable(){
					@Override
					public void run() {
		        		if (audioInputStream.getMetadataOffset() == 0) {
		            		Intent intent = new Intent(METADATA_ENABLED);
		            		intent.putExtra(METADATA_HAS, false);
		            		LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
		            	}
		            	else {
		            		Intent intent = new Intent(METADATA_ENABLED);
		            		intent.putExtra(METADATA_HAS, true);
		            		LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
		            	}
					}
					});
				audioInputStream.setOnReconnected(new Runnable(){
					@Override
					public void run() {
						Intent intent = new Intent();
				        intent.setAction(RECONNECTED_STREAM_ACTION);
				        LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
					}
					
				});
				// From here on the wrapper is what StreamPlayer reads and what stopCLib closes.
				dataStream = audioInputStream;
			}
	        // Without a stream or a player nothing can play, so a restart is requested by
	        // broadcast instead.
	        if (dataStream != null && streamPlayer != null) {
	        	streamPlayer.play(dataStream, getAudioMode());
	        }
	        else {
	            tryRestartStream();
	        }
			notifyBuffering(STATE_BUFFERING, true);
		}
	}
	
	private void requestStreamMetadataEnabled() {
    	Intent intent = new Intent(METADATA_ENABLED);
		intent.putExtra(METADATA_HAS, streamHasMetadata());
		LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
	}
	
	/**
	 * Triton always reports metadata; other types need a positive offset on the latest network
	 * stream.
	 */
	private boolean streamHasMetadata() {
		boolean hasMetadata = networkStream != null && networkStream.getMetaDataOffset() > 0;
		if (type == TYPE_TRITON) {
			hasMetadata = true;
		}
		return hasMetadata;
	}
	
	@SuppressWarnings("unused")
	private InputStream openLocalFileStream(String url)
	{
	    String path =   Environment.getExternalStorageDirectory() + "/stream-snapshot/" +
	                    getPackageName() + "/" + url;
		
		FileInputStream fileStream = null ;
		try {
			fileStream = new FileInputStream(new File(path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return fileStream;
	}
	
	/**
	 * Does not restart anything itself. It broadcasts a fixed error action with the context, play
	 * text, notification flag and url, so a receiver can call play again.
	 */
	private void tryRestartStream() {
		LogFactory.get().e(MediaPlayerService.class, "in notify error");
        Intent intent = new Intent();
        intent.setAction("com.mirabex.tunekast3.errornotify");
        intent.putExtra("error context", this.getContext());
        intent.putExtra("error play context", playContext);
        intent.putExtra("error show notify", showNotificationMessage);
        intent.putExtra("error url", url);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
	
	/**
	 * Start playing a file with the native player.
     * If something is playing => stop it first.
	 */
	private void playFile(final String urlString, final int position, final int context) {
		// Records the start offset and takes the locks, then stops any active playback and builds
		// the new native player inside the stop callback. Because of that, the player is created
		// on the stop worker thread, or on the caller's thread when nothing was playing.
		synchronized (this) {
			radioInterrupted = false;
	        nativePosition = position;
			lockWifiAndCPU();
		}

        stopIfPlaying(new Runnable() {
            public void run() {
                synchronized (MediaPlayerService.this) {
                    type = TYPE_NATIVE;
                    setContext(context);
                    url = urlString;
                    notifyBuffering(STATE_BUFFERING);
                    // stop() has just released any previous player, so a non-null one is not
                    // reused; the service stops instead of creating a second player.
                    if (mediaPlayer == null) {
                        LogFactory.get().i(MediaPlayerService.class, "start creating player");
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setOnPreparedListener(nativePreparedListener);
                        mediaPlayer.setOnErrorListener(mediaPlayerErrorListener);
                        mediaPlayer.setOnCompletionListener(nativeCompleteListener);
                        mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
                        try {
                            LogFactory.get().i(MediaPlayerService.class, "Set data sources for url: " + url);
                            mediaPlayer.setDataSource(url);
                            // Preparation is asynchronous; nativePreparedListener seeks and starts
                            // once it completes, and errors arrive at mediaPlayerErrorListener.
                            mediaPlayer.prepareAsync();
                            LogFactory.get().i(MediaPlayerService.class, "created player");
                        } catch (Exception e) {
                            LogFactory.get().e(MediaPlayerService.class, "Unexpected error", e);
                            stop(true, STOP_BY_ERROR, showNotificationMessage);
                        }
                    } else {
                        LogFactory.get().e(MediaPlayerService.class, "mediaPlayer is not null. Strange...");
                        stop(true, STOP_BY_INTERUPT, showNotificationMessage);
                    }
                }
            }
        });
	}
	
	/**
	 * Builds the Triton configuration from the non-empty parameters. The three strings and
	 * tritonPassStreamUrl must be non-null, since isEmpty and unboxing are called on them. The url
	 * is added only when tritonPassStreamUrl is 1 and the url is non-empty.
	 */
	private void playTritonStream(String url, int context, boolean showNotificationMessage, String tritonMount, String tritonBroadcaster, String tritonStationName, Integer tritonPassStreamUrl) {
		synchronized (this) {
			Bundle bundle = new Bundle();
            if (!tritonMount.isEmpty()) {
				LogFactory.get().i("TritonPlayer", "mount = " + tritonMount);
            	bundle.putString("station_mount", tritonMount);
            }
            if (!tritonBroadcaster.isEmpty()) {
				LogFactory.get().i("TritonPlayer", "broadcaster = " + tritonBroadcaster);
            	bundle.putString("station_broadcaster", tritonBroadcaster);
            }
            if (!tritonStationName.isEmpty()) {
				LogFactory.get().i("TritonPlayer", "stationname = " + tritonStationName);
                bundle.putString("station_name", tritonStationName);
            }
            if (tritonPassStreamUrl == 1) {
            	if (url != null && !url.isEmpty()) {
					LogFactory.get().i("TritonPlayer", "url = " + url);
            		bundle.putString("stream_url", url);
            	}
            }
            type = TYPE_TRITON;
            this.showNotificationMessage = showNotificationMessage;
        	LogFactory.get().i(MediaPlayerService.class, "playTritonStream");
        	audioManager.requestAudioFocus(onAudioFocusChangeListener, 
	        		// Use the music stream.
	                AudioManager.STREAM_MUSIC,
	                // Request permanent focus.
	                AudioManager.AUDIOFOCUS_GAIN);
        	lockWifiAndCPU();
			setContext(context);

            this.url = url;
            this.tritonBroadcaster = tritonBroadcaster;
            this.tritonMount = tritonMount;
            this.tritonStationName = tritonStationName;
            this.tritonPassStreamUrl = tritonPassStreamUrl;

            notifyBuffering(STATE_BUFFERING);
            
            // A player is created only when none exists and the bundle has some setting. Otherwise
            // the existing player is stopped with STOP_BY_INTERUPT and not replaced, so the caller
            // must play again.
            if (tritonPlayer == null && !bundle.isEmpty()) {
				LogFactory.get().i(MediaPlayerService.class, "start creating tritonPlayer");
				Intent intent = new Intent(METADATA_ENABLED);
				intent.putExtra(METADATA_HAS, true);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
				// A stored opt_out of 1 turns off location tracking in the Triton configuration;
				// any other value turns it on.
				int opt_out = prefs.getInt("opt_out", 0);
				if (opt_out == 1) {
					LogFactory.get().i("TritonPlayer", "Triton location tracking disabled");
					bundle.putBoolean("targeting_location_tracking_enabled", false);
				} else {
					LogFactory.get().i("TritonPlayer", "Triton location tracking enabled");
					bundle.putBoolean("targeting_location_tracking_enabled", true);
				}

				tritonPlayer = new TritonPlayer(this, bundle);
				tritonPlayer.setOnStateChangedListener(playerStateListener);
				tritonPlayer.setOnCuePointReceivedListener(onCuePointReceivedListener);
				tritonPlayer.setOnMetaDataReceivedListener(new com.tritondigital.player.MediaPlayer.OnMetaDataReceivedListener() {

					@Override
					public void onMetaDataReceived(com.tritondigital.player.MediaPlayer player, Bundle metadata) {
						LogFactory.get().i("TritonPlayer", "OnMetadataReceived: bundle = " + metadata.toString());
					}
				});
				tritonPlayer.setOnInfoListener(new com.tritondigital.player.MediaPlayer.OnInfoListener() {

					@Override
					public void onInfo(com.tritondigital.player.MediaPlayer player, int what, int extra) {
						LogFactory.get().i("TritonPlayer", "OnInfoReceived: i = " + what + " i1 = " + extra);
					}
				});
				tritonPlayer.play();
			}
            else {
            	LogFactory.get().e(MediaPlayerService.class, "tritonPlayer is not null. Strange...");
            	stopTriton(STOP_BY_INTERUPT, showNotificationMessage);
            }
		}
	}

    /**
     * Only PLAYING and BUFFERING count as working; PAUSED returns false.
     */
    public boolean isWorking() {
        if (getState() != STATE_PLAYING && getState() != STATE_BUFFERING){
			LogFactory.get().e(MediaPlayerService.class, "Not playing => stopped");
            return false;
        }
        return true;
    }

    /**
     * Must run once before the service broadcasts and before clients register receivers. With a
     * package "pkg", START_ACTION becomes "pkg.MediaPlayerService.Start".
     */
    public static void initializeStaticValues(String packageName) {
        NEED_RESTART_ACTION = packageName + "." + NEED_RESTART_ACTION_VALUE;
        BUFFERING_ACTION = packageName + "." + BUFFERING_ACTION_VALUE;
        START_ACTION = packageName + "." + START_ACTION_VALUE;
        STOP_ACTION = packageName + "." + STOP_ACTION_VALUE;
        STOP_NATIVE_ACTION = packageName + "." + STOP_NATIVE_ACTION_VALUE;
        PAUSE_NATIVE_ACTION = packageName + "." + PAUSE_NATIVE_ACTION_VALUE;
        START_NATIVE_ACTION = packageName + "." + START_NATIVE_ACTION_VALUE;
        RESUME_NATIVE_ACTION = packageName + "." + RESUME_NATIVE_ACTION_VALUE;
        BUFFERING_NATIVE_ACTION = packageName + "." + BUFFERING_NATIVE_ACTION_VALUE;
        RECONNECTED_STREAM_ACTION = packageName + "." + RECONNECTED_STREAM_ACTION_VALUE;
        STOP_CLIB_ACTION = packageName + "." + STOP_CLIB_ACTION_VALUE;
        START_CLIB_ACTION = packageName + "." + START_CLIB_ACTION_VALUE;
        BUFFERING_CLIB_ACTION = packageName + "." + BUFFERING_CLIB_ACTION_VALUE;
        BUFFER_UPDATE_ACTION = packageName + "." + BUFFER_UPDATE_ACTION_VALUE;
        BUFFER_STATE_CHANGED_ACTION = packageName + "." + BUFFER_STATE_CHANGED_ACTION_VALUE;
        STREAM_BUFERRING_ACTION = packageName + "." + STREAM_BUFERRING_ACTION_VALUE;

        STOP_TRITON_ACTION = packageName + "." + STOP_TRITON_ACTION_VALUE;
        PAUSE_TRITON_ACTION = packageName + "." + PAUSE_TRITON_ACTION_VALUE;
        START_TRITON_ACTION = packageName + "." + START_TRITON_ACTION_VALUE;
        RESUME_TRITON_ACTION = packageName + "." + RESUME_TRITON_ACTION_VALUE;
        BUFFERING_TRITON_ACTION = packageName + "." + BUFFERING_TRITON_ACTION_VALUE;
        SHOW_TRITON_BANNER_ACTION = packageName + "." + SHOW_TRITON_BANNER_ACTION_VALUE;

        SHOW_NOTIFICATION_ACTION = packageName + "." + SHOW_NOTIFICATION_VALUE;
        HIDE_NOTIFICATION_ACTION = packageName + "." + HIDE_NOTIFICATION_VALUE;
        UPDATE_NOTIFICATION_ACTION = packageName + "." + UPDATE_NOTIFICATION_VALUE;
        NOTIFICATION_PLAYER_ACTION = packageName + "." + NOTIFICATION_PLAYER_VALUE;

        TARGET_AMOUNT = packageName + "." + TARGET_AMOUNT_ACTION_VALUE;
        LOADED_AMOUNT = packageName + "." + LOADED_AMOUNT_ACTION_VALUE;
        BUFFER_PERCENT = packageName + "." + BUFFER_PERCENT_ACTION_VALUE;
        PLAY_PERCENT = packageName + "." + PLAY_PERCENT_ACTION_VALUE;

        METADATA_RECEIVED = packageName + "." + METADATA_RECEIVED_ACTION_VALUE;
        METADATA_RECEIVED_COMMERCIAL = packageName + "." + METADATA_RECEIVED_COMMERCIAL_ACTION_VALUE;
        METADATA_ENABLED = packageName + "." + METADATA_ENABLED_ACTION_VALUE;
        METADATA_HAS = packageName + "." + METADATA_HAS_ACTION_VALUE;
        METADATA = packageName + "." + METADATA_ACTION_VALUE;

        AFTER_NOTIFICATION_ACTION = packageName + "." + AFTER_NOTIFICATION_ACTION_VALUE;
    }

    // ==============Overrides===================================
	@Override
	public void onCreate() {
		// Sets up everything the service needs: the stopped state, the main-thread handler, the
		// audio track pool from preferences, call-state listening, device receivers, audio
		// parameters from config and the two locks.
		super.onCreate();

        state = MediaPlayerService.STATE_STOPPED;
        canUseNotification = true;
        this.handler = new Handler(Looper.getMainLooper());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int audioTrackSamples = prefs.getInt(MediaPlayerService.PREF_AUDIO_TRACK_SAMPLES, MediaPlayerService.DEFAULT_AUDIO_TRACK_SAMPLES);
        int maxSamplesToWrite = prefs.getInt(MediaPlayerService.PREF_MAX_SAMPLES_TO_WRITE, MediaPlayerService.DEFAULT_MAX_SAMPLES_TO_WRITE);

        this.audioTrackPool = new AudioTrackPool(audioTrackSamples, maxSamplesToWrite);

        LogFactory.get().i(MediaPlayerService.class, "init service");
        
        telephonyManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        notificationSettings = new NotificationSettings();


        // From API 23 the outgoing-call receiver is registered only with the
        // PROCESS_OUTGOING_CALLS permission; the receiver records this so onDestroy unregisters it
        // only when it was registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	if (checkSelfPermission(Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED) {
        		registerReceiver(outgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
				outgoingCallReceiver.setRegistred(true);
        	}
        }
        else {
        	registerReceiver(outgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));        
			outgoingCallReceiver.setRegistred(true);
        }
        
        //register error broadcast reciver
        LocalBroadcastManager.getInstance(this).registerReceiver(getBroadcastErrorReciver(), new IntentFilter("com.mirabex.tunekast3.errorNotifyStop"));

        //register plugging headphones reciver
        registerReceiver(headphonesReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registerReceiver(audioBecomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        
        // Bluetooth ACL receiver; onDestroy unregisters it under the same API check.
        if (Build.VERSION.SDK_INT >= 11) {
        	IntentFilter intentFilter = new IntentFilter();
    		intentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
    		intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
    		registerReceiver(bluetoothConnectedReceiver, intentFilter);        	
        }

		audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		sampleRateFromConfig = -1;
		// A missing property makes Integer.parseInt throw, which is caught, so the field stays -1.
		try {
			Properties properties = loadConfigProperties();
			String sampleRateString = properties.getProperty("sampleRate");
			sampleRateFromConfig = Integer.parseInt(sampleRateString);
		}
		catch (Exception e) {
			LogFactory.get().w(MediaPlayerService.class, "Can't parse sampleRate", e);
		}
		channelsFromConfig = -1;
		try {
			Properties properties = loadConfigProperties();
			String stringChannels = properties.getProperty("channels");
			channelsFromConfig = Integer.parseInt(stringChannels);
		}
		catch (Exception e) {
			LogFactory.get().w(MediaPlayerService.class, "Can't parse channels", e);
		}
        
        initWifiAndCPULocker();
	}

    /**
     * Returns empty Properties when the asset is missing or unreadable; the stream is closed in
     * finally even when load fails.
     */
    private Properties loadConfigProperties() {
        Properties properties = new Properties();
        try {
            AssetManager assets = getAssets();
            InputStream inputStream = assets.open("config.properties");
            try {
                properties.load(inputStream);
            }
            finally {
                inputStream.close();
            }
        }
        catch (IOException e) {
            LogFactory.get().e(MediaPlayerService.class,
                    "can't load config.properies", e);
        }
        return properties;
    }

    /**
     * Both locks are reference-counted, but lockWifiAndCPU and unlockWifiAndCPU check isHeld, so
     * each is acquired at most once and a single release frees it.
     */
    private void initWifiAndCPULocker() {
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, BLOOMBERG_WIFI_LOCKER);
		mWifiLock.setReferenceCounted(true);
		
		PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "player_lock");
		wakeLock.setReferenceCounted(true);
	}

    private void lockWifiAndCPU() {
		if (mWifiLock != null && !mWifiLock.isHeld()) {
			mWifiLock.acquire();
		}
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
    	LogFactory.get().i(MediaPlayerService.class, "LOCK wifi and CPU");
    }
    

    private void unlockWifiAndCPU() {
		if (mWifiLock != null && mWifiLock.isHeld()) {
			mWifiLock.release();
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
    	LogFactory.get().i(MediaPlayerService.class, "UNLOCK wifi and CPU");
    }
    
    
    /**
     * Created lazily so registration and unregistration use the same instance. On the fixed local
     * error-stop action it broadcasts a STOP_BY_INTERUPT stop without touching any player.
     */
    private BroadcastReceiver getBroadcastErrorReciver() {
        if (errorStopBroadcastReciver == null) {
        	errorStopBroadcastReciver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					LogFactory.get().e(MediaPlayerService.class, "in error broadcast reciver");
					notifyStop(STATE_STOPPED, STOP_BY_INTERUPT);
				}
			};
		}
		return errorStopBroadcastReciver;
	}

    @Override
	public void onDestroy() {
		// Order matters here. Clearing the handler first drops posts queued from now on, then each
		// back end is stopped: native without a broadcast, CLib always, and Triton only if it has
		// a player or timer.
		destroyed = true;

		super.onDestroy();

        this.handler = null;

        stop(false, STOP_BY_INTERUPT, showNotificationMessage);
		stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
		if (tritonPlayer != null || reloadTritonTimer != null) {
			stopTriton(STOP_BY_INTERUPT, showNotificationMessage);
		}
		
		//unregister error broadcast reciver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(getBroadcastErrorReciver());
		
		
		stopServiceForagroundAndHideNotification();

		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (outgoingCallReceiver.isRegistred()) {
			unregisterReceiver(outgoingCallReceiver);
		}

    	unregisterReceiver(headphonesReceiver);
    	unregisterReceiver(audioBecomingNoisyReceiver);
    	
    	if (Build.VERSION.SDK_INT >= 11) {
    		unregisterReceiver(bluetoothConnectedReceiver);
    	}
    	
		LogFactory.get().i(MediaPlayerService.class, "onDestroy- abandonAudioFocus");
    	audioManager.abandonAudioFocus(onAudioFocusChangeListener);
    	
    	// Blocks the calling thread for one second before the audio track pool is destroyed; the
    	// native stop above runs on its own worker thread.
    	try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LogFactory.get().e(MediaPlayerService.class,  "", e);
		}

		LogFactory.get().i(MediaPlayerService.class, "-----------stopping audio track pool--------");
    	audioTrackPool.onDestroy();

        LogFactory.get().i(MediaPlayerService.class, "-----------audio track pool stopped--------");
        LogFactory.get().i(MediaPlayerService.class, "-----------service stopped--------");
	}

    // ==============Player methods==============================
    public void createNativePlayer(String url, int position, int context, boolean showNotificationMessage) {
    	this.showNotificationMessage = showNotificationMessage;
        LogFactory.get().i(MediaPlayerService.class, "createNativePlayer");

        audioManager.requestAudioFocus(onAudioFocusChangeListener, 
        		// Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        
        if (getState() == STATE_BUFFERING || getState() == STATE_PLAYING || getState() == STATE_PAUSED) {
        	if (getType() == TYPE_CLIB) {
        		stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
        	}
        	else if (getType() == TYPE_TRITON) {
        		stopTriton(STOP_BY_INTERUPT, showNotificationMessage);
        	}
        }

		playFile(url, position, context);
    }

	public void stop(boolean isNotifyStopped, int stopContext, boolean showNotificationMessage) {
		stop(isNotifyStopped, stopContext, showNotificationMessage, null);
	}
	
	@SuppressWarnings("deprecation")
	public void stop(final boolean isNotifyStopped, final int stopContext, final boolean showNotificationMessage, final Runnable postStopCallback) {
		final MediaPlayer stopping;
		synchronized (this) {
			LogFactory.get().e(MediaPlayerService.class,  "Operation in progress: " + operationInProgress);
			LogFactory.get().i(MediaPlayerService.class, "Stopping player");
			operationInProgress = true;
			stopping = mediaPlayer;

            unlockWifiAndCPU();

            this.showNotificationMessage = showNotificationMessage;
		}
        Thread stopThread = new Thread("stop"){
			public void run() {
                synchronized (MediaPlayerService.this) {
                    // Stays -1 unless the player was playing, so the stop broadcast carries
                    // POSITION_NOT_USED for a paused or idle player.
                    int position = -1;
                    // the player that was playing when stop was called, not one a later play has created since
                    if (mediaPlayer != null && mediaPlayer == stopping) {
                        LogFactory.get().i(MediaPlayerService.class, "stopping audio");
                        try {
                            if (mediaPlayer.isPlaying()) {
                                position = mediaPlayer.getCurrentPosition();
                            }
                            mediaPlayer.stop();
                        } catch (Exception e) {
                            LogFactory.get().e(MediaPlayerService.class, "stopping error:", e);
                        }
                        try {
                            mediaPlayer.release();
                        } catch (Exception e) {
                            LogFactory.get().e(MediaPlayerService.class, "release error:", e);
                        }
                        mediaPlayer = null;
                    }
                    LogFactory.get().i(MediaPlayerService.class, "closing server");
                    if (isNotifyStopped) {
                        notifyStop(STATE_STOPPED, stopContext, position);
                    }
                    // Cleared before the callback so work started by the callback sees no stop
                    // pending.
                    operationInProgress = false;
                    if (postStopCallback != null) {
                        postStopCallback.run();
                    }
                }
            }
        };
		stopThread.start();
	}

    /**
     * Synchronous: releases the locks, stops and releases the Triton player, cancels pending
     * reloads, and broadcasts a stop even when no player existed.
     */
    public void stopTriton(int stopContext, boolean showNotificationMessage) {
        synchronized (this) {

            unlockWifiAndCPU();

            this.showNotificationMessage = showNotificationMessage;

            if (tritonPlayer != null) {
                LogFactory.get().i(MediaPlayerService.class, "stopping audio");
                try {
                    tritonPlayer.stop();
                } catch (Exception e) {
                    LogFactory.get().e(MediaPlayerService.class, "stopping error:", e);
                }
                try {
                    tritonPlayer.release();
                } catch (Exception e) {
                    LogFactory.get().e(MediaPlayerService.class, "release error:", e);
                }
                tritonPlayer = null;
            }

            if (reloadTritonTimer != null) {
                reloadTritonTimer.cancel();
                reloadTritonTimer = null;
            }

            notifyStop(STATE_STOPPED, stopContext);
        }
    }

    /**
     * The title is always stored; the notification text changes only while playing with
     * notifications enabled.
     */
    public void notifySongChanged(String songTitle) {
        this.songTitle = songTitle;
        if (getState() == STATE_PLAYING && showNotificationMessage) {
            updateNotification(this.songTitle);
        }
    }

	/**
	 * An empty or null url returns silently with no broadcast. Otherwise, under the monitor, it
	 * requests focus, takes the locks, broadcasts BUFFERING, and starts the stream now or after
	 * another back end stops.
	 */
	public void playCLib(final String url, final int context, final boolean showNotificationMessage) {
        if (!StringUtils.isNotEmpty(url)){
            return;
        }

		synchronized (this) {
            this.showNotificationMessage = showNotificationMessage;
			
			LogFactory.get().i(MediaPlayerService.class, "playCLib");

			audioManager.requestAudioFocus(onAudioFocusChangeListener,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);

            lockWifiAndCPU();
			
			notifyBuffering(STATE_BUFFERING);

            // notifyBuffering has just set the state to BUFFERING, so the state test always holds
            // here and needStop depends only on whether the current type is not CLib.
            final boolean needStop = (getState() == STATE_BUFFERING || getState() == STATE_PLAYING || getState() == STATE_PAUSED) && getType() != TYPE_CLIB;

            Runnable startAACPlayer = new Runnable() {
                public void run() {
                    LogFactory.get().i(MediaPlayerService.class, "starting CLib Player");

                    // Each new CLib session starts with a full set of decode-error retries.
                    restDecodeErrorRetryAttempts = DECODE_ERROR_RETRY_ATTEMPTS;

                    playStream(url, context);
                }
            };

            // The poller is started before stop() so it waits on the BUFFERING state. The stop
            // worker's STOPPED broadcast releases it, and playStream then runs on the poller
            // thread.
            if (needStop) {
                performWhenPlayerStopped(startAACPlayer);
                stop(true, STOP_BY_INTERUPT, showNotificationMessage);
                // Lock again, since stop() releases the locks
                lockWifiAndCPU();
            }
            else {
                startAACPlayer.run();
            }
		}
	}
	
	/**
	 * Synchronous: releases the locks, broadcasts a stop only if a stream player existed, and
	 * closes the data stream and clears the cache so the next play opens a new connection.
	 */
	public void stopCLib(int stopContext, boolean showNotificationMessage) {
		synchronized (this) {
			this.showNotificationMessage = showNotificationMessage;

            unlockWifiAndCPU();

            if (streamPlayer != null) {
				streamPlayer.stop();
				streamPlayer = null;
				notifyStop(STATE_STOPPED, stopContext);
			}

            if (dataStream != null) {
				try
				{
					dataStream.close();
				}
        		catch (Exception e) {
        			LogFactory.get().e(MediaPlayerService.class, e.toString());
        		}

                clearPacketInputStream();

				dataStream = null;
			}
		}
	}
	
	public int getState() {
    	return state;
    }
	
	public int getType() {
    	return type;
    }
	
	public int getContext() {
		return context;
	}

	public void setContext(int context)	{
		this.context = context;
	}

    /**
     * Drops the runnable when the handler is gone (after onDestroy) or the runnable is null.
     */
    @Override
    public void post(Runnable runnable) {
        if (handler != null && runnable != null) {
            handler.post(runnable);
        }
    }

    @Override
    public void postDelayed(final Runnable runnable, long delayMillis) {
        if (handler != null && runnable != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        runnable.run();
                    }
                }
            }, delayMillis);
        }
    }

    /**
     * Limited to this package so only the app receives the tap; used as the notification's
     * broadcast PendingIntent.
     */
    public static Intent createOpenAppIntent(Context context) {
        Intent startIntent = new Intent(
                MediaPlayerService.AFTER_NOTIFICATION_ACTION);
        startIntent.setPackage(context.getPackageName());
        return startIntent;
    }

    /**
     * Built once and cached until resetNotification or unbind clears it. On API 26 and above a
     * silent, badge-less channel is created first. The title, icon and custom view are read only
     * at build time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        synchronized (this) {
            if (notificationBuilder == null) {

                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel("tk_channel_id", getString(R.string.notification_category_name),
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setDescription(getString(R.string.notification_category_description));
                    notificationChannel.setSound(null, null);
                    notificationChannel.enableLights(false);
                    notificationChannel.enableVibration(false);
                    notificationChannel.setShowBadge(false);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(notificationChannel);
                    }

                    notificationBuilder = new NotificationCompat.Builder(this, notificationChannel.getId());
                }
                else{
                    notificationBuilder = new NotificationCompat.Builder(this);
                }

                if (TextUtils.isEmpty(notificationSettings.getTitle())) {
                    notificationBuilder.setContentTitle(DEFAULT_NOTIFICATION_TITLE);
                }
                else {
                    notificationBuilder.setContentTitle(notificationSettings.getTitle());
                }

                Intent tuneIntent = createOpenAppIntent(this);

                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same request, so
                // the tap always carries the current intent.
                notificationBuilder.setSmallIcon(ICON_FOR_NOTIFICATION_RES)
                        .setCustomContentView(getRemoteViewsForNotificationPlayer())
                        .setContentIntent(PendingIntent.getBroadcast(this, 0, tuneIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                // Below API 16 the custom view is also set through setContent.
                if (Build.VERSION.SDK_INT < 16) {
                    notificationBuilder.setContent(getRemoteViewsForNotificationPlayer());
                }
                notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            }

            return notificationBuilder;
        }
    }

	/**
	 * Does nothing while notifications are suppressed. When already foreground, the old
	 * notification is removed before startForeground posts the new build.
	 */
	private void startServiceForagroundAndDisplayNotification(){
		synchronized (this) {
			if (canUseNotification){
				if(serviceIsInForaground){
					//removes old notification if any before inserting/updating
					stopForeground(true);
				}
				else{
					serviceIsInForaground = true;
				}

				startForeground(NOTIFICATION_ID, getNotificationBuilder().build());
			}
		}
	}

	/**
	 * Leaves the foreground and blocks every later foreground or notify call until
	 * resetNotification.
	 */
	private void doNotDisplayNotificationUntilReset(){
		synchronized (this){
			canUseNotification = false;
			stopForeground(true);
		}
	}

	/**
	 * Re-enables notifications and forces a fresh builder, so title and view changes made since
	 * the last build take effect.
	 */
	private void resetNotification(){
		synchronized (this){
			canUseNotification = true;
			notificationBuilder = null;
			stopForeground(true);
			startForeground(NOTIFICATION_ID, getNotificationBuilder().build());
		}
	}

	/**
	 * Reposts the cached notification under the same id while notifications are allowed.
	 */
	private void updateNotification(){
		if (canUseNotification) {
			NotificationManagerCompat manager = NotificationManagerCompat.from(this);
			// Updates again the notification if needed
			manager.notify(NOTIFICATION_ID, getNotificationBuilder().build());
		}
	}

	/**
	 * Stores the text and broadcasts UPDATE_NOTIFICATION_ACTION with the title if one is set;
	 * posting the notification itself is left to updateNotification().
	 */
	private void updateNotification(String titleToBeShowed){
		synchronized (this) {
			notificationSettings.setText(titleToBeShowed);

			Intent intent = new Intent();
			intent.setAction(MediaPlayerService.UPDATE_NOTIFICATION_ACTION);
			if (!TextUtils.isEmpty(notificationSettings.getTitle())){
				intent.putExtra("title", notificationSettings.getTitle());
			}

			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	/**
	 * Also drops the builder, so the next foreground start rebuilds it.
	 */
	private void stopServiceForagroundAndHideNotification(){
		synchronized (this){
			stopForeground(true);
			notificationBuilder = null;
			serviceIsInForaground = false;
		}
	}
    
    //=========service====================================
  	@Override
  	public IBinder onBind(Intent intent) {
			// Every bind re-enables notifications and puts the service in the foreground, undoing
			// an earlier doNotDisplayNotificationUntilReset.
			LogFactory.get().i(MediaPlayerService.class, "Bind service");
  		canUseNotification = true;
  		startServiceForagroundAndDisplayNotification();
  		return m_binder;
  	}

	@Override
	public boolean onUnbind(Intent intent) {
			// Leaves the foreground when a client unbinds; playback itself is not stopped here.
			LogFactory.get().i(MediaPlayerService.class, "Unbind service");
			stopServiceForagroundAndHideNotification();
			return super.onUnbind(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// These lifecycle callbacks only log and defer to the Service defaults.
		LogFactory.get().i(MediaPlayerService.class, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

    @Override
    public void onLowMemory() {
        android.util.Log.i("MediaPlayerService", "Android log : low memory");

        LogFactory.get().i(MediaPlayerService.class, "onLowMemory");

        super.onLowMemory();
    }

    @Override
    public void onTrimMemory (int level) {
        LogFactory.get().i(MediaPlayerService.class, "onTrimMemory level : " + level);
        super.onTrimMemory(level);
    }

	@Override
	public void onStart(Intent intent, int startId) {
		LogFactory.get().i(MediaPlayerService.class, "onStart, id : " + startId);
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogFactory.get().i(MediaPlayerService.class, "onStartCommand, flags: " + flags + ", id : " + startId);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onRebind(Intent intent) {
		LogFactory.get().i(MediaPlayerService.class, "onRebind");
		super.onRebind(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		LogFactory.get().i(MediaPlayerService.class, "onTaskRemoved");
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Maps a context to a short label; unmapped values, including the pause-reason numbers, give
	 * "<unknown>".
	 */
	public static String contextToString(int playerContext) {
		String context;
		switch (playerContext) {
		case CONTEXT_STREAM:
			context = "stream";
			break;
		case CONTEXT_FILE:
			context = "podcast";
			break;
		case CONTEXT_AD_BEFORE_STREAM:
			context = "adBeforeStream";
			break;
		case CONTEXT_BREAKING_NEWS:
			context = "breakingNews";
			break;
		case CONTEXT_WEATHER_AUDIO:
			context = "weather";
			break;
		case CONTEXT_TRAFFIC_AUDIO:
			context = "traffic";
			break;
		case CONTEXT_ALARM_INTRO:
			context = "alarmIntro";
			break;
		case CONTEXT_PODCAST_APP:
			context = "podcastApp";
			break;
		default:
			context = "<unknown>";
			break;
		}

		return context;
	}

	public static boolean isEpisodeContext(int context) {
		return context == CONTEXT_FILE;
	}

	public static boolean isPodcastAppContext(int context) {
		return context == CONTEXT_PODCAST_APP;
	}

	/**
	 * Weather, traffic and alarm-intro contexts are not counted as radio.
	 */
	public static boolean isRadioContext(int context) {
		return context == CONTEXT_STREAM ||
				context == CONTEXT_AD_BEFORE_STREAM ||
				context == CONTEXT_BREAKING_NEWS;
	}

	public static boolean isRadioOrPodcastAppContext(int context) {
		return isRadioContext(context)
				||
				isPodcastAppContext(context);
	}

	/**
	 * Remembers whether the receiver was registered, because unregistering one that never was
	 * registered throws IllegalArgumentException.
	 */
	public static abstract class CustomBroadcastReceiver extends BroadcastReceiver {
		private boolean registred = false;

		public boolean isRegistred() {
			return registred;
		}

		public void setRegistred(boolean registred) {
			this.registred = registred;
		}
	}

	/**
	 * Sets or clears the bits of flagToSet: flags 0b0101 with flag 0b0010 set give 0b0111, and
	 * clearing 0b0100 from 0b0101 gives 0b0001.
	 */
	private int setFlag(int appFlags, int flagToSet, boolean set) {
		return set ? appFlags|flagToSet : appFlags&(~flagToSet);
	}

}
