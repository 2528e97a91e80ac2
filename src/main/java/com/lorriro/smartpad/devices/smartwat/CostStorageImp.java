/*
 * Keeps tariff prices, the currency symbol and the low rate change times in one private
 * SharedPreferences file. Each change is written with commit, so it is stored before the call
 * returns.
 */
package com.lorriro.smartpad.devices.smartwat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * implementation of {@link ICostStorage}
 *
 */
public class CostStorageImp implements ICostStorage {

	private static final String FILE_NAME = "Cost.txt";
	private static final String KEY_LOW_COST = "KEY_LOW_COST";
	private static final String KEY_HIGH_COST = "KEY_HIGH_COST";
	private static final String KEY_CURRENCY = "KEY_CURRENCY";

	private final SharedPreferences mPref;

	/**
	 * create new instance of CostStorageImp
	 * 
	 * @param context
	 *            context for preferences
	 */
	public CostStorageImp(Context context) {
		mPref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public LowRateChangeTimes getLowRateChangeTimes() {
		// Returns null when no begin time has been saved under KEY_BEGIN_S.
		return LowRateChangeTimes.load(mPref);
	}

	@Override
	public void saveLowRateChangeTime(LowRateChangeTimes lowRateChangeTimes) {
		SharedPreferences.Editor editor = mPref.edit();
		// LowRateChangeTimes only fills the editor; the commit here is what stores the times.
		lowRateChangeTimes.save(editor);
		editor.commit();
	}

	@Override
	public void saveLowCost(Float value) {
		SharedPreferences.Editor editor = mPref.edit();
		// The boxed Float is unboxed here, so a null value throws NullPointerException.
		editor.putFloat(KEY_LOW_COST, value);
		editor.commit();
	}

	@Override
	public float getLowCost() {
		// Defaults apply until a value is saved: 0.1 for the low price, 0.3 for the high price and
		// the euro sign for the currency.
		return mPref.getFloat(KEY_LOW_COST, 0.1f);
	}

	@Override
	public float getHighCost() {
		return mPref.getFloat(KEY_HIGH_COST, 0.3f);
	}

	@Override
	public void saveHighCost(Float value) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putFloat(KEY_HIGH_COST, value);
		editor.commit();
	}

	@Override
	public String getCurrency() {
		return mPref.getString(KEY_CURRENCY, "\u20ac");
	}

	@Override
	public void saveCurrency(String value) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(KEY_CURRENCY, value);
		editor.commit();
	}

}
