package com.lorriro.smartpad.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.lorriro.smartpad.R;

/**
 * Shows the undo bar view (a message text undobar_message and a button undobar_button) for a few
 * seconds. The button hands the token back to the listener and hides the bar.
 */
public class UndoBarController {

    private static final String KEY_UNDO_MESSAGE = "undo_message";
    private static final String KEY_UNDO_TOKEN = "undo_token";
    private static final long HIDE_DELAY_MS = 5000;

    private final View mBarView;
    private final TextView mMessageView;
    private final ViewPropertyAnimator mBarAnimator;
    private final UndoListener mUndoListener;

    private CharSequence mUndoMessage;
    private Parcelable mUndoToken;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideUndoBar(false);
        }
    };

    public interface UndoListener {
        void onUndo(Parcelable token);
    }

    public UndoBarController(View undoBarView, UndoListener undoListener) {
        mBarView = undoBarView;
        mBarAnimator = mBarView.animate();
        mUndoListener = undoListener;

        mMessageView = (TextView) mBarView.findViewById(R.id.undobar_message);
        mBarView.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The token is taken before hiding, because hiding forgets it.
                final Parcelable token = mUndoToken;
                hideUndoBar(false);
                mUndoListener.onUndo(token);
            }
        });

        hideUndoBar(true);
    }

    /**
     * Shows message and keeps token for the undo button. immediate skips the fade in.
     */
    public void showUndoBar(boolean immediate, CharSequence message, Parcelable undoToken) {
        // A running fade out must not hide the new bar when it is cancelled.
        mBarAnimator.setListener(null);
        mBarAnimator.cancel();

        mUndoMessage = message;
        mUndoToken = undoToken;
        mMessageView.setText(mUndoMessage);

        mBarView.removeCallbacks(mHideRunnable);
        mBarView.postDelayed(mHideRunnable, HIDE_DELAY_MS);

        mBarView.setVisibility(View.VISIBLE);
        if (immediate) {
            mBarView.setAlpha(1);
        } else {
            mBarAnimator.alpha(1).setDuration(getAnimationDuration());
        }
    }

    private void hideUndoBar(boolean immediate) {
        mBarView.removeCallbacks(mHideRunnable);
        mBarAnimator.setListener(null);
        mBarAnimator.cancel();

        if (immediate) {
            mBarView.setVisibility(View.GONE);
            mBarView.setAlpha(0);
            mUndoMessage = null;
            mUndoToken = null;
        } else {
            mBarAnimator.alpha(0).setDuration(getAnimationDuration()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mBarAnimator.setListener(null);
                    mBarView.setVisibility(View.GONE);
                    mUndoMessage = null;
                    mUndoToken = null;
                }
            });
        }
    }

    private long getAnimationDuration() {
        return mBarView.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putCharSequence(KEY_UNDO_MESSAGE, mUndoMessage);
        outState.putParcelable(KEY_UNDO_TOKEN, mUndoToken);
    }

    /**
     * Shows the bar again when one was pending. savedInstanceState is null on first creation.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mUndoMessage = savedInstanceState.getCharSequence(KEY_UNDO_MESSAGE);
            mUndoToken = savedInstanceState.getParcelable(KEY_UNDO_TOKEN);

            if (mUndoToken != null || mUndoMessage != null) {
                showUndoBar(true, mUndoMessage, mUndoToken);
            }
        }
    }
}
