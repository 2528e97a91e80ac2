/*
 * Edits and persists the music-mode setup of a SmartLite: up to five numbered color slots, a
 * transition mode and a transition period, all kept in one MusicSettings object. The settings are
 * read from the LiteControl as JSON when the view is built and written back when the view is
 * destroyed. Tapping a slot button adds or removes that slot. Each enabled slot gets a row with a
 * color picker and a brightness bar, and any change there re-tints the slot buttons and resends
 * the full color array. The transition buttons and the period bar send the mode and period
 * together through setTransition.
 */
package com.lorriro.smartpad.fragments.control.lite;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.ui.ColorPickerLinearView;
import com.lorriro.smartpad.ui.ColorPickerView;
import com.lorriro.smartpad.utils.LockableScrollView;
import com.lorriro.smartpad.utils.Sequence;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SmartLiteMusicControlFragment extends SmartDeviceFragment<SmartLite> implements ColorPickerLinearView.OnPickingLocker {

    /**
     * Initial progress of the transition seek bar; the shown period is progress*0.05 seconds.
     **/
    private static final int BEGIN_VALUE_OF_PROGRESS = 21;
    /**
     * Holds one row per enabled slot, kept in the same order as the sorted sequence list, so a
     * list position doubles as a child index.
     */
    private LinearLayout listView;
    private LockableScrollView scrollView;
    /**
     * Clickable slot containers; array position i stands for slot number i+1.
     */
    private View[] sequences;
    /**
     * Icons inside the slot containers; each icon's parent must be a RelativeLayout, because its
     * background is what shows the slot color.
     */
    private ImageView[] sequenceViews;
    /**
     * Indexed by transition mode (0 flash, 1 strobe, 2 fade, 3 smooth), matching the numbers the
     * transition click listener stores.
     */
    private TextView[] transitions;
    private SeekBar transitionSeek;
    private TextView periodProgress;
    MusicSettings musicSettings;
    LiteControl liteControl;

    {
        // Gives the field a default so it is never null before loadMusicSettings replaces it.
        musicSettings = new MusicSettings();
    }

    /**
     * The LiteControl is passed by reference rather than through the arguments Bundle, so it does
     * not survive recreation of the fragment by the system.
     */
    public static SmartLiteMusicControlFragment newInstance(LiteControl liteControl) {
        SmartLiteMusicControlFragment fragment = new SmartLiteMusicControlFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setLiteControl(liteControl);
        return fragment;
    }

    public void setLiteControl(LiteControl liteControl) {
        this.liteControl = liteControl;
    }

    private void loadMusicSettings() {
        String data = liteControl.getMusicSettingsJson();
        // With no stored JSON, the defaults apply: no slots, period 20 and mode 0.
        if (data == null) {
            musicSettings = new MusicSettings();
        } else {
            musicSettings = new Gson().fromJson(data, MusicSettings.class);
        }
    }

    private void saveMusicSettings() {
        String data = new Gson().toJson(musicSettings);
        liteControl.setMusicSettingsJson(data);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Skips saving when the view was never built because the control was missing, as in the
        // restore case handled in onCreateView.
        if (liteControl != null) {
            saveMusicSettings();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (liteControl == null) {
            // Restored by the system without newInstance; the host builds a new child when it
            // resumes.
            getFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }
        SmartLite device = getDevice();
        View v = inflater.inflate(R.layout.smart_lite_music_fragment, container, false);
        listView = (LinearLayout) v.findViewById(R.id.colors_list);
        scrollView = (LockableScrollView) v.findViewById(R.id.scroll_view);
        // Settings must be loaded before the rows, the buttons and the seek bar are built from
        // them below.
        loadMusicSettings();
        sequences = new View[5];
        sequences[0] = v.findViewById(R.id.sequence_color_1);
        sequences[1] = v.findViewById(R.id.sequence_color_2);
        sequences[2] = v.findViewById(R.id.sequence_color_3);
        sequences[3] = v.findViewById(R.id.sequence_color_4);
        sequences[4] = v.findViewById(R.id.sequence_color_5);
        sequenceViews = new ImageView[5];
        sequenceViews[0] = (ImageView) v.findViewById(R.id.sequence_color_view_1);
        sequenceViews[1] = (ImageView) v.findViewById(R.id.sequence_color_view_2);
        sequenceViews[2] = (ImageView) v.findViewById(R.id.sequence_color_view_3);
        sequenceViews[3] = (ImageView) v.findViewById(R.id.sequence_color_view_4);
        sequenceViews[4] = (ImageView) v.findViewById(R.id.sequence_color_view_5);
        transitions = new TextView[4];
        transitions[0] = (TextView) v.findViewById(R.id.transition_flash); //flash
        transitions[1] = (TextView) v.findViewById(R.id.transition_strobe);//strobo
        transitions[2] = (TextView) v.findViewById(R.id.transition_fade);  //fade
        transitions[3] = (TextView) v.findViewById(R.id.transition_smooth); //smooth
        transitionSeek = (SeekBar) v.findViewById(R.id.transition_seek);
        periodProgress = (TextView) v.findViewById(R.id.period_progress);
        // This is set before the listener is attached, so it only fixes the starting position and
        // label (21 gives 01.05) without sending anything.
        transitionSeek.setProgress(BEGIN_VALUE_OF_PROGRESS);
        setProgressText(BEGIN_VALUE_OF_PROGRESS);
        // Order matters: rows are built and buttons wired before setUpTransitionSeek attaches its
        // listener and sends the stored transition.
        buildSequencesContainer();
        setUpSequencesButtons();
        setUpTransitionButtons(v);
        setUpTransitionSeek();
        return v;
    }

    private void setUpTransitionSeek() {
        transitionSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..max maps to period 1..max+1, so the period never reaches zero; for
                // example, progress 19 stores period 20, which is labelled 01.00.
                musicSettings.setTransitionPeriod(progress + 1);
                setProgressText(musicSettings.getTransitionPeriod());
                liteControl.setTransition(musicSettings.getTransitionMode(), musicSettings.getTransitionPeriod());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Inverts the +1 mapping. If this differs from the current progress, the listener fires
        // and resends the transition; otherwise the label and transition are updated here.
        if (transitionSeek.getProgress() == musicSettings.getTransitionPeriod() - 1) {
            setProgressText(musicSettings.getTransitionPeriod());
            liteControl.setTransition(musicSettings.getTransitionMode(), musicSettings.getTransitionPeriod());
        }
        // With the defaults, progress is 21 from onCreateView and period 20 targets 19, so this
        // call fires the listener, which stores period 20 and sends mode 0 with period 20.
        transitionSeek.setProgress(musicSettings.getTransitionPeriod() - 1);
    }

    private void setProgressText(int progress) {
        // Each period unit is 0.05 s: 20 gives 1.0 and 7 gives 0.35.
        float period = (float) (progress * 0.05);
        DecimalFormat myFormatter = new DecimalFormat("##.##");
        // Two integer and two fraction digits are forced, so 1.0 prints as 01.00 and 0.35 as
        // 00.35.
        myFormatter.setMinimumIntegerDigits(2);
        myFormatter.setMinimumFractionDigits(2);
        String output = myFormatter.format(period);
        periodProgress.setText(getString(R.string._sec, output));
    }

    private void setUpSequencesButtons() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays -1 if the clicked view is not one of the slot containers, and then nothing
                // changes.
                int colorNumber = -1;
                for (int i = 0; i < sequences.length; i++) {
                    View pointer = sequences[i];
                    if (pointer == v) {
                        // Slot numbers are 1-based; Sequence indices and the sequenceViews offsets
                        // both rely on this.
                        colorNumber = i + 1;
                        break;
                    }
                }
                if (colorNumber != -1) {
                    changeSequenceState(colorNumber);
                }
            }
        };
        for (View v : sequences) {
            v.setOnClickListener(listener);
        }
    }

    private void setUpTransitionButtons(View root) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int number = 0;
                switch (v.getId()) {
                    // An unmatched id leaves number at 0, which selects flash.
                    case R.id.transition_fade:
                        number = 2;
                        break;
                    case R.id.transition_strobe:
                        number = 1;
                        break;
                    case R.id.transition_flash:
                        number = 0;
                        break;
                    case R.id.transition_smooth:
                        number = 3;
                }
                musicSettings.setTransitionMode(number);
                // All labels are reset first, so only the clicked one ends up bold.
                resetStateOfTransitions();
                if (v instanceof TextView)
                    ((TextView) v).setTypeface(Typeface.DEFAULT_BOLD);
                // The current period is always sent along with the new mode.
                liteControl.setTransition(musicSettings.getTransitionMode(), musicSettings.getTransitionPeriod());
            }
        };
        for (TextView view : transitions) {
            view.setOnClickListener(listener);
        }
        // Restores the bold label for the stored mode; a mode outside 0..3 leaves every label
        // plain.
        resetStateOfTransitions();
        switch (musicSettings.getTransitionMode()) {
            case 0:
                TextView tv = (TextView) root.findViewById(R.id.transition_flash);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            case 1:
                tv = (TextView) root.findViewById(R.id.transition_strobe);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            case 2:
                tv = (TextView) root.findViewById(R.id.transition_fade);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            case 3:
                tv = (TextView) root.findViewById(R.id.transition_smooth);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                break;


        }
    }

    private void resetStateOfTransitions() {
        for (TextView textView : transitions) {
            textView.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Toggles slot index (1..5): an enabled slot is removed and its button reset to white, while a
     * missing slot is added as a fresh Sequence.
     */
    private void changeSequenceState(int index) {
        boolean isOn = false;
        for (Sequence sequence : musicSettings.getSequenceList()) {
            if (sequence.getIndex() == index) {
                isOn = true;
                removeElement(sequence);
                updateSequenceButtonState(sequenceViews[index - 1], false, getResources().getColor(android.R.color.white));
                // Leaving the loop right after removeElement stops the for-each from continuing
                // over the list it just modified, which could throw
                // ConcurrentModificationException.
                break;
            }
        }
        if (!isOn) {
            Sequence seq = new Sequence(index);
            // addElement places the slot in sorted order, inserts its row and resends the colors.
            addElement(seq);
        }
    }

    /**
     * A non-null animation on the icon marks it as turned to the enabled position; fillAfter keeps
     * the icon at -135 degrees after the turn ends.
     */
    private void updateSequenceButtonState(final ImageView imageView, boolean isEnabled, final int color) {
        if (isEnabled) {
            if (imageView.getAnimation() == null) {
                RotateAnimation anim = new RotateAnimation(0f, -135f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(0);
                anim.setFillAfter(true);
                anim.setDuration(400);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((RelativeLayout) imageView.getParent()).setBackgroundColor(color);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // The color is applied only when the 400 ms turn ends, through the listener above.
                imageView.setAnimation(anim);
                imageView.startAnimation(anim);
            } else {
                // If the icon is already turned, the new color is applied at once only when the
                // turn has finished; while the turn is still running, the color captured when it
                // started is the one applied at its end.
                if ((imageView.getAnimation() != null) && (imageView.getAnimation().hasEnded()))
                    ((RelativeLayout) imageView.getParent()).setBackgroundColor(color);
            }
        } else {
            // Turns the icon back only if it was turned; clearing the animation when the turn ends
            // lets the next enable rotate it again.
            if (imageView.getAnimation() != null) {
                RotateAnimation anim = new RotateAnimation(-135f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(0);
                anim.setFillAfter(true);
                anim.setDuration(400);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        imageView.setAnimation(null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                imageView.setAnimation(anim);
                imageView.startAnimation(anim);
            }
            ((RelativeLayout) imageView.getParent()).setBackgroundColor(color);
        }
    }

    /**
     * Re-tints every enabled slot button with its current color, then resends the whole color
     * array.
     */
    private void updateSequenceColor() {
        for (Sequence sequence : musicSettings.getSequenceList()) {
            // Slot index 1..5 maps to icon 0..4.
            updateSequenceButtonState(sequenceViews[sequence.getIndex() - 1], true, sequence.getColor());
        }
        updateDevice();
    }

    /**
     * Sends the colors in the list's sorted order; with no slots enabled, an empty array is sent.
     */
    public void updateDevice() {
        int[] array = new int[musicSettings.getSequenceList().size()];
        for (int i = 0; i < musicSettings.getSequenceList().size(); i++) {
            array[i] = musicSettings.getSequenceList().get(i).getColor();
        }
        liteControl.setSequences(array);
    }

    /**
     * isBuilding true means the sequence is already in the list, so it is neither added nor
     * re-sorted and only its row is inserted.
     */
    public void addElement(Sequence sequence, boolean isBuilding) {
        int position = -1;
        if (!isBuilding) {
            musicSettings.getSequenceList().add(sequence);
            Collections.sort(musicSettings.getSequenceList());
        }
        // The row goes at the slot's position in the list, which keeps rows aligned with list
        // order; a position left at -1 makes addView append.
        for (int i = 0; i < musicSettings.getSequenceList().size(); i++)
            if (musicSettings.getSequenceList().get(i).getIndex() == sequence.getIndex()) {
                position = i;
                break;
            }
        listView.addView(getView(sequence, null, listView), position);
        // This runs for every row, so building the container sends the colors once per stored
        // slot.
        updateDevice();
    }

    public void addElement(Sequence sequence) {
        addElement(sequence, false);
    }

    private void buildSequencesContainer() {
        // Clears any existing rows before re-adding one per stored slot in list order.
        listView.removeAllViews();
        for (Sequence sequence : musicSettings.getSequenceList()) {
            addElement(sequence, true);
        }
    }

    public void removeElement(Sequence sequence) {
        int position = -1;
        // There is no break, so the last match wins; the position is taken before removal and is
        // also the row's child index.
        for (int i = 0; i < musicSettings.getSequenceList().size(); i++) {
            if (musicSettings.getSequenceList().get(i).getIndex() == sequence.getIndex()) {
                position = i;
            }
        }
        // List.remove(Object) relies on Sequence equality, while the row removal below uses the
        // index found by slot number.
        musicSettings.getSequenceList().remove(sequence);
        Collections.sort(musicSettings.getSequenceList());
        listView.removeViewAt(position);
        updateDevice();
    }


    /**
     * Always called with a null view here, so each row is freshly inflated; the row's listeners
     * edit the Sequence object held in the list directly.
     */
    public View getView(Sequence sequence, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.smart_lite_music_list_item, viewGroup, false);
        }

        ColorPickerLinearView colorPickerLinearView = (ColorPickerLinearView) view.findViewById(R.id.color_picker);
        TextView sectionName = (TextView) view.findViewById(R.id.section_name);
        SeekBar brightnessSeek = (SeekBar) view.findViewById(R.id.brightness_seek);
        final Sequence item = sequence;
        view.setTag(item.getIndex());
        sectionName.setText(getString(R.string.color_placeholder, item.getIndex()));
        colorPickerLinearView.setOnColorChangeListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                item.setPickerColor(color);
                updateSequenceColor();
            }
        });
        // Lets the picker lock page scrolling through isLockedChange while it is being dragged.
        colorPickerLinearView.setLocker(this);
        colorPickerLinearView.setColor(item.getPickerColor());
        brightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                item.setBrightness(progress);
                updateSequenceColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // If the stored brightness differs from the bar's current progress, this call fires the
        // listener above, which re-tints the buttons and resends the colors.
        brightnessSeek.setProgress(item.getBrightness());
        return view;
    }

    @Override
    public void isLockedChange(boolean isLocked) {
        // Scrolling is off exactly while the picker is locked.
        scrollView.setEnableScrolling(!isLocked);
    }

    /**
     * Serialized with Gson to and from the JSON that LiteControl stores, so the field names form
     * the JSON keys.
     */
    private class MusicSettings {
        List<Sequence> sequenceList;
        int transitionPeriod;
        int transitionMode;

        {
            sequenceList = new ArrayList<>();
            // Period 20 is shown as 01.00 on the label, and mode 0 is flash.
            transitionPeriod = 20;
            transitionMode = 0;
        }

        public MusicSettings() {
        }

        public List<Sequence> getSequenceList() {
            return sequenceList;
        }

        public int getTransitionPeriod() {
            return transitionPeriod;
        }

        public void setTransitionPeriod(int transitionPeriod) {
            this.transitionPeriod = transitionPeriod;
        }

        public int getTransitionMode() {
            return transitionMode;
        }

        public void setTransitionMode(int transitionMode) {
            this.transitionMode = transitionMode;
        }
    }
}
