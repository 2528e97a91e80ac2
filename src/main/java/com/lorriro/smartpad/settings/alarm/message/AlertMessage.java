/*
 * Mutable holder for an alert's title and text; both start null until set, and the shown
 * generators set only the text.
 */
package com.lorriro.smartpad.settings.alarm.message;

public class AlertMessage {

    String mMessageText;
    String mTitle;

    public String getMessageText() {
        return mMessageText;
    }

    public void setMessageText(String messageText) {
        mMessageText = messageText;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
