/*
 * Lists the tags returned by OneSignalHelper.getTags, one row with a checkbox per tag. Each
 * checkbox writes its state straight into the entry object it is showing. The header back button
 * and the system back key both call sendTags before the screen closes.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.OneSignalHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Activity that shows user "OneSignal Tags " that he can activate or deactivate.
 */
public class OneSignalTagsSetupActivity extends BaseActivity {

    @Inject
    private OneSignalHelper oneSignalHelper;

    private ViewGroup itemsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_signal_avtivity);
        String setupTitle = getString(R.string.one_signal_setup_title);
        ((TextView) findViewById(R.id.header_title_textview)).setText(setupTitle);
        findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oneSignalHelper.sendTags();
                finish();
            }
        });

        itemsContainer = (ViewGroup) findViewById(R.id.one_signal_items_layout);

        initialize();
    }

    @Override
    public void onBackPressed() {
        oneSignalHelper.sendTags();
        super.onBackPressed();
    }

    /**
     * Loads from model list of tags and place them in UI.
     */
    private void initialize() {
        // A null list closes the screen at once, while an empty list leaves the container with no
        // rows.
        ArrayList<AbstractMap.SimpleEntry<String, Boolean>> tags = oneSignalHelper.getTags();
        if (tags == null) {
            LogFactory.get().e(OneSignalTagsSetupActivity.class, "Fail to start, there is no items to configure.");
            finish();
        } else {
            LayoutInflater inflater = getLayoutInflater();
            // Clearing the container first means that running this again does not add the rows
            // twice.
            itemsContainer.removeAllViews();
            for (final AbstractMap.SimpleEntry<String, Boolean> tag : tags) {
                ViewGroup item = (ViewGroup) inflater.inflate(R.layout.one_signal_item_layout, null);
                uiManager.setDefaultFontForView(item);
                itemsContainer.addView(item);
                String groupTitle = oneSignalHelper.getTitle(tag.getKey());
                ((TextView) item.findViewById(R.id.one_signal_item_text)).setText(groupTitle);
                CheckBox checkBox = (CheckBox) item.findViewById(R.id.one_signal_item_checkbox);
                checkBox.setChecked(tag.getValue());
                // The entry is stored as the checkbox's tag so that the shared listener logic can
                // reach the exact entry to update.
                checkBox.setTag(tag);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((AbstractMap.SimpleEntry<String, Boolean>) buttonView.getTag()).setValue(isChecked);
                    }
                });
            }
        }
    }



    @Override
    protected void onLoad() {}

    @Override
    protected void onRestore() {}

    @Override
    protected void onSave() {}
}
