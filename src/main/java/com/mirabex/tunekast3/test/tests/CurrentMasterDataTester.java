/*
 * Feeds the app a rotating set of canned JSON responses through internal test points. The
 * constructor turns on the test URI scheme, parses a JSON template from assets and builds seven
 * samples. Each sample is a copy of the template with the first entry of "items" rewritten, and
 * the samples are held in order in a generator sequence. At point 1131 the request address is
 * swapped for the point-1130 test URI, and at point 1130 the current sample is appended to the
 * response buffer. Every sample's get_curr_url also points at 1130, so follow-up requests return
 * there, and the sample advances only when a 1130 request arrives more than 30 seconds after the
 * last change.
 */
package com.mirabex.tunekast3.test.tests;

import android.content.Context;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.DataGenerators;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentMasterDataTester extends SimpleTester {
	/**
	 * When false, point 1131 leaves the address untouched; point 1130 still answers if it is
	 * reached some other way.
	 */
	public boolean isEnabled;

	private DataGenerators.DataGeneratorSequence dataSequence;
	
	private JSONObject currentMasterJsonTemplate;
	
	private Context context;
	
	/**
	 * Milliseconds a sample stays current before a 1130 request may advance the sequence.
	 */
	public static final int CHANGE_CURRENT_MASTER_TIMEOUT = 30000;
	
	/**
	 * Wall-clock time in milliseconds of the last sample change, set by the constructor and
	 * updated by point 1130.
	 */
	private long lastCurrentMasterChangeTime;
	
	public CurrentMasterDataTester(TestingHelper testingHelper, Context context) {
		super(testingHelper);
		this.isEnabled = true;
		this.context = context;
		
		dataSequence = new DataGenerators.DataGeneratorSequence("CurrentMasterDataGenerators", 1);
		
		// Enabled before any sample is built, since every sample routes through internal_test
		// URIs.
		testingHelper.switchFeature(TestingHelper.FEATURE_USE_TEST_URI_SCHEME, true);
		
		// Must run before generate, which copies the parsed template.
		loadTemplate();
		try {
			generate();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Set only once generate has filled the sequence.
		dataSequence.setEachRequestNewData(false);	

		
		// Starting the clock here keeps the first sample for over 30 seconds. Built at t=0, a
		// request at t=20000 keeps sample one, and a request at t=30001 moves to sample two and
		// restarts the clock at 30001.
		lastCurrentMasterChangeTime = Calendar.getInstance().getTimeInMillis();
	}

	@Override
	public String getName() {
		return "Current master data tester";
	}
	
	@Override
	public String getDescription() {
		return "Testing data generation for current master";
	}

	@Override
	public Object prepareTestData(int point, Object data, Object... tags) {
		switch(point) {
		case 1131:
			if (isEnabled) {
				// Redirects the request to point 1130, where the sample text is produced.
				data = "internal_test://?point=1130";
			}
			break;
			
		case 1130:
			// Callers at this point pass a StringBuilder; any other type fails the cast with
			// ClassCastException.
			StringBuilder sb = (StringBuilder) data;
			
			// Move on to the next sample once the timeout has passed
			long currentTime = Calendar.getInstance().getTimeInMillis();
			// The test is strictly greater, so a gap of exactly 30000 ms keeps the current sample.
			// With no incoming requests nothing advances, as no timer drives the change.
			if (currentTime - lastCurrentMasterChangeTime > CHANGE_CURRENT_MASTER_TIMEOUT) {
				lastCurrentMasterChangeTime = currentTime;
				dataSequence.switchToNext();
			}
			
			// Appends rather than replaces, so any text already in the buffer stays in front of
			// the sample.
			sb.append(dataSequence.gen().toString());
			
			data = sb;
			break;
		}
		
		return data;
	}
	
	/**
	 * On any parse failure the template becomes null instead of the exception leaving the
	 * constructor.
	 */
	private void loadTemplate() {
		String json = MirabexHttpUtils.loadStringFromFileInAssets(this.context, "testing/CurrentMasterTemplate.json");
		
		try {
			currentMasterJsonTemplate = new JSONObject(json);
		} catch (Exception e) {
			currentMasterJsonTemplate = null;
		}
	}
	
	/**
	 * Builds seven samples in a fixed order, which becomes the order of the sequence. Each block
	 * starts from its own deepCopyJson result and sets get_curr_url to the point-1130 URI. It then
	 * overwrites the first object in "items" with an image address, its md5, width and height
	 * (stored as strings), two text lines and an action address. That copy configures a new
	 * JSONObjectDataGenerator, which is appended to the sequence.
	 */
	private void generate() throws JSONException {
		JSONObject current = DataGenerators.deepCopyJson(currentMasterJsonTemplate);
		current.put("get_curr_url", "internal_test://?point=1130");
		JSONObject item = current.optJSONArray("items").optJSONObject(0);
		item.put("cell_img", "http://www.howitworksdaily.com/wp-content/uploads/2012/04/xEarth_Western_Hemisphere_2.jpg.pagespeed.ic.Id5cSWaKpy.jpg");
		item.put("cell_img_md5", "21de5c49668aa7230deb2e0c99f4b161");
		item.put("cell_img_width", "616");
		item.put("cell_img_height", "616");
		item.put("line2", "Earth");
		item.put("line3", "Does Earth spin slower now than it used to?");
		item.put("cell_atn_url", "http://www.howitworksdaily.com/does-earth-spin-slower-now-than-it-used-to/");
		
		DataGenerators.JSONObjectDataGenerator generator = new DataGenerators.JSONObjectDataGenerator("", 0);
		generator.configure(current);
		this.dataSequence.add(generator);
		
		current = DataGenerators.deepCopyJson(currentMasterJsonTemplate);
		current.put("get_curr_url", "internal_test://?point=1130");
		item = current.optJSONArray("items").optJSONObject(0);
		item.put("cell_img", "https://wallpaperscraft.com/image/girl_brunette_eyes_83709_320x480.jpg");
		item.put("cell_img_md5", "286b5f813973918e7e9869397abc21d6");
		item.put("cell_img_width", "320");
		item.put("cell_img_height", "480");
		item.put("line2", "Girl #1");
		item.put("line3", "Image size 320x480");
		item.put("cell_atn_url", "https://wallpaperscraft.com/download/girl_brunette_eyes_83709/320x480");
		
		generator = new DataGenerators.JSONObjectDataGenerator("", 0);
		generator.configure(current);
		this.dataSequence.add(generator);
		
		current = DataGenerators.deepCopyJson(currentMasterJsonTemplate);
		current.put("get_curr_url", "internal_test://?point=1130");
		item = current.optJSONArray("items").optJSONObject(0);
		item.put("cell_img", "https://wallpaperscraft.com/image/girl_shadow_sad_face_eyes_88596_800x600.jpg");
		item.put("cell_img_md5", "8359e3315e01b740e38745f5b381fcf9");
		item.put("cell_img_width", "800");
		item.put("cell_img_height", "600");
		item.put("line2", "Girl #2");
		item.put("line3", "Image size 800x600");
		item.put("cell_atn_url", "https://wallpaperscraft.com/wallpaper/girl_shadow_sad_face_eyes_88596");
		
		generator = new DataGenerators.JSONObjectDataGenerator("", 0);
		generator.configure(current);
		this.dataSequence.add(generator);


		// The last four samples all report a 500x500 image size.
		current = DataGenerators.deepCopyJson(currentMasterJsonTemplate);
		current.put("get_curr_url", "internal_test://?point=1130");
		item = current.optJSONArray("items").optJSONObject(0);
		item.put("cell_img", "http://static.radio-host.example/stations/st_grp_88888/st_88888/img/as/80x128/st_88888_no_cover.jpg");
		item.put("cell_img_md5", "9651683779dbe9c8c28a8f4e5b501a34");
		item.put("cell_img_width", "500");
		item.put("cell_img_height", "500");
		item.put("line2", "default 88888 image");
		item.put("line3", "Video, image size 500x500");
		item.put("cell_atn_url", "https://youtu.be/RrutzRWXkKs");
		
		generator = new DataGenerators.JSONObjectDataGenerator("", 0);
		generator.configure(current);
		this.dataSequence.add(generator);

		current = DataGenerators.deepCopyJson(currentMasterJsonTemplate);
		current.put("get_curr_url", "internal_test://?point=1130");
		item = current.optJSONArray("items").optJSONObject(0);
		item.put("cell_img", "http://static.radio-host.example/stations/st_grp_1/st_1301/img/as/80x128/st_1301_no_cover.jpg");
		item.put("cell_img_md5", "8a41840b1a122c234dbf4100716235fc");
		item.put("cell_img_width", "500");
		item.put("cell_img_height", "500");
		item.put("line2", "default 1301-1 image");
		item.put("line3", "Video, image size 500x500");
		item.put("cell_atn_url", "https://youtu.be/RrutzRWXkKs");
		
		generator = new DataGenerators.JSONObjectDataGenerator("", 0);
		generator.configure(current);
		this.dataSequence.add(generator);
		


		current = DataGenerators.deepCopyJson(currentMasterJsonTemplate);
		current.put("get_curr_url", "internal_test://?point=1130");
		item = current.optJSONArray("items").optJSONObject(0);
		item.put("cell_img", "http://static.radio-host.example/stations/st_grp_1/st_70/img/as/80x128/st_70_no_cover.jpg");
		item.put("cell_img_md5", "abb9b3425e6da38f490f4cb55a865b93");
		item.put("cell_img_width", "500");
		item.put("cell_img_height", "500");
		item.put("line2", "default 70-01 image");
		item.put("line3", "Video, image size 500x500");
		item.put("cell_atn_url", "https://youtu.be/RrutzRWXkKs");
		
		generator = new DataGenerators.JSONObjectDataGenerator("", 0);
		generator.configure(current);
		this.dataSequence.add(generator);
		



		current = DataGenerators.deepCopyJson(currentMasterJsonTemplate);
		current.put("get_curr_url", "internal_test://?point=1130");
		item = current.optJSONArray("items").optJSONObject(0);
		item.put("cell_img", "http://risovach.ru/upload/2013/12/mem/chotka-tola-new_36266340_orig_.jpeg");
		item.put("cell_img_md5", "77046c6c37b0a255a9c1b56e586b7f35");
		item.put("cell_img_width", "500");
		item.put("cell_img_height", "500");
		item.put("line2", "Baba");
		item.put("line3", "Video, image size 500x500");
		item.put("cell_atn_url", "https://youtu.be/OFKKleqo7po");
		
		generator = new DataGenerators.JSONObjectDataGenerator("", 0);
		generator.configure(current);
		this.dataSequence.add(generator);

		
		// Called after all seven generators are added and before the constructor changes the
		// sequence's request setting.
		this.dataSequence.resetSequence();
	}
}
