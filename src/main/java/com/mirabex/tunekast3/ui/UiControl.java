/*
 * Base for a single control owned by a UiController and identified by an int id; every hook is a
 * no-op default for subclasses to override, and toString gives "(id) name", falling back to the
 * class's simple name when getName returns null.
 */
package com.mirabex.tunekast3.ui;

import android.os.Bundle;
import android.view.View;

import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

public abstract class UiControl
{

	protected UiController player;

	private int	id;

	public UiControl(UiController player, int id)
	{
		this.player = player;
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	@Override
	public String toString()
	{
		String result = "(" + getId() + ") ";
		// Example: id 5 with no name gives "(5) " followed by the simple class name.
		result += getName() == null ? getClass().getSimpleName() : getName();

		return result;
	}

	public void setupView(UiCalculations uiCalculations, View parentView)
	{

	}

	public String getName()
	{
		return null;
	}

	public void setView(View v)
	{

	};

	public View getView()
	{
		return null;
	};

	public HashMap<String, View> listUsedViews()
	{
		return null;
	};

	public void initialize() {};

	public void finalize() {};
	
	public View createView(View parentView)
	{
		return null;
	}

	public void onMessage(int category, int message, Bundle data) {};
}
