/*
 * Wires the player's share button so that a tap opens the share menu of the player's episode
 * activity. setupView must run first, because it finds both views.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

public class PodcastPlayerShareButton extends UiControl {

    /**
     * Public constructor.
     *
     * @param uiController parent ui controller
     * @param id           control identifier
     */
    public PodcastPlayerShareButton(UiController uiController, int id) {
        super(uiController, id);
    }

    @Override
    public void setupView(UiCalculations calculations, View view) {
        super.setupView(calculations, view);

        layout = (RelativeLayout) view.findViewById(R.id.player_share_layout);
        button = view.findViewById(R.id.player_share_image_view);
        // The listener goes on the image view only; the surrounding layout is looked up and
        // reported by listUsedViews but gets no click handling.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PodcastPlayer)player).getEpisodeActivity().openShareMenu();
            }
        });
    }

    /**
     * The values are null until setupView has found the views.
     */
    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> list = new HashMap<String, View>();
        list.put("layout", layout);
        list.put("button", button);
        return list;
    }

    /**
     * Layout for share button
     */
    private RelativeLayout layout;
    /**
     * Share activity button
     */
    private View button;

    @Override
    public String getName() {
        return "Share button";
    }

}
