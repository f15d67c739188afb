/*
 * Feeds BlockLine rows to a ListView and gives each distinct combination of content type, text
 * visibility and item count its own local view type. Views are recycled only between rows of the
 * same type. notifyDataSetChanged either refreshes at once or marks an update that a one-second
 * timer applies through the handler wrapper. Either way, ad views in the list are hidden during
 * the refresh and shown again afterwards. resume() and pause() start and stop that timer, and any
 * position out of range yields the fake error line.
 */
package com.mirabex.tunekast3.verticalui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VerticalViewAdapter extends ArrayAdapter<BlockLine> {

    public static final int TAG_VIEW_BLOCK = 1;
    /**
     * getView stores each row's local view type on its item view under this key, and checks it
     * before reusing a recycled view.
     */
    public static final int TAG_LOCAL_ID = R.id.block_local_id_tag;
    public static final int TAG_ITEM = 0;

    private Timer updateTimer;
    /**
     * Set by deferred notifyDataSetChanged calls and cleared by the timer task, so several calls
     * within one tick produce one refresh.
     */
    private boolean needUpdate = false;
    private HandlerWrapper handlerWrapper;

    private VerticalViewFactory viewFactory;

    /**
     * Only grows; ids are never reused, so the number of view types equals the number of distinct
     * combinations seen so far.
     */
    private HashMap<LineIdentifier, Integer> itemTypes;
    private BlockLine errorFakeBlockLine;
    private int lastLocalType = 0;
    private ListView listView;
    private boolean updateNow = false;

    /**
     * Value key for itemTypes. equals and hashCode cover all three fields, so a reused, mutated
     * instance can be used for lookups while stored keys are copies.
     */
    public static class LineIdentifier {

        public short contentType;

        public byte textVisibility;
        public byte itemsCount;

        public LineIdentifier() {
        }

        public LineIdentifier(short aContentType, byte aTextVisibility, byte aItemsCount) {
            contentType = aContentType;
            textVisibility = aTextVisibility;
            itemsCount = aItemsCount;
        }

        public LineIdentifier(LineIdentifier li) {
            contentType = li.contentType;
            textVisibility = li.textVisibility;
            itemsCount = li.itemsCount;
        }

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LineIdentifier that = (LineIdentifier) o;

            if (contentType != that.contentType) return false;
            if (textVisibility != that.textVisibility) return false;
            return itemsCount == that.itemsCount;

        }

        @Override
        public int hashCode() {
            // Example: contentType 2, textVisibility 1, itemsCount 3 gives 2*31+1 = 63, then
            // 63*31+3 = 1956.
            int result = (int) contentType;
            result = 31 * result + (int) textVisibility;
            result = 31 * result + (int) itemsCount;
            return result;
        }
    }

    public VerticalViewAdapter(MainActivity context, int resource,
                               List<BlockLine> objects,
                               VerticalViewFactory viewFactory,
                               BlockLine fakeErrorBL,
                               ListView listView) {
        super(context, resource, objects);
        handlerWrapper = context.getHandlerWrapper();
        this.viewFactory = viewFactory;
        this.itemTypes = new HashMap<>(0);
        errorFakeBlockLine = fakeErrorBL;
        this.listView = listView;
        // Assigns types to the initial rows only. Rows added later get a local id only when
        // updateViewTypesCount runs again.
        updateViewTypesCount();
    }

    public boolean isValidItem(BlockLine bl) {
        return bl != null && bl != errorFakeBlockLine;
    }

    /**
     * With updateNow set, the refresh happens now, with ad views made INVISIBLE around it.
     * Otherwise it only marks a pending update and starts the timer if none is running.
     */
    @Override
    public void notifyDataSetChanged() {
        if (updateNow) {
            hideAdMarvelViewsRecursive(listView, View.INVISIBLE);

            super.notifyDataSetChanged();

            hideAdMarvelViewsRecursive(listView, View.VISIBLE);
        } else {
            // deferred: the update timer applies pending changes once per second
            needUpdate = true;
            if (updateTimer == null)
                startUpdateTimer();
        }

    }

    public void setNeedUpdateNow(boolean updateNow) {
        this.updateNow = updateNow;
    }

    public boolean getNeedUpdateNow() {
        return updateNow;
    }

    /**
     * Any old timer is cancelled first, so one at most runs; it first fires after 1000 ms and then
     * every 1000 ms. The task runs on the Timer's thread, so the refresh is posted to the handler,
     * and it calls super directly to skip the deferral.
     */
    private void startUpdateTimer() {
        cancelUpdateTimer();
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (needUpdate) {
                    needUpdate = false;
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            hideAdMarvelViewsRecursive(listView, View.INVISIBLE);

                            VerticalViewAdapter.super.notifyDataSetChanged();

                            hideAdMarvelViewsRecursive(listView, View.VISIBLE);
                        }
                    });
                }
            }
        }, 1000, 1000);
    }

    /**
     * Sets visibility only on the two imported ad view types and does not descend into them; other
     * ViewGroups are searched recursively.
     */
    private void hideAdMarvelViewsRecursive(ViewGroup vGroup, int visibility) {
        for (int i = 0; i < vGroup.getChildCount(); i++) {
            View v = vGroup.getChildAt(i);
            if (v instanceof AdMarvelView) {
                v.setVisibility(visibility);
            } else if (v instanceof PublisherAdView) {
                v.setVisibility(visibility);
            } else if (v instanceof ViewGroup) {
                hideAdMarvelViewsRecursive(((ViewGroup)v), visibility);
            }
        }
    }

    private void cancelUpdateTimer() {
        if (this.updateTimer != null) {
            this.updateTimer.cancel();
            this.updateTimer = null;
        }
    }

    /**
     * Restarts the timer and, unless updateNow is set, only marks an update that the next tick
     * applies.
     */
    public void resume() {
        startUpdateTimer();
        notifyDataSetChanged();
    }

    public void pause() {
        cancelUpdateTimer();
    }

    /**
     * A scratch key reused on every pass, which is why the method is synchronized and a copy is
     * stored for new entries.
     */
    private LineIdentifier lineIdentifier = new LineIdentifier();
    public synchronized void updateViewTypesCount() {

        for (int childIndex = 0; childIndex < getCount(); childIndex++) {
            BlockLine bl = getItem(childIndex);
            lineIdentifier.contentType = bl.getViewContentType();
            // The cast wraps values above 127; for example, 130 becomes -126 and is keyed that
            // way.
            lineIdentifier.itemsCount = (byte) bl.getElementsInView();
            lineIdentifier.textVisibility = bl.getTextVisibility();

            Integer localId = itemTypes.get(lineIdentifier);
            if (localId == null) {
                // Ids are handed out from 0 in the order keys are first seen: rows with keys A, B,
                // A get 0, 1, 0.
                localId = lastLocalType;
                itemTypes.put(new LineIdentifier(lineIdentifier), localId);
                lastLocalType++;
            }

            bl.setLocalViewId(localId);
        }
    }


    public static final int INVALID_LOCAL_ITEM_TYPE = -1;

    @Override
    public int getViewTypeCount() {
        // ListView needs at least one view type, so an empty map still reports 1.
        return itemTypes != null ? Math.max(1, itemTypes.size()) : 1;
    }

    @Override
    public BlockLine getItem(int position) {
        BlockLine item;
        // Out-of-range positions return the fake error line instead of throwing, and isValidItem
        // rejects that line.
        if (position >= getCount() || position < 0) {
            item = errorFakeBlockLine;
        } else {
            item = super.getItem(position);
        }
        return item;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getLocalViewId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        VerticalItemView itemView;
        if (position >= getCount()) {
            LogFactory.get().e(VerticalViewAdapter.class,
                    "GetView Index is out of bound! Get view pos=" + position + ", count=" + getCount());
        }


        BlockLine bl = getItem(position);
        boolean createNew = false;
        // A recycled view is reused only when its stored local id is an Integer equal to the
        // row's; otherwise the block builds a new view through the factory.
        if (convertView == null) {
            LogFactory.get().i(VerticalViewAdapter.class, "no view, need create");
            createNew = true;
        } else {
            Object viewLocaId = convertView.getTag(TAG_LOCAL_ID);
            if (viewLocaId == null || !(viewLocaId instanceof Integer)) {
                LogFactory.get().i(VerticalViewAdapter.class, "Have view, but no local id, need create");
                createNew = true;
            } else {
                int viewId = (Integer) viewLocaId;
                if (bl.getLocalViewId() == viewId) {
                    createNew = false;
                    LogFactory.get().i(VerticalViewAdapter.class, "View and line are equals: view=" + viewId + ", line=" + bl.getLocalViewId());
                } else {
                    createNew = true;
                    LogFactory.get().i(VerticalViewAdapter.class, "Have view and id, but not equals: view=" + viewId + ", line=" + bl.getLocalViewId());
                }
            }
        }

        if (createNew) {
            itemView = (VerticalItemView) bl.getBlock().getView(viewFactory, bl);
            disableDrawingCaches(itemView);
            LogFactory.get().i(VerticalViewAdapter.class, "Create view = " + VerticalItemView.logViewTypes(itemView));
        } else {
            itemView = (VerticalItemView) convertView;
            LogFactory.get().i(VerticalViewAdapter.class, "Set view = " + VerticalItemView.logViewTypes(itemView));
            // A reused view is cleared of its previous block's data before setupView fills it for
            // this row.
            itemView.clearBlockData();
        }
        // If the block returns no view, the convertView passed in is returned unchanged, and it
        // may be null.
        if (itemView != null) {
            bl.getBlock().setupView(bl, itemView);
            itemView.setTag(R.id.block_local_id_tag, bl.getLocalViewId());
            view = itemView;
        }

        return view;

    }

    /**
     * Turns the drawing cache off on the view and, recursively, on every descendant.
     */
    static public void disableDrawingCaches(View view) {
        view.setDrawingCacheEnabled(false);

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int viewIndex = 0; viewIndex < viewGroup.getChildCount(); viewIndex++) {
                disableDrawingCaches(viewGroup.getChildAt(viewIndex));
            }
        }
    }
}
