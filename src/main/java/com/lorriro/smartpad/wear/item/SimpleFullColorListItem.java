/*
 * Full-colour item with one text view. The text can be set but is never recoloured, and state
 * changes are ignored, so only the icon shows focus.
 */
package com.lorriro.smartpad.wear.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.wear.item.home.state.StateItem;

public class SimpleFullColorListItem extends FullColorImageListItem {
    public SimpleFullColorListItem(Context context) {
        super(context);
    }

    public SimpleFullColorListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleFullColorListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setMainText(String name) {
        // Looks up item_text on each call, so the layout must contain that id.
        TextView main = (TextView)findViewById(R.id.item_text);
        main.setText(name);
    }

    @Override
    public void activeText() {

    }

    @Override
    public void stateChanged(StateItem oldState, StateItem newState) {

    }

    @Override
    public void deactivateText() {

    }
}
