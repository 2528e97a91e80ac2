/*
 * Application-wide hub, created once by initialize and reached through getInstance, that wires the
 * Bluetooth adapter, local pool manager, GPS pool selector, alarm manager, advertisement reader
 * and BLE scanner together. Most mutating methods run the same sequence: delegate to
 * LocalPoolManager, persist through saveSettings into the main preferences, then notify
 * OnItemsChangedListener observers (and the pool selector when the pool list changes). Per-item
 * music settings live in a separate preferences file, keyed by "music_settings_" plus a device
 * address or group id, and are removed along with their devices, groups or pools. restoreSettings
 * and onPause both call the account controller, so setAccountController must run before them.
 */
package com.lorriro.smartpad.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Observable;
import android.location.Location;
import android.util.Log;

import com.lorriro.smartpad.account.AccountController;
import com.lorriro.smartpad.advertiments.event.MainAdvertisementEventGroupListener;
import com.lorriro.smartpad.advertiments.reader.AdvertisementsReader;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.app.localpool.GPSLocalPoolSelector;
import com.lorriro.smartpad.app.localpool.ILocalPoolSelectChange;
import com.lorriro.smartpad.app.localpool.ILocalPoolsChange;
import com.lorriro.smartpad.app.localpool.LocalPool;
import com.lorriro.smartpad.app.localpool.LocalPoolManager;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.library.R;
import com.lorriro.smartpad.scan.BluetoothLeSmartDeviceScan;
import com.lorriro.smartpad.scan.SmartDeviceScan;
import com.lorriro.smartpad.settings.alarm.SmartPadAlarmManager;
import com.lorriro.smartpad.settings.alarm.builder.Alarm;
import com.lorriro.smartpad.ui.EventListner;
import com.lorriro.smartpad.ui.SmartDeviceEventsHelper;

import java.util.ArrayList;
import java.util.List;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.utils.Check;

/**
 * Resource.
 * Holds most important object for whole application.
 * This object is holder of for all  {@link SmartDevice}.
 * 
 */
public class SmartPadApp implements ILocalPoolSelectChange, AdvertisementsReader.IItemSource
{
	
	/**
	 * Preferences key for the remote-start flag, written by setIsStartRemote and read by isRemote.
	 */
	private static final String IS_REMOTE = "IS_REMOTE";
	/**
	 * Class.toString yields "class " followed by the fully qualified name, and that whole string
	 * is the log tag.
	 */
	private static final String TAG = SmartPadApp.class.toString();
	
	/**
	 * The constructor does not set this field, yet restoreSettings and onPause dereference it, so
	 * it must be assigned first.
	 */
	private AccountController mAccountController;
	
	public void setAccountController(AccountController accountController){
		mAccountController = accountController;
	}
	
	/**
	 * Observerable object.
	 */
	private class SmartApplicationObservable extends Observable<OnItemsChangedListener>
	{
		public void notifyItemsChanged()
		{
			// The Observable's own list is locked so registrations cannot change it
			// mid-notification. Walking backwards means an observer that unregisters itself inside
			// onItemsChanged does not make the next one be skipped.
			synchronized (mObservers)
			{
				for (int i = mObservers.size() - 1; i >= 0; i--)
					mObservers.get(i).onItemsChanged();
			}
		}
	}
	

	/**
	 * Smart Pad Application.
	 * Global object with access to Bluetooth, shared variables and other global stuff.
	 */
	public static SmartPadApp mInstance;
	
	/**
	 * Application Context.
	 */
	private final Context mContext;

	/**
	 * Location selector.
	 */
	private final ILocalPoolsChange mILocalPoolsSelector;

	/**
	 * Local pools manager.
	 */
	private final LocalPoolManager mLocalPoolManager;
	
	/**
	 * Bluetooth Adapter.
	 */
	private final BluetoothAdapter mBluetoothAdapter;
	
	/**
	 * Application Observerable object. Observers this object gets notified about about all events from Application. Used to notify controls about some changes.
	 */
	private final SmartApplicationObservable mObserverable;
	
	/**
	 * Smart Pad Application Listener list. Helpers to make use Events on UIThread. It is better to register and un-register in pairs per Activity.
	 */
	private final SmartDeviceEventsHelper mEventsHelper;

	/**
	 * Main preferences file holding the pool layout written by LocalPoolManager and the IS_REMOTE
	 * flag.
	 */
	private final SharedPreferences mSharedPreferences;

	/**
	 * Separate file used only for per-device or per-group music settings JSON.
	 */
	private final SharedPreferences mMusicSharedPreferences;

	/**
	 * Template listener from which createNewEventListner builds copies.
	 */
	private EventListner mEventListner;

	private final MainAdvertisementEventGroupListener mAdvertisementEventListener;

	private SmartPadAlarmManager mSmartPadAlarmManager;

	private final AdvertisementsReader mAdvertisementsReader;

	private final SmartDeviceScan mSmartDeviceScan;

	/**
	 * Application main constructor.
	 * @param context application context.
	 */
	private SmartPadApp(Context context)
	{
		if (context == null) {
			throw new IllegalArgumentException("context is missing.");
		}
		mContext = context;
		mBluetoothAdapter = ((BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The selector receives this app, which implements ILocalPoolSelectChange through
		// changeSelectedLocalPool.
		mILocalPoolsSelector = new GPSLocalPoolSelector(this);
		mObserverable = new SmartApplicationObservable();
		mLocalPoolManager = new LocalPoolManager(mContext);
		mEventsHelper = new SmartDeviceEventsHelper("SmartPadApp");
		mSharedPreferences = mContext.getSharedPreferences("smart_pad_app", Context.MODE_PRIVATE);
		mMusicSharedPreferences = mContext.getSharedPreferences("smart_pad_app_music", Context.MODE_PRIVATE);
		// Order matters here: mEventListner must exist before createNewEventListner copies it for
		// the alarm manager, and the alarm manager must exist before the advertisement reader that
		// takes it.
		mEventListner = new EventListner(mEventsHelper);
		mAdvertisementEventListener = new MainAdvertisementEventGroupListener();
		mSmartPadAlarmManager = new SmartPadAlarmManager(createNewEventListner(), mAdvertisementEventListener);
		mAdvertisementsReader = new AdvertisementsReader(this, mSmartPadAlarmManager);
		mSmartDeviceScan = new BluetoothLeSmartDeviceScan(mBluetoothAdapter);

		// Hands the scanner to BluetoothLeDevice through its static setter.
		BluetoothLeDevice.setScanDevice(mSmartDeviceScan);

	}

	public boolean isTablet()
	{
		// Resource boolean whose value comes from resource qualifiers chosen for the screen.
		return mContext.getResources().getBoolean(R.bool.isBigScreen);
	}

	public void setLocalPoolSelectedChangeListner(LocalPoolManager.OnLocalPoolSelectedChangeListner listener) {
		mLocalPoolManager.setLocalPoolSelectedChangeListner(listener);
	}

	public int getLocalPoolsSize()
	{
		return mLocalPoolManager.getLocalPoolsSize();
	}

	/**
	 * Activation of Application. Should be called only once.
	 * @param context application/activity/service context. 
	 * @return initilized application.
	 */
	public synchronized static SmartPadApp initialize(Context context)
	{
		// A second call throws instead of replacing the instance, so only one set of preferences,
		// scanner and listeners is built. getInstance returns null before this runs.
		if (mInstance != null) {
			throw new IllegalStateException("SmartPadApp already initialized.");
		}
		mInstance = new SmartPadApp(context); 
		return mInstance;
	}
	
	/**
	 * Returns Application object. 
	 * @return SmartPadApp object.
	 */
	public synchronized static SmartPadApp getInstance()
	{
		return mInstance;
	}

	/**
	 * Returns Bluetooth BLE adapter.
	 * @return android adapter for Bluetooth BLE.
	 */
	public BluetoothAdapter getBluetoothAdapter()
	{
		return mBluetoothAdapter;
	}
	
	public List<SmartDevice> getConnectingDevices()
	{
		return mLocalPoolManager.getConnectingDevices();
	}


    /**
     * Return device from list or null.
     * @param device_id specific device_id
     * @return device from list or null.
     */
    public SmartDevice getDevice(String device_id)
    {
        return mLocalPoolManager.getDevice(device_id);
    }

    public SmartDeviceGroup<?> getGroup(String id)
    {
    	return mLocalPoolManager.getGroup(id);
    }
    
	/**
	 * Returns if list of device contains specific device.
	 * @param device android bluetooth device for comparisation.
	 * @return true if device is already on the list.
	 */
	public boolean containsDevice(BluetoothDevice device)
	{
		// Devices are looked up by their Bluetooth address, so the address acts as the device id.
		return (getDevice(device.getAddress()) != null);
	}
	
	public int getItemCount()
	{
		return mLocalPoolManager.getItemCount();
	}

	public int getGroupCount()
	{
		return mLocalPoolManager.getGroupCount();
	}

	public int getDeviceCount()
	{
		return mLocalPoolManager.getDeviceCount();
	}
	
	public SmartDeviceOrGroup<?> getItem(int location)
	{
		return mLocalPoolManager.getItem(location);
	}

	@Override
	public List<SmartDeviceOrGroup<?>> getItems()
	{
		return mLocalPoolManager.getItems();
	}

	public void addLocalPool(String name)
	{
		mLocalPoolManager.addLocalPool(name);
		saveSettings();
		// Tells the selector the pool list changed so it can re-evaluate its choice.
		mILocalPoolsSelector.localPoolsHadChange();
	}

    @Override
    public void changeSelectedLocalPool(LocalPool selected) {
        // A null pool throws through Check.Argument; selecting the already selected pool does
        // nothing.
        Check.Argument.isNotNull(selected, "Selected LocalPool");
        if( !mLocalPoolManager.getSelecteLocalPool().equals(selected)){
            List<SmartDevice> disconnectList = new ArrayList<SmartDevice>();
            // generateDevices flattens groups into their members, e.g. old pool {A, group[B, C]}
            // becomes [A, B, C].
            disconnectList.addAll(generateDevices(mLocalPoolManager.getSelectedLocalPoolDevices()));
            /** prepare new list */
            List<SmartDevice> connectList = new ArrayList<SmartDevice>();
            connectList.addAll(generateDevices(selected.getDevicesList()));
            // devices present in both pools stay connected
            int maxSize = disconnectList.size();
            // Example: old [A, B, C] and new [B, D] share B, which is dropped from both, leaving
            // disconnect [A, C] and connect [D]. After a removal, i and maxSize both drop so the
            // element shifted into slot i is still checked. connectList is only logged here.
            for (int i = 0; i < maxSize; i++) {
               SmartDevice x = disconnectList.get(i);
               if(connectList.contains(x)){
                   connectList.remove(x);
                   disconnectList.remove(x);
                   i--;maxSize--;
               }
            }
            for (int i = 0; i < disconnectList.size(); i++) {
                Log.i(TAG, "Disconnect Device" + disconnectList.get(i));
            }
            for (int i = 0; i < connectList.size(); i++) {
                Log.i(TAG, "Connect Device" + connectList.get(i));
            }

            // Leftover old devices are disconnected before the new pool is selected and saved;
            // observers are notified last.
            disconnectDevices(disconnectList);
            mLocalPoolManager.selectLocalPool(selected);
            saveSettings();

            mObserverable.notifyItemsChanged();
        }
    }

    public SmartDevice addDevice(BluetoothDevice device, SmartDeviceType type, int rssi, byte[] scanRecord)
	{
		// After saving and notifying, the scan's RSSI and record go to the advertisement reader so
		// the new device's advertisement is processed right away.
		SmartDevice addedDevice = mLocalPoolManager.addDevice(device, type);
		saveSettings();
		mObserverable.notifyItemsChanged();
		mAdvertisementsReader.onFound(device, rssi, scanRecord);
		return addedDevice;
	}

	public <T extends SmartDevice> SmartDeviceGroup<T> createGroup(String name, T device)
	{
		SmartDeviceGroup<T> result = mLocalPoolManager.createGroup(name, device);
		saveSettings();
		mObserverable.notifyItemsChanged();
		return result;
	}

	public <T extends SmartDevice> void addToGroup(SmartDeviceGroup<T> group, T device)
	{
		mLocalPoolManager.addToGroup(group, device);
		saveSettings();
		mObserverable.notifyItemsChanged();
		// The device is disconnected only after the grouping is saved and observers are told.
		device.disconnect();
	}

	public SmartDeviceOrGroup<?> removeDeviceGlobal(SmartDevice device)
	{
		// Music settings are removed by address before LocalPoolManager drops the device.
		removeMusicSettings(device.getAddress());
		SmartDeviceOrGroup<?> item = mLocalPoolManager.removeDeviceGlobal(device);
		saveAndDisconnect(item);
		return item;
	}

	public SmartDeviceOrGroup<?> removeDevice(SmartDevice device)
	{
		removeMusicSettings(device.getAddress());
		SmartDeviceOrGroup<?> item = mLocalPoolManager.removeDevice(device);
		saveAndDisconnect(item);
		return item;
	}

	private void saveAndDisconnect(SmartDeviceOrGroup<?> item) {
		// A null item means nothing was removed, so there is no save, disconnect or notification.
		if( item!= null) {
			saveSettings();
			item.getDevice().disconnect();
			mObserverable.notifyItemsChanged();
		}
	}

	public SmartDeviceOrGroup<?> removeItem(LocalPool localPool, int position)
	{
		// The removed item's music key is its group id for a group, otherwise its device address.
		SmartDeviceOrGroup<?> item = mLocalPoolManager.removeItem(localPool, position);
		removeMusicSettings(item);
		saveSettings();
		mObserverable.notifyItemsChanged();
		return item;
	}

	public SmartDeviceOrGroup<?> removeItem(int location)
	{
		SmartDeviceOrGroup<?> item = mLocalPoolManager.removeItem(location);
		removeMusicSettings(item);
		saveSettings();
		mObserverable.notifyItemsChanged();
		return item;
	}

	public void disconnectDevices(List<SmartDevice> devies) {
		for(SmartDevice device: devies)
			device.disconnect();
	}

	private List<SmartDevice> generateDevices(List<SmartDeviceOrGroup<?>> selectedPool) {
		// The pool list is locked while it is copied. Items with a device add that device; other
		// items add every device of their group. The result is a new list, so callers can remove
		// from it without touching the pool.
		synchronized (selectedPool){
			List<SmartDevice> devies = new ArrayList<SmartDevice>(selectedPool.size());
			for(SmartDeviceOrGroup<?> item : selectedPool){
				if(item.getDevice() != null){
					devies.add(item.getDevice());
				}else{
					for (SmartDevice device : item.getGroup().getDevices()) {
						devies.add(device);
					}
				}
			}
			return devies;
		}
	}

	public void disconnectAllDevices(SmartDevice allExept) {
		List<SmartDevice> devies = generateDevices(mLocalPoolManager.getSelectedLocalPoolDevices());
		// Removes the first equal entry, so that device stays connected while all others in the
		// selected pool are disconnected.
		devies.remove(allExept);
		disconnectDevices(devies);
	}

	public void disconnectAllDevices() {
		disconnectDevices(generateDevices(mLocalPoolManager.getSelectedLocalPoolDevices()));
	}

	public void moveLocalPool(int from, int to)
	{
		// Equal positions do nothing; otherwise the pools are reordered, saved, and both the
		// selector and observers are informed.
		if( from != to) {
			if (to == 0)
				mLocalPoolManager.moveLocalPool(from, to);
			else
				mLocalPoolManager.moveLocalPool(from, to);
			saveSettings();
			mILocalPoolsSelector.localPoolsHadChange();
			mObserverable.notifyItemsChanged();
		}
	}

	public void move(LocalPool localPool, int from, int to)
	{
		if( from != to) {
			mLocalPoolManager.move(localPool, from, to);
			saveSettings();
			mObserverable.notifyItemsChanged();
		}
	}

	public void move(int from, int to)
	{
		if( from != to)
		{
			mLocalPoolManager.move(from, to);
			saveSettings();
			mObserverable.notifyItemsChanged();
		}
	}


	/**
	 * Save smart devices to local memory.
	 */
	public void saveSettings() {
		SharedPreferences prefs = getSharedPreferences();
		// Writes the whole pool state into the main preferences file.
		mLocalPoolManager.saveSettings(prefs);
	}

	private SharedPreferences getSharedPreferences() {
		return mSharedPreferences;
	}

	private SharedPreferences getMusicSharedPreferences() {
		return mMusicSharedPreferences;
	}

	public String getMusicSettingJson(String deviceId) {
		// Example: deviceId "X1" gives key "music_settings_X1"; the result is null when nothing
		// was saved.
		String string = "music_settings_" + deviceId;

		Log.d("PREFS", "Feach music settings for: " + string);
		return getMusicSharedPreferences().getString(string, null);
	}

	private void removeMusicSettings(
			SmartDeviceOrGroup deviceOrGroup) {
		// The group id is checked before the device address; an item with neither is left
		// untouched.
		if( deviceOrGroup.getGroup() != null)
			removeMusicSettings(deviceOrGroup.getGroup().getId());
		else if( deviceOrGroup.getDevice() != null)
			removeMusicSettings(deviceOrGroup.getDevice().getAddress());
	}

	private void removeMusicSettings(String deviceId) {
		String string = "music_settings_" + deviceId;
		Log.d("PREFS", "Removing music settings for: " + string);
		SharedPreferences prefs = getMusicSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(string);
		// commit writes synchronously, so the key is gone when this returns.
		editor.commit();
	}

	private void removeAllMusicSettingsForLocalPool(LocalPool localPool){
		for (SmartDeviceOrGroup deviceOrGroup : localPool.getDevicesList()) {
			if( deviceOrGroup.getGroup() != null)
				removeMusicSettings(deviceOrGroup.getGroup().getId());
			else if( deviceOrGroup.getDevice() != null)
				removeMusicSettings(deviceOrGroup.getDevice().getAddress());
		}
	}

	public void saveMusicSettings(String deviceId, String json) {
		String string = "music_settings_" + deviceId;
		Log.d("PREFS", "Saving music settings for: " + string);
		SharedPreferences prefs = getMusicSharedPreferences();

		SharedPreferences.Editor editor = prefs.edit();
		// Overwrites any JSON saved earlier under the same key.
		editor.putString(string, json);
		editor.commit();
	}

	public void clearItems()
	{
		List<SmartDeviceOrGroup<?>> selectedPool = mLocalPoolManager.getSelectedLocalPoolDevices();
		// Empties the selected pool in place under its lock, without saving or notifying
		// observers.
		synchronized (selectedPool)
		{
			selectedPool.clear();
		}
	}

	public void restoreSettings()
	{
		SharedPreferences prefs = getSharedPreferences();
		// Loads pools, informs the selector, notifies observers, then resumes the account
		// controller.
		mLocalPoolManager.restoreSettings(prefs);
		mILocalPoolsSelector.localPoolsHadChange();
		mObserverable.notifyItemsChanged();
		mAccountController.onResume();
	}
	
	public SmartDevice addDevice(String address, String name, SmartDeviceType type)
	{
		SmartDevice device = mLocalPoolManager.addDevice(address, name, type);
		// Settings are saved only when a device is returned, but observers are notified either
		// way.
		if (device != null)
		{
			saveSettings();
		}
		mObserverable.notifyItemsChanged();
		return device;
	}

	public void registerObserver(OnItemsChangedListener observer)
	{
		mObserverable.registerObserver(observer);
	}

	public void unregisterObserver(OnItemsChangedListener observer)
	{
		mObserverable.unregisterObserver(observer);
	}

	public void notifyItemsChanged() {
		mObserverable.notifyItemsChanged();
	}
	

	public static interface OnItemsChangedListener
	{
		public void onItemsChanged();
	}

	public AdvertisementsReader getAdvertisementsReader() {
		return mAdvertisementsReader;
	}

	public void addAlarm(Alarm alarm){
		mSmartPadAlarmManager.addAlarm(alarm);
	}

	//TODO make return interface or remove UI element from the code.
	public MainAdvertisementEventGroupListener getMainAdvertisingListiner() {
		return mAdvertisementEventListener;
	}

	public SmartDeviceScan getDeviceScan(){
		return mSmartDeviceScan;
	}

	public AccountController getAccountController(){
		return mAccountController;
	}

    public void setIsStartRemote(boolean b) {
		// apply writes asynchronously, unlike the commit used for music settings.
		mSharedPreferences.edit().putBoolean(IS_REMOTE, b).apply();
    }

	public boolean isRemote(){
		return mSharedPreferences.getBoolean(IS_REMOTE, false);
	}

	public <T extends SmartDevice> int getGroupIndex(SmartDeviceGroup<T> group) {
		return mLocalPoolManager.getGroupIndex(group);
	}

	public LocalPool getSelecteLocalPool() {
		return mLocalPoolManager.getSelecteLocalPool();
	}

	public List<LocalPool> getLocalPools() {
		return mLocalPoolManager.getLocalPools();
	}

    public LocalPool removeLocalPool(int which) {
        LocalPool localPool = mLocalPoolManager.removeLocalPool(which);
		// Music settings of every item in the removed pool are cleared; if the pool now selected
		// equals the removed one, its devices are disconnected before the save and notifications.
		removeAllMusicSettingsForLocalPool(localPool);
        if(mLocalPoolManager.getSelecteLocalPool().equals(localPool)){
            disconnectAllDevices();
        }
        saveSettings();
        mObserverable.notifyItemsChanged();
        mILocalPoolsSelector.localPoolsHadChange();
        return localPool;
    }

    public void changeLocalPool(LocalPool localPool, String name) {
        mLocalPoolManager.changeLocalPool(localPool, name);
        // The rename is persisted, but no observer or selector notification is sent.
        saveSettings();
    }

    public LocalPool createLocalPool() {
        // The new pool is neither added nor saved; addLocalPool(LocalPool) does both.
        return mLocalPoolManager.createLocalPool();
    }

    public void addLocalPool(LocalPool localPool){
        mLocalPoolManager.addLocalPool(localPool);
        saveSettings();
    }

    public void onResume() {
		restoreSettings();
	}

	public void onPause() {
		// Events are unregistered first, then the selected pool's devices are disconnected and the
		// account controller is paused.
		mEventsHelper.unregisterAllEvents();
		disconnectAllDevices();
		mAccountController.onPause();
	}

    public void changeLocalPool(LocalPool localPool, Location location) {
        mLocalPoolManager.changeLocalPool(localPool, location);
        saveSettings();
    }

	public int getDeviceIndex(SmartDevice device){
		return mLocalPoolManager.getDeviceIndex(device);
	}

	public EventListner createNewEventListner() {
		// Each call returns a fresh EventListner built from the shared mEventListner.
		return new EventListner(mEventListner);
	}

	public EventListner getEventListner() {
		return mEventListner;
	}
}
