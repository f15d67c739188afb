/*
 * Shows a sign-up form built from a registration config read from the app's assets, and reports
 * RESULT_SUCCESS, RESULT_ERROR or RESULT_CANCELED back to the caller. onCreate parses the config
 * and, if that works, setupActivity loads the station logo, fills the intro and privacy texts,
 * inflates one input row per configured field and wires the two buttons. Rows are kept in a map
 * keyed by field type. Submission reads them, validates email and phone, and uploads key/value
 * pairs to the station's registration URL, finishing with success only when the server reply
 * parses as successful. The Facebook button logs in, fetches profile fields, fills matching rows
 * and then submits the same way.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.RegistrationData;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.Pair;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.inject.Inject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class RegistrationActivity extends BaseActivity
{
	/**
	 * Intent extra naming the asset path of the registration config; a missing or empty value ends
	 * the activity with RESULT_ERROR.
	 */
	public static final String EXTRA_PATH_TO_CONFIG = "EXTRA_PATH_TO_REGISTRATION_CONFIG";

	/**
	 * Result codes handed to the caller through setResult.
	 */
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_ERROR = 1;
	public static final int RESULT_CANCELED = 2;

	public static final int REQUEST_CODE = 228;
	public static final String SHARED_REGISTRATION_WAS_SHOWN = "SHARED_REGISTRATION_WAS_SHOWN";
	public static final String SHARED_REGISTRATION_DATA = "SHARED_REGISTRATION_DATA";
	public static final String SHARED_REGISTRATION_RESULT = "SHARED_REGISTRATION_RESULT";

	@InjectView(R.id.continue_button) private Button continueButton;
	@InjectView(R.id.fb_continue_button) private Button fbContinueButton;

	@InjectView(R.id.text_description_view) private TextView introductionTextView;
	@InjectView(R.id.text_privacy_view) private TextView privacyTextView;
	@InjectView(R.id.content_layout) private LinearLayout itemsLayout;

	@InjectView(R.id.station_logo) private ImageView logoImageView;

	@Inject private ParserFactory parserFactory;

	@Inject private ImageLoader imageLoader;
	@Inject private ImageDecoder imageDecoder;

	private RegistrationData registrationData;
	/**
	 * Holders for the inflated rows, keyed by field type rather than by position, so submission
	 * and Facebook filling look a row up by its type.
	 */
	private HashMap<Integer, RegistrationItemViewHolder> fields = new HashMap<Integer, RegistrationItemViewHolder>();
	/**
	 * Created in setupActivity; onActivityResult forwards results to it, which is how the Facebook
	 * login callback gets invoked.
	 */
	private CallbackManager fbCallbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_activity);

		String configPath = getIntent().getStringExtra(EXTRA_PATH_TO_CONFIG);
		// Without a path there is nothing to build, so the caller gets RESULT_ERROR at once.
		if (TextUtils.isEmpty(configPath))
		{
			setResult(RESULT_ERROR);
			finish();
		}
		else
		{
			String regConfig = MirabexHttpUtils.loadStringFromFileInAssets(this, configPath);
			// A null parse result leads to the same RESULT_ERROR path as a missing path.
			registrationData = (RegistrationData) parserFactory.getParser(RegistrationData.class).parse(regConfig);

			if (registrationData != null)
			{
				setupActivity();
			}
			else
			{
				setResult(RESULT_ERROR);
				finish();
			}
		}
	}

	private void setupActivity()
	{
		// The logo loads asynchronously; the rest of setup does not wait for it.
		loadLogoImage();

		if (TextUtils.isEmpty(registrationData.getIntroductionText()))
		{
			introductionTextView.setVisibility(View.GONE);
		}
		else
		{
			introductionTextView.setText(registrationData.getIntroductionText());
		}

		// The privacy link opens the introduction URL; when there is none, the privacy text is
		// hidden.
		if (TextUtils.isEmpty(registrationData.getIntroductionUrl()))
		{
			privacyTextView.setVisibility(View.GONE);
		}
		else
		{
			privacyTextView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openPrivacy(registrationData.getIntroductionUrl());
				}
			});
		}

		// Rows must exist before the buttons are wired, since both button paths read them from
		// fields.
		createRegistrationItems();

		continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onContinueButtonPressed();
			}
		});

        // Must exist before the Facebook button can be used, as both onActivityResult and the
        // login callback rely on it.
        fbCallbackManager = CallbackManager.Factory.create();

		setupFbContinueButton();
	}

	private void setupFbContinueButton()
	{
		// Collects the Facebook names of the profile fields to request, comma separated; for
		// example, two fields named a and b give "a,b".
		StringBuilder requestedFields = new StringBuilder();

		boolean needPublicProfile = false;
		boolean needEmail = false;

		List<RegistrationData.RegistrationField> fields = registrationData.getFields();
		boolean isFirst = true;
		for (RegistrationData.RegistrationField field : fields)
		{
			// type 5 is the email field
			if (!needEmail && field.getType() == 5)
			{
				needEmail = true;
			}
			// these field types are taken from the public profile
			else if ((!needPublicProfile && field.getType() == 3) ||
				field.getType() == 4 ||
				field.getType() == 1 ||
				field.getType() == 0)
			{
				needPublicProfile = true;
			}

			// Every field whose constant has a Facebook name is requested, whatever its type.
			String fbStrType = RegistrationData.RegistrationField.getConst(field.getType()).fbStrType;
			if (fbStrType != null)
			{
				if (!isFirst)
				{
					requestedFields.append(",");
				}
				else
				{
					isFirst = false;
				}
				requestedFields.append(fbStrType);
			}
		}

		// No field can be filled from Facebook, so the button would have nothing to do and is
		// hidden.
		if (!needPublicProfile && !needEmail)
		{
			LogFactory.get().i(RegistrationActivity.class, "Can't get no one field from FB, hide FB login button");
			fbContinueButton.setVisibility(View.GONE);
		}
		else
		{
			final List<String> permissionNeeds = new ArrayList<String>();

			if (needPublicProfile)
			{
				permissionNeeds.add("public_profile");
			}
			if (needEmail)
			{
				permissionNeeds.add("email");
			}

			LogFactory.get().i(RegistrationActivity.class, "fb - start, request permissions for : " + permissionNeeds);

			fbContinueButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					LoginManager loginManager = LoginManager.getInstance();

					// The callback is registered on each click, before login starts, so the result
					// routed through fbCallbackManager reaches it.
					loginManager.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>()
					{
						@Override
						public void onSuccess(LoginResult loginResult)
						{
							Bundle params = new Bundle();
							LogFactory.get().i(RegistrationActivity.class, "fb Login success, receive fbAccess token, GraphRequest fields : " + requestedFields.toString());
							// The Graph "me" request returns only the fields listed here.
							params.putString("fields", requestedFields.toString());

							GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
								@Override
								public void onCompleted(JSONObject me, GraphResponse response) {
									// me holds the requested profile fields
									LogFactory.get().i(RegistrationActivity.class, "fb Graph request finish. Request is : " + response + ", json : " + me);
									if (me != null)
									{
										// When there is no JSON body, the form is left as it is
										// and nothing is submitted.
										receiveDataFromFb(me);
									}
								}
							});
							request.setParameters(params);
							request.executeAsync();
						}

						@Override
						public void onCancel()
						{
							LogFactory.get().i(RegistrationActivity.class, "Fb Login Canceled");
						}

						@Override
						public void onError(FacebookException e)
						{
							LogFactory.get().e(RegistrationActivity.class, "fb Login error", e);
							DialogUtils.showMessageBox(RegistrationActivity.this, getString(R.string.registration_not_set_title), getString(R.string.registration_fb_error_message));
						}
					});

					// Starts Facebook login; its result comes back through onActivityResult.
					loginManager.logInWithReadPermissions(RegistrationActivity.this, permissionNeeds);
				}
			});
		}
	}

	/**
	 * Maps a Facebook gender string to the app's own label by a case-insensitive match. An unknown
	 * value gives "", which receiveDataFromFb ignores. createGendersFromResources must have run
	 * first.
	 */
	private String appGenderFromFbValue(String fbGender)
	{
		String answer = "";
		int genderIndex = genderIndexForValue(fbGender);

		if (genderIndex >= 0)
		{
			answer = genders.get(genderIndex);
		}
		return answer;
	}

	/**
	 * Month/day/four-digit-year pattern in the US locale, used to read the Facebook birthday.
	 */
	private static final SimpleDateFormat fbBirthDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

	/**
	 * Returns only the year as text. Unparseable input is logged and returns null, so the birth
	 * row keeps its current text.
	 */
	private String appYearOfBirthFromFbValue(String fbBirth)
	{
		String answer = null;

		try
		{
			Date birthDate = fbBirthDateFormat.parse(fbBirth);
			Calendar cal = new GregorianCalendar();
			cal.setTime(birthDate);

			answer = Integer.toString(cal.get(Calendar.YEAR));
		}
		catch (ParseException pe)
		{
			LogFactory.get().e(RegistrationActivity.class, "Fb: fail to parse fb birth, value :" + fbBirth, pe);
		}

		return answer;
	}

	/**
	 * Fills each row whose type has a Facebook name from the Graph JSON, converting gender and
	 * birth date to app values. Absent or unconvertible values leave the row unchanged. It then
	 * submits at once, so any row that is still empty shows up in the not-set dialog.
	 */
	private void receiveDataFromFb(JSONObject jsonObject)
	{
		for (Map.Entry<Integer, RegistrationItemViewHolder> entry : fields.entrySet())
		{
			int fieldType = entry.getKey();

			String fbType = RegistrationData.RegistrationField.getConst(fieldType).fbStrType;
			if (!TextUtils.isEmpty(fbType))
			{
				// optString gives an empty string for a missing key, which is treated as no value.
				String value = jsonObject.optString(fbType);

				if (!TextUtils.isEmpty(value))
				{
					// type 1 is gender, type 0 is date of birth
					if (fieldType == 1)
					{
						value = appGenderFromFbValue(value);
					}
					else if (fieldType == 0)
					{
						value = appYearOfBirthFromFbValue(value);
					}
				}
				else
				{
					value = null;
				}

				if (!TextUtils.isEmpty(value))
				{
					entry.getValue().setValue(value);
				}
			}
		}

		onContinueButtonPressed();
	}

	/**
	 * Joins messages one per line; appending "A" and then "B" to an empty builder gives "A\nB".
	 */
	private void toBuilder(StringBuilder builder, String value)
	{
		final char lineDelimiter = '\n';

		if (builder.length() != 0)
		{
			builder.append(lineDelimiter);
		}
		builder.append(value);
	}

	/**
	 * Checks every configured field in config order. If all pass, it uploads them; otherwise it
	 * gathers one message per bad field into a single dialog.
	 */
	private void onContinueButtonPressed()
	{
		String uploadUrl = dataManager.getStationProfile().getRegistrationUrl();

		List<Pair<String, String>> values = new ArrayList<Pair<String, String>>();
		boolean allOk = true;
		StringBuilder notSetFields = new StringBuilder();

		List<RegistrationData.RegistrationField> fields = registrationData.getFields();
		for (RegistrationData.RegistrationField field : fields)
		{
			// The field's configured value is the upload key; the user's text is the value.
			String key = field.getValue();

			// Reads the row by type. For gender rows this is the hidden edit text that
			// showGenderList fills.
			String value = RegistrationActivity.this.fields.get(field.getType()).editText.getText().toString();

			if (TextUtils.isEmpty(value))
			{
				allOk = false;
				LogFactory.get().w(RegistrationActivity.class, "Continue: field not set: " + key);
				toBuilder(notSetFields, getString(RegistrationData.RegistrationField.getConst(field.getType()).notSetMessage));
			}
			else
			{
				// Email (type 5) and phone (type 6) are checked against the platform patterns;
				// other types only need to be non-empty.
				if (field.getType() == 5 && !Patterns.EMAIL_ADDRESS.matcher(value).matches())
				{
					allOk = false;
					LogFactory.get().w(RegistrationActivity.class, "Continue: incorrect email: " + key);
					toBuilder(notSetFields, getString(R.string.registration_not_correct_email));
				}
				else if (field.getType() == 6 && !Patterns.PHONE.matcher(value).matches())
				{
					allOk = false;
					LogFactory.get().w(RegistrationActivity.class, "Continue: incorrect phone: " + key);
					toBuilder(notSetFields, getString(R.string.registration_not_correct_phone));
				}
				else
				{
					// Valid pairs are collected here, but nothing is uploaded unless every field
					// passed.
					values.add(new Pair<String, String>(key, value));
				}
			}
		}

		if (allOk)
		{
			mirabexHttpUtils.uploadString(uploadUrl, values,
					new RunnableWithParams<String>()
					{
						@Override
						public void run()
						{
							LogFactory.get().i(RegistrationActivity.class, "Upload complete, result : " + getParam());
							// Only a successful parsed reply finishes with RESULT_SUCCESS;
							// otherwise the form stays open and shows a connection error.
							UploadAudioResultParser.UploadAudioResult result = (UploadAudioResultParser.UploadAudioResult) parserFactory.getParser(UploadAudioResultParser.UploadAudioResult.class).parse(getParam());
							if (result.isSuccess())
							{
								setResult(RESULT_SUCCESS);
								finish();
							}
							else
							{
								DialogUtils.showMessageBox(RegistrationActivity.this, getString(R.string.connection_error));
							}
						}
					},
					new Runnable()
					{
						@Override
						public void run()
						{
							// The failure dialog is posted through handlerWrapper, like the other
							// UI updates here.
							handlerWrapper.post(new Runnable()
							{
								@Override
								public void run()
								{
									DialogUtils.showMessageBox(RegistrationActivity.this, getString(R.string.connection_error));
								}
							});

						}
					});
		}
		else
		{
			// Adds a general instruction line after the per-field messages.
			notSetFields.append("\n").append(getString(R.string.registration_not_set_text));
			final StringBuilder messages = notSetFields;
			handlerWrapper.post(new Runnable()
			{
				@Override
				public void run()
				{
					DialogUtils.showMessageBox(RegistrationActivity.this, getString(R.string.registration_not_set_title), messages.toString());
				}
			});
		}
	}

	/**
	 * Rebuilds the form from scratch, clearing old rows and holders so a repeat call does not
	 * duplicate them. Gender labels are loaded first because gender rows and the Facebook mapping
	 * depend on them.
	 */
	private void createRegistrationItems()
	{
		createGendersFromResources(this);

		itemsLayout.removeAllViews();
		fields.clear();

		LayoutInflater li = getLayoutInflater();

		for (int i = 0; i < registrationData.getFields().size(); i++)
		{
			RegistrationData.RegistrationField field = registrationData.getFields().get(i);

			View itemLayout = li.inflate(R.layout.registration_input_item, null);

			uiManager.setDefaultFontForView(itemLayout);

			RegistrationItemViewHolder holder = new RegistrationItemViewHolder();
			holder.initialize(itemLayout, field.getType());

			// The background depends on position: top for the first row, bottom for the last,
			// middle for the rest, and middle for a single row. The last (or only) row hides its
			// divider and gets the Done IME action, so the keyboard finishes instead of moving on.
			if (i == 0)
			{
				if (registrationData.getFields().size() == 1)
				{
					itemLayout.setBackgroundResource(R.drawable.registration_middle_drawable);
					itemLayout.findViewById(R.id.line_view).setVisibility(View.GONE);
					holder.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				}
				else
				{
					itemLayout.setBackgroundResource(R.drawable.registration_top_drawable);
				}
			}
			else if (i == registrationData.getFields().size() - 1)
			{
				itemLayout.setBackgroundResource(R.drawable.registration_bottom_drawable);
				itemLayout.findViewById(R.id.line_view).setVisibility(View.GONE);
				holder.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}
			else
			{
				itemLayout.setBackgroundResource(R.drawable.registration_middle_drawable);
			}

			this.fields.put(field.getType(), holder);
			itemsLayout.addView(itemLayout);
		}
	}

	private void loadLogoImage()
	{
		String logoUrl = dataManager.getStationProfile().getLogoUrl();
		String logoMd5Name = dataManager.getStationProfile().getLogoMd5();

		// The callback decodes the raw image, adds a glow and posts the bitmap to the view through
		// handlerWrapper; a null result is only logged.
		imageLoader.asyncLoadImage(logoUrl, "logo-icon", logoMd5Name, true, new ImageLoader.LoadedCallback()
		{
			@Override
			public void loaded(ImageLoader.ImageLoaderResult result)
			{
				if (result != null)
				{
					LogFactory.get().i(RegistrationActivity.class, "Logo image loaded");
					Bitmap bm = MirabexAppUtils.loadNonPurgeableBitmap(result.getRawImage());
					if (bm != null)
					{
						bm = highlightImage(bm);
						final Bitmap finalBm = bm;
						handlerWrapper.post(new Runnable()
						{
							@Override
							public void run()
							{
								logoImageView.setImageBitmap(finalBm);
							}
						});
					}
				}
				else
				{
					LogFactory.get().i(RegistrationActivity.class, "Fail to load Logo image");
				}
			}
		}, handlerWrapper);

	}

	/**
	 * Opens the in-app web page with the URL and a localized title; setPackage limits the intent
	 * to this app's package.
	 */
	private void openPrivacy(String introductionUrl)
	{
		Intent intent = new Intent();
		intent.setClass(this, WebContentActivity.class);
		intent.putExtra("content_url", introductionUrl);
		intent.putExtra("content_title", getString(R.string.registration_privacy_title));
		intent.setPackage(getPackageName());
		startActivity(intent);
	}

	/**
	 * Returns a new bitmap 96 px wider and taller than src (100x100 gives 196x196). src is drawn
	 * at the top-left over a white copy of its alpha, blurred with radius 15 and placed at the
	 * offset extractAlpha reports, giving a glow around opaque pixels.
	 */
	public Bitmap highlightImage(Bitmap src)
	{
		// create new bitmap, which will be painted and becomes result image
		Bitmap bmOut = Bitmap.createBitmap(src.getWidth() + 96, src.getHeight() + 96, Bitmap.Config.ARGB_8888);
		// setup canvas for painting
		Canvas canvas = new Canvas(bmOut);
		// clear the canvas
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		// create a blur paint for capturing alpha
		Paint ptBlur = new Paint();
		ptBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
		int[] offsetXY = new int[2];
		// capture alpha into a bitmap
		Bitmap bmAlpha = src.extractAlpha(ptBlur, offsetXY);
		// create a color paint
		Paint ptAlphaColor = new Paint();
		ptAlphaColor.setColor(0xFFFFFFFF);
		// paint color for captured alpha region (bitmap)
		canvas.drawBitmap(bmAlpha, offsetXY[0], offsetXY[1], ptAlphaColor);
		// free memory
		bmAlpha.recycle();

		// paint the image source
		canvas.drawBitmap(src, 0, 0, null);

		// return out final image
		return bmOut;
	}

	@Override
	public void onBackPressed()
	{
		// Set before super so the caller receives RESULT_CANCELED when back finishes the activity.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void onSave()
	{
		// nothing to save here
	}

	@Override
	protected void onRestore()
	{
		// nothing to restore here
	}

	@Override
	protected void onLoad()
	{
		// nothing to load here
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the Facebook login deliver its result to the callback registered on the button.
		fbCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Static and shared: genders holds the labels from the registration_gender array, and
	 * genderSearchIndex maps each lowercased label to its index.
	 */
	private static HashMap<String, Integer> genderSearchIndex;
	private static List<String> genders;

	private static void createGendersFromResources(Context context)
	{
		genders = Arrays.asList(context.getResources().getStringArray(R.array.registration_gender));
		genderSearchIndex = new HashMap<String, Integer>();
		for (int i = 0; i < genders.size(); ++i)
		{
			// Lowercased keys make lookups case-insensitive; labels that match after lowercasing
			// keep the last index.
			genderSearchIndex.put(genders.get(i).toLowerCase(), i);
		}
	}

	/**
	 * Returns the label's index, or -1 when it is absent; value must be non-null.
	 */
	private static int genderIndexForValue(String value)
	{
		int answer = -1;
		Integer genderIndex = genderSearchIndex.get(value.toLowerCase());

		if (genderIndex != null)
		{
			answer = genderIndex;
		}
		return answer;
	}

	/**
	 * Binds one inflated input row, setting its icon, hint and edit text from the field type's
	 * constants.
	 */
	private static class RegistrationItemViewHolder
	{
		public int type;
		public TextView hintTextView;
		public EditText editText;

		public void initialize(View itemLayout, final int fieldType)
		{
			// The tag leads from the row view back to its holder.
			itemLayout.setTag(this);

			this.type = fieldType;

			ImageView iconImageView = (ImageView) itemLayout.findViewById(R.id.icon);
			hintTextView = (TextView) itemLayout.findViewById(R.id.hint_text);
			editText = (EditText) itemLayout.findViewById(R.id.edit_text);
			editText.setText("");

			// Icon, hint and input type come from the type's constant; missing entries fall back
			// to no icon, no hint and plain text input.
			Integer resId;

			resId = RegistrationData.RegistrationField.getConst(fieldType).icon;
			if (resId != null)
			{
				iconImageView.setImageResource(resId);
			}
			else
			{
				iconImageView.setImageDrawable(null);
			}

			resId = RegistrationData.RegistrationField.getConst(fieldType).hint;
			if (resId != null)
			{
				hintTextView.setText(resId);
			}
			else
			{
				hintTextView.setText(null);
			}

			Integer inputType;
			inputType = RegistrationData.RegistrationField.getConst(fieldType).inputMethodType;
			if (inputType != null)
			{
				editText.setInputType(inputType);
			}
			else
			{
				editText.setInputType(InputType.TYPE_CLASS_TEXT);
			}

			// type 1 is the gender field, chosen from a list
			if (fieldType == 1)
			{
				hintTextView.setClickable(true);
				hintTextView.setFocusable(true);
				hintTextView.setFocusableInTouchMode(true);
				editText.setVisibility(View.GONE);
				hintTextView.setImeOptions(EditorInfo.IME_ACTION_NEXT);

				hintTextView.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View view, boolean hasFocus)
					{
						if (hasFocus)
						{
							showGenderList();
						}
					}
				});

				hintTextView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						showGenderList();
					}
				});
			}
			else
			{
				// Other rows hide the hint once text is typed.
				editText.addTextChangedListener(new HideHintTextWatcher(hintTextView));
			}
		}

		/**
		 * Shows a single-choice dialog of gender labels, with the current value preselected.
		 */
		public void showGenderList()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(editText.getContext());
			builder.setTitle(R.string.registration_select_gender);

			// Saves the shown text so Cancel can restore it.
			hintTextView.setTag(hintTextView.getText());

			// The adapter uses the same registration_gender labels as the dialog list, so
			// positions match.
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(editText.getContext(), R.layout.registration_spinner_dropdown_view, genders);

			builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					hintTextView.setText((String) hintTextView.getTag());
				}
			});


			int index = -1;

			try
			{
				// getPosition gives -1 when the text is not a label, which means no preselection.
				index = adapter.getPosition(editText.getText().toString());
			}
			catch (Exception ignored) {}

			builder.setSingleChoiceItems(R.array.registration_gender,
				index,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						hintTextView.setTag(hintTextView.getText());
						// The choice goes into the hidden edit text, which validation reads, and
						// into the hint, which the user sees.
						editText.setText(adapter.getItem(which));
						hintTextView.setText(adapter.getItem(which));

						// Moves focus to the next row; if that row is another gender picker, its
						// focus listener opens its list.
						View nextItemView = hintTextView.focusSearch(View.FOCUS_DOWN);
						if (nextItemView != null)
						{
							nextItemView.requestFocusFromTouch();
						}

						dialog.dismiss();
					}
				});

			builder.show();
		}

		public void setValue(String value)
		{
			editText.setText(value);
		}
	}

	/**
	 * Keeps the hint visible only while the edit text is empty, so it works as a placeholder.
	 */
	private static class HideHintTextWatcher implements TextWatcher
	{
		private View hintView;

		public HideHintTextWatcher(View hintView)
		{
			this.hintView = hintView;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

		@Override
		public void afterTextChanged(Editable edit)
		{
			if (edit != null && edit.length() > 0)
			{
				hintView.setVisibility(View.GONE);
			}
			else
			{
				hintView.setVisibility(View.VISIBLE);
			}
		}
	}

	
}
