/*
 * Provides a share cell with a message field, a share button, an icon and a loading overlay, to be
 * extended. initialize finds the views, makes the icon square from a calculated height and hides
 * the overlay. The button reads the current text and passes it to doShare, which does nothing here
 * and is overridden by subclasses. clearShare hides the keyboard and empties the field.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;

public class VerticalViewShareCell extends VerticalItemView {

    protected EditText messageInput;

    protected Button shareButton;

    protected ImageView shareIcon;

    protected View loadingView;

    protected ViewGroup loadingLayout;

    public VerticalViewShareCell(Context context) {
        super(context);
    }

    public VerticalViewShareCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalViewShareCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Uses the message field's window token, so messageInput must already be set by initialize.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) messageInput.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }

    public void clearShare() {
        hideKeyboard();
        messageInput.setText("");
    }

    public boolean tryToCancel() {
        return false;
    }

    @Override
    public void initialize() {
        super.initialize();

        messageInput = (EditText) findViewById(R.id.vertical_view_share_message_input);

        shareIcon = (ImageView) findViewById(R.id.vertical_view_share_icon);

        shareButton = (Button) findViewById(R.id.vertical_view_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The text is read at click time and may be empty; the empty check is left to
                // doShare.
                String msg = messageInput.getText().toString();
                doShare(msg);
            }
        });

        loadingLayout = (ViewGroup) findViewById(R.id.vertical_view_share_loading_layout);
        loadingView = findViewById(R.id.vertical_view_share_loading_view);

        // The height computed for the icon id is used for both dimensions, which makes the icon
        // square.
        int size = this.controller.getCalculations().get(R.id.vertical_view_share_icon, CalculationTypes.Height);
        // The cast requires the icon's parent to be a RelativeLayout, otherwise it throws
        // ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shareIcon.getLayoutParams();
        params.height = size;
        params.width = size;
        shareIcon.setLayoutParams(params);
        // The overlay starts hidden until a subclass or caller shows it.
        showLoading(false);
    }

    /**
     * The default share action ignores the text; subclasses override it.
     */
    protected void doShare(String text) { }

    /**
     * Toggles the overlay layout and its inner loading view together, so they never disagree.
     */
    public void showLoading(boolean show) {
        if (show) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();
    }
}
