package com.cybevel.chiefnotes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * A template that generates tasks. A day matches when its month, date and weekday bits are all
 * set (bit 0 = January, the 1st, Monday). Its task expires at the end of that day and is
 * generated createTime before the day begins. No day before startTime is generated, and
 * lastGenerated holds the deadline of the last task generated, so no day is generated twice.
 */
public class RepeatingTask {
	
	/**
	 * Long enough to reach any date and weekday pair, such as February 29 on a Monday.
	 */
	private static final int MAX_SCAN_DAYS = 29 * 366;
	
	private long id;
	private long owner;
	private int months;
	private int daysOfMonth;
	private int daysOfWeek;
	private String content;
	private boolean isActive;
	private int difficulty;
	//This is the time (ms) that drive the alert to start BEFORE the task expires
	private long alertTime;
	//This is the time (ms) before the start of a day at which its task is generated
	private long createTime;
	private long startTime;
	private long lastGenerated = 0;
	private long nextAlertTime = Long.MAX_VALUE;
	
	public RepeatingTask(long _id, long _owner, int _months, int _daysOfMonth, int _daysOfWeek,
			String _content, boolean _isActive, int _difficulty, long _alertTime,
			long _createTime, long _startTime) {
		this.id = _id;
		this.owner = _owner;
		this.months = _months;
		this.daysOfMonth = _daysOfMonth;
		this.daysOfWeek = _daysOfWeek;
		this.content = _content;
		this.isActive = _isActive;
		this.difficulty = _difficulty;
		this.alertTime = _alertTime;
		this.createTime = _createTime;
		this.startTime = _startTime;
	}
	
	/**
	 * Blank template: not stored (-1), owned by the user (-1), active, matching no day yet.
	 */
	public RepeatingTask() {
		this (-1, -1, 0, 0, 0, "", true, 0, 0, 0, new Date().getTime());
	}
	
	/**
	 * Returns the tasks of the matching days whose generation moment has come by nowMillis and
	 * that were not generated before, and records the last of them in lastGenerated. It also sets
	 * the next generation moment, which is later than nowMillis, or Long.MAX_VALUE for none.
	 */
	public ArrayList<Task> generateTasks(long nowMillis) {
		ArrayList<Task> result = new ArrayList<Task>();
		nextAlertTime = Long.MAX_VALUE;
		if ((months & 0xFFF) == 0 || (daysOfMonth & 0x7FFFFFFF) == 0 || (daysOfWeek & 0x7F) == 0) {
			return result;
		}
		long floor = Math.max(lastGenerated, startTime);
		if (floor <= 0) {
			floor = nowMillis;
		}
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(floor);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < MAX_SCAN_DAYS; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
			if (!matches(day)) {
				continue;
			}
			long creation = day.getTimeInMillis() - createTime;
			long deadline = getDeadline(day);
			if (deadline <= floor) {
				continue;
			}
			if (creation > nowMillis) {
				nextAlertTime = creation;
				break;
			}
			result.add(new Task(-1, owner, new Date(nowMillis), new Date(deadline), null,
					content, "", difficulty, -1, alertTime, nowMillis, false, -1));
			lastGenerated = deadline;
		}
		return result;
	}
	
	private boolean matches(Calendar day) {
		int dow = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		return (months & Utils.getBitValue(day.get(Calendar.MONTH))) != 0
				&& (daysOfMonth & Utils.getBitValue(day.get(Calendar.DAY_OF_MONTH) - 1)) != 0
				&& (daysOfWeek & Utils.getBitValue(dow)) != 0;
	}
	
	private static long getDeadline(Calendar day) {
		Calendar end = (Calendar) day.clone();
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		return end.getTimeInMillis();
	}
	
	/**
	 * The next generation moment found by the last generateTasks.
	 */
	public long getNextAlertTime() {
		return nextAlertTime;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getOwner() {
		return owner;
	}
	public void setOwner(long owner) {
		this.owner = owner;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getMonths() {
		return months;
	}
	public void setMonths(int months) {
		this.months = months;
	}
	public int getDaysOfMonth() {
		return daysOfMonth;
	}
	public void setDaysOfMonth(int daysOfMonth) {
		this.daysOfMonth = daysOfMonth;
	}
	public int getDaysOfWeek() {
		return daysOfWeek;
	}
	public void setDaysOfWeek(int daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}
	public long getLastGenerated() {
		return lastGenerated;
	}
	public void setLastGenerated(long lastGenerated) {
		this.lastGenerated = lastGenerated;
	}
	public boolean isActive() {
		return isActive;
	}
	public void setActive(boolean isActive) {
		// Switched on again, it generates from now on, not the days it was off.
		if (isActive && !this.isActive) {
			startTime = new Date().getTime();
		}
		this.isActive = isActive;
	}
	public int getDifficulty() {
		return difficulty;
	}
	public long getAlertTime() {
		return alertTime;
	}
	public void setAlertTime(long alertTime) {
		this.alertTime = alertTime;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public long getStartTime() {
		return startTime;
	}
}
