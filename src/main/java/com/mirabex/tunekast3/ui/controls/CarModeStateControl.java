/*
 * Keeps a car-mode status label in step with playback. On setup it reads the audio controller's
 * current state; after that, player messages switch the text between stopped, playing and
 * connecting, or show a toast. The label methods all write to statusView, so setupView must run
 * before any of them is called and before any message arrives.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.utils.CustomToast;

public class CarModeStateControl extends UiControl {

    private TextView statusView;

    public CarModeStateControl(UiController player, int uiId) {
        super(player, uiId);
    }

    @Override
    public void setupView(UiCalculations calculations, View root) {
        super.setupView(calculations, root);

        statusView = (TextView)root.findViewById(R.id.car_mode_status_label);

        // The checks run in priority order, so a controller that reports both playing and
        // buffering shows playing. If none of the three is true, the label is cleared.
        if (player.getAudioController().isPlaying()) {
            setLabelPlaying();
        } else if(player.getAudioController().isBuffering()) {
            setLabelBuffering();
        } else if(player.getAudioController().isStopped()){
            setLabelStopped();
        } else {
            statusView.setText("");
        }
    }

    public void setLabelBuffering(){
        statusView.setText(R.string.car_mode_status_connecting);
    }

    public void setLabelPlaying(){
        statusView.setText(R.string.car_mode_status_playing);
    }

    public void setLabelStopped() {
        statusView.setText(R.string.car_mode_status_stopped);
    }

    /**
     * Shows the stream-reconnected text as a toast instead of changing the label, using the
     * label's context.
     */
    public void setError() {
        Context contex = statusView.getContext();
        CustomToast.showToast(contex, contex.getString(R.string.stream_reconnected));
    }

    @Override
    public void onMessage(int sourceId, int type, Bundle data) {
        super.onMessage(sourceId, type, data);

        // type is a player message type code
        switch(type) {
            // Codes 20 and 30 show stopped, 10 and 25 show playing, and 40 and 50 show connecting;
            // 100 shows the toast. Any other code leaves the label unchanged.
            case 20:
            case 30: {
                setLabelStopped();
                break;
            }
            case 10:
            case 25: {
                setLabelPlaying();
                break;
            }

            case 40:
            case 50: {
                setLabelBuffering();
                break;
            }

            case 100: {
                setError();
                break;
            }
        }
    }

}
