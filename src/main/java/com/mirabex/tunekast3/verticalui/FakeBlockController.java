/*
 * Makes a spacer block with no page item. Its height matches the main player ad area, or is zero
 * in TV mode. createBlockData builds its one line from the ad calculation cached for the
 * PageMaster given to setPageMaster. createHolder makes an empty view of height 0, and updateUi
 * then applies the line's height on each bind.
 */
package com.mirabex.tunekast3.verticalui;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

public class FakeBlockController extends BlockItemController {

    private PageMaster pageMaster;

    public void setPageMaster(PageMaster pageMaster) {
        this.pageMaster = pageMaster;
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageMasterItem) {
        // The data has a null page item, and its single line is built here by hand.
        VereticalUiBlockData data = new VereticalUiBlockData(this, null);
        VerticalUiLine line = new VerticalUiLine();
        line.setBlockStart(true);
        line.setController(this);
        line.setData(data);
        line.setLineStyle(1);

        UiCalculations.MainPlayerAdsCalculation calculation =
                (UiCalculations.MainPlayerAdsCalculation) factory.getUiCalculations().getCalculation(R.id.admarvel_view_layout_background);
        calculation.cache(factory.getUiCalculations(), pageMaster);
        // The height is the cached ad height plus its bottom margin, e.g. 150 + 10 gives a 160 px
        // line. The float sum is truncated by the int cast below.
        float h = (calculation.getCached(CalculationTypes.Height) +
                calculation.getCached(CalculationTypes.BottomMargin));

        if (factory.getMainActivity().getUiManager().isTvMode()) {
            line.setLineHeight(0);
        } else {
            line.setLineHeight((int) h);
        }
        // getLocalId packs the style and the fake line type into the line's type. The adapter
        // returns this type as the view type and decodes it in onCreateViewHolder.
        line.setType(BlockFactory.getLocalId(true, line.getLineStyle(), 18,
                BlockFactory.LineTypes.TYPE_FAKE));
        data.getLines().add(line);
        return data;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int viewType, int style, int cellsInRow, boolean hideText) {
        VerticalItemView blockView = new VerticalItemView(factory.getContext());
        blockView.setBackgroundDrawable(new ColorDrawable(
                factory.getContext().getResources().getColor(R.color.vertical_ui_list_background)));

        RecyclerView.LayoutParams blockLayoutParams = (RecyclerView.LayoutParams) factory.getLayoutManager().
                generateDefaultLayoutParams();
        blockLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The view starts at zero height; updateUi sets the real height when the line is bound.
        blockLayoutParams.height = 0;
        blockView.setLayoutParams(blockLayoutParams);

        blockView.initialize();

        VerticalUiViewHolder viewHolder = new VerticalUiViewHolder(blockView);
        viewHolder.setController(this);
        viewHolder.setAdapter(adapter);
        viewHolder.setBlockView(blockView);
        return viewHolder;
    }

    @Override
    protected int getLineType(PageMasterItem pageMasterItem) {
        return BlockFactory.LineTypes.TYPE_FAKE;
    }

    public void updateUi(VerticalUiLine line) {
        VerticalItemView blockView = line.getViewHolder().getBlockView();
        ViewGroup.LayoutParams blockLayoutParams = blockView.getLayoutParams();
        blockLayoutParams.height = line.getLineHeight();
        blockView.setLayoutParams(blockLayoutParams);
    }
}
