package com.lorriro.smartpad.fragments.localpool;

import android.app.Fragment;
import android.location.Location;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.localpool.LocalPool;
import com.lorriro.smartpad.services.location.LocationListener;
import com.lorriro.smartpad.services.location.LocationService;

import pl.zalbeno.utils.Check;

/**
 * Fragment represents section of local pool responsible to show and manipulate local pool possition.
 *
 * @see {@link LocalPool}
 */
public class LocalPoolPositionFragment extends Fragment {

    /**
     * Local pool.
     */
    private LocalPool mLocalPool;

    /**
     * Text showing local pool posistion.
     */
    private TextView mPostionText;

    /**
     * Possition helper used as comunication interface between service and LocalPool Fragment.
     */
    private final PostionHelper mPostionHelper = new PostionHelper();

    /**
     * Flag used to determin if possition scaner is enabled.
     */
    private boolean mListenerAdded = false;

    /**
     * Create new instance of local pool position fragment. {@link LocalPoolPositionFragment}
     *
     * @param localPool Local pool to represent.
     * @return New {@link LocalPoolPositionFragment} instance.
     */
    public static LocalPoolPositionFragment newInstance(LocalPool localPool) {
        // onResume takes the host's pool, which outlives a recreation and a reload of the pools.
        LocalPoolPositionFragment fragment = new LocalPoolPositionFragment();
        fragment.mLocalPool = localPool;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.local_pool_position_fragment, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mLocalPool = ((LocalPoolFragment) getParentFragment()).mLocalPool;
        Check.Argument.isNotNull(mLocalPool, "Local Pool");

        // Get possition text view
        mPostionText = (TextView) getView().findViewById(R.id.local_pool_position_fragment_position_text);
        // A long press restarts scanning, and startPositionScaning ignores the call if a scan is
        // already running.
        mPostionText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                startPositionScaning(getString(R.string.local_pool_position_fragment_looking_for_position));
                return true;
            }
        });

        // Set up object
        refreshPostionText(mLocalPool.getLocation());
    }

    /**
     * Refresh text representing postion in view.
     *
     * @param postion Position stored in following form 'latitude, longitude'. When parameter is null view will display
     *                information that position is not set.
     */
    private void refreshPostionText(Pair<Double, Double> postion) {

        // Check if localtion exits
        if (postion == null) {

            // update view
            mPostionText.setText(getString(R.string.local_pool_position_fragment_no_position_text));

        } else {
            //Inser postion into text
            mPostionText.setText(getString(R.string.local_pool_postion_fragment_gps_text, postion.first, postion.second));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop localization.
        synchronized (mPostionHelper) {
            if (mListenerAdded) {
                // Stop receiving updates while the fragment is paused.
                LocationService.getInstance().removeLocationListener(mPostionHelper);
                mListenerAdded = false;
            }
        }
    }

    /**
     * Start position scaning in {@link com.lorriro.smartpad.services.location.LocationService}.
     *
     * @param informationText Information text displayed after scaning begins.
     */
    public void startPositionScaning(String informationText) {
        // Start localization if necessary
        synchronized (mPostionHelper) {
            // The flag makes repeated calls no-ops, so the information message appears only when a
            // scan actually starts.
            if (!mListenerAdded) {
                // Inform user about starting location scaning.
                MessagePresenter.getInstance().showInformation(informationText);
                // Add listener.
                LocationService.getInstance().addLocationListener(mPostionHelper);
                mListenerAdded = true;
            }
        }
    }


    /**
     * Posistion scaner implementation.
     *
     * @see {@link com.lorriro.smartpad.services.location.LocationListener}
     */
    private class PostionHelper implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Here this is the PostionHelper, the same lock used by onPause and
            // startPositionScaning.
            synchronized (this) {
                // Update local pool local tion
                SmartPadApp.getInstance().changeLocalPool(mLocalPool, location);

                // Refresh text info.
                refreshPostionText(new Pair<Double, Double>(location.getLatitude(), location.getLongitude()));

                // Remove listener
                if (mListenerAdded) {
                    // The helper unregisters itself after the first fix, so each scan stores one
                    // position.
                    LocationService.getInstance().removeLocationListener(this);
                    mListenerAdded = false;
                }
            }
        }
    }
}
