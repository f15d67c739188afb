/*
 * Base state for a block in the vertical list: its lines, page item, controller and polling
 * objects, plus a state value that runs from not initialized through loading to ready. Subclasses
 * assign the polling controller and both adapters. pause and resume stop and restart polling only
 * for a ready block, and clear releases every reference.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.polling.ModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;

import java.util.ArrayList;

public class VereticalUiBlockData {

	public static final int			STATE_NOT_INITIALIZED		= 0;
	public static final int			STATE_LOAD_DATA				= 1;
	public static final int			STATE_READY					= 2;
	public static final int			STATE_CLEARED				= 3;
	
	protected int					state						= STATE_NOT_INITIALIZED;
	protected BlockItemController	controller;
	protected PollingController		pollingController;
	protected PageMasterItem		pageItem;
	protected UIAdapter				uiAdapter;
	protected ModelAdapter			modelAdapter;

	protected ArrayList<VerticalUiLine>			lines;
	private int id;

	public VereticalUiBlockData(BlockItemController controller, PageMasterItem pageItem) {
		super();
		this.controller = controller;
		this.pageItem = pageItem;
		// The list is handed out by reference through getLines, and controllers add to it and
		// insert into it directly.
		lines = new ArrayList<VerticalUiLine>();
	}
	
	public int getState() {
		return state;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	public ArrayList<VerticalUiLine> getLines() {
		return lines;
	}
	
	public Object getModel() {
		// Returns null until a subclass has assigned a polling controller.
		if (pollingController != null) {
			return pollingController.getModel();
		}
		return null;
	}
	
	public ModelAdapter getModelAdapter() {
		return modelAdapter;
	}
	
	public PageMasterItem getPageItem() {
		return pageItem;
	}

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void resume() {
        if (getState() == VereticalUiBlockData.STATE_READY) {
            pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        }
    }

	public void pause() {
        if (getState() == VereticalUiBlockData.STATE_READY) {
            pollingController.finish();
        }
    }

	public void clear() {
	    // Nulling the controller makes a pending UI-adapter runnable return early. The polling
	    // controller is kept and finished last.
	    pageItem=null;
		state = STATE_NOT_INITIALIZED;
		lines.clear();
		controller = null;
		modelAdapter = null;
		uiAdapter = null;
		pollingController.finish();
        id=0;
	}
}
