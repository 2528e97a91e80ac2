/*
 * List row for a device, with main and description text views beside the icon. Activating or
 * deactivating the text recolours both views together. selectDeviceIcon maps a device type to its
 * menu icon. The text setters look up their views by id on each call, so they need the inflated
 * layout.
 */
package com.lorriro.smartpad.wear.item;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.SmartDeviceType;

public abstract class DeviceItem extends FullColorImageListItem {
    public DeviceItem(Context context) {
        super(context);
    }

    public DeviceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void activeText() {
        activeMainText();
        activeDescription();
    }

    @Override
    public void deactivateText() {
        deactivateMainText();
        deactivateDescription();
    }

    /**
     * Only three types have icons; any other type throws RuntimeException, so a new device type
     * needs a case here before it can be shown.
     */
    protected int selectDeviceIcon(SmartDeviceType type) {
        int iconRes;
        switch (type) {
            case SMART_PLUG:
                iconRes = R.mipmap.ico_menu_plug;
                break;
            case SMART_CLIM:
                iconRes = R.mipmap.ico_menu_weatherstation;
                break;
            case SMART_LITE:
                iconRes = R.mipmap.ico_menu_bulb;
                break;
            default:
                throw new RuntimeException("Type not supported. Type:" + type);
        }
        return iconRes;
    }

    protected void activeDescription() {
        activeTextView(R.id.item_description);
    }

    protected void activeMainText() {
        activeTextView(R.id.item_main);
    }

    /**
     * Plain-text overload; the SpannableString overload below keeps styling by passing
     * BufferType.SPANNABLE.
     */
    public void setDescriptionText(String description) {
        final TextView description_view = (TextView) findViewById(R.id.item_description);
        description_view.setText(description);
    }

    public void setMainText(String name)
    {
        TextView main = (TextView)findViewById(R.id.item_main);
        main.setText(name);
    }

    protected void deactivateMainText() {
        deactivatTextView(R.id.item_main);
    }
    /**
     * Protected, unlike the String overload, so only subclasses can set a styled description.
     */
    protected void setDescriptionText(SpannableString description) {
        final TextView dc_view = (TextView) findViewById(R.id.item_description);
        dc_view.setText(description, TextView.BufferType.SPANNABLE);
    }

    protected void deactivateDescription() {
        deactivatTextView(R.id.item_description);
    }
}
