/*
 * Run-time debug dialogs for inspecting a player UI and editing a single view.
 * showSelectPlayerControlDialog lists a UiController's controls, and showSelectViewControlDialog
 * lists the views a UiControl uses. editViewSizes lists a view's size, margin, padding,
 * background, text and visibility values, then opens a second dialog to edit the chosen one. Each
 * list is a ListView backed by HashMapListAdapter, which snapshots a map's entries in map order. A
 * CustomDialogListOnClickListener dismisses the dialog on click and posts its callback, with the
 * chosen value or null, through the HandlerWrapper, and a cancel also posts null. Each method
 * calls setDialog after builder.create(), because the listener dismisses that dialog on every
 * click.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import roboguice.RoboGuice;

@SuppressWarnings("unused")
public class PlayerUiControllerTester extends SimpleTester {

    /**
     * Source for randomColor. nextInt(255) returns 0 to 254, so each channel stays below 255.
     */
    private Random rand = new Random();

    @Inject
    private UiManager controller;

    public PlayerUiControllerTester(TestingHelper testingHelper,
            Context context) {
        super(testingHelper);
        RoboGuice.injectMembers(context, this);
    }

    @Override
    public void executeTest(int testCode, Object... data) {
        switch(testCode){
        // Point 6003 expects data[0] to be a UiController and data[1] an Integer; a different type
        // throws ClassCastException, and a null data[1] throws on unboxing.
        case 6003:
            UiController uiController = (UiController) data[0];
            int value = (Integer) data[1];
            break;
        }
    }

    private ColorDrawable randomBackground() {
        // An opaque color, since Color.rgb sets alpha to 255; for example channels 10, 200, 30
        // give 0xFF0AC81E.
        int color = randomColor();
        return new ColorDrawable(color);
    }

    private int randomColor() {
        int r, g, b;
        r = rand.nextInt(255);
        g = rand.nextInt(255);
        b = rand.nextInt(255);
        return Color.rgb(r, g, b);
    }

    @Override
    public Object prepareTestData(int testCode, Object currentData,
            Object... initialData) {
        // Test data passes through unchanged for every test point.
        return currentData;
    }

    public static void showSelectPlayerControlDialog(final UiController controller, final Context context, final RunnableWithParams<UiControl> onSelect, final HandlerWrapper handler){
        // The dialog lists the map as it stands now; the adapter copies its entries, so controls
        // added afterward do not appear.
        final HashMap<Integer, UiControl> map = controller.getControls();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("List controls");
        builder.setMessage("Player , category: (" + controller.getCategory() + ") " + UiController.Category.asString(controller.getCategory()) + ", class : " + controller.getClass().getSimpleName() + ", controls : " + map.size());
        // Each control fills a two-line row: its id and class on the first line, its name on the
        // second.
        final HashMapListAdapter<Integer,UiControl> controlsAdapter = new HashMapListAdapter<Integer,UiControl>(context, android.R.layout.simple_list_item_2, map) {
            
            @Override
            protected void setup(Map.Entry<Integer, UiControl> entry, View view) {
                UiControl control = entry.getValue();
                String text1 = "Id : " + entry.getKey() + ", class : " + control.getClass().getSimpleName();
                ((TextView)view.findViewById(android.R.id.text1)).setText(text1);
                String text2 = control.getName();
                ((TextView)view.findViewById(android.R.id.text2)).setText(text2);
            }
        };
        ListView controlsList = new ListView(context);
        controlsList.setAdapter(controlsAdapter);
        // On a click the listener hands the selected UiControl, the entry's value rather than its
        // key, to onSelect.
        CustomDialogListOnClickListener<Integer,UiControl> listener = new CustomDialogListOnClickListener<Integer,UiControl>(controlsAdapter, onSelect, handler);
        controlsList.setOnItemClickListener(listener);
        builder.setView(controlsList);
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel posts onSelect with a null param, so the caller always gets a callback
                // and can tell a dismissal from a choice.
                onSelect.setParam(null);
                handler.post(onSelect);
            }
        });
        Dialog dialog = builder.create();
        // The listener dismisses this dialog on click, so it must be set before show lets a row be
        // tapped.
        listener.setDialog(dialog);
        dialog.show();
        
    }
    
    public static void showSelectViewControlDialog(final UiControl control, final Context context, final RunnableWithParams<View> onSelect, final HandlerWrapper handler){
        // Works the same way as the control dialog, but the map keys are view names and the values
        // are Views.
        final HashMap<String, View> map = control.listUsedViews();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("List views");
        builder.setMessage("Ui control views, id : " + control.getId() + ", name : " + control.getName() + ", class : " + control.getClass().getSimpleName() + ", views : " + map.size());
        final HashMapListAdapter<String,View> viewsAdapter = new HashMapListAdapter<String, View>(context, android.R.layout.simple_list_item_2, map) {

            @Override
            protected void setup(Map.Entry<String, View> item, View view) {
                View v = item.getValue();
                String text1 = item.getKey();
                String text2 = "class : " + v.getClass().getSimpleName();
                ((TextView)view.findViewById(android.R.id.text1)).setText(text1);
                ((TextView)view.findViewById(android.R.id.text2)).setText(text2);
                
            }
        };
        ListView controlsList = new ListView(context);
        controlsList.setAdapter(viewsAdapter);
        CustomDialogListOnClickListener<String,View> listener = new CustomDialogListOnClickListener<String, View>(viewsAdapter, onSelect, handler);
        controlsList.setOnItemClickListener(listener);
        builder.setView(controlsList);
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                onSelect.setParam(null);
                handler.post(onSelect);
            }
        });
        Dialog dialog = builder.create();
        listener.setDialog(dialog);
        dialog.show();
    }
    
    
    public static void editViewSizes(final View view, final HandlerWrapper handler, final Runnable onEditCompelte){
        // The map keys are both row labels and the type names the edit step matches, so renaming a
        // key here requires the same change below.
        final HashMap<String,Object> map = new HashMap<String, Object>();
        // The view must already have layout params; null params fail at the first put.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        map.put("Width", params.width);
        map.put("Height", params.height);
        // Margins are offered only for RelativeLayout params, and the margin edits below cast back
        // to that type.
        if(params instanceof RelativeLayout.LayoutParams){
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)params;
            map.put("Left margin", p.leftMargin);
            map.put("Top margin", p.topMargin);
            map.put("Right margin", p.rightMargin);
            map.put("Bottom margin", p.bottomMargin);
        }
        map.put("Padding left", view.getPaddingLeft());
        map.put("Padding right", view.getPaddingRight());
        map.put("Padding top", view.getPaddingTop());
        map.put("Padding bottom", view.getPaddingBottom());
        
        if(view.getBackground() == null){
            // The key starts with "Background" like the other background key, so the startsWith
            // test below accepts either one.
            map.put("Background color or #null set nul bg, #not-edit not edit.", "#null");
        }else if(view.getBackground() instanceof ColorDrawable){
            if(Build.VERSION.SDK_INT >= 11){
                // Alpha is masked off, so a color of 0x80FF8800 is shown as "#FF8800", and saving
                // it unchanged makes it fully opaque. Reading the color from a ColorDrawable needs
                // API 11, so older devices get "#not-edit".
                map.put("Background color", String.format("#%06X", 0xFFFFFF & ((ColorDrawable)view.getBackground()).getColor()));
            }else{
                map.put("Background color", "#not-edit");
            }
            
        }else{
            map.put("Background color", "#not-edit");
        }
        
        if(view instanceof TextView){
            TextView tv = (TextView)view;
            map.put("Text", tv.getText().toString());
            // getTextSize returns pixels, which matches the COMPLEX_UNIT_PX used when the size is
            // applied.
            map.put("Text size", tv.getTextSize());
        }
        
        map.put("Visibility: visible (0), invisible (4), gone (8)", view.getVisibility());
        
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle("View parameters");
        builder.setMessage("Select parameter to edit");
        // HashMap iteration order decides the row order, so rows do not appear in insertion order.
        HashMapListAdapter<String,Object> paramAdapter = new HashMapListAdapter<String, Object>(view.getContext(), android.R.layout.simple_list_item_2, map) {

            @Override
            protected void setup(Map.Entry<String, Object> item, View view) {
                String text1 = item.getKey();
                String text2 = item.getValue().toString();
                ((TextView)view.findViewById(android.R.id.text1)).setText(text1);
                ((TextView)view.findViewById(android.R.id.text2)).setText(text2);
                
            }
        };
        ListView paramList = new ListView(view.getContext());
        paramList.setAdapter(paramAdapter);
        // Applies a (key, text) pair to the view. A parse failure, a failed cast or an unknown key
        // is logged and shown as a toast. onEditCompelte is posted after success or failure alike.
        final RunnableWithParams<Pair<String,String>> onEditComplete = new RunnableWithParams<Pair<String,String>>() {
            public void run() {
                String type = getParam().first;
                String newValue = getParam().second;
                try {
                    // Keys are matched case-insensitively against the labels put into the map
                    // above.
                    if("Width".equalsIgnoreCase(type)){
                        int width = Integer.parseInt(newValue);
                        view.getLayoutParams().width = width;
                    }else if("Height".equalsIgnoreCase(type)){
                        int height = Integer.parseInt(newValue);
                        view.getLayoutParams().height = height;
                    }else if("Left margin".equalsIgnoreCase(type)){
                        int leftMargin = Integer.parseInt(newValue);
                        ((RelativeLayout.LayoutParams)view.getLayoutParams()).leftMargin = leftMargin;
                    }else if("Top margin".equalsIgnoreCase(type)){
                        int topMargin = Integer.parseInt(newValue);
                        ((RelativeLayout.LayoutParams)view.getLayoutParams()).topMargin = topMargin;
                    }else if("Right margin".equalsIgnoreCase(type)){
                        int rightMargin = Integer.parseInt(newValue);
                        ((RelativeLayout.LayoutParams)view.getLayoutParams()).rightMargin = rightMargin;
                    }else if("Bottom margin".equalsIgnoreCase(type)){
                        int bottomMargin = Integer.parseInt(newValue);
                        ((RelativeLayout.LayoutParams)view.getLayoutParams()).bottomMargin = bottomMargin;
                    }else if("Padding left".equalsIgnoreCase(type)){
                        int paddingLeft = Integer.parseInt(newValue);
                        // setPadding replaces all four sides, so the other three are re-read from
                        // the view to keep them unchanged.
                        view.setPadding(paddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                    }else if("Padding right".equalsIgnoreCase(type)){
                        int paddingRight = Integer.parseInt(newValue);
                        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), paddingRight, view.getPaddingBottom());
                    }else if("Padding top".equalsIgnoreCase(type)){
                        int paddingTop = Integer.parseInt(newValue);
                        view.setPadding(view.getPaddingLeft(), paddingTop, view.getPaddingRight(), view.getPaddingBottom());
                    }else if("Padding bottom".equalsIgnoreCase(type)){
                        int paddingBottom = Integer.parseInt(newValue);
                        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), paddingBottom);
                    }else if(type.startsWith("Background")){
                        // "#null" clears the background and "#not-edit" leaves it alone.
                        // setBackground exists from API 16, and older versions use
                        // setBackgroundDrawable.
                        if("#null".equals(newValue)){
                            if (Build.VERSION.SDK_INT >= 16){ 
                                view.setBackground(null);
                            } else{ 
                                view.setBackgroundDrawable(null);
                            }
                            
                        }else if("#not-edit".equals(newValue)){
                            //do nothing
                        }else{
                            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB";
                            // other input throws IllegalArgumentException, which the catch below
                            // reports.
                            int color = Color.parseColor(newValue);
                            ColorDrawable drawable = new ColorDrawable(color);
                            if(Build.VERSION.SDK_INT >= 16){
                                view. setBackground(drawable);
                            } else{ 
                                view.setBackgroundDrawable(drawable);
                            }
                        }
                    }else if("Text".equalsIgnoreCase(type)){
                        ((TextView)view).setText(newValue);
                    }else if("Text size".equalsIgnoreCase(type)){
                        // The value is applied as raw pixels; for example "42.0" sets a 42 px text
                        // size.
                        float size = Float.parseFloat(newValue);
                        ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    }else if(type.startsWith("Visibility")){
                        // Visibility is the integer from the label: 0 visible, 4 invisible, 8
                        // gone.
                        int visibility = Integer.parseInt(newValue);
                        view.setVisibility(visibility);
                    }else{
                        // Unrecognized keys are routed into the catch so the user sees the failure
                        // toast.
                        throw new RuntimeException("Unsupported parameter. Type : " + type);
                    }
                }catch (Exception e) {
                    String errorMessage = "Fail to edit, type : " + type + ", value : " + newValue;
                    LogFactory.get().e(Tester.class, errorMessage, e);
                    CustomToast.showToast(view.getContext(), errorMessage);
                }
                handler.post(onEditCompelte);
                
            }
        };
        // Receives the whole Map.Entry, not just its value, because the listener below is
        // overridden; a null param means the list dialog was cancelled.
        final RunnableWithParams<Object> onParameterSelected = new RunnableWithParams<Object>() {
            
            @Override
            public void run() {
                if(getParam() == null){
                    CustomToast.showToast(view.getContext(), "Edit Canceled");
                    handler.post(onEditCompelte);
                }else{
                    AlertDialog.Builder editBuilder = new AlertDialog.Builder(view.getContext());
                    final String type = ((Map.Entry<String, Object>)getParam()).getKey();
                    Object value = ((Map.Entry<String, Object>)getParam()).getValue();
                    
                    editBuilder.setTitle("Edit");
                    editBuilder.setMessage("Edit " + type);
                    final EditText input = new EditText(view.getContext());
                    // Background, text size and text get a plain text field; every other value
                    // gets a signed decimal number field.
                    if(type.startsWith("Background") || type.startsWith("Text size") || "Text".equalsIgnoreCase(type)){
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                    }else{
                        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }
                    
                    editBuilder.setView(input);
                    // Prefilled with the current value; for example a MATCH_PARENT width shows as
                    // -1 and WRAP_CONTENT as -2.
                    input.setText(value.toString());
                    editBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Sends the key along with the typed text so onEditComplete knows
                            // which branch to apply.
                            onEditComplete.setParam(new Pair<String, String>(type, input.getText().toString()));
                            handler.post(onEditComplete);
                          }
                        });
                    editBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancelling the edit still posts onEditCompelte, so the caller is
                            // always notified.
                            handler.post(onEditCompelte);
                          }
                        });
                    
                    editBuilder.create().show();
                }
                
            }
        };
        
        // Overridden to pass the entry instead of its value, because the edit step needs both the
        // key and the current value.
        CustomDialogListOnClickListener<String,Object> listener = new CustomDialogListOnClickListener<String, Object>(paramAdapter, onParameterSelected, handler){
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                Map.Entry<String,Object> obj = adapter.getItem(position);
                if(obj != null){
                    onComplete.setParam(obj);    
                }else{
                    onComplete.setParam(null);
                }
                
                // The list dialog is closed before the edit dialog is posted, so the two do not
                // stack.
                dialog.dismiss();
                handler.post(onComplete);
            };
        };
        paramList.setOnItemClickListener(listener);
        builder.setView(paramList);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel leads to the "Edit Canceled" toast followed by onEditCompelte.
                onParameterSelected.setParam(null);
                handler.post(onParameterSelected);
            }
        });
        Dialog dialog = builder.create();
        listener.setDialog(dialog);
        dialog.show();
    }

    @Override
    public String getName() {
        return "Updated ui Test";
    }

    @Override
    public String getDescription() {
        return "Testing features for Update Ui";
    }

    /**
     * Array-backed adapter over a map snapshot whose rows are filled by a subclass's setup.
     * getCount and getItem read the private list, so later changes to the map are not shown.
     */
    public static abstract class HashMapListAdapter<K,V> extends ArrayAdapter<Map.Entry<K,V>>{
        
        protected Map<K,V> map;
        protected ArrayList<Map.Entry<K,V>> list;
        protected int layoutResourceId;

        public HashMapListAdapter(Context context, int layoutResourceId, Map<K,V> map) {
            super(context, layoutResourceId);
            this.map = map;
            this.layoutResourceId = layoutResourceId;
            // The list order follows the map's iteration order at construction time, and row
            // positions index into it.
            list = new ArrayList<Map.Entry<K,V>>(map.entrySet());
            for(Map.Entry<K,V> entry : list){
                this.add(entry);
            }
        }
        
        @Override
        public int getCount() {
            return list.size();
        }
        
        @Override
        public Map.Entry<K,V> getItem(int position) {
            // Out-of-range positions return null instead of throwing; the click listeners pass
            // that null on to their callbacks.
            return position >= 0 && position < list.size() ? list.get(position) : null;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused, and new ones are inflated without being attached to the
            // parent.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(layoutResourceId, parent, false);
            }
            Map.Entry<K, V> entry = getItem(position);
            // setup finds text1 and text2 by id, so the layout passed in must contain both, as
            // simple_list_item_2 does.
            setup(entry, view);
            return view;
        }
        
        abstract protected void setup(Map.Entry<K,V> item, View view);

    }
    
    /**
     * Bridges a row click to a RunnableWithParams: it passes the entry's value, or null for no
     * entry, and posts the runnable on the handler.
     */
    private static class CustomDialogListOnClickListener<K,V> implements AdapterView.OnItemClickListener{
        protected RunnableWithParams<V> onComplete;
        protected HashMapListAdapter<K, V> adapter;
        protected HandlerWrapper handler;
        protected Dialog dialog;

        public CustomDialogListOnClickListener(HashMapListAdapter<K, V> adapter, RunnableWithParams<V> onComplete, HandlerWrapper handler){
            this.onComplete = onComplete;
            this.handler = handler;
            this.adapter = adapter;
        }
        
        public void setDialog(Dialog dialog){
            this.dialog = dialog;
        }
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            Map.Entry<K, V> obj = adapter.getItem(position);
            if(obj != null){
                // Only the value is passed on, so a control list hands over the UiControl and a
                // view list hands over the View.
                onComplete.setParam(obj.getValue());    
            }else{
                onComplete.setParam(null);
            }
            
            // setDialog must have been called first; the dialog is closed before the callback is
            // queued.
            dialog.dismiss();
            handler.post(onComplete);
        }
        
    }
}
