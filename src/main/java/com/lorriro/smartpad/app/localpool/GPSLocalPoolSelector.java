/*
 * Picks a local pool whenever the pool list changes, preferring the most recently used pool within
 * 50 metres of the last known location. If no pool is that close, or no location is known, the
 * most recently used pool overall is chosen. The chosen pool goes to the ILocalPoolSelectChange
 * callback given at construction, and nothing is selected when the list is empty.
 */
package com.lorriro.smartpad.app.localpool;

import android.location.Location;
import android.util.Log;
import android.util.Pair;

import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.services.location.LocationService;

import java.util.List;

import pl.zalbeno.utils.Check;

public class GPSLocalPoolSelector implements ILocalPoolsChange {
    private static final String TAG = GPSLocalPoolSelector.class.toString();
    /**
     * Distance threshold in metres, the unit Location.distanceBetween reports; a pool strictly
     * closer than this counts as being at the current position.
     */
    private static final float MIN_DISTANCE = 50;
    private ILocalPoolSelectChange mLocalPoolChange;

    public GPSLocalPoolSelector(ILocalPoolSelectChange poolSelectChange) {
        Check.Argument.isNotNull(poolSelectChange, "ILocalPoolChange");
        mLocalPoolChange = poolSelectChange;
    }

    @Override
    public void localPoolsHadChange() {
        checkLoocalPools();
    }

    private void checkLoocalPools() {
        // May be null when no location is known; convertLocation passes null through, which turns
        // off the distance test.
        Location loc = LocationService.getInstance().getLastKnownLocation();
        LocalPool locPool = geLocationInPosionAndLastUsed(convertLocation(loc));

        // Null only when the pool list is empty, because the search otherwise returns at least the
        // most recently used pool.
        if (locPool == null) {
            Log.i(TAG, "FIRST PULI");
            List<LocalPool> localPools = SmartPadApp.getInstance().getLocalPools();
            if (localPools.isEmpty()) {
                return;
            }
            locPool = localPools.get(0);
        }
        mLocalPoolChange.changeSelectedLocalPool(locPool);

    }

    private LocalPool geLocationInPosionAndLastUsed(Pair<Float, Float> loc) {
        LocalPool bestLocationLastUsed = null;
        LocalPool bestUsed = null;

        for (LocalPool lp : SmartPadApp.getInstance().getLocalPools()) {
            // Overall recency is tracked only until a nearby pool is found, since once one is
            // found the overall pick can no longer be returned.
            if (bestLocationLastUsed == null && betterLastUsed(bestUsed, lp)) {
                bestUsed = lp;
            }

            // Example: pool A (last used 100, 20 m away) and pool B (last used 200, 3 km away)
            // give A; if A were 80 m away, neither would be near and B would win on recency.
            if (loc != null && isPoolInLocation(lp, loc) && betterLastUsed(bestLocationLastUsed, lp))
                bestLocationLastUsed = lp;

        }
        return (bestLocationLastUsed == null) ? bestUsed : bestLocationLastUsed;
    }

    private boolean betterLastUsed(LocalPool olpPool, LocalPool newLpPool) {
        Check.Argument.isNotNull(newLpPool, "currPool");

        if (olpPool == null) {
            return true;
        }

        // The strict comparison keeps the earlier pool when timestamps are equal, so list order
        // breaks ties.
        return (olpPool.getLastUsed() < newLpPool.getLastUsed());
    }

    private boolean isPoolInLocation(LocalPool pool, Pair<Float, Float> conv) {
        boolean result = false;
        // Pools without a stored location never match the current position.
        if (pool.getLocation() != null) {
            float[] tmp = new float[1];
            // The float coordinates are widened back to double, and the distance in metres is
            // written into tmp[0].
            Location.distanceBetween(conv.first, conv.second, pool.getLocation().first, pool.getLocation().second, tmp);
            result = tmp[0] < MIN_DISTANCE;
        }
        return result;
    }

    private static Pair<Float, Float> convertLocation(Location loc) {
        // Narrows latitude and longitude to float; null stays null so the caller can skip location
        // matching.
        return (loc == null) ? null : new Pair<Float, Float>((float) loc.getLatitude(), (float) loc.getLongitude());
    }

}
