/*
 * Provides a custom search bar layout with a text field, a clear icon, an underline and a "no
 * results" label. onFinishInflate finds these children, wires their listeners and tints the text,
 * underline and clear icon with the theme accent color. Each text change reaches the registered
 * FeedSearchListener as the field's full current text, and a tap on the clear icon reaches it as
 * onSearchCleared. Until a listener is set, both events are dropped.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.decor.TextChangeListener;
import com.renrilor.south.florida.mobile.campuslife.common.decor.TextWatchers;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class FeedSearchableView extends RelativeLayout implements View.OnClickListener, TextChangeListener {

    public interface FeedSearchListener {

        void onQueryChanged(String query);

        void onSearchCleared();

    }

    private FeedSearchListener searchListener;
    private EditText inputView;
    private AppCompatImageView clearButton;
    private View underlineView;
    private TextView noResultsView;
    /**
     * Read once in onFinishInflate and used by all three apply methods.
     */
    private int accentColor;

    public FeedSearchableView(Context context) {
        super(context);
    }

    public FeedSearchableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedSearchableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void applyIconTint(){
        // SRC_ATOP paints the accent over the icon's opaque pixels only, keeping its shape; if the
        // drawable can't be loaded the icon stays as it was.
        Drawable drawable = AppCompatResources.getDrawable( getContext(), R.drawable.ic_clear);
        if (drawable != null) {
            drawable.setColorFilter( accentColor, PorterDuff.Mode.SRC_ATOP);
            this.clearButton.setImageDrawable(drawable);
        }
    }

    private void applyUnderlineColor(){
        this.underlineView.setBackgroundColor(accentColor);
    }
    private void applyTextColor(){
        this.inputView.setTextColor(accentColor);
    }

    /**
     * This fires onTextChanged with an empty string; the presenter schedules no search for it, so
     * the shown results stay.
     */
    public void clearText(){
        inputView.setText("");
    }

    @Override
    public void afterTextChanged(Editable editable) {
        TextWatchers.notifyAfterTextChanged(this, editable);
    }

    public void requestInputFocus(){
        inputView.requestFocus();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // The before-change callback is handed to TextWatchers.notifyTextChanged rather than to
        // the search listener.
        TextWatchers.notifyTextChanged(this, charSequence, i, i2, i3);
    }

    /**
     * Shows the search input and gives it the focus.
     */
    public void showSearch(){
        setVisibility(VISIBLE);
        requestInputFocus();
    }

    /**
     * Empties and hides the search input.
     */
    public void hideSearch(){
        clearText();
        hideNoResults();
        setVisibility(GONE);
    }

    public void showNoResults(){
        noResultsView.setVisibility(VISIBLE);
    }

    public void hideNoResults(){
        noResultsView.setVisibility(GONE);
    }

    public FeedSearchListener getListener(){
        return this.searchListener;
    }

    @Override
    public void onClick(View view) {
        // This view listens only to the clear icon, but the id check keeps other clicks from
        // clearing the search.
        if( view.getId() == R.id.clear_view) {
            if (searchListener != null)
                searchListener.onSearchCleared();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inputView = (EditText)findViewById(R.id.input_view);
        clearButton = (AppCompatImageView)findViewById(R.id.clear_view);
        underlineView = findViewById(R.id.underline_view);
        noResultsView = (TextView) findViewById(R.id.no_results_view);
        // Text changes come back to this view, which forwards them to the listener in
        // onTextChanged.
        inputView.addTextChangedListener(this);
        clearButton.setOnClickListener(this);
        clearButton.setContentDescription(getContext().getString(R.string.feed_accessibility_search_clear));
        accentColor = ThemeTint.accentColor(getContext());
        applyTextColor();
        applyUnderlineColor();
        applyIconTint();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (searchListener != null) {
            // The full current text is sent, not just the changed span, so the receiver always
            // gets the whole query.
            searchListener.onQueryChanged(s.toString());
        }
    }

    public void setSearchListener(FeedSearchListener searchListener) {
        this.searchListener = searchListener;
    }
}
