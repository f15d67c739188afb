/*
 * Shows a share menu overlay that sends a station, song or podcast episode by email, Facebook or
 * Twitter. Callers fill the content fields and the activity through the setters, then call
 * createView to inflate the menu and setupView to wire the buttons, style them and register for
 * back presses. Each button click builds its text from string resources, choosing podcast wording
 * only when type equals TYPE_PODCAST, starts the share, reports it to omnitureHelper and asks
 * uiManager to remove the menu. finalize unregisters from the back-press stack and posts a close
 * animation that detaches the menu and restores the touch listener saved when it opened. The open
 * flag tracks whether the menu is showing, for handleBackPressed.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.social.FacebookHelper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

public class ShareController extends UiController
{
	/**
	 * Only TYPE_PODCAST is ever compared; any other value, including the unset default 0, takes
	 * the station/song wording.
	 */
	public static final int TYPE_STATION = 1;
	public static final int TYPE_PODCAST = 2;
	public static final int TYPE_SONG = 3;

	public static final String	NEED_OPEN_BROWSER_BUTTON	= "need open browser button";
	public static final String	IS_PODCAST					= "is_podcast";
	public static final String	LOGO_URL					= "logo_url";
	public static final String	URL_FOR_SHARE				= "share url";
	public static final String	TYPE_TITLE_OF_SHARE			= "Title of share";
	public static final String	TYPE_OF_SUBJECT				= "Subject for email";
	public static final String	STATION_NAME_PARAMETER		= "station_name_parameter";
	public static final String	TRACK_NAME_PARAMETER		= "track_name_parameter";

	/**
	 * Upper bound for the composed tweet; the Twitter handler drops the link and then truncates
	 * text to stay within it.
	 */
	private static final int MAX_TWEET_LEN = 139;

	@Inject
	private OmnitureHelper		omnitureHelper;
	@Inject
	private Config				config;
	@Inject
	private FacebookHelper		facebookHelper;

	private int					type;
	/**
	 * Listener MainActivity had before the menu opened; saved and cleared in setupActivity, put
	 * back when the close animation ends.
	 */
	private MainActivity.MotionEventListener	previousTouchListener	= null;

	/**
	 * Created lazily on the first tweet without an active session, so onActivityResult does
	 * nothing until then.
	 */
	private TwitterAuthClient	twitterAuthClient;
	private Activity			activity;

	private RelativeLayout		parentLayout;
	private RelativeLayout		menuLayout;
	private TextView			shareTitle;
	private TextView			shareEmailButton;
	private TextView			shareTwitterButton;
	private TextView			shareFacebookButton;
	private TextView			shareCancelButton;
	private String				urlForBrowser;

	private String				podcastName;
	private String				episodeName;
	private String				stationName;
	private String				trackName;
	private String				titleOfShare;
	private String				logoUrl;
	private Context				context;
	/**
	 * True from setupView until the posted close runnable runs; reset in initialize; read by
	 * handleBackPressed.
	 */
	private boolean				open = false;

	/**
	 * Shared by a tap on the menu background and by Cancel; closing goes through uiManager rather
	 * than touching views directly.
	 */
	private View.OnClickListener onClosePressed = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			uiManager.removeShareMenu();
		}
	};

	public void setUrlForBrowser(String url)
	{
		urlForBrowser = url;
	}

	public void setTitleOfShare(String title)
	{
		titleOfShare = title;
	}

	public void setStationName(String name)
	{
		stationName = name;
	}

	public void setTrackName(String name)
	{
		trackName = name;
	}

	public void setPodcastName(String name)
	{
		this.podcastName = name;
	}

	public void setEpisodeName(String name)
	{
		this.episodeName = name;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setLogoUrl(String logoUrl)
	{
		this.logoUrl = logoUrl;
	}

	@Override
	public View createView(View parentView)
	{
		// The parent must be a RelativeLayout or this cast throws; it is kept so the close
		// animation can remove the menu from it.
		this.parentLayout = (RelativeLayout) parentView;

		// Inflated without attaching; the returned menu is added by the caller.
		menuLayout = (RelativeLayout) ((LayoutInflater) parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.share_code_main, null);
		uiManager.setDefaultFontForView(menuLayout);
		// Context from the parent view is used later for string lookups, drawables and starting
		// activities.
		this.context = parentView.getContext();

		return menuLayout;
	}

	@Override
	public void initialize()
	{
		open = false;
		super.initialize();
	}

	@Override
	public void setupView()
	{
		super.setupView();

		menuLayout.setOnClickListener(onClosePressed);
		open = true;

		// setupFacebook must run before the background styling below, because it assigns
		// shareFacebookButton.
		setupActivity();
		setupEmail();
		setupFacebook();
		setupTwitter();

		shareTitle = (TextView) menuLayout.findViewById(R.id.shareTitle);
		shareCancelButton = (TextView) menuLayout.findViewById(R.id.Cancel);
		shareCancelButton.setOnClickListener(onClosePressed);

		//set background
		final float radius = uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius);
		shareTitle.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(context, radius, context.getResources()
				.getColor(R.color.share_item_background), true, true, false, false));
		shareFacebookButton.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(context, radius, context.getResources()
				.getColor(R.color.share_item_background), false, false, true, true));
		shareCancelButton
				.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(context, radius, context.getResources()
						.getColor(R.color.share_item_background), true, true, true, true));

		// Uses the activity from setActivity, so that must be called before setupView.
		uiManager.addControllerToBackPressedStack(activity, this);
	}

	public boolean isOpen()
	{
		return open;
	}

	private void setupActivity()
	{
		// Only a MainActivity has its touch listener saved and cleared, so touches stop reaching
		// it while the menu is open.
		if (activity != null && activity instanceof MainActivity)
		{
			MainActivity mainActivity = (MainActivity) activity;
			previousTouchListener = mainActivity.getActiveTouchListener();
			mainActivity.setActiveTouchListener(null);
		}
	}

	private void setupEmail()
	{
		shareEmailButton = (TextView) menuLayout.findViewById(R.id.Email);
		shareEmailButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]
				{ "" });
				// Podcasts use stationName in the subject and reuse the podcast Twitter message
				// for the body; other types use trackName and the URL only.
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, type == TYPE_PODCAST ? context.getString(
						R.string.podcast_email_share_subject_message, stationName) : context.getString(
						R.string.email_share_subject_message, trackName));
				emailIntent
						.putExtra(Intent.EXTRA_TEXT, type == TYPE_PODCAST ? context.getString(R.string.podcast_twitter_share_message,
								podcastName, episodeName, stationName, urlForBrowser) : context.getString(
								R.string.email_share_content_message, urlForBrowser));

				// The menu is removed right after the chooser starts, without waiting for the user
				// to pick an app.
				context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				omnitureHelper.onShared(context);
				uiManager.removeShareMenu();
			}
		});
	}

	/**
	 * The host activity must forward its results here for a Twitter authorization started from
	 * this menu to finish.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (twitterAuthClient != null)
		{
			twitterAuthClient.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void setupTwitter()
	{
		shareTwitterButton = (TextView) menuLayout.findViewById(R.id.Twitter);
		shareTwitterButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Example: a 160-character text is rebuilt with an empty link; if that is still
				// 150 characters, the first 135 are kept, trimmed and given "...", at most 138 in
				// all.
				String tweetText = type == TYPE_PODCAST ? context.getString(
						R.string.podcast_twitter_share_message, podcastName, episodeName, stationName,
						urlForBrowser) : context.getString(R.string.twitter_share_message, trackName, urlForBrowser);
				tweetText = tweetText.trim();

				//try to cut link and then text if length more than MAX_TWEET_LEN symbols
				if (tweetText.length() > MAX_TWEET_LEN) {
					//try to cut link
					tweetText = type == TYPE_PODCAST ? context.getString(
							R.string.podcast_twitter_share_message, podcastName, episodeName, stationName,
							"") : context.getString(R.string.twitter_share_message, trackName, "");
					tweetText = tweetText.trim();
					if (tweetText.length() > MAX_TWEET_LEN) {
						//try to cut text
						tweetText = tweetText.substring(0, MAX_TWEET_LEN - 4).trim().concat("...");
					}
				}

				// With an active session the composer opens directly; otherwise the user is first
				// sent through authorization.
				TwitterSession session = (TwitterSession) TwitterCore.getInstance().getSessionManager().getActiveSession();

				if (session == null)
				{
					if (twitterAuthClient == null)
					{
						twitterAuthClient = new TwitterAuthClient();
					}

					// Ends any authorization still pending on this client so a repeated tap starts
					// a fresh one.
					twitterAuthClient.cancelAuthorize();
					// Effectively final copy for the callback, since tweetText was reassigned
					// above.
					final String text = tweetText;
					// The context taken from the parent view must be an Activity here, or the cast
					// throws.
					twitterAuthClient.authorize((Activity) context, new Callback<TwitterSession>()
					{

						@Override
						public void success(Result<TwitterSession> result)
						{
							Intent intent = new ComposerActivity.Builder(context).session(result.data).text(text).createIntent();

							context.startActivity(intent);
							uiManager.removeShareMenu();
						}

						@Override
						public void failure(TwitterException e)
						{
							LogFactory.get().e(ShareController.class, "Fail to authorize in twitter", e);
							// On failure the error is only logged and the menu closes; nothing is
							// shown to the user.
							uiManager.removeShareMenu();
						}
					});
				} else
				{
					Intent intent = new ComposerActivity.Builder(context).session(session).text(tweetText).createIntent();

					context.startActivity(intent);
					uiManager.removeShareMenu();
				}
				// Reported as soon as the button is tapped, even while authorization is still
				// pending or later fails.
				omnitureHelper.onShared(context);
			}
		});
	}

	private void setupFacebook()
	{
		shareFacebookButton = (TextView) menuLayout.findViewById(R.id.Facebook);
		shareFacebookButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {

				// The link is passed to shareLink separately, which is why the message below is
				// built with an empty link argument.
				String link = urlForBrowser;
				// The config fallback is written into the field, so it persists for later clicks;
				// if still empty it is only logged and the share goes ahead.
				if (StringUtils.isEmpty(logoUrl)) {
					logoUrl = config.getProperty("defaultLogoUrl");
				}
				if (StringUtils.isEmpty(logoUrl)) {
					LogFactory.get().e(ShareController.class, "defaultLogoUrl is missing!");
				}
				String subject = type == TYPE_PODCAST ? context.getString(
						R.string.podcast_fb_share_subject_message, stationName) : context.getString(
						R.string.fb_share_subject_message, trackName);
				String message = type == TYPE_PODCAST ? context.getString(
						R.string.podcast_fb_share_content_message, podcastName, episodeName, stationName,
						"") : context.getString(R.string.fb_share_content_message, trackName, "");

				facebookHelper.shareLink(activity, link, subject, message, logoUrl);
				omnitureHelper.onShared(context);
				uiManager.removeShareMenu();
			}
		});
	}

	@Override
	public void finalize()
	{
		// super clears the listener lists and finalizes child controls before this controller
		// leaves the back-press stack.
		super.finalize();

		uiManager.removeControllerFromBackPressedStack(activity, this);

		// The close animation runs on the handler, so isOpen stays true until this runnable
		// starts.
		handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				open = false;
				Animation ani = AnimationUtils.loadAnimation(activity, R.anim.close_menu);
				ani.setAnimationListener(new Animation.AnimationListener()
				{

					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{

					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						// The menu is detached only after the animation ends, so it stays visible
						// while animating out.
						parentLayout.removeView(menuLayout);
						parentLayout.setVisibility(View.GONE);
						if (activity != null && activity instanceof MainActivity)
						{
							((MainActivity) activity).setActiveTouchListener(previousTouchListener);
						}

					}
				});
				menuLayout.startAnimation(ani);
			}
		});
	}

	@Override
	public int handleBackPressed(Activity activity)
	{
		// Asks uiManager to close the menu and returns HANDLED_NOT_REMOVE; the controller takes
		// itself off the stack in finalize.
		if (this.isOpen()) {
			uiManager.removeShareMenu();
			return BackPressedResult.HANDLED_NOT_REMOVE;
		} else {
			return BackPressedResult.NOT_HANDLED_NOT_REMOVE;
		}
	}

	@Override
	public int getCategory() {
		return Category.SHARE;
	}

	/**
	 * Needed by setupView, the Facebook share and the close animation.
	 */
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}
}
