/*
 * Holds four times of day, a begin and an end for F and for S, as Calendars in which only hour and
 * minute matter. They can be built from an 8-byte device value and turned back into one with
 * getData. They can also be saved to and loaded from SharedPreferences, using an hour key and a
 * minute key for each time. load returns null when no times were saved.
 */
package com.lorriro.smartpad.devices.smartwat;

import android.content.SharedPreferences;

import java.util.Calendar;

public class LowRateChangeTimes {
	
	private static final String TAG = LowRateChangeTimes.class.getSimpleName();
	private Calendar mBeginF;
	private Calendar mEndS;
	private Calendar mEndF;
	private Calendar mBeginS;

	private static final String KEY_HOUR = "_HOUR";
	private static final String KEY_MINUTE = "_MINUTE";
	private static final String KEY_BEGIN_S = "KEY_BEGIN_S";
	private static final String KEY_BEGIN_F = "KEY_BEGIN_F";
	private static final String KEY_END_S = "KEY_END_S";
	private static final String KEY_END_F = "KEY_END_F";

	/**
	 * Gives today at 00:00; seconds and milliseconds keep their current values, which getData and
	 * save ignore.
	 */
	private Calendar getInstance() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		return calendar;
	}

	public LowRateChangeTimes() {
		mBeginF = getInstance();
		mEndS = getInstance();
		mEndF = getInstance();
		mBeginS = getInstance();
	}

	/**
	 * Expects at least 8 bytes as hour, minute pairs in the order beginF, endF, beginS, endS;
	 * getData writes the same order.
	 */
	public LowRateChangeTimes(byte[] history) {
		mBeginF = create(history, 0);
		mEndF = create(history, 1);

		mBeginS = create(history, 2);
		mEndS = create(history, 3);
	}

	public void save(SharedPreferences.Editor editor) {
		save(editor, KEY_BEGIN_S, mBeginS);
		save(editor, KEY_BEGIN_F, mBeginF);

		save(editor, KEY_END_S, mEndS);
		save(editor, KEY_END_F, mEndF);
	}
	
	public static LowRateChangeTimes load(SharedPreferences pref)
	{
		LowRateChangeTimes lowRateChangeTimes = new LowRateChangeTimes();
		
		Calendar beginS = load(pref, KEY_BEGIN_S);
		Calendar beginF = load(pref, KEY_BEGIN_F);
		
		Calendar endS = load(pref, KEY_END_S);
		Calendar endF = load(pref, KEY_END_F);
		
		// Only the KEY_BEGIN_S hour decides whether anything was stored; the other three times are
		// used as loaded.
		if(beginS == null)
		{
			lowRateChangeTimes = null;
		}
		else
		{
			lowRateChangeTimes.setBeginS(beginS);
			lowRateChangeTimes.setBeginF(beginF);
			
			lowRateChangeTimes.setEndS(endS);
			lowRateChangeTimes.setEndF(endF);
		}
		
		return lowRateChangeTimes;
	}

	private static Calendar load(SharedPreferences pref, String key) {
		Calendar calendar;
		
		// -1 marks a key that was never stored, since a real hour lies in 0..23.
		int hour = pref.getInt(key + KEY_HOUR, -1);
		int minut = pref.getInt(key + KEY_MINUTE, -1);
		
		if (hour == -1) {
			calendar = null;
		} else {
			calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minut);
		}
		return calendar;
	}

	private void save(SharedPreferences.Editor editor, String key, Calendar time) {
		
		editor.putInt(key + KEY_HOUR, time.get(Calendar.HOUR_OF_DAY));
		editor.putInt(key + KEY_MINUTE, time.get(Calendar.MINUTE));
	}

	private Calendar create(byte[] history, int index) {
		Calendar calendar;

		int idx = index * 2;

		calendar = Calendar.getInstance();
		// Bytes are signed, which is enough for hours and minutes; only hour and minute are set,
		// so the date stays today.
		calendar.set(Calendar.HOUR_OF_DAY, history[idx]);
		calendar.set(Calendar.MINUTE, history[idx + 1]);

		return calendar;
	}

	public byte[] getData() {
		// This is the inverse of the byte constructor: bytes {22, 0, 6, 0, ...} read in give
		// beginF 22:00 and endF 06:00, and getData returns them unchanged.
		return new byte[] {
		
		(byte) mBeginF.get(Calendar.HOUR_OF_DAY),
				(byte) mBeginF.get(Calendar.MINUTE),
				
				(byte) mEndF.get(Calendar.HOUR_OF_DAY),
				(byte) mEndF.get(Calendar.MINUTE),
				
				(byte) mBeginS.get(Calendar.HOUR_OF_DAY),
				(byte) mBeginS.get(Calendar.MINUTE),
				
				(byte) mEndS.get(Calendar.HOUR_OF_DAY),
				(byte) mEndS.get(Calendar.MINUTE) };
	}

	public Calendar getBeginF() {
		return mBeginF;
	}

	public Calendar getEndF() {
		return mEndF;
	}

	public Calendar getBeginS() {
		return mBeginS;
	}

	public Calendar getEndS() {
		return mEndS;
	}

	public void setBeginF(Calendar beginF) {
		this.mBeginF = beginF;
	}

	public void setEndF(Calendar endF) {
		this.mEndF = endF;
	}

	public void setBeginS(Calendar beginS) {
		this.mBeginS = beginS;
	}

	public void setEndS(Calendar endS) {
		this.mEndS = endS;
	}

}
