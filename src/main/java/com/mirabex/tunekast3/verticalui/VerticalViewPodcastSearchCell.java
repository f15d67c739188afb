/*
 * Provides a podcast search box inside the vertical list, with a clear button and a cancel button.
 * While the edit field holds focus, the cell stops the controller's auto-scroll timer and the
 * block factory's data-set notifications, and restores both when focus leaves. The IME search
 * action sends a local "menuItemClicked" broadcast naming the podcast menu, carrying the query and
 * the stored next-screen url and title. Cancel and search both return focus to the cell itself.
 * That makes the edit field lose focus and runs the restore path. setNextScreenUrl and
 * setNextScreeTitle should be called before a search, because their values are read only when the
 * broadcast is built.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuActions;
import com.axhive.utils.StringUtils;

public class VerticalViewPodcastSearchCell extends VerticalItemView {

    private EditText searchEdit;
    private View cancelSearchButton;
    private View clearSearchButton;
    private View searchHintTextView;

    /**
     * Null until set, and copied into the search broadcast as is.
     */
    private String nextScreenUrl;
    private String nextScreeTitle;

    public VerticalViewPodcastSearchCell(Context context) {
        super(context);
    }

    public VerticalViewPodcastSearchCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public VerticalViewPodcastSearchCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNextScreenUrl(String nextScreenUrl) {
        this.nextScreenUrl = nextScreenUrl;
    }

    public void setNextScreeTitle(String nextScreeTitle) {
        this.nextScreeTitle = nextScreeTitle;
    }

    /**
     * The cancel button is shown or hidden by changing its width between WRAP_CONTENT and 0, not
     * by changing its visibility, so it stays in the layout but takes no room when hidden.
     */
    private void showSearchButton(boolean show) {
        if (show) {
            ViewGroup.LayoutParams layoutParams = cancelSearchButton.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            cancelSearchButton.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = cancelSearchButton.getLayoutParams();
            layoutParams.width = 0;
            cancelSearchButton.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        searchEdit = (EditText) findViewById(R.id.podcast_search_edit);
        cancelSearchButton = findViewById(R.id.podcast_search_cancel);
        clearSearchButton = findViewById(R.id.podcast_search_clear);
        searchHintTextView = findViewById(R.id.podcast_search_icon_layout);

        searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view == searchEdit) {
                    if (hasFocus) {
                        // On gaining focus, list notifications are turned off and the auto-scroll
                        // timer is disabled and cancelled, and all of this lasts only while the
                        // field keeps focus.
                        controller.getBlockFactory().disableNotifyDataSetChanged();
                        controller.disableAutoScrollTimer();
                        showSearchButton(true);
                        controller.cancelAutoScrollTimer();
                    } else {
                        // Losing focus undoes each step of the focus branch, then throws away any
                        // unsubmitted text and hides the keyboard.
                        showSearchButton(false);
                        controller.enableAutoScrollTimer();
                        controller.startAutoScrollTimer();
                        controller.getBlockFactory().enableNotifyDataSetChanged();
                        searchEdit.setText("");
                        hideKeyboard();
                    }
                }
            }
        });
        searchEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The focus listener fires only when focus changes, so tapping an already-focused
                // field shows the cancel button here instead.
                searchEdit.requestFocus();
                showSearchButton(true);
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The hint and the clear button are mutually exclusive by text length: typing "a"
                // hides the hint and shows clear, and deleting back to empty reverses that.
                if (s.length() > 0) {
                    searchHintTextView.setVisibility(GONE);
                    clearSearchButton.setVisibility(VISIBLE);
                } else {
                    searchHintTextView.setVisibility(VISIBLE);
                    clearSearchButton.setVisibility(GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for any other action leaves
                // it to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The query is read before setText("") below, because v is the same field and
                    // would otherwise already be empty.
                    searchPodcasts(v.getText().toString());
                    searchEdit.setText("");
                    showSearchButton(false);
                    hideKeyboard();
                    // Focus moves to the cell itself, which is made focusable at the end of
                    // initialize(). The edit field then loses focus, and its focus-lost branch
                    // restores the timers and notifications.
                    requestFocus();
                    return true;
                }
                return false;
            }
        });

        clearSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus stays in the field, so the keyboard stays up, and the text watcher brings
                // the hint back.
                searchEdit.getText().clear();
                searchEdit.requestFocus();
            }
        });

        cancelSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear button is hidden directly, then focus moves to the cell, so the
                // focus-lost branch runs and restores scrolling and notifications.
                clearSearchButton.setVisibility(GONE);
                searchEdit.getText().clear();
                requestFocus();
                hideKeyboard();
            }
        });

        // Every next-focus direction points back to the cell, so arrow-key navigation from it
        // stays on it. Focusability in touch mode lets requestFocus() succeed on touch devices.
        setFocusable(true);
        setNextFocusDownId(getId());
        setNextFocusUpId(getId());
        setNextFocusLeftId(getId());
        setNextFocusRightId(getId());
        setFocusableInTouchMode(true);
        // The cell takes focus first, so the edit field does not start focused with the timers
        // stopped.
        requestFocus();
    }

    private void searchPodcasts(String searchString) {
        // A query that StringUtils.isEmpty reports as empty sends no broadcast at all.
        if (!StringUtils.isEmpty(searchString)) {
            Intent intent = new Intent();
            intent.setAction("com.mirabex.WSOXFM.menuItemClicked");
            intent.putExtra("com.mirabex.WSOXFM.USE_NAME", true);
            intent.putExtra("nxt_scrn_title", nextScreeTitle);
            intent.putExtra("nxt_scrn_url", nextScreenUrl);
            intent.putExtra("com.mirabex.WSOXFM.menuItemExtras", MenuActions.PODCAST_MENU_NAME);
            intent.putExtra("com.mirabex.WSOXFM.EXTRA_SEARCH_TEXT", searchString);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the edit field's window token; it is also called from the
        // focus-loss, search and cancel paths.
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();
        // Only the text and keyboard are reset here; the next-screen url and title and the focus
        // state are kept.
        searchEdit.setText("");
        hideKeyboard();
    }

}
