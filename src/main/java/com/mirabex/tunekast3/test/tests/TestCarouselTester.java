/*
 * Keeps the MainActivity when test point 100 reports its creation, and leaves test data unchanged
 * at every point.
 */
package com.mirabex.tunekast3.test.tests;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.google.inject.Inject;

public class TestCarouselTester extends SimpleTester {

	private PageMaster pageMaster;
	private MainActivity mainActivity;
	@Inject
	private ParserFactory parserFactory;

	public TestCarouselTester(TestingHelper testingModule) {
		super(testingModule);
	}

	@Override
	public void executeTest(int testPointId, Object... args) {
		switch (testPointId) {
		case 100:
			// Other activities are ignored; each new MainActivity replaces the one stored before.
			if (args[0] instanceof MainActivity)
				mainActivity = (MainActivity) args[0];
			break;
		}
	}

	@Override
	public Object prepareTestData(int testPointId, Object inputData, Object... args) {
		// No point changes the data; the input is always returned as it came.
		return inputData;
	}

}
