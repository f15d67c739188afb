/*
 * Overrides UI dimension values at run time for testing. It keeps named R.dimen overrides stored
 * in dp, installs itself as the dimen provider of the splash activity's UiCalculations, and
 * answers overridden ids with dp times screen density while handing every other id to the default
 * provider. Overrides come from a JSON config of the form {"values":[{"name","value"}]}, which is
 * saved to the default shared preferences and read back when the tester is built and whenever
 * point 100 sees a SplashActivity. A configuration view lists the overrides with set and delete
 * controls, adds dimens by field name, and can save, clear, log or preload entries. Point 7350
 * writes a custom text into RSS cells.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.test.utils.TesterJsonConfigurationEditorBuilder;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.verticalui.BlockFactory;
import com.mirabex.tunekast3.verticalui.RssBlockController;
import com.mirabex.tunekast3.verticalui.VerticalViewRssCell;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class ChangeUiSizesTester extends SimpleTester implements UiCalculations.DimenProvider{

    /**
     * One override: the name of an R.dimen field, its value in dp, and the resource id found for
     * that name by reflection.
     */
    public static class SavedUiSizes implements Serializable {

        private String name;
        private float value;
        private int resId;
    }

    /**
     * The list keeps the display and serialization order, and the two maps give fast lookup;
     * addValue and removeValue keep all three holding the same objects.
     */
    private ArrayList<SavedUiSizes> values;
    private HashMap<Integer, SavedUiSizes> valuesByResId;
    private HashMap<String, SavedUiSizes> valuesByName;
    /**
     * Set only at point 100 from the splash activity's UiCalculations, and used for every id that
     * has no override.
     */
    private UiCalculations.DimenProvider defaultProvider;
    private Context context;
    /**
     * Multiplies stored dp values, so 48 dp at a density of 2.0 becomes 96 pixels.
     */
    private float screenDensity;
    /**
     * Gates whether point 100 installs this tester as the dimen provider.
     */
    private boolean enabled = true;
    /**
     * Written into each RSS cell at point 7350; it is set from the editor's CustomText field and
     * stays null until that field has been applied.
     */
    private String customText;

    public ChangeUiSizesTester(TestingHelper helper, Context context)
    {
        super(helper);
        values = new ArrayList<SavedUiSizes>();
        valuesByResId = new HashMap<Integer, SavedUiSizes>();
        valuesByName = new HashMap<String, SavedUiSizes>();
        this.context = context;
        screenDensity = context.getResources().getDisplayMetrics().density;
        // Loads the stored config, or builds one from the still-empty list, and fills the
        // overrides; context must already be assigned because getConfiguration reads the
        // preferences through it.
        setConfiguration(getConfiguration());
    }

    @Override
    public float dimen(int id)
    {
        SavedUiSizes value = valuesByResId.get(id);
        if (value == null)
        {
            return defaultProvider.dimen(id);
        } else {
            return value.value * screenDensity;
        }
    }

    @Override
    public int dimenInPixels(int id)
    {
        // Same lookup as dimen, but the product is truncated to an int: 12.5 dp at 1.5 gives
        // 18.75, which becomes 18.
        SavedUiSizes value = valuesByResId.get(id);
        if (value == null)
        {
            return defaultProvider.dimenInPixels(id);
        } else {
            return (int) (value.value * screenDensity);
        }
    }

    /**
     * Replaces an entry whose name matches, ignoring case, and keeps its position in the list. The
     * old entry's keys are removed from both maps first, so a changed name case or resource id
     * leaves no stale key. A new name is appended. Two different names that resolve to the same
     * resId both stay in the list, but the map points to the later one.
     */
    public  void addValue(SavedUiSizes sizes)
    {
        int index = findValueIndexByName(sizes.name);
        if (index != -1)
        {
            SavedUiSizes oldSizes = values.get(index);
            valuesByName.remove(oldSizes.name);
            valuesByResId.remove(oldSizes.resId);
            values.set(index, sizes);
            valuesByName.put(sizes.name, sizes);
            valuesByResId.put(sizes.resId, sizes);
        } else {
            values.add(sizes);
            valuesByName.put(sizes.name, sizes);
            valuesByResId.put(sizes.resId, sizes);
        }
    }

    /**
     * indexOf relies on equals, which SavedUiSizes does not override, so only the same instance
     * matches. Returns false when that instance is not in the list.
     */
    public boolean removeValue(SavedUiSizes sizes)
    {
        boolean result = false;
        int index = values.indexOf(sizes);
        if (index != -1)
        {
            valuesByName.remove(sizes.name);
            valuesByResId.remove(sizes.resId);
            values.remove(index);
            result = true;
        }
        return result;
    }

    /**
     * Linear, case-insensitive search by name; returns -1 when no entry matches.
     */
    private int findValueIndexByName(String name)
    {
        for (int i = 0; i < values.size(); i++)
        {
            if (values.get(i).name.equalsIgnoreCase(name))
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getName()
    {
        return this.getClass().getSimpleName();
    }

    @Override
    public void executeTest(int point, Object... args)
    {
        switch (point)
        {
            // args[0] must be an Activity. Only a SplashActivity triggers a reload of the config.
            // The default provider is captured before this tester replaces it, so lookups for ids
            // without an override reach the original provider and never come back to this tester.
            case 100:
            {
                if (enabled)
                {
                    Activity arg = (Activity) args[0];
                    if (arg instanceof SplashActivity)
                    {
                        setConfiguration(getConfiguration());
                        SplashActivity splash = (SplashActivity) arg;
                        defaultProvider = splash.getUiManager().getUiCalculations().createDefaultDimenProvider();
                        splash.getUiManager().getUiCalculations().setDimenProvider(this);
                    }
                }
                break;
            }
            case 7350:
            {
                VerticalViewRssCell viewCell = (VerticalViewRssCell) args[0];
                RssItem item = (RssItem) args[1];
                PageMasterItem podcast = (PageMasterItem) args[2];
                RssBlockController controller = (RssBlockController) args[3];
                BlockFactory blockFactory = (BlockFactory) args[4];
                Integer imageSize = (Integer) args[5];
                // Overwrites the cell's content text with customText, even when customText is
                // still null.
                viewCell.setContentText(customText);
                break;
            }
        }
    }

    @Override
    public void setConfiguration(Object configuration)
    {
        // A null configuration, or one that is neither a JSONObject nor a String, is handed to the
        // superclass unchanged; a String is parsed into a JSONObject first.
        if (configuration == null
                || !(configuration instanceof JSONObject || configuration instanceof String))
        {
            super.setConfiguration(configuration);
        }
        else
        {
            JSONObject config = null;
            if (configuration instanceof String)
            {
                try
                {
                    config = new JSONObject((String)configuration);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            } else {
                config = (JSONObject) configuration;
            }
            // Each entry that has a name is resolved through reflection on R.dimen; a name with no
            // such field is logged and skipped. Entries are merged through addValue, so loading
            // never removes overrides that are missing from the config.
            JSONArray valuesArray = config.optJSONArray("values");
            if (valuesArray != null)
            {
                for(int i = 0; i < valuesArray.length(); i++)
                {
                    JSONObject item = valuesArray.optJSONObject(i);
                    SavedUiSizes values = new SavedUiSizes();
                    values.name = item.optString("name");
                    if (!TextUtils.isEmpty(values.name))
                    {
                        try
                        {
                            Class<?> resClass = R.dimen.class;
                            Field field = resClass.getField(values.name);
                            values.resId = field.getInt(null);
                            // optDouble yields NaN when "value" is missing or is not a number.
                            values.value =  (float) item.optDouble("value");
                            addValue(values);
                        } catch (Throwable th)
                        {
                            LogFactory.get().w(ChangeUiSizesTester.class, "fail to get dimen value from Field with name = " + values.name);
                        }
                    }
                }
            }
            // Saves the incoming config as given, not one rebuilt from the list, and commit writes
            // it synchronously.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CHANGE_US_SIZES_TESTER", config.toString()).commit();
            this.configuration = config;
        }
    }

    /**
     * Builds one editor row. The EditText is tagged with the override object and both buttons are
     * tagged with the EditText, so each handler reaches the entry through two tags. "set" changes
     * the shared object's value in place, so dimen lookups see the new value at once, without
     * calling addValue again; a number that fails to parse shows a toast and keeps the old value.
     */
    private View addLayoutForSavedSize(final SavedUiSizes sizes, Context context)
    {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);

        TextView text = new TextView(context);
        text.setText("R.dimen." + sizes.name);
        text.setTextColor(0xFF000000);
        text.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        item.addView(text);

        LinearLayout operations = new LinearLayout(context);
        operations.setOrientation(LinearLayout.HORIZONTAL);
        operations.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        EditText editText = new EditText(context);
        editText.setText(Float.toString(sizes.value));
        editText.setTextColor(0xFF000000);
        editText.setLayoutParams(new LayoutParams((int)(70 * screenDensity), LayoutParams.WRAP_CONTENT));
        editText.setTag(sizes);
        editText.setInputType(4096);
        operations.addView(editText);

        Button button = new Button(context);
        button.setText("set");
        button.setTextColor(0xFF000000);
        LinearLayout.LayoutParams buttonParams = new LayoutParams((int)(40 * screenDensity), LayoutParams.WRAP_CONTENT);
        buttonParams.weight = 0.2f;
        button.setLayoutParams(buttonParams);
        button.setTag(editText);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText et = (EditText) v.getTag();
                SavedUiSizes tagValue = (SavedUiSizes) et.getTag();
                try
                {
                    tagValue.value = Float.parseFloat(et.getText().toString());
                } catch (Exception e)
                {
                    Toast.makeText(v.getContext(), "Fail to edit, \n" + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
        operations.addView(button);

        button = new Button(context);
        button.setText("delete");
        button.setTextColor(0xFF000000);
        buttonParams = new LayoutParams((int)(40 * screenDensity), LayoutParams.WRAP_CONTENT);
        buttonParams.weight = 0.2f;
        button.setLayoutParams(buttonParams);
        button.setTag(editText);
        // Delete changes only the stored overrides and leaves the row on screen; a second press on
        // the same row reports that the value is not in the list.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText et = (EditText) v.getTag();
                SavedUiSizes tagValue = (SavedUiSizes) et.getTag();
                if (tagValue != null)
                {
                    if (removeValue(tagValue))
                    {
                        Toast.makeText(v.getContext(), "Value Removed from list = " + tagValue.name, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(v.getContext(), "There is no value in list = " + tagValue.name,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        operations.addView(button);

        item.addView(operations);
        item.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        return item;
    }

    /**
     * Builds the editor through TesterJsonConfigurationEditorBuilder: a row for each current
     * override, a name field for adding dimens, action buttons and a CustomText field. The compile
     * callback applies the builder's result and the custom text, then runs
     * onConfigurationComplete.
     */
    @Override
    public View createConfigurationView(final Activity activity, final Runnable onConfigurationComplete)
    {
        final TesterJsonConfigurationEditorBuilder builder = new TesterJsonConfigurationEditorBuilder(
                context);

        int width = activity.getResources().getDisplayMetrics().widthPixels;

        final LinearLayout itemsIayout = builder.addLayout("items");

        for (int i = 0; i < values.size(); i++)
        {
            itemsIayout.addView(addLayoutForSavedSize(values.get(i), activity));
        }

        final LinearLayout addLayout = builder.addLayout("add");

        final EditText newItemName = new EditText(activity);
        newItemName.setTextColor(0xFF000000);
        newItemName.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addLayout.addView(newItemName);

        Button addAsDimenButton = new Button(activity);
        addAsDimenButton.setTextColor(0xFF000000);
        addAsDimenButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addAsDimenButton.setText("add as dimen");
        addAsDimenButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the current resource value in pixels and divides it by density to store it
                // in dp, so 48 px at 2.0 becomes 24 dp. A name with no matching field is logged
                // and shown in a toast.
                String name = newItemName.getText().toString();
                if (!TextUtils.isEmpty(name))
                {
                    try
                    {
                        Class<?> resClass = R.dimen.class;
                        Field field = resClass.getField(name);
                        int resId = field.getInt(null);
                        Resources r = v.getResources();
                        float dimen = r.getDimension(resId);
                        dimen /= r.getDisplayMetrics().density;
                        SavedUiSizes sizes = new SavedUiSizes();
                        sizes.name = name;
                        sizes.value = dimen;
                        sizes.resId = resId;
                        itemsIayout.addView(addLayoutForSavedSize(sizes, v.getContext()));
                        addValue(sizes);
                    } catch (Throwable th)
                    {
                        LogFactory.get().e(ChangeUiSizesTester.class, "fail Add dimen with name = " + name, th);
                        Toast.makeText(v.getContext(), "Fail to get field = " + name,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(v.getContext(), "Dimen name is empty",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        addLayout.addView(addAsDimenButton);

        builder.addButton("save_reset", "Save and reset Calculations", new Runnable()
        {
            @Override
            public void run()
            {
                // Rebuilds the config from the current list and passes it through
                // setConfiguration, which saves it and re-adds each entry in place. The
                // calculations are then cleared and created again so that the new sizes take
                // effect.
                configuration = createConfiguration();
                setConfiguration(configuration);
                UiCalculations calculations = RoboGuice.getInjector(activity).getInstance(UiCalculations.class);
                calculations.clearCalculations();
                calculations.createCaculations();
            }
        });

        builder.addButton("clear", "Clear items", new Runnable()
        {
            @Override
            public void run()
            {
                // Empties only the in-memory overrides; the rows on screen and the saved
                // preference stay until the next save.
                values.clear();
                valuesByResId.clear();
                valuesByName.clear();
            }
        });

        builder.addButton("log", "Pring items to log", new Runnable()
        {
            @Override
            public void run()
            {
                JSONObject result = createConfiguration();
                if (result != null)
                {
                    LogFactory.get().e(ChangeUiSizesTester.class, "screenDensity: " + screenDensity);
                    LogFactory.get().e(ChangeUiSizesTester.class, result.toString());
                } else {
                    LogFactory.get().e(ChangeUiSizesTester.class, "fail to list");
                }
            }
        });

        builder.addButton("preload", "Put hardcoded", new Runnable()
        {
            // Same steps as "add as dimen", but for fixed resource ids, with no field lookup.
            void put(int resId, String name)
            {
                Resources r = activity.getResources();
                float dimen = r.getDimension(resId);
                dimen /= r.getDisplayMetrics().density;
                SavedUiSizes sizes = new SavedUiSizes();
                sizes.name = name;
                sizes.value = dimen;
                sizes.resId = resId;
                itemsIayout.addView(addLayoutForSavedSize(sizes, activity));
                addValue(sizes);
            }
            @Override
            public void run()
            {
                put(R.dimen.p_new_top_bar_height, "p_new_top_bar_height");
                put(R.dimen.p_new_top_bar_button_size, "p_new_top_bar_button_size");
                put(R.dimen.p_new_top_bar_menu_control_size, "p_new_top_bar_menu_control_size");

                put(R.dimen.n_podcasts_list_item_height, "n_podcasts_list_item_height");
                put(R.dimen.n_podcasts_list_item_image_size, "n_podcasts_list_item_image_size");
            }
        });

        builder.editString("CustomText", "CustomText", customText);

        builder.compile(new RunnableWithParams<JSONObject>(){
            @Override
            public void run() {
                setConfiguration(builder.getResult());
                if (getParam() != null)
                {
                    // Keeps the current customText when the result has no CustomText key.
                    customText = getParam().optString("CustomText", customText);
                }
                onConfigurationComplete.run();
            }
        });
        return builder.getView();
    }

    /**
     * Serializes the list as {"values":[{"name","value"}]}, skipping entries that have no name. A
     * NaN value, which a load with a missing "value" produces, makes put throw JSONException, and
     * the whole result is then null.
     */
    private JSONObject createConfiguration()
    {
        JSONObject config = null;
        try
        {
            JSONArray valuesArray = new JSONArray();
            for (SavedUiSizes item : values)
            {
                if (!TextUtils.isEmpty(item.name))
                {
                    JSONObject value = new JSONObject();
                    value.put("name", item.name);
                    value.put("value", item.value);
                    valuesArray.put(value);
                }
            }
            config = new JSONObject();
            config.put("values", valuesArray);

        } catch (JSONException e)
        {
            e.printStackTrace();
            config = null;
        }
        return config;
    }

    @Override
    public Object getConfiguration()
    {
        // Loaded lazily: a stored string is parsed; with nothing stored, the config is built from
        // the current list, which gives {"values":[]} at construction. Stored JSON that fails to
        // parse leaves the configuration null.
        if (configuration == null)
        {
            String str = PreferenceManager.getDefaultSharedPreferences(context).getString("CHANGE_US_SIZES_TESTER", null);
            try
            {
                if (TextUtils.isEmpty(str))
                {
                    configuration = createConfiguration();
                } else {
                    configuration = new JSONObject(str);
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
                configuration = null;
            }
        }
        return configuration;
    }

    @Override
    public Object prepareTestData(int point, Object data, Object... args)
    {
        return data;
    }
}
