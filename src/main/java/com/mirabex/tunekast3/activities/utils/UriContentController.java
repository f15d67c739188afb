/*
 * Routes a link string to the right handler. resloverUrl trims the input and tests scheme prefixes
 * in a fixed order. It may rewrite tel/sms/mms forms according to the force flags, then either
 * fires an implicit ACTION_VIEW intent or opens an in-app web activity. Both paths record the
 * final URL in reslovedUrl, and when justReslobeUrl is set they stop there without launching
 * anything. After a successful tel or sms launch, it can send an event request through
 * MirabexHttpUtils whose result is only logged. The fluent setters configure the instance, and
 * clear() restores every default.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class UriContentController {
	/**
	 * When true, http and https links open in the web activity; when false, resloverUrl returns
	 * false for them so the caller handles them.
	 */
	private boolean resloverHttp;
	private boolean autoCompleteToHttpAndOpen;
	/**
	 * Only consulted when autoCompleteToHttpAndOpen is false; unknown strings are then passed to
	 * ACTION_VIEW unchanged.
	 */
	private boolean openUnknownUrls;

	/**
	 * Explicit target used by openBrowser; the URL and title extras are added only when their key
	 * strings are non-empty.
	 */
	private Class<?> webActiviyClass;
	private String webActivityUrlExtra;
	private String webActivityTitleExtra;
	private String webActivityTitle;

	// internal state
	private HandlerWrapper handler;
	/**
	 * Needed by makeAdditionalRequest and createMirabexEventsUrl; only the full constructor sets
	 * it and the handler, and clear() does not touch either.
	 */
	private MirabexHttpUtils mirabexHttpUtils;
	/**
	 * Last URL handed to openBrowser or useActionView after any rewriting. A call that returns
	 * false leaves the previous value in place.
	 */
	private String reslovedUrl;
	/**
	 * When true, resolving only fills reslovedUrl: no activity starts and no event request is
	 * sent, though smsHandled/telHandled are still set.
	 */
	private boolean justReslobeUrl;
	/**
	 * At most one of these two ends up true through fourceUsePhone/fourceUseSms, since each clears
	 * both first.
	 */
	private boolean fourceTelephoneCall;
	private boolean fourceSendSms;
	
	/**
	 * Enables the follow-up event request in useActionView after a tel or sms intent starts.
	 */
	private boolean sendSmsOrPhoneEvents = false;
	/**
	 * These accumulate across resloverUrl calls; only clear() resets them to false.
	 */
	private boolean smsHandled = false;
	private boolean telHandled = false;

	/**
	 * Takes all defaults from clear(), so the HTTP helper and handler stay null here.
	 */
	public UriContentController() {
		clear();
	}

	/**
	 * Leaves the sms/tel event flags at their field defaults of false.
	 */
	public UriContentController(boolean resloverHttp, boolean autoCompleteToHttpAndOpen, boolean openUnknownUrls, Class<?> webActiviyClass,
			String webActivityUrlExtra, String webActivityTitleExtra, String webActivityTitle, MirabexHttpUtils mirabexHttpUtils,
			HandlerWrapper handler) {
		super();
		this.resloverHttp = resloverHttp;
		this.autoCompleteToHttpAndOpen = autoCompleteToHttpAndOpen;
		this.openUnknownUrls = openUnknownUrls;
		this.webActiviyClass = webActiviyClass;
		this.webActivityUrlExtra = webActivityUrlExtra;
		this.webActivityTitleExtra = webActivityTitleExtra;
		this.webActivityTitle = webActivityTitle;
		fourceTelephoneCall = false;
		fourceSendSms = false;
		this.mirabexHttpUtils = mirabexHttpUtils;
		this.handler = handler;
		reslovedUrl = null;
		justReslobeUrl = false;
	}

	public String getReslovedUrl() {
		return reslovedUrl;
	}

	public boolean isJustReslobeUrl() {
		return justReslobeUrl;
	}

	public UriContentController justReslobeUrl(boolean justReslobeUrl) {
		this.justReslobeUrl = justReslobeUrl;
		return this;
	}

	public boolean isSmsHandled() {
		return smsHandled;
	}

	public boolean isTelHandled() {
		return telHandled;
	}

	public boolean isFourceTelephoneCall() {
		return fourceTelephoneCall;
	}

	public boolean isFourceSendSms() {
		return fourceSendSms;
	}

	/**
	 * Clearing first means enabling phone also turns off a previous SMS force, e.g.
	 * fourceUseSms(true).fourceUsePhone(true) leaves only the phone flag set.
	 */
	public UriContentController fourceUsePhone(boolean setting) {
		clearFourceUsing();
		fourceTelephoneCall = setting;
		return this;
	}

	public UriContentController fourceUseSms(boolean setting) {
		clearFourceUsing();
		fourceSendSms = setting;
		return this;
	}
	
	public UriContentController sendSmsOrPhoneEvents(boolean setting) {
		sendSmsOrPhoneEvents = setting;
		return this;
	}

	public UriContentController clearFourceUsing() {
		fourceSendSms = false;
		fourceTelephoneCall = false;
		return this;
	}

	public UriContentController setWebActivityTitle(String webActivityTitle) {
		this.webActivityTitle = webActivityTitle;
		return this;
	}

	public String getWebActivityTitle() {
		return webActivityTitle;
	}

	public String getWebActivityTitleExtra() {
		return webActivityTitleExtra;
	}

	public UriContentController setWebActivityTitleExtra(String webActivityTitleExtra) {
		this.webActivityTitleExtra = webActivityTitleExtra;
		return this;
	}

	public String getWebActivityUrlExtra() {
		return webActivityUrlExtra;
	}

	public UriContentController setWebActivityUrlExtra(String webActivityUrlExtra) {
		this.webActivityUrlExtra = webActivityUrlExtra;
		return this;
	}

	public boolean isAutoCompleteToHttpAndOpen() {
		return autoCompleteToHttpAndOpen;
	}

	public UriContentController setAutoCompleteToHttpAndOpen(boolean autoCompleteToHttpAndOpen) {
		this.autoCompleteToHttpAndOpen = autoCompleteToHttpAndOpen;
		return this;
	}

	public boolean isOpenUnknownUrls() {
		return openUnknownUrls;
	}

	public UriContentController setOpenUnknownUrls(boolean openUnknownUrls) {
		this.openUnknownUrls = openUnknownUrls;
		return this;
	}

	public boolean isResloverHttp() {
		return resloverHttp;
	}

	public UriContentController resloverHttp(boolean resloverHttp) {
		this.resloverHttp = resloverHttp;
		return this;
	}

	public Class<?> getWebActiviyClass() {
		return webActiviyClass;
	}

	public UriContentController setWebActiviyClass(Class<?> webActiviyClass) {
		this.webActiviyClass = webActiviyClass;
		return this;
	}

	/**
	 * Sets all four web activity values at once, while webActiviy below sets the class and URL key
	 * and nulls both title values.
	 */
	public UriContentController setWebActiviy(Class<?> webActiviyClass, String webActivityUrlExtra, String webActivityTitleExtra,
			String webActivityTitle) {
		this.webActiviyClass = webActiviyClass;
		this.webActivityUrlExtra = webActivityUrlExtra;
		this.webActivityTitleExtra = webActivityTitleExtra;
		this.webActivityTitle = webActivityTitle;
		return this;
	}

	public UriContentController webActiviy(Class<?> className, String webActivityUrlExtra) {
		this.webActiviyClass = className;
		this.webActivityUrlExtra = webActivityUrlExtra;
		this.webActivityTitleExtra = null;
		this.webActivityTitle = null;
		return this;
	}

	/**
	 * Restores defaults: http and bare strings go to WebControlsActivity under the "content_url"
	 * extra, with no title, no forcing and no events.
	 */
	public UriContentController clear() {
		resloverHttp = true;
		autoCompleteToHttpAndOpen = true;
		openUnknownUrls = false;

		webActiviyClass = WebControlsActivity.class;
		webActivityUrlExtra = "content_url";
		webActivityTitleExtra = null;
		webActivityTitle = null;

		fourceTelephoneCall = false;
		fourceSendSms = false;
		
		reslovedUrl = null;
		justReslobeUrl = false;
		
		sendSmsOrPhoneEvents = false;
		smsHandled = false;
		telHandled = false;

		return this;
	}

	/**
	 * The URL is recorded before any check, so it is kept even if the class is null or
	 * justReslobeUrl stops the launch.
	 */
	private void openBrowser(String url, Context context) {
		reslovedUrl = url;
		if (justReslobeUrl) {
			return;
		}

		if (webActiviyClass == null) {
			LogFactory.get().e(UriContentController.class, "fail to open web activity - class is null");
			return;
		}

		Intent intent = new Intent();
		// An empty key skips the extra, so the activity then receives no URL.
		if (!TextUtils.isEmpty(webActivityUrlExtra)) {
			intent.putExtra(webActivityUrlExtra, url);
		}
		if (!TextUtils.isEmpty(webActivityTitleExtra)) {
			intent.putExtra(webActivityTitleExtra, webActivityTitle);
		}
		intent.setClass(context, webActiviyClass);
		// Restricting the intent to this app's package keeps the explicit launch inside the app.
		intent.setPackage(context.getPackageName());
		MirabexAppUtils.openActivity(context, webActiviyClass, intent);
	}

	/**
	 * Launches an implicit view intent for the URL. A null or empty messageIfFail means a missing
	 * handler is ignored silently; otherwise a message box is shown.
	 */
	private void useActionView(String url, Context context, String messageIfFail) {
		reslovedUrl = url;
		if (justReslobeUrl) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));

		try {
			context.startActivity(intent);
			
			// The event request runs only after startActivity returns without throwing.
			if(sendSmsOrPhoneEvents) {
				// Because both flags persist between calls, a tel link followed by an sms link
				// without clear() makes both true, and then no request is sent.
				if(smsHandled && telHandled) {
					LogFactory.get().e(UriContentController.class, "Error. Tel and Sms handled together!");
				} else {
					if(smsHandled) {
						makeAdditionalRequest(makeTelOrSmsUrl(false), onSmsSuccess, onSmsFail);
					} else if(telHandled) {
						makeAdditionalRequest(makeTelOrSmsUrl(true), onTelSuccess, onTelFail);
					}
				}
			}
		} catch (ActivityNotFoundException e) {
			// The message box appears only when no activity handles the intent.
			if (!TextUtils.isEmpty(messageIfFail)) {
				DialogUtils.showMessageBox(context, messageIfFail);
			}
		}
	}

	/**
	 * Resolves the resource string before delegating.
	 */
	private void useActionView(String url, Context context, int messageIfFailRsId) {
		useActionView(url, context, context.getString(messageIfFailRsId));
	}

	// returns TRUE if the url was handled here
	public boolean resloverUrl(String url, Context context) {

		// A null or blank input is reported as not handled.
		if (url != null) {
			url = url.trim();
		}
		if (TextUtils.isEmpty(url)) {
			return false;
		}

		// Prefixes with a colon are tested before their bare forms, and "smsto"/"mmsto" before
		// "sms"/"mms", because the shorter prefix would also match the longer one.
		if (url.startsWith("tel:")) {
			if (fourceSendSms) {
				url = "smsto:" + url.substring(4);
				smsHandled = true;
			} else {
				telHandled = true;
			}
			useActionView(url, context, R.string.call_device_not_supperted);
			return true;
		}

		// A bare form gets its colon added, e.g. "tel5551234" becomes "tel:5551234", or
		// "smsto:5551234" when SMS is forced.
		if (url.startsWith("tel")) {
			if (fourceSendSms) {
				url = "smsto:" + url.substring(3);
				smsHandled = true;
			} else {
				url = "tel:" + url.substring(3);
				telHandled = true;
			}
			useActionView(url, context, R.string.call_device_not_supperted);
			return true;
		}

		// With phone forcing on, the scheme is swapped and the rest kept, e.g. "sms:5551234"
		// becomes "tel:5551234".
		if (url.startsWith("sms:")) {
			if (fourceTelephoneCall) {
				url = "tel:" + url.substring(4);
				telHandled = true;
			} else {
				smsHandled = true;
			}
			useActionView(url, context, R.string.call_device_not_supperted);
			return true;
		}

		if (url.startsWith("smsto:")) {
			if (fourceTelephoneCall) {
				url = "tel:" + url.substring(6);
				telHandled = true;
			} else {
				smsHandled = true;
			}
			useActionView(url, context, R.string.call_device_not_supperted);
			return true;
		}

		// "smsto5551234" takes this branch, and substring(5) leaves "5551234", which becomes
		// "smsto:5551234".
		if (url.startsWith("smsto")) {
			if (fourceTelephoneCall) {
				url = "tel:" + url.substring(5);
				telHandled = true;
			} else {
				url = "smsto:" + url.substring(5);
				smsHandled = true;
			}
			useActionView(url, context, R.string.call_device_not_supperted);
			return true;
		}

		// Reached only when "smsto" did not match, e.g. "sms5551234" becomes "smsto:5551234".
		if (url.startsWith("sms")) {
			if (fourceTelephoneCall) {
				url = "tel:" + url.substring(3);
				telHandled = true;
			} else {
				url = "smsto:" + url.substring(3);
				smsHandled = true;
			}
			useActionView(url, context, R.string.call_device_not_supperted);
			return true;
		}
		
		// MMS links set smsHandled too, so they trigger the SMS event request.
		if (url.startsWith("mmsto:")) {
			if (fourceTelephoneCall) {
				url = "tel:" + url.substring(6);
				telHandled = true;
			} else {
				smsHandled = true;
			}
			useActionView(url, context, R.string.call_device_not_supperted);
			return true;
		}

		if (url.startsWith("mms:")) {
			if (fourceTelephoneCall) {
				url = "tel:" + url.substring(4);
				telHandled = true;
			} else {
				smsHandled = true;
			}
			useActionView(url, context, R.string.call_device_not_supperted);
			return true;
		}
		
		// Keeps the mms scheme rather than switching to smsto, e.g. "mmsto5551234" becomes
		// "mmsto:5551234".
		if (url.startsWith("mmsto")) {
			if (fourceTelephoneCall) {
				url = "tel:" + url.substring(5);
				telHandled = true;
			} else {
				url = "mmsto:" + url.substring(5);
				smsHandled = true;
			}
			useActionView(url, context, R.string.call_device_not_supperted);
			return true;
		}

		if (url.startsWith("mms")) {
			if (fourceTelephoneCall) {
				url = "tel:" + url.substring(3);
				telHandled = true;
			} else {
				url = "mmsto:" + url.substring(3);
				smsHandled = true;
			}
			useActionView(url, context, R.string.call_device_not_supperted);
			return true;
		}

		// The body parameter gets an app footer appended before the mail intent is launched.
		if (url.startsWith("mailto:")) {
			url = performEmailUrl(url, context);
			useActionView(url, context, null);
			return true;
		}

		if (url.startsWith("market:")) {
			useActionView(url, context, R.string.fail_to_open_app_store);
			return true;
		}

		if (url.startsWith("skype:")) {
			useActionView(url, context, null);
			return true;
		}

		if (url.startsWith("geo:")) {
			useActionView(url, context, null);
			return true;
		}

		if (url.startsWith("voicemail:")) {
			useActionView(url, context, R.string.call_device_not_supperted);
			return true;
		}

		if (url.startsWith("file:")) {
			useActionView(url, context, null);
			return true;
		}

		// Only explicit http/https prefixes reach here; other strings fall through to the options
		// below.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			if (resloverHttp) {
				openBrowser(url, context);
				return true;
			}
			return false;
		}

		if (autoCompleteToHttpAndOpen) {
			openBrowser("http://" + url, context);
			return true;
		}

		// Reached only when auto-complete is off.
		if (openUnknownUrls) {
			useActionView(url, context, null);
			return true;
		}

		return false;
	}
	
	/**
	 * Ignores the JSON result and just logs its fixed message at info level with the given tag
	 * class.
	 */
	public static class RunnableWithLog extends RunnableWithParams<JSONObject> {
		private Class logTagClass ;
		private String message;
		
		public RunnableWithLog(@SuppressWarnings("rawtypes") Class logTagClass, String message) {
			super();
			this.logTagClass = logTagClass;
			this.message = message;
		}

		@Override
		public void run() {
			LogFactory.get().i(logTagClass, message);
		}	
	}
	
	/**
	 * These public fields are the default callbacks used by useActionView and can be replaced to
	 * react to the event request.
	 */
	public RunnableWithLog onTelSuccess = new RunnableWithLog(UriContentController.class, "Tel request success");
	public RunnableWithLog onTelFail = new RunnableWithLog(UriContentController.class, "Tel request fail");
	public RunnableWithLog onSmsSuccess = new RunnableWithLog(UriContentController.class, "SMS request success");
	public RunnableWithLog onSmsFail = new RunnableWithLog(UriContentController.class, "SMS request fail");
	
	/**
	 * Fetches finalUrl as JSON through the shared HTTP helper and handler. Success passes the data
	 * to onSuccess through setAndRun; errors and timeouts are both logged and then run onFail. A
	 * null callback is skipped.
	 */
	public void makeAdditionalRequest(final String finalUrl, final RunnableWithParams<JSONObject> onSuccess, final Runnable onFail) {
		mirabexHttpUtils.getJSONData(finalUrl, handler, new DataCallback<JSONObject>() {
			@Override
			public void onReady(JSONObject data) {
				if(onSuccess != null) {
					onSuccess.setAndRun(data);
				}
			}

			@Override
			public void onError(Exception exception) {
				LogFactory.get().e(UriContentController.class, "Fail to make additional request (error) for : " + finalUrl, exception);
				if(onFail != null) {
					onFail.run();
				}
			}

			@Override
			public void onTimeout(SocketTimeoutException t) {
				LogFactory.get().e(UriContentController.class, "Fail to make additional request (timeout) for : " + finalUrl, t);
				if(onFail != null) {
					onFail.run();
				}
			}

		});
	}
	
	/**
	 * Starts from the fixed events endpoint, adds the common static and then dynamic parameters,
	 * and finally sets ws and page_name.
	 */
	public String createMirabexEventsUrl(String ws, String pageName) {
		String url = mirabexHttpUtils.setCommonStaticParameters("https://ws.events-service.example/ws/setEventStatMaster.php");
		url = mirabexHttpUtils.setCommonDynamicParameters(url);
		url = MirabexHttpUtils.replaceParameter(url, "ws", ws);
		url = MirabexHttpUtils.replaceParameter(url, "page_name", pageName);
		return url;
	}
	
	/**
	 * Both parameters get the same value, e.g. "clickToCall" for a call.
	 */
	public String makeTelOrSmsUrl(boolean isTel) {
		if(isTel) {
			return createMirabexEventsUrl("clickToCall", "clickToCall");
		}
		return createMirabexEventsUrl("setStationTextMsg", "setStationTextMsg");
	}

	/**
	 * Reads the body parameter, decodes it, appends the footer, re-encodes it and writes it back
	 * into the URL, logging each stage.
	 */
	public String performEmailUrl(String url, Context context) {
		LogFactory.get().i(UriContentController.class, "Original URL: + " + url);
		String body = MirabexAppUtils.getUrlParam(url, "body");
		LogFactory.get().i(UriContentController.class, "body: + " + body);
		body = Uri.decode(body);
		LogFactory.get().i(UriContentController.class, "decoded body: + " + body);

		// The footer is added while the text is decoded, so the whole body is encoded once.
		body += prepareEmailBodyFooter(context);
		LogFactory.get().i(UriContentController.class, "new body: + " + body);
		body = Uri.encode(body);
		LogFactory.get().i(UriContentController.class, "new encoded body: + " + body);

		url = MirabexHttpUtils.replaceParameter(url, "body", body);
		LogFactory.get().i(UriContentController.class, "new url: + " + url);
		return url;
	}

	/**
	 * Fills the email_body_footer format with the app name, the stationId and stationGroupId
	 * config properties, the version, the car value and the http.agent system property, reading a
	 * fresh Config on each call.
	 */
	public String prepareEmailBodyFooter(Context c) {
		Config config = new Config(c);
		return c.getString(R.string.email_body_footer, c.getString(R.string.app_name), config.getProperty("stationId"),
				config.getProperty("stationGroupId"), MirabexAppUtils.getVersionForEmailBodyFooter(c), MirabexAppUtils.getCarValue(c),
				System.getProperty("http.agent"));
	}

}
