/*
 * Test hook for Android Auto. At point 8000 it turns on the test URI scheme and creates a
 * TrafficDataTester for the service. It also replaces the UI with a TestAndroidAutoUiStub
 * registered under several player categories. From then on, the data for every test point is
 * passed on through the traffic tester as well.
 */
package com.mirabex.tunekast3.test.tests;

import com.mirabex.tunekast3.auto.AndroidAutoService;
import com.mirabex.tunekast3.auto.TestAndroidAutoUiStub;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;

import roboguice.RoboGuice;

public class TestAutoUiController extends SimpleTester {

	TrafficDataTester trafficTester;

	public TestAutoUiController(TestingHelper testingModule) {
		super(testingModule);
	}

	@Override
	public void executeTest(int testPointId, Object... args) {

	}

	@Override
	public Object prepareTestData(int testPointId, Object inputData, Object... args) {
		switch (testPointId) {
		case 8000:
			testingHelper.switchFeature(TestingHelper.FEATURE_USE_TEST_URI_SCHEME, true);
			AndroidAutoService service = (AndroidAutoService) args[0];
			trafficTester = new TrafficDataTester(testingHelper, service);
			TestAndroidAutoUiStub stub = null;
			// For point 8000, the stub is returned in place of the input data.
			inputData = stub = new TestAndroidAutoUiStub();
			RoboGuice.injectMembers(service.getApplicationContext(), stub);
			// register the stub for its own category and the other player categories
			service.getUiManager().addPlayer(stub.getCategory(), stub);
			service.getUiManager().addPlayer(10, stub);
			service.getUiManager().addPlayer(20, stub);
			service.getUiManager().addPlayer(60, stub);
			service.getUiManager().addPlayer(50, stub);
			service.getUiManager().addPlayer(100, stub);
			// The stub gets its service and handler before initialize and setupView are called.
			stub.setService(service);
			stub.setHandler(service.getHandler());
			stub.initialize();
			stub.setupView();
			break;
		}
		// Until point 8000 has run, trafficTester is null and data passes through unchanged.
		if (trafficTester != null) {
			return trafficTester.prepareTestData(testPointId, inputData, args);
		}
		return inputData;
	}

}
