/*
 * Keeps the app's named local pools, each a list of device-or-group items, tracks which one is
 * selected, and saves the whole set to SharedPreferences and restores it. Most item operations
 * (lookups, counts, adding, grouping, moving, removing) act on the selected pool's list and lock
 * that list while they run, while pool-level changes lock mLocalPools. A shared mDevices set holds
 * one SmartDevice instance per address, so a device added to several pools reuses one object. An
 * entry is pruned when the device no longer appears in any pool. Every path that removes or clears
 * pools re-adds a default pool located at the most recent last-known position when the list would
 * otherwise be empty. Selecting a pool, or renaming the selected one, reports it through a
 * listener that falls back to a no-op implementation.
 */
package com.lorriro.smartpad.app.localpool;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Pair;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.groups.SmartClimGroup;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.app.groups.SmartLiteGroup;
import com.lorriro.smartpad.app.groups.SmartPlugGroup;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.devices.smartsensor.SmartDoor;
import com.lorriro.smartpad.devices.smartsensor.SmartMotion;
import com.lorriro.smartpad.devices.smartwat.SmartWat;
import com.lorriro.smartpad.library.R;
import com.lorriro.smartpad.utils.DeviceFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Check;

public class LocalPoolManager {

    /**
     * Callback fired by selectLocalPool (and so by clear), by removeSelectLocalPool, and by
     * changeLocalPool(LocalPool, String) when the renamed pool is the selected one.
     */
    public static interface OnLocalPoolSelectedChangeListner {
        void onLocalPoolSelectChange(LocalPool localPool);
    }

    /**
     * No-op listener used in place of null, so notification sites can call the listener without a
     * null check.
     */
    private class EmptyLocalPoolSelectedChangeListner implements OnLocalPoolSelectedChangeListner {
        @Override
        public void onLocalPoolSelectChange(LocalPool localPool) {
            // intentionally empty
        }
    }

    private static final String TAG = LocalPoolManager.class.getName();

    /**
     * Markers written under each item's TYPE key by saveLocalPool and matched by restoreSettings;
     * any other stored value makes restoreSettings throw.
     */
    private static final String ITEM_TYPE_DEVICE = "DEVICE";
    private static final String ITEM_TYPE_GROUP = "GROUP";

    /**
     * Shared sentinel instance; it also serves as the monitor guarding listener replacement.
     */
    private final OnLocalPoolSelectedChangeListner mEmptyLocalSelectedChangeLister = new EmptyLocalPoolSelectedChangeListner();
    private OnLocalPoolSelectedChangeListner mLocalSelectedChangeLister = mEmptyLocalSelectedChangeLister;
    /**
     * Ordered pool list; its order gives the POOL_<i>_ index used when saving and restoring. Used
     * as the lock for pool-level changes.
     */
    private final List<LocalPool> mLocalPools = new ArrayList<LocalPool>();
    /**
     * Currently selected pool, whose list every method going through getSelectedLocalPoolDevices
     * reads. Set to null only inside clear(), which selects a new pool before returning.
     */
    private LocalPool mSelectedPool;
    /**
     * One instance per device across all pools; addDevice and restoreSettings look here by address
     * before creating a device, and removeDeviceIfUnused drops entries that no pool contains.
     */
    private final Set<SmartDevice> mDevices;
    private Context mContext;

    /**
     * Starts with one default pool, stamped with the latest known location, and selects it, so
     * mSelectedPool is non-null once construction ends. The listener is still the no-op one here,
     * so this first selection is not reported.
     */
    public LocalPoolManager(Context context)
    {
        mContext = context;
        mDevices = new HashSet<SmartDevice>();
        addDefaultLocalPool();
        selectLocalPool(mLocalPools.get(0));
    }

    /**
     * Passing null restores the no-op listener instead of storing null.
     */
    public void setLocalPoolSelectedChangeListner(OnLocalPoolSelectedChangeListner localPoolSelectedChangeLister)
    {
        synchronized (mEmptyLocalSelectedChangeLister)
        {
            this.mLocalSelectedChangeLister = localPoolSelectedChangeLister != null ? localPoolSelectedChangeLister : mEmptyLocalSelectedChangeLister;
        }
    }

    /**
     * Appends a pool named from the default-name resource and gives it the newest last-known
     * location, or null when no provider has a fix. The new pool is read back as the last list
     * element, since addLocalPool(String) appends.
     */
    private void addDefaultLocalPool() {
        String deafultName = Application.getInstance().getString(R.string.deafult_local_pool_name);
        addLocalPool(deafultName);
        LocalPool lp = mLocalPools.get(mLocalPools.size()-1);
        lp.setLocation(getLasNowLocation());
     }

    /**
     * Asks every location provider for its last fix and keeps the most recent by fix time. For
     * fixes at times 1000 and 5000 from two providers, the 5000 one wins whatever the provider
     * order. Returns a (latitude, longitude) pair, or null when no provider has a last-known
     * location.
     */
    private Pair<Double,Double> getLasNowLocation() {
        LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> matchingProviders = locationManager.getAllProviders();

        long lastTime = -1;
        Location choiceLocation = null;

        for (String provider : matchingProviders) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }

            if (choiceLocation == null || l.getTime() > lastTime) {
                lastTime = l.getTime();
                choiceLocation = new Location(l);
            }
        }
        return choiceLocation!=null ? new Pair<Double, Double>(choiceLocation.getLatitude(), choiceLocation.getLongitude()) : null;
    }


    /**
     * Always appends a new pool, even when another pool already has the same name.
     */
    public void addLocalPool(String nameOfPool)
    {
        synchronized (mLocalPools)
        {
            mLocalPools.add(new LocalPool(nameOfPool));

        }
    }

    /**
     * Ignores a pool the list already contains by equals, so adding it twice keeps one entry.
     * Throws on null.
     */
    public void addLocalPool(LocalPool localPool)
    {
        Check.Argument.isNotNull(localPool, "Local Pool");
        synchronized (mLocalPools)
        {
            if(!mLocalPools.contains(localPool))
                mLocalPools.add(localPool);
        }
    }

    /**
     * Does not add the pool to mLocalPools, so callers pass a pool that is already listed.
     * Selecting sets its last-used time to now, which saveLocalPool stores, then notifies the
     * listener.
     */
    public LocalPool selectLocalPool(LocalPool localPool)
    {
        Check.Argument.isNotNull(localPool, "Selected Local Pool");
        mSelectedPool = localPool;
        mSelectedPool.setLastUsed(System.currentTimeMillis());
        mLocalSelectedChangeLister.onLocalPoolSelectChange(localPool);
        return localPool;
    }

    /**
     * Removing the last pool recreates a default one so the list stays non-empty. mSelectedPool is
     * not reassigned here; the listener receives the value the field still holds.
     */
    public void  removeSelectLocalPool() {
        synchronized (mLocalPools) {
            mLocalPools.remove(mSelectedPool);
            if(mLocalPools.size()==0) addDefaultLocalPool();
        }
        mLocalSelectedChangeLister.onLocalPoolSelectChange(mSelectedPool);
    }

    /**
     * Looks the pool up by position outside the lock, then removes it through the overload below;
     * an out-of-range index throws from List.get.
     */
    public LocalPool removeLocalPool(int which) {
        return removeLocalPool(mLocalPools.get(which));
    }

    /**
     * After removal, devices that now appear in no pool are dropped from mDevices. mSelectedPool
     * is left unchanged, even when it is the pool removed.
     */
    public LocalPool removeLocalPool(LocalPool localPool) {
        synchronized (mLocalPools) {
            mLocalPools.remove(localPool);
            if(mLocalPools.size()==0) addDefaultLocalPool();
            removeUnusedDevices();
        }
        return localPool;
    }

    public LocalPool getSelecteLocalPool() {
        return mSelectedPool;
    }

    /**
     * Returns the live list, not a copy; changes made through it bypass the lock on mLocalPools.
     */
    public List<LocalPool> getLocalPools() {
        return mLocalPools;
    }

    /**
     * Returns the selected pool's own list object; the item methods below lock this object while
     * they read or change it.
     */
    public List<SmartDeviceOrGroup<?>> getSelectedLocalPoolDevices()
    {
        return mSelectedPool.getDevicesList();
    }

    /**
     * poolId is a position in mLocalPools, not an id stored in the pool.
     */
    public List<SmartDeviceOrGroup<?>> getLocalPoolDevices(int poolId) {
        synchronized (mLocalPools) {
            return mLocalPools.get(poolId).getDevicesList();
        }
    }

    /**
     * Empties each pool, then the pool list and the device registry, and rebuilds the starting
     * state: one default pool, selected. Unlike construction, whatever listener is set at that
     * point is notified of the new selection.
     */
    public void clear() {
        synchronized (mLocalPools) {
            for(LocalPool pool: mLocalPools)
            {
                pool.clear();
            }
            mSelectedPool = null;
            mLocalPools.clear();
            mDevices.clear();
            addDefaultLocalPool();
            selectLocalPool(mLocalPools.get(0));
        }
    }

    /**
     * Collects devices in the selected pool whose state is 1 or 3, looking inside groups too. A
     * group of three lights where one is in state 3 contributes just that one light.
     */
    public List<SmartDevice> getConnectingDevices()
    {
        List<SmartDeviceOrGroup<?>> source = getSelectedLocalPoolDevices();
        synchronized (source)
        {
            List<SmartDevice> result = new ArrayList<SmartDevice>();
            for (SmartDeviceOrGroup<?> item : source)
            {
                if(item.getDevice() != null && iPendingConnection(item.getDevice().getState()))
                {
                    result.add(item.getDevice());
                }else if(item.getGroup() != null && item.getGroup().getDevices() != null)
                {
                    for (SmartDevice device: item.getGroup().getDevices())
                    {
                        if(iPendingConnection(device.getState()))
                            result.add(device);
                    }
                }
            }
            return result;
        }
    }

    // States 1 and 3 are the transitional connection states.
    private boolean iPendingConnection(int deviceState) {
        return deviceState == 1 || deviceState == 3;
    }

    /**
     * Searches the selected pool by address, including devices inside groups: an item with no
     * device is treated as a group and its members are checked. Returns null when nothing matches.
     */
    public SmartDevice getDevice(String address)
    {
        List<SmartDeviceOrGroup<?>> source = getSelectedLocalPoolDevices();
        synchronized (source)
        {
            for (SmartDeviceOrGroup<?> item : source)
            {
                if(item.getDevice() != null && item.getDevice().getAddress().equals(address))
                {
                    return item.getDevice();
                }else if(item.getDevice() == null)
                {
                    for (SmartDevice device: item.getGroup().getDevices())
                    {
                        if(device.getAddress().equals(address))
                            return device;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Matches only top-level group items of the selected pool by id; returns null when none
     * matches.
     */
    public SmartDeviceGroup < ? > getGroup(String groupId)
    {
        List<SmartDeviceOrGroup<?>> source = getSelectedLocalPoolDevices();
        synchronized (source)
        {
            for (SmartDeviceOrGroup<?> item : source)
            {
                if(item.getGroup() != null && item.getGroup().getId().equals(groupId))
                {
                    return item.getGroup();
                }
            }
            return null;
        }
    }

    public int getItemCount()
    {
        List<SmartDeviceOrGroup<?>> source = getSelectedLocalPoolDevices();
        synchronized (source)
        {
            return source.size();
        }
    }

    /**
     * Counts top-level items that hold a group.
     */
    public int getGroupCount()
    {
        List<SmartDeviceOrGroup<?>> source = getSelectedLocalPoolDevices();
        synchronized (source)
        {
            int result = 0;
            for (int i=0; i < source.size(); i++)
            {
                if(source.get(i).getGroup() != null)
                {
                    ++result;
                }
            }
            return result;
        }
    }


    /**
     * Standalone device items are all items minus group items: five items of which two are groups
     * give three. Both helpers lock the same list again, which Java's reentrant monitors allow.
     */
    public int getDeviceCount()
    {
        List<SmartDeviceOrGroup<?>> source = getSelectedLocalPoolDevices();
        synchronized (source)
        {
            return getItemCount() - getGroupCount();
        }
    }

    /**
     * location is an index into the selected pool's item list.
     */
    public SmartDeviceOrGroup<?> getItem(int location)
    {
        List<SmartDeviceOrGroup<?>> source = getSelectedLocalPoolDevices();
        synchronized (source)
        {
            return source.get(location);
        }
    }

    /**
     * Returns a copy taken under the list lock, so later changes to the pool do not show in it.
     */
    public List<SmartDeviceOrGroup< ? >> getItems()
    {
        List<SmartDeviceOrGroup<?>> source = getSelectedLocalPoolDevices();
        synchronized (source)
        {
            return new ArrayList<SmartDeviceOrGroup<?>>(source);
        }
    }

    /**
     * Turns a standalone device item into a group holding that device, at the same position in the
     * selected pool's list. Throws IllegalArgumentException when the device is not a top-level
     * item there. Throws UnsupportedOperationException for any type but SMART_LITE, the only one
     * createGroupItem supports.
     */
    public <T extends SmartDevice> SmartDeviceGroup < T > createGroup(String groupName, T device)
    {
        Check.Argument.isNotNull(groupName, "name");
        Check.Argument.isNotNull(device, "device");

        List<SmartDeviceOrGroup<?>> source = getSelectedLocalPoolDevices();
        synchronized (source)
        {
            int deviceIndex = assertGetDeviceIndex(device);

            SmartDeviceOrGroup<T> groupItem = createGroupItem(groupName, device);
            source.set(deviceIndex, groupItem);
            SmartDeviceGroup<T> group = groupItem.getGroup();
            return group;
        }
    }

    /**
     * Returns the existing instance when the selected pool already lists a top-level device with
     * this address; devices inside groups are not checked. Otherwise it reuses the shared instance
     * for the address, or makes a new one with DeviceFactory, and appends it as a device item.
     */
    public SmartDevice addDevice(BluetoothDevice btDevice, SmartDeviceType type)
    {
        SmartDevice smartDevice = null;
        List<SmartDeviceOrGroup<?>> source = getSelectedLocalPoolDevices();
        synchronized (source)
        {
            // Check if we have this device in the selected pool.
            for (SmartDeviceOrGroup<?> device : source)
            {
                if(device.getDevice() != null && device.getDevice().getAddress().equals(btDevice.getAddress()))
                {
                    // We have it, return that device.
                    return device.getDevice();
                }
            }

            // If we have that device use that, if no create new device instances and add it to our device list.
            for (SmartDevice device : mDevices)
            {
                if(device.getAddress().equals(btDevice.getAddress()))
                {
                    smartDevice = device;
                    break;
                }
            }
            if(smartDevice == null)
                smartDevice = DeviceFactory.createDevice(mContext, btDevice.getAddress(), type);

            // createGenericDeviceItem throws for a device class it does not know, before anything
            // is added to the pool or to mDevices.
            SmartDeviceOrGroup<?> deviceItem = createGenericDeviceItem(smartDevice);
            source.add(deviceItem);
            // Registers the instance so other pools and later calls reuse it for this address.
            mDevices.add(smartDevice);
            return smartDevice;
        }
    }

    /**
     * Moves a standalone device of the selected pool into a group that is also a top-level item
     * there. Both lookups run before any change, so an unknown group or device throws
     * IllegalArgumentException and leaves the list untouched.
     */
    public <T extends SmartDevice> void addToGroup(SmartDeviceGroup<T> group, T device)
    {
		Check.Argument.isNotNull(group, "group");
        Check.Argument.isNotNull(device, "device");

        List<SmartDeviceOrGroup<?>> source = getSelectedLocalPoolDevices();
        synchronized (source)
        {
            assertGetGroupIndex(group);
            int deviceIndex = assertGetDeviceIndex(device);

            // The device's own item goes away; from then on it shows only as a member of the
            // group.
            source.remove(deviceIndex);
			group.addDevice(device);
        }
    }

    /**
     * Removes only the first top-level item for this device in the selected pool; members of
     * groups are not searched. The device stays in mDevices while any pool still contains it.
     */
    public SmartDeviceOrGroup<?> removeDevice(SmartDevice device)
    {
        List<SmartDeviceOrGroup<?>> selectedPool = mSelectedPool.getDevicesList();
        SmartDeviceOrGroup<?> removedItem = removeDeviceFromList(device, selectedPool);
        if(removedItem != null)
        {
            removeDeviceIfUnused(removedItem.getDevice());
        }
        return removedItem;
    }

    /**
     * Removes the device's first top-level item from every pool, so it may leave several lists.
     * Returns the item removed from the last pool that had one, or null when no pool had it.
     */
    public SmartDeviceOrGroup<?> removeDeviceGlobal(SmartDevice device) {
        SmartDeviceOrGroup<?> removedItem = null;
        for (LocalPool localPool : mLocalPools) {
            SmartDeviceOrGroup<?> removedFromPool = removeDeviceFromList(device, localPool.getDevicesList());
            if (removedFromPool != null) {
                removedItem = removedFromPool;
            }
        }
        if(removedItem != null)
        {
            removeDeviceIfUnused(removedItem.getDevice());
        }
        return removedItem;
    }

    /**
     * Items whose getDevice returns null never match, because the test is device.equals on that
     * null.
     */
    private SmartDeviceOrGroup<?> removeDeviceFromList(SmartDevice device, List<SmartDeviceOrGroup<?>> selectedPool) {
        SmartDeviceOrGroup<?> removedItem = null;
        synchronized (selectedPool) {
            for (int i = 0; i < selectedPool.size(); ++i) {
                if (device.equals(selectedPool.get(i).getDevice())) {
                    removedItem = selectedPool.remove(i);
                    break;
                }
            }
        }
        return removedItem;
    }

    /**
     * Removing a group item puts its members back as standalone items at the group's position, in
     * their original order. Inserting from the last member backwards at the same index does this:
     * members A, B, C of a group at index 2 go in as C, then B before it, then A, ending as A, B,
     * C at indices 2 to 4.
     */
    public SmartDeviceOrGroup<?> removeItem(LocalPool localPool, int removedIndex)
    {
        List<SmartDeviceOrGroup<?>> source = localPool.getDevicesList();
        synchronized (source)
        {
            SmartDeviceOrGroup<?> removedItem = source.remove(removedIndex);
            if(removedItem.getGroup() != null)
            {
                // Put the group's devices back in the group's place.
                List<?> devices = removedItem.getGroup().getDevices();
                for (int i=devices.size()-1; i>=0; i--)
                {
                    source.add(removedIndex, createGenericDeviceItem((SmartDevice) devices.get(i)));
                }
            }

            // A device is disconnected here only when it was removed from the selected pool; one
            // removed from another pool keeps its connection.
            if(mSelectedPool.equals(localPool) && removedItem.getDevice() !=  null)
                removedItem.getDevice().disconnect();

            // Group members stay in the pool as standalone items, so only a removed single device
            // may leave mDevices.
            if(removedItem.getDevice() != null)
                removeDeviceIfUnused(removedItem.getDevice());

            return removedItem;
        }
    }

    /**
     * Works on the selected pool and disconnects a removed device; for a removed group nothing is
     * disconnected.
     */
    public SmartDeviceOrGroup<?> removeItem(int removedIndex)
    {
        SmartDeviceOrGroup<?> removedItem = removeItem(getSelecteLocalPool(), removedIndex);
        if(removedItem.getDevice() != null)
            removedItem.getDevice().disconnect();
        return removedItem;
    }

    /**
     * Rewrites the preferences from scratch: the editor is cleared first, so keys of pools or
     * items that no longer exist do not linger. The selected pool's position is looked up in
     * SmartPadApp's pool list and written only when found. Pools are stored under POOL_<i>_
     * prefixes in list order, and commit writes everything at once, synchronously.
     */
    public void saveSettings(SharedPreferences preferences)
    {
        SharedPreferences.Editor editor = preferences.edit().clear();

        int localPoolsCount = getLocalPoolsSize();
        if(getSelecteLocalPool() != null) {
            int selectedLocalPoolIndex =  SmartPadApp.getInstance().getLocalPools().indexOf(getSelecteLocalPool());
            if (selectedLocalPoolIndex != -1) editor.putInt("LAST_SELECTED_POOL_ID", selectedLocalPoolIndex);
        }
        // POOL_NR tells restoreSettings how many POOL_<i>_ prefixes to read.
        editor.putInt("POOL_NR", localPoolsCount);

        for (int i = 0; i < localPoolsCount; i++) {
            LocalPool localPool = getLocalPools().get(i);
            String localPoolPrefix = String.format("POOL_%s_", i);
            saveLocalPool(editor, localPool, localPoolPrefix);
        }

        editor.commit();
    }

    /**
     * Moves the pool at fromPosition so it ends at toPosition. After the removal, each slot from
     * toPosition on takes the carried pool and hands back the one it held, and the last one is
     * appended. For [A, B, C, D] moving 0 to 2: removal gives [B, C, D], slot 2 takes A and
     * returns D, then D is appended, giving [B, C, A, D]. A toPosition at or past the shortened
     * size appends the pool at the end.
     */
    public void moveLocalPool(int fromPosition, int toPosition) {
        synchronized (mLocalPools)
        {
            LocalPool fromObject = mLocalPools.remove(fromPosition);

            for (int i = toPosition; i < mLocalPools.size(); i++)
            {
                fromObject = mLocalPools.set(i, fromObject);
            }
            mLocalPools.add(fromObject);
        }
    }

    /**
     * Same carry-forward reordering as moveLocalPool, applied to one pool's item list under that
     * list's lock.
     */
    public void move(LocalPool localPool, int fromPosition, int toPosition)
    {
        List<SmartDeviceOrGroup<?>> source = localPool.getDevicesList();
        synchronized (source)
        {
            SmartDeviceOrGroup<?> fromObject = source.remove(fromPosition);

            for (int i = toPosition; i < source.size(); i++)
            {
                fromObject = source.set(i, fromObject);
            }
            source.add(fromObject);
        }
    }

    public void move(int fromPosition, int toPosition)
    {
        move(getSelecteLocalPool(), fromPosition, toPosition);
    }

    /**
     * Iterates a copy because removeDeviceIfUnused removes from mDevices while the loop runs.
     */
    private void removeUnusedDevices()
    {
        Set<SmartDevice> copy = new HashSet<SmartDevice>(mDevices);
        for(SmartDevice device:copy)
            removeDeviceIfUnused(device);
    }

    /**
     * Presence is decided by LocalPool.containsDevice, checked across every pool in mLocalPools.
     */
    private void removeDeviceIfUnused(SmartDevice device)
    {
        Check.Argument.isNotNull(device, "device");

        boolean presetntInPool = false;
        for (LocalPool localPool : mLocalPools) {
            if (localPool.containsDevice(device)) {
                presetntInPool = true;
                break;
            }
        }

        if(!presetntInPool){
            mDevices.remove(device);
        }
    }

    /**
     * Writes one pool under its prefix. The location is written only when set, as floats, so
     * restored coordinates carry float precision. Each item gets ITEM_<j>_TYPE; a group also gets
     * its id, name and member count, and each member is saved under ITEM_<j>_DEVICE_<k>_.
     */
    private void saveLocalPool(SharedPreferences.Editor editor, LocalPool localPool, String localPoolPrefix) {
        editor.putString(String.format("%sNAME", localPoolPrefix), localPool.getName());
        List<SmartDeviceOrGroup<?>> source = localPool.getDevicesList();

        synchronized (source) {
            Pair<Double, Double> loc = localPool.getLocation();
            if (loc != null) {
                editor.putFloat(String.format("%sPOSITION_LNG", localPoolPrefix), loc.second.floatValue());
                editor.putFloat(String.format("%sPOSITION_LAT", localPoolPrefix), loc.first.floatValue());
            }
            editor.putLong(String.format("%sLAST_USED", localPoolPrefix), localPool.getLastUsed());
            editor.putInt(String.format("%sNR_OF_ITEMS", localPoolPrefix), source.size());

            for (int i = 0; i < source.size(); i++) {
                SmartDeviceOrGroup<?> item = source.get(i);
                // For pool 0, item 1 this gives POOL_0_ITEM_1_.
                String itemPrefix = localPoolPrefix + "ITEM_" + i + "_";
                if (item.getDevice() != null) {
                    editor.putString(itemPrefix + "TYPE", ITEM_TYPE_DEVICE);
                    saveDevice(editor, item.getDevice(), itemPrefix);
                } else {
                    editor.putString(itemPrefix + "TYPE", ITEM_TYPE_GROUP);
                    List<?> devices = item.getGroup().getDevices();
                    editor.putString(itemPrefix + "ID", item.getGroup().getId());
                    editor.putString(itemPrefix + "NAME", item.getGroup().getName());
                    editor.putInt(itemPrefix + "NR_OF_DEVICES", devices.size());

                    for (int j = 0; j < devices.size(); j++) {
                        String itemDevicePrefix = itemPrefix + "DEVICE_" + Integer.toString(j) + "_";
                        saveDevice(editor, (SmartDevice) devices.get(j), itemDevicePrefix);
                    }
                }
            }
        }
    }


    /**
     * Keys are the prefix plus _ADDRESS, _NAME and _TYPE. Prefixes already end in an underscore,
     * so a device at POOL_0_ITEM_1_ is stored under POOL_0_ITEM_1__ADDRESS. The doubled underscore
     * keeps POOL_0_ITEM_1__TYPE, the device type, apart from POOL_0_ITEM_1_TYPE, the item marker,
     * and likewise the device NAME key apart from the group NAME key.
     */
    private void saveDevice(SharedPreferences.Editor editor, SmartDevice device, String prefix) {
        Check.Argument.isNotNull(editor, "editor");
        Check.Argument.isNotNull(device, "device");
        Check.Argument.isNotNull(prefix, "prefix");

        editor.putString(String.format("%s_ADDRESS", prefix), device.getAddress());
        editor.putString(String.format("%s_NAME", prefix), device.getName());
        // This string is what createDevice later hands to SmartDeviceType.valueOf.
        editor.putString(String.format("%s_TYPE", prefix), device.getType().toString());
    }


    /**
     * Rebuilds all pools from the layout saveSettings writes. clear() runs first, so pool 0 is the
     * default pool, already selected and stamped with the current last-known location. That pool
     * is renamed to the saved first name and the remaining saved pools are appended. Pool 0 stays
     * selected afterwards.
     */
    public void restoreSettings(SharedPreferences preferences) {
        clear();

        int localPoolsCount = preferences.getInt("POOL_NR", 0);
        if (localPoolsCount > 0) {
            mLocalPools.get(0).setName(preferences.getString("POOL_0_NAME", Application.getInstance().getString(R.string.deafult_local_pool_name)));

            // Pools are all created before any item is read, so the loop below can reach each one
            // by position.
            for (int i = 1; i < localPoolsCount; i++) {
                String namePreferencesKey = String.format("POOL_%d_NAME", i);
                String defaultName = Application.getInstance().getString(R.string.deafult_local_pool_name);
                addLocalPool(preferences.getString(namePreferencesKey, defaultName));
            }
        }

        // With POOL_NR missing or zero, nothing is read and only the default pool remains.
        for (int pollNr = 0; pollNr < localPoolsCount; pollNr++) {
            LocalPool localPool = getLocalPools().get(pollNr);
            List<SmartDeviceOrGroup<?>> localPoolDevices = getLocalPoolDevices(pollNr);
            String localPoolPrefix = String.format("POOL_%d_", pollNr);
            synchronized (localPoolDevices) {
                int numberOfItems = preferences.getInt(String.format("%sNR_OF_ITEMS", localPoolPrefix), 0);
                // A missing last-used time becomes 0.
                long lastUsed = preferences.getLong(String.format("%sLAST_USED", localPoolPrefix), 0);
                // Both coordinates default to -1 when the keys are absent; the location is set
                // only when both keys are present.
                String lngKey = String.format("%sPOSITION_LNG", localPoolPrefix);
                String latKey = String.format("%sPOSITION_LAT", localPoolPrefix);
                float lng = preferences.getFloat(lngKey, -1);
                float lat = preferences.getFloat(latKey, -1);
                // When a key is missing, pool 0 keeps the location that clear() gave it.
                if(preferences.contains(lngKey) && preferences.contains(latKey))
                    localPool.setLocation(new Pair<Double, Double>((double) lat, (double) lng));
                // Replaces the current time that the selection inside clear() stamped on pool 0.
                localPool.setLastUsed(lastUsed);

                for (int i = 0; i < numberOfItems; i++) {
                    String itemPrefix = localPoolPrefix + "ITEM_" + Integer.toString(i) + "_";
                    // A missing marker reads as null and reaches the final else, which throws.
                    String itemType = preferences.getString(itemPrefix + "TYPE", null);

                    if (ITEM_TYPE_DEVICE.equals(itemType)) {
                        String address = getDeviceAddress(preferences, itemPrefix);


                        SmartDevice device = null;
                        // Standalone devices reuse a shared instance with the same address, so one
                        // device listed in several pools restores as one object.
                        for (SmartDevice d : mDevices) {
                            if (d.getAddress().equals(address)) {
                                device = d;
                                break;
                            }
                        }
                        if (device == null) {
                            device = createDevice(preferences, itemPrefix);
                            mDevices.add(device);
                        }
                        localPoolDevices.add(createDeviceItem(device));
                    } else if (ITEM_TYPE_GROUP.equals(itemType)) {
                        String groupId = preferences.getString(itemPrefix + "ID", null);
                        String groupName = preferences.getString(itemPrefix + "NAME", null);
                        int devicesCount = preferences.getInt(itemPrefix + "NR_OF_DEVICES", 0);

                        // A group saved with no members is logged and skipped rather than restored
                        // empty.
                        if (devicesCount == 0) {
                            Log.e(TAG, String.format("Malformed saved group %s with no devices.", groupName));
                        } else {
                            // The first member fixes the group's class through createGroup: light,
                            // plug or climate. Each later member is cast to the group class for
                            // its own type, so all members must share the first member's type.
                            SmartDeviceGroup<?> group = null;
                            for (int j = 0; j < devicesCount; j++) {
                                String deviceItemPrefix = itemPrefix + "DEVICE_" + Integer.toString(j) + "_";
                                // Group members are always created new; they are not looked up in
                                // mDevices or added to it.
                                SmartDevice device = createDevice(preferences, deviceItemPrefix);
                                if (j == 0) {
                                    // A saved null id makes createGroup generate a new random one.
                                    group = createGroup(groupId, groupName, device);
                                } else {
                                    switch (device.getType()) {
                                        case SMART_LITE:
                                            ((SmartLiteGroup) group).addDevice((SmartLite) device);
                                            break;
                                        case SMART_PLUG:
                                            ((SmartPlugGroup) group).addDevice((SmartPlug) device);
                                            break;
                                        case SMART_CLIM:
                                            ((SmartClimGroup) group).addDevice((SmartClim) device);
                                            break;
                                        default:
                                            throw new UnsupportedOperationException(String.format("Unsupported device type %s.", device.getClass().getName()));
                                    }
                                }
                            }
                            localPoolDevices.add(SmartDeviceOrGroup.fromGroup(group));
                        }
                    } else {
                        // An item type other than the two markers, a missing one included, aborts
                        // the restore partway, after earlier pools and items were already added.
                        throw new UnsupportedOperationException(String.format("Unsupported itme type %s.", itemType));
                    }
                }
            }
        }
    }

    /**
     * Reads the address, name and type under the device prefix and builds a new device.
     * SmartDeviceType.valueOf throws when the stored type is missing or names no constant.
     */
    private SmartDevice createDevice(SharedPreferences preferences, String itemDevicePrefix) {
        Check.Argument.isNotNull(preferences, "prefs");
        Check.Argument.isNotNull(itemDevicePrefix, "prefix");
        SmartDevice device = createDevice(getDeviceAddress(preferences, itemDevicePrefix), preferences.getString(String.format("%s_NAME", itemDevicePrefix), null),
                SmartDeviceType.valueOf(preferences.getString(String.format("%s_TYPE", itemDevicePrefix), null)));
        return device;
    }

    /**
     * The key is the prefix plus _ADDRESS, matching saveDevice.
     */
    private String getDeviceAddress(SharedPreferences preferences, String deviceAddressPrefix) {
        Check.Argument.isNotNull(preferences, "prefs");
        Check.Argument.isNotNull(deviceAddressPrefix, "prefix");
        return preferences.getString(String.format("%s_ADDRESS", deviceAddressPrefix), null);
    }

    /**
     * Unlike the BluetoothDevice overload, this does not check whether the selected pool already
     * lists the address, so calling it twice adds two items for the same device. A shared instance
     * found by address keeps its own name; name is applied only to a newly created device.
     */
    public SmartDevice addDevice(final String address, String name, final SmartDeviceType type) {
        SmartDevice smartDevice = null;
        List<SmartDeviceOrGroup<?>> source = getSelectedLocalPoolDevices();
        synchronized (source) {
            // If we have that device use that, if no create new device instances and add it to our device list.
            for (SmartDevice device : mDevices) {
                if (device.getAddress().equals(address)) {
                    smartDevice = device;
                    break;
                }
            }
            if (smartDevice == null)
                smartDevice = createDevice(address, name, type);

            SmartDeviceOrGroup<?> deviceItem = createDeviceItem(smartDevice);
            source.add(deviceItem);
            mDevices.add(smartDevice);
            return smartDevice;
        }
    }

    /**
     * DeviceFactory picks the concrete class from type; the name is set afterwards.
     */
    private SmartDevice createDevice(final String address, String name, SmartDeviceType type) {
        SmartDevice smartDevice =  DeviceFactory.createDevice(mContext, address, type);
        smartDevice.setName(name);
        return smartDevice;
    }

    /**
     * Throws IllegalArgumentException naming the group when it is not a top-level item of the
     * selected pool.
     */
    private <T extends SmartDevice> int assertGetGroupIndex(SmartDeviceGroup<?> group)
    {
        Integer groupIndex = getGroupIndex(group);
        if(groupIndex == null)
            throw new IllegalArgumentException(String.format("Unknown group %s.", group.getName()));
        return groupIndex;
    }

    /**
     * Returns the position of the group's item in the selected pool, or null when it is absent. It
     * takes no lock itself; inside this class it runs through assertGetGroupIndex, whose caller
     * already holds the list.
     */
    public <T extends SmartDevice> Integer getGroupIndex(SmartDeviceGroup<T> group)
    {
        Check.Argument.isNotNull(group, "group");

        List<SmartDeviceOrGroup<?>> source = getSelectedLocalPoolDevices();
        for (int i=0; i < source.size(); i++)
        {
            SmartDeviceOrGroup<?> device = source.get(i);
            if(device.getGroup() != null && device.getGroup().equals(group))
            {
                return i;
            }
        }
        return null;
    }

    /**
     * Throws IllegalArgumentException naming the device when it is not a standalone item of the
     * selected pool; devices inside groups are not found.
     */
    private <T extends SmartDevice> int assertGetDeviceIndex(T device)
    {
        Integer deviceIndex = getDeviceIndex(device);
        if(deviceIndex == null)
            throw new IllegalArgumentException(String.format("Unknown device %s.", device.getName()));
        return deviceIndex;
    }

    /**
     * Index of the device's standalone item in the selected pool, or null when there is none.
     * Members of groups are not searched, and no lock is taken here.
     */
    public <T extends SmartDevice> Integer getDeviceIndex(T device)
    {
        Check.Argument.isNotNull(device, "device");

        List<SmartDeviceOrGroup<?>> source = getSelectedLocalPoolDevices();
        for (int i=0; i < source.size(); i++)
        {
            SmartDeviceOrGroup<?> item = source.get(i);
            if(item.getDevice() != null && item.getDevice().equals(device))
            {
                return i;
            }
        }
        return null;
    }

    /**
     * Wraps a device as an item typed by T.
     */
    private <T extends SmartDevice> SmartDeviceOrGroup<T> createDeviceItem(T device)
    {
        Check.Argument.isNotNull(device, "device");

        return SmartDeviceOrGroup.fromDevice(device);
    }

    /**
     * Checks the runtime class so the item is built with the concrete device type, for example a
     * SmartDeviceOrGroup<SmartLite> for a light. Classes outside the six listed throw
     * UnsupportedOperationException.
     */
    @SuppressWarnings("unchecked")
    private SmartDeviceOrGroup<?> createGenericDeviceItem(SmartDevice device)
    {
        Check.Argument.isNotNull(device, "device");

        SmartDeviceOrGroup<?> result;
        if(device instanceof SmartClim)
            result = createDeviceItem((SmartClim)device);
        else if(device instanceof SmartLite)
            result = createDeviceItem((SmartLite)device);
        else if(device instanceof SmartPlug)
            result = createDeviceItem((SmartPlug)device);
        else if(device instanceof SmartMotion)
            result = createDeviceItem((SmartMotion)device);
        else if(device instanceof SmartDoor)
            result = createDeviceItem((SmartDoor)device);
        else if(device instanceof SmartWat)
            result = createDeviceItem((SmartWat)device);
        else
            throw new UnsupportedOperationException(String.format("Unsupported device type %s.", device.getClass().getName()));

        return result;
    }

    /**
     * Builds a group item with a random UUID as its id. Only SMART_LITE devices are supported; any
     * other type throws UnsupportedOperationException.
     */
    @SuppressWarnings("unchecked")
    private <T extends SmartDevice> SmartDeviceOrGroup<T> createGroupItem(String name, T device)
    {
        Check.Argument.isNotNull(name, "name");
        Check.Argument.isNotNull(device, "device");
        String id = UUID.randomUUID().toString();

        SmartDeviceOrGroup<T> result;
        switch (device.getType())
        {
            case SMART_LITE:
                result = (SmartDeviceOrGroup<T>) SmartDeviceOrGroup.fromGroup(new SmartLiteGroup(id, name, (SmartLite) device));
                break;
            default:
                throw new UnsupportedOperationException(String.format("Unsupported device type %s.", device.getClass().getName()));
        }

        return result;
    }

    /**
     * Builds a group from its first member during restore, keeping the saved id or generating a
     * UUID when it is null. Supports SMART_LITE, SMART_PLUG and SMART_CLIM; other types throw.
     */
    @SuppressWarnings("unchecked")
    private SmartDeviceGroup< ? > createGroup(String id, String name, SmartDevice device)
    {
        Check.Argument.isNotNull(name, "name");
        Check.Argument.isNotNull(device, "device");
        if (id == null) {
            id = UUID.randomUUID().toString();
        }

        SmartDeviceGroup< ? > result;
        switch (device.getType())
        {
            case SMART_LITE:
                result = new SmartLiteGroup(id, name, (SmartLite) device);
                break;
            case SMART_PLUG:
                result = new SmartPlugGroup(id, name, (SmartPlug) device);
                break;
            case SMART_CLIM:
                result = new SmartClimGroup(id, name, (SmartClim) device);
                break;
            default:
                throw new UnsupportedOperationException(String.format("Unsupported device type %s.", device.getClass().getName()));
        }

        return result;
    }

    public int getLocalPoolsSize() {
        return  mLocalPools.size();
    }

    /**
     * Renames the pool; the listener hears about it only when this exact instance is the selected
     * pool.
     */
    public void changeLocalPool(LocalPool localPool, String name) {
        Check.Argument.isNotNull(localPool, "LocalPool");
        localPool.setName(name);
        if(mSelectedPool == localPool) mLocalSelectedChangeLister.onLocalPoolSelectChange(localPool);
    }

    /**
     * Returns a new pool named from the create-name resource without adding it to mLocalPools;
     * pass it to addLocalPool to keep it.
     */
    public LocalPool createLocalPool() {
        LocalPool localPool = new LocalPool(Application.getInstance().getString(R.string.create_local_pool_name));
            return localPool;
    }


    /**
     * Stores the location as a (latitude, longitude) pair, the same order getLasNowLocation uses.
     * No listener is notified.
     */
    public void changeLocalPool(LocalPool currentSelectedLocalPoolName, Location location) {
        currentSelectedLocalPoolName.setLocation(new Pair<Double, Double>(location.getLatitude(), location.getLongitude()));
    }
}
