/*
 * Custom action-bar layout that connects two child views to callbacks on its hosting Context: a
 * text view that triggers a mode change, and a spinner whose selections are passed on by position.
 * After XML inflation it looks up both children and binds the mode text. The spinner only becomes
 * active once setSpinnerAdapter supplies an adapter and registers this view as its selection
 * listener. The Context must implement OnChangeModeActionListener; implementing
 * OnChangeActionBarSpinnerListener is optional.
 */
package com.lorriro.smartpad.ui;

import android.app.ActionBar;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorriro.smartpad.LocalPoolNavigationListAdapter;
import com.lorriro.smartpad.R;

public class SmartPadActionBar extends LinearLayout implements AdapterView.OnItemSelectedListener {

    private TextView mChangeText;

    private Spinner mSpinner;

    private OnChangeActionBarSpinnerListener mOnChangeActionBarSpinnerListener;

    private OnChangeModeActionListener mOnChangeModeActionListener;

    private BaseAdapter mSpinnerAdapter;

    public SmartPadActionBar(Context context) {
        super(context, null);
    }

    public SmartPadActionBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public SmartPadActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only once inflation has finished, so the lookups and the listener
        // binding wait until this point.
        initView();
    }

    private void initView() {
        mChangeText = (TextView) findViewById(R.id.action_bar_change_text);
        mSpinner = (Spinner) findViewById(R.id.action_bar_spinner);
        initActions();
    }

    private void initActions() {
        // Spinner callbacks are optional: if the Context does not implement the interface, the
        // field stays null and onItemSelected drops selections.
        if (getContext() instanceof OnChangeActionBarSpinnerListener) {
            mOnChangeActionBarSpinnerListener = (OnChangeActionBarSpinnerListener) getContext();
        }

        // This cast is unchecked, so a Context that does not implement OnChangeModeActionListener
        // throws ClassCastException here, during inflation.
        mOnChangeModeActionListener = (OnChangeModeActionListener) getContext();

        // The listener returns a string resource id, which goes to setText(int) rather than being
        // used as literal text.
        mChangeText.setText(mOnChangeModeActionListener.getChangeModeActionResources());
        mChangeText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                mOnChangeModeActionListener.onChangeModeActionListener();
            }
        });
    }

    public void setActionBar(ActionBar actionBar) {
        actionBar.setIcon(android.R.color.transparent);
        // setDisplayOptions replaces every option, so the title is not shown; the transparent icon
        // leaves the home slot visually empty while the custom view is shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    public int getNavigationItemCount() {
        // Returns 0 until an adapter has been set.
        return mSpinnerAdapter == null ? 0 : mSpinnerAdapter.getCount();
    }

    public void setSelectedNavigationItem(int position) {
        mSpinner.setSelection(position);
    }

    public void setSpinnerVisible(int visibility) {
        mSpinner.setVisibility(visibility);
    }

    public void setSpinnerAdapter(LocalPoolNavigationListAdapter spinnerAdapter) {
        this.mSpinnerAdapter = spinnerAdapter;
        mSpinner.setAdapter(mSpinnerAdapter);
        // The listener is registered only here, so no selection reaches the Context before an
        // adapter exists.
        mSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View
            view, int i, long id) {
        if (mOnChangeActionBarSpinnerListener != null) {
            mOnChangeActionBarSpinnerListener.onChangeActionBarSpinner(i);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    public void setChoiceVisible(int visibility) {
        mChangeText.setVisibility(visibility);
    }

    public interface OnChangeModeActionListener {
        void onChangeModeActionListener();

        int getChangeModeActionResources();
    }

    public interface OnChangeActionBarSpinnerListener {
        void onChangeActionBarSpinner(int position);
    }

}
