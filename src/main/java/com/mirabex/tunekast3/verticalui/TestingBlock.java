/*
 * Provides a block of developer test buttons for the vertical UI. createView builds it only for
 * lines whose view content type is -1, which is also getType's value. It sizes the block to the
 * screen width and to the row count times one calculated row height. createTestingItems adds three
 * buttons and passes the content layout to TestingHelper, whose returned number is used as the row
 * count. Each button asks the helper before running its action, and the block registers itself as
 * an activity listener on initialize.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mirabex.tkapptester.TKTesterServiceInterface;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.RegistrationActivity;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.tests.MetadataTester;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class TestingBlock extends BlockItem implements VerticalUiController.ActivityListener {

    @Inject
    private Config config;

    @Inject
    private VerticalUiController controller;

    @Inject
    private TestingHelper testingHelper;

    @Inject
    private UiManager uiManager;

    @Inject
    private DataManager dataManager;

    @Inject
    private UiCalculations uiCalculations;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        // Registers this block for activity callbacks. The callback methods below do nothing.
        controller.registerActivityListener(this);
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getType() {
        return -1;
    }

    @Override
    public VerticalItemView createView(VerticalViewFactory factory, BlockLine line) {
        VerticalItemView ret = null;
        // Lines of any other view content type get no view, and null is returned.
        if (line.getViewContentType() == -1) {
            ret = new VerticalItemView(context);

            //count of rows
            int count = createTestingItems(ret);
            // The height is the number of rows times the per-row height for the testing line id.
            // For example, 5 rows of 100 px give 500 px.
            int lineHeight = count * controller.getCalculations().get(R.id.block_view_testing_line_id, CalculationTypes.Height);
            ret.setLayoutParams(new AbsListView.LayoutParams(controller.getCalculations().getScreenWidth(), lineHeight));
            ret.initialize();
            ret.setSize(controller.getCalculations().getScreenWidth(), lineHeight);
        }

        return ret;
    }

    private int createTestingItems(VerticalItemView itemView) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        itemView.addView(content);

        createTestingItem(content, "send change ui in new Thread", new Runnable() {
            @Override
            public void run() {
                // The UI manager messages are sent from a new background thread rather than from
                // the calling thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        uiManager.receiveMessage(10, 800, null);
                        uiManager.receiveMessage(25, 800, null);
                    }
                }).start();
            }
        });

        createTestingItem(content, "Open Registration", new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent();
                // Opens the registration screen and passes the config file name as an extra.
                intent.setClass(context, RegistrationActivity.class);
                intent.putExtra("EXTRA_PATH_TO_REGISTRATION_CONFIG", "registration.json");
                context.startActivity(intent);
            }
        });

        createTestingItem(content, "Send metadata broadcast", new Runnable() {

            @Override
            public void run() {
                RoboGuice.getInjector(context.getApplicationContext()).getInstance(MetadataTester.class).sendMetadataBroadcast(context);
            }
        });

        // The row count returned here comes from TestingHelper, which also receives the content
        // layout, this block and the controller's handler. It is not simply the number of buttons
        // added above.
        return testingHelper.prepareTestData(5411, 3, this, content, controller.getHandler()).intValue();
    }

    public void createTestingItem(LinearLayout ll, String title, Runnable listener) {
        Button test = new Button(context);
        test.setText(title);
        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper gets the title and the action first. The action runs only when the
                // helper returns Boolean true; a null or false result skips it.
                Boolean need = testingHelper.prepareTestData(5410, Boolean.TRUE, title, listener);
                if(need != null && need){
                    listener.run();
                }
            }
        });
        test.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        test.setGravity(Gravity.CENTER);

        final Button fTest = test;
        // Each button is registered with the calculations under the testing line id. This happens
        // inside createTestingItems, before createView reads that id's height.
        controller.getCalculations().setup(R.id.block_view_testing_line_id, fTest);
        ll.addView(test);
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void showAd() {
    }

    @Override
    public void hideAd() {
    }

    private static class CustomTestAppException extends Exception {
        public CustomTestAppException(String s) {
            super(s);
        }
    }

    private Intent dsIntent;

    private TKTesterServiceInterface dsBinder;

    private ServiceConnection dsConnection;

}
