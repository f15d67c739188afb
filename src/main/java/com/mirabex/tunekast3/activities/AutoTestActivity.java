/*
 * Screen that lists test runners and runs them, with buttons to open the splash screen, email the
 * logs or close. On create, it builds a TestingSequence from the injected TestingHelper and binds
 * its tests to TestersListAdapter. The adapter colours each row by status and shows the tester's
 * details in a dialog on tap. If the helper reports auto-testing off, the activity opens the
 * splash screen and finishes. Otherwise it adds the debug test group, and when the auto-start
 * feature is on it starts the tests and opens the splash screen without finishing. The first press
 * of the start-test button only starts the tests; later presses clear and rebuild them first.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.test.tests.AudioServiceControllerLoggerTest;
import com.mirabex.tunekast3.test.tests.PlayerUiControllerTester;
import com.mirabex.tunekast3.test.tests.WeatherAudioSequenceTester;
import com.mirabex.tunekast3.test.utils.ParallelTester;
import com.mirabex.tunekast3.test.utils.TestingSequence;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.axhive.logging.ToFileLogger;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;

import java.io.File;
import java.util.List;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class AutoTestActivity extends RoboActivity
{

	@InjectView(R.id.results_list)
	private ListView				listView;

	/**
	 * Rows come from testingSequence.getTests(); notifyDataSetChanged is called after each change
	 * to the sequence so the rows are redrawn.
	 */
	private TestersListAdapter		adapter;

	@InjectView(R.id.button_start)
	private Button					startAppButton;

	@InjectView(R.id.button_close)
	private Button					closeButton;

	@InjectView(R.id.button_send_logs)
	private Button					sendLogsButton;

	@InjectView(R.id.button_start_test)
	private Button					startTestButton;

	@Inject
	private TestingHelper					helper;

	@Inject
	private Config					config;

	private TestingSequence			testingSequence;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.auto_test_layout);

		// The application is installed as LogFactory's context source before any test or log call
		// runs.
		LogFactory.setContextGetter((Application)this.getApplication());

		testingSequence = new TestingSequence(helper);
		adapter = new TestersListAdapter(this, R.layout.tester_list_item, R.id.testing_item_label,
											testingSequence.getTests());
		listView.setAdapter(adapter);

		startTestButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startTests();
				// After the first run the listener is replaced, so every later press resets the
				// sequence before starting it again.
				startTestButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						resetTests();
						startTests();
					}
				});
			}
		});

		startAppButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startSplash(false);
			}
		});

		sendLogsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AutoTestActivity.this.sendLogs();
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// With auto-testing off, the activity goes straight to the splash screen and finishes
		// itself.
		if (!helper.isAutoTesting())
		{
			CustomToast.showToast(this, "Auto testing Disabed - just open Splash");
			startSplash(true);
		}
		else
		{
			// Tests are created only in auto-testing mode.
			createTests();
			adapter.notifyDataSetChanged();
			if (helper.isEnabled(TestingHelper.FEATURE_AUTO_START_TESTING))
			{
				startTests();
				// Passing false keeps this activity beneath the splash screen, so the user can
				// return to the results; onResume then redraws the statuses.
				startSplash(false);
			}
		}

	}

	private void sendLogs()
	{
		try
		{
			// The current logger is closed before the log files are listed and the last log text
			// is read for the email.
			LogFactory.get().close();
			ToFileLogger logToFileLogger = (ToFileLogger)LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE);
			SaveLastLogger logSaveLastLogger = (SaveLastLogger)LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);

			List<File> attachments = logToFileLogger.listLogFiles();

			String text = logSaveLastLogger.getLastLogs();

			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			// The subject joins the app name, package, version name and code, for example "App,
			// com.example, ver:1.2, code:12".
			String subject = info.applicationInfo.name + ", " + info.packageName + ", ver:" + info.versionName
								+ ", code:" + info.versionCode;

			// A false return from the mail helper is only logged.
			if (!MirabexHttpUtils.sendEmailWithFiles(this, new String[] { config.getProperty("reportAddress") },
														subject, text, attachments))
			{
				LogFactory.get().e(SettingsActivity.class, "fail to send logs");
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and swallowed, including a failed cast of a logger or a
			// package lookup that throws.
			LogFactory.get().e(SettingsActivity.class, "fail to send logs", e);

		}
	}

	private void startTests()
	{
		// The sequence is registered as the helper's current tester before it starts.
		helper.setCurrentTester(testingSequence);
		testingSequence.startTest();
		adapter.notifyDataSetChanged();
	}

	private void resetTests()
	{
		// Clearing and then recreating puts new tester objects in place of the old ones.
		testingSequence.clear();
		createTests();
		adapter.notifyDataSetChanged();
	}

	private void addTest(Tester tester)
	{
		testingSequence.appendTest(tester);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	private void createTests()
	{
		// The debug feature is switched on before the debug tests are built.
		helper.switchFeature(TestingHelper.FEATURE_DEBUG, true);
		{
			// The three testers are grouped in one ParallelTester, which is appended to the
			// sequence as a single test.
			ParallelTester tester = new ParallelTester(helper, "Debug tests", "List  of few tests using in debug");

			tester.appendTest(new PlayerUiControllerTester(helper, this));
			AudioServiceControllerLoggerTest asl = new AudioServiceControllerLoggerTest(helper);
			WeatherAudioSequenceTester tasst = new WeatherAudioSequenceTester(helper);

			tester.appendTest(asl);
			tester.appendTest(tasst);

			addTest(tester);
		}
	}

	private void startSplash(boolean finishCurrent)
	{
		Intent i = new Intent();
		i.setClass(this, SplashActivity.class);
		startActivity(i);
		if (finishCurrent)
		{
			finish();
		}
	}

	public static class TestersListAdapter extends ArrayAdapter<Tester>
	{

		private LayoutInflater layoutInflater;

		/**
		 * layoutInflater stays null until the first getView call that has to inflate a row.
		 */
		public TestersListAdapter(Context context, int resource, int textViewResourceId, List<Tester> objects)
		{
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				if (layoutInflater == null)
				{
					layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				// Rows always inflate tester_list_item, whatever resource was passed to the
				// constructor. Because no parent is given, the layout params of the XML root are
				// not applied.
				view = layoutInflater.inflate(R.layout.tester_list_item, null);

			}
			// A recycled view carries its Holder in the tag. A view without one gets a new Holder
			// and click listener once, and they are then reused for every later binding.
			Holder holder = (Holder)view.getTag();
			if (holder == null)
			{
				holder = new Holder();
				holder.labelTextView = (TextView)view.findViewById(R.id.testing_item_label);
				holder.backgroundView = view.findViewById(R.id.testing_item_background);
				holder.backgroundView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The holder is read from the clicked view's tag, so the dialog shows the
						// tester the row was last bound to, not the one bound when the listener
						// was created.
						Holder holder = (Holder)v.getTag();
						if (holder != null && holder.tester != null)
						{
							showDislog(holder.tester);
						}
						else
						{
							CustomToast.showToast(getContext(), "Fail to show information. No Tester");
						}
					}
				});

				view.setTag(holder);
				// The same Holder is also tagged on the background view, because the click
				// listener looks it up there.
				holder.backgroundView.setTag(holder);
			}
			Tester tester = getItem(position);
			int color = getColorForStatus(tester.getStatus());
			holder.backgroundView.setBackgroundColor(color);
			holder.labelTextView.setText(tester.getName());
			holder.tester = tester;
			return view;
		}

		/**
		 * Status codes 0 to 3 map to yellow, orange, green and red, and any other value gives
		 * white. For example, status 2 gives rgb(122, 238, 45).
		 */
		private int getColorForStatus(int status)
		{
			int color = Color.WHITE;
			switch (status)
			{
				case 0:
					color = Color.rgb(255, 249, 132); // yellow
					break;
				case 1:
					color = Color.rgb(251, 152, 32); // orange
					break;
				case 2:
					color = Color.rgb(122, 238, 45); // green
					break;
				case 3:
					color = Color.rgb(255, 95, 66); // red
					break;
			}
			return color;
		}

		private void showDislog(Tester tester)
		{
			if (tester == null)
			{
				return;
			}
			String title = tester.getName();
			// The message reads "Description:", the description, a blank line, then "Result: "
			// with the status text and finally the tester's result text.
			String message = "";

			message += "Description: \n";
			message += tester.getDescription();
			message += "\n\n";
			message += "Result: " + Tester.TesterStatus.toString(tester.getStatus()) + "\n";
			message += tester.getResult();

			DialogUtils.showMessageBox(getContext(), title, message);
		}

		/**
		 * Per-row cache of the two views and the tester currently bound to that row.
		 */
		private static class Holder
		{
			public View		backgroundView;
			public TextView labelTextView;
			public Tester	tester;
		}
	}

}
