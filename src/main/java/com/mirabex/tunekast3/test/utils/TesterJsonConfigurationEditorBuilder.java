/*
 * Builds a scrollable white form in which each call adds a tagged vertical row holding a title and
 * an input widget, and records that widget with its JSON key and kind in a shared list. Rows can
 * be added one by one through the edit methods, or generated from a JSONObject by fromJson, which
 * picks the widget from each value's runtime type. compile should come after the rows, since it
 * appends the Ok button at that point. Each press of that button reads the recorded widgets, in
 * the order they were added, into a fresh JSONObject and hands it to the completion callback.
 * getView returns the scroll container to place on screen, and getResult returns the last object
 * built.
 */
package com.mirabex.tunekast3.test.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Builder class for creating root view and add some actions to it
 * 
 */
public class TesterJsonConfigurationEditorBuilder
{

	/**
	 * Outer container returned by getView; it holds only the vertical parent layout, because a
	 * ScrollView takes a single child.
	 */
	private ScrollView			root;

	private LinearLayout		parent;
	private Context				context;

	/**
	 * One entry per editable row, in the order the rows were added; compile reads this list to
	 * build the result, and button rows are never recorded here.
	 */
	private ArrayList<EditableField>	fields	= new ArrayList<TesterJsonConfigurationEditorBuilder.EditableField>();
	
	/**
	 * Null until the Ok button is first pressed, and set back to null whenever reading any field
	 * fails.
	 */
	private JSONObject  resultJson; 
	
	
	public  TesterJsonConfigurationEditorBuilder(Context context)
	{
		this.context = context;
		root = new ScrollView(context);

		parent = new LinearLayout(context);
		// Uses setBackground on newer API levels and the older setBackgroundDrawable otherwise;
		// both give the same white background.
		if(Build.VERSION.SDK_INT>16)
		{
			parent.setBackground(new ColorDrawable(Color.WHITE));
		}
		else
		{
			parent.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		}
		// FrameLayout params because the parent sits directly inside the ScrollView; the width
		// fills and the height grows with the rows, so the scroll view has something to scroll.
		parent.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		parent.setOrientation(LinearLayout.VERTICAL);

		root.addView(parent);

		root.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Add layout to main parent layout 
	 * @param tag
	 */
	public LinearLayout addLayout(String tag)
	{
		// Each row gets the given tag so that findLayoutWithTag can locate it later; rows are
		// appended at the bottom of the parent.
		LinearLayout l = new LinearLayout(parent.getContext());

		l.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		l.setOrientation(LinearLayout.VERTICAL);
		l.setTag(tag);
		parent.addView(l);

		return l;
	}

	private TextView createTitle(String name)
	{
		TextView title = new TextView(parent.getContext());
		title.setText(name );
		title.setTextColor(Color.BLACK);
		title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return title;
	}
	
	/**
	 * Adds a plain text row whose text is copied into the result unchanged, as a string.
	 */
	public TesterJsonConfigurationEditorBuilder editString(String name, String title,  String val)
	{
		LinearLayout layout = addLayout(name);
		
		// The title falls back to the key when the given title is null or empty, which is how
		// every row built by fromJson gets its label.
		TextView text =  createTitle(TextUtils.isEmpty(title)?name:title);
		layout.addView(text);

		EditText editText = new EditText(parent.getContext());
		editText.setText(val);
		editText.setTextColor(Color.BLACK);
		editText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		editText.setInputType(EditorInfo.TYPE_CLASS_TEXT);
		layout.addView(editText);

		EditableField f = new EditableField();
		f.name = name;
		f.type = EditableField.TYPE_STRING;
		f.view = editText;
		fields.add(f);

		
		return this;
	}

	/**
	 * Adds a checkbox row; the result stores its checked state as a boolean.
	 */
	public TesterJsonConfigurationEditorBuilder editBoolean(String name,String title,  boolean val)
	{
		LinearLayout layout = addLayout(name);
		TextView text = createTitle(TextUtils.isEmpty(title)?name:title);
		layout.addView(text);
		
		CheckBox editText = new CheckBox(parent.getContext());
		editText.setChecked(val);
		editText.setTextColor(Color.BLACK);		
		editText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.addView(editText);

		EditableField f = new EditableField();
		f.name = name;
		f.type = EditableField.TYPE_BOOLEAN;
		f.view = editText;
		fields.add(f);
		return this;
	}

	/**
	 * The initial value is shown through Float.toString, so 2 appears as "2.0"; the decimal input
	 * type lets the user type a fraction, which compile parses back with Float.parseFloat.
	 */
	public TesterJsonConfigurationEditorBuilder editFloat(String name, String title, float val)
	{
		LinearLayout layout = addLayout(name);
		TextView text =  createTitle(TextUtils.isEmpty(title)?name:title);
		layout.addView(text);

		EditText editText = new EditText(parent.getContext());
		editText.setText(Float.toString(val));
		editText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		editText.setTextColor(Color.BLACK);
		editText.setInputType(EditorInfo.TYPE_CLASS_NUMBER|EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
		layout.addView(editText);

		EditableField f = new EditableField();
		f.name = name;
		f.type = EditableField.TYPE_FLOAT;
		f.view = editText;
		fields.add(f);
		return this;
	}

	/**
	 * Number input without the decimal flag; compile parses the text with Integer.parseInt, so an
	 * empty box makes the whole result null.
	 */
	public TesterJsonConfigurationEditorBuilder editInteger(String name, String title, int val)
	{
		LinearLayout l = addLayout(name);
		TextView text = createTitle(TextUtils.isEmpty(title)?name:title);
		l.addView(text);

		EditText editText = new EditText(parent.getContext());
		editText.setText(Integer.toString(val));
		editText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		editText.setTextColor(Color.BLACK);
		editText.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
		l.addView(editText);

		EditableField f = new EditableField();
		f.name = name;
		f.type = EditableField.TYPE_INTEGER;
		f.view = editText;
		fields.add(f);
		return this;
	}



	/**
	 * Scans only the direct rows of the parent and returns the first one whose String tag equals
	 * the given tag, ignoring case. For example, "Volume" matches a row tagged "volume". Rows
	 * without a String tag, such as the Ok row, are skipped, and null is returned when nothing
	 * matches.
	 */
	public LinearLayout findLayoutWithTag(String tag)
	{
		for(int i=0;i<parent.getChildCount();i++)
		{
			View v = parent.getChildAt(i);
			if(v.getTag() != null)
			{
				if(v.getTag() instanceof String)
				{
					if(tag.equalsIgnoreCase((String) v.getTag()))
					{
						return (LinearLayout) v;
					}
				}
			}
		}

		return null;
	}



	/**
	 * The button row is tagged like the other rows but is not added to fields, so it contributes
	 * nothing to the result; the action runs on every click.
	 */
	public TesterJsonConfigurationEditorBuilder addButton(String name, String title,  final Runnable action)
	{
		LinearLayout layout = addLayout(name);
		Button button = new Button(parent.getContext());
		button.setText(title);
		button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				action.run();
			}
		});
		button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		button.setTextColor(Color.BLACK);
		layout.addView(button);

		return this;
	}

	/**
	 * Creates one row per key, with titles passed as null so each row is labelled with its key. A
	 * String gives a text row, an Integer an integer row, a Boolean a checkbox, and a Double or
	 * Float a float row. Values of any other type, such as Long, nested objects or arrays, produce
	 * no row.
	 */
	public TesterJsonConfigurationEditorBuilder fromJson(JSONObject object)
	{
		String str;
		Iterator<String> it = object.keys();
		while (it.hasNext())
		{
			str = it.next();
			Object val = object.opt(str);
			if(val != null)
			{
				if(val instanceof String)
				{
					editString(str, null, (String)val);
				}
				else if(val instanceof Integer)
				{
					editInteger(str, null, (Integer)val);
				}
				else if(val instanceof Boolean)
				{
					editBoolean(str, null, (Boolean)val);
				}
				else if(val instanceof Double)
				{
					// Double values are narrowed to float, and compile later writes them back as
					// float values.
					editFloat(str, null, ((Double) val).floatValue());
				}
				else if(val instanceof Float)
				{
					editFloat(str, null, (Float)val);
				}
			}
		}

		return this;
	}

	/**
	 * Links a result key to its widget and kind; the type decides which widget class compile casts
	 * the view to.
	 */
	private static class EditableField
	{

		public static final int	TYPE_STRING	= 0;
		public static final int	TYPE_BOOLEAN	= 1;
		public static final int	TYPE_INTEGER	= 2;
		public static final int	TYPE_FLOAT	= 3;
		/**
		 * No builder method here sets these two kinds; compile's default branch skips them, so
		 * they add no key.
		 */
		public static final int	TYPE_TITLE	= 10;
		public static final int	TYPE_DESCRIPTION	= 11;
		
		String name;
		View view;
		int type;
	}
	
	
	
	/**
	 * Compile data and call runnable with some configuration
	 * 
	 * @param onComplete
	 * @return
	 */
	public  TesterJsonConfigurationEditorBuilder compile(final Runnable onComplete)
	{
		// The Ok row goes below every row added so far; rows added after compile would appear
		// beneath the button.
		RelativeLayout layout = new RelativeLayout(parent.getContext());
		parent.addView(layout);
		
		Button button = new Button(parent.getContext());
		button.setText("Ok");
		button.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layout.addView(button);
		
		button.setOnClickListener(new View.OnClickListener()
		{
			
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v)
			{
				try
				{
					// A fresh object is built on each press, so values from an earlier press never
					// carry over.
					resultJson = new JSONObject();
					
					String sdata;
					float prm;
					int iprm;
					// Keys are put in row order; if two rows share a key, the later row's value
					// replaces the earlier one.
					for(EditableField f : fields)
					{
					
						switch (f.type)
						{ 
							case EditableField.TYPE_STRING:
								sdata = ((EditText)f.view).getText().toString();
								resultJson.put(f.name, sdata);
								break;
							case EditableField.TYPE_BOOLEAN:
								boolean val = ((CheckBox) f.view).isChecked();
								resultJson.put(f.name, val);								
								break;
							case EditableField.TYPE_INTEGER:
								iprm = Integer.parseInt(((EditText)f.view).getText().toString());
								resultJson.put(f.name, iprm);
								break;
							case EditableField.TYPE_FLOAT:
								prm = Float.parseFloat(((EditText) f.view).getText().toString());
								resultJson.put(f.name, prm);
								break;
							
							default: // other field types carry no value
								break;
							 
						}
					 
					}
					
					
				}
				catch (Exception e)
				{
					// Any parse failure discards the partial result. For example, the text "abc"
					// in an integer row makes the result null, yet the callback below still runs.
					resultJson  = null;
					LogFactory.get().e(this.getClass(),"Fail to parse data" , e);
				}
				
				
				
				
				// A RunnableWithParams receives the result directly through setAndRun; any other
				// Runnable just runs and can read the result through getResult.
				if(onComplete instanceof RunnableWithParams)
					((RunnableWithParams<JSONObject>)onComplete).setAndRun(resultJson);
				
				
				
				else
					onComplete.run();
			}
		});
		
		return this;
	}
	
	public JSONObject getResult()
	{
		return resultJson;
	}

	public View getView()
	{
		return root; 
	}
}
