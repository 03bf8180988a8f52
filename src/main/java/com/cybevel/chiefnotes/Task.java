/*
 * Holds one task's fields plus a metadata table that maps each DATATYPE_* key to a list of
 * TaskMetaDataElement. The customer and the alarm state are stored in that table, not in plain
 * fields. The customer is numValue1 of the first DATATYPE_CUSTOMER element. The alarm is the first
 * DATATYPE_ALARM_NEEDED element: numValue1 > 0 means an alarm is wanted, and numValue2 is a bit
 * set of EXPIRED_ALARMED and NEAREST_ALARMED. A task counts as done exactly when its done date is
 * non-null. Equality and hashing use only the id.
 */
package com.cybevel.chiefnotes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class Task {
	
	/**
	 * Keys of the metaData table, also stored as each element's type, which setMetaData uses to
	 * group elements.
	 */
	public static final int DATATYPE_USER_DEFINED = 0;
	public static final int DATATYPE_CUSTOMER = 1;
	public static final int DATATYPE_COEXECUTOR = 2;
	public static final int DATATYPE_FINANCE_INCOME = 3;
	public static final int DATATYPE_FINANCE_EXPENSE = 4;
	public static final int DATATYPE_ALARM_NEEDED = 5;
	
	private long id;
	private long owner;
	private Date created;
	private Date expires;
	private Date done;
	private String content;
	private String comment;
	private int difficulty;
	//If parentTask = -1 then this is "root" task
	private long parentTask;
	//This is the time (ms) that drive the alert to start BEFORE the task expires
	private long alertTime;
	private boolean isArchive;
	private long startTime;
	//This is the id of the project that this task belongs to
	//A negative projectId means this task doesn't belong to any project
	private long projectId;
	
	/**
	 * A missing key and an empty list both read as "no data" in the getters below, which only ever
	 * look at the first element of a list.
	 */
	private Hashtable<Integer, ArrayList<TaskMetaDataElement>> metaData;
	
	/**
	 * Drops the whole customer list, so getCustomerId returns -1 afterwards.
	 */
	public void removeCustomers() {
		this.metaData.remove(DATATYPE_CUSTOMER);
	}
	
	/**
	 * Only -1 removes the customer; any other value, even another negative one, replaces earlier
	 * customers as the single stored element.
	 */
	public void setCustomer(long customer) {
		if (customer == -1) {
			removeCustomers();
		} else {
			ArrayList<TaskMetaDataElement> customers = this.metaData.get(DATATYPE_CUSTOMER);
			if (customers == null) {
				customers = new ArrayList<TaskMetaDataElement>();
			}
			customers.clear();
			TaskMetaDataElement newCustomer = new TaskMetaDataElement(DATATYPE_CUSTOMER);
			newCustomer.setNumValue1(customer);
			customers.add(newCustomer);
			// Needed when the list was just created; for an existing list it stores the same list
			// again.
			this.metaData.put(DATATYPE_CUSTOMER, customers);
		}
	}
	
	/**
	 * Reads only the first alarm element and ignores the alarmed bits; false when no alarm element
	 * exists.
	 */
	public boolean isAlarmNeeded() {
		boolean result = false;
		ArrayList<TaskMetaDataElement> alarmMetaData = this.metaData.get(DATATYPE_ALARM_NEEDED);
		if (alarmMetaData != null && alarmMetaData.size() > 0) {
			TaskMetaDataElement el = alarmMetaData.get(0);
			if (el.getNumValue1() > 0) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Example: numValue1 = 1, numValue2 = 2 gives 2 & 1 = 0, so this returns true, because only
	 * the nearest bit is set.
	 */
	public boolean isAlarmNeededAndExpiredNotAlarmed() {
		boolean result = false;
		ArrayList<TaskMetaDataElement> alarmMetaData = this.metaData.get(DATATYPE_ALARM_NEEDED);
		if (alarmMetaData != null && alarmMetaData.size() > 0) {
			TaskMetaDataElement el = alarmMetaData.get(0);
			if ((el.getNumValue1() > 0) && ((el.getNumValue2() & TaskMetaDataElement.EXPIRED_ALARMED) == 0)) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Ignores numValue1, so the bit is reported even when no alarm is wanted.
	 */
	public boolean isExpiredAlarmed() {
		boolean result = false;
		ArrayList<TaskMetaDataElement> alarmMetaData = this.metaData.get(DATATYPE_ALARM_NEEDED);
		if (alarmMetaData != null && alarmMetaData.size() > 0) {
			TaskMetaDataElement el = alarmMetaData.get(0);
			if ((el.getNumValue2() & TaskMetaDataElement.EXPIRED_ALARMED) != 0) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}
	
	public boolean isNearestAlarmed() {
		boolean result = false;
		ArrayList<TaskMetaDataElement> alarmMetaData = this.metaData.get(DATATYPE_ALARM_NEEDED);
		if (alarmMetaData != null && alarmMetaData.size() > 0) {
			TaskMetaDataElement el = alarmMetaData.get(0);
			if ((el.getNumValue2() & TaskMetaDataElement.NEAREST_ALARMED) != 0) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}
	
	public boolean isAlarmNeededAndNearestNotAlarmed() {
		boolean result = false;
		ArrayList<TaskMetaDataElement> alarmMetaData = this.metaData.get(DATATYPE_ALARM_NEEDED);
		if (alarmMetaData != null && alarmMetaData.size() > 0) {
			TaskMetaDataElement el = alarmMetaData.get(0);
			if ((el.getNumValue1() > 0) && ((el.getNumValue2() & TaskMetaDataElement.NEAREST_ALARMED) == 0)) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Both bits must be clear: numValue2 = 1 gives 1 & 3 = 1, so this returns false.
	 */
	public boolean isAlarmNeededAndNotAlarmed() {
		boolean result = false;
		ArrayList<TaskMetaDataElement> alarmMetaData = this.metaData.get(DATATYPE_ALARM_NEEDED);
		if (alarmMetaData != null && alarmMetaData.size() > 0) {
			TaskMetaDataElement el = alarmMetaData.get(0);
			if ((el.getNumValue1() > 0) && ((el.getNumValue2() & (TaskMetaDataElement.NEAREST_ALARMED | TaskMetaDataElement.EXPIRED_ALARMED)) == 0)) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * The new element has numValue2 = 0, so this also clears both alarmed bits; bits set earlier
	 * by setExpiredAlarmed or setNearestAlarmed are lost.
	 */
	public void setAlarmNeeded(boolean _needed) {
		ArrayList<TaskMetaDataElement> alarmMetaData = this.metaData.get(DATATYPE_ALARM_NEEDED);
		if (alarmMetaData == null) {
			alarmMetaData = new ArrayList<TaskMetaDataElement>();
		} else {
			alarmMetaData.clear();
		}
		TaskMetaDataElement alarmNeededElement = new TaskMetaDataElement(DATATYPE_ALARM_NEEDED);
		alarmNeededElement.setNumValue1(_needed ? 1 : 0);
		alarmMetaData.add(alarmNeededElement);
		this.metaData.put(DATATYPE_ALARM_NEEDED, alarmMetaData);
	}
	
	public void setExpiredAlarmed(boolean _alarmed) {
		// Both flags come from the element that is cleared below, so they must be read first to
		// carry them over.
		boolean _alarmNeeded = isAlarmNeeded();
		boolean _nearestAlarmed = isNearestAlarmed();
		ArrayList<TaskMetaDataElement> alarmMetaData = this.metaData.get(DATATYPE_ALARM_NEEDED);
		if (alarmMetaData == null) {
			alarmMetaData = new ArrayList<TaskMetaDataElement>();
		} else {
			alarmMetaData.clear();
		}
		TaskMetaDataElement alarmNeededElement = new TaskMetaDataElement(DATATYPE_ALARM_NEEDED);
		long num2 = 0;
		if (_alarmed) {
			num2 |= TaskMetaDataElement.EXPIRED_ALARMED;
		}
		if (_nearestAlarmed) {
			num2 |= TaskMetaDataElement.NEAREST_ALARMED;
		}
		alarmNeededElement.setNumValue2(num2);
		// A wanted alarm is stored as exactly 1, whatever positive value was there before.
		if (_alarmNeeded) {
			alarmNeededElement.setNumValue1(1);
		}
		alarmMetaData.add(alarmNeededElement);
		this.metaData.put(DATATYPE_ALARM_NEEDED, alarmMetaData);
	}
	
	/**
	 * Mirrors setExpiredAlarmed: it sets or clears only the nearest bit and carries over the
	 * expired bit and the alarm-needed flag.
	 */
	public void setNearestAlarmed(boolean _alarmed) {
		boolean _alarmNeeded = isAlarmNeeded();
		boolean _expiredAlarmed = isExpiredAlarmed();
		ArrayList<TaskMetaDataElement> alarmMetaData = this.metaData.get(DATATYPE_ALARM_NEEDED);
		if (alarmMetaData == null) {
			alarmMetaData = new ArrayList<TaskMetaDataElement>();
		} else {
			alarmMetaData.clear();
		}
		TaskMetaDataElement alarmNeededElement = new TaskMetaDataElement(DATATYPE_ALARM_NEEDED);
		long num2 = 0;
		if (_alarmed) {
			num2 |= TaskMetaDataElement.NEAREST_ALARMED;
		}
		if (_expiredAlarmed) {
			num2 |= TaskMetaDataElement.EXPIRED_ALARMED;
		}
		alarmNeededElement.setNumValue2(num2);
		if (_alarmNeeded) {
			alarmNeededElement.setNumValue1(1);
		}
		alarmMetaData.add(alarmNeededElement);
		this.metaData.put(DATATYPE_ALARM_NEEDED, alarmMetaData);
	}
	
	/**
	 * Returns -1 when no customer element exists.
	 */
	public long getCustomerId() {
		long result = -1;
		ArrayList<TaskMetaDataElement> customers = this.metaData.get(DATATYPE_CUSTOMER);
		if (customers != null && customers.size() > 0) {
			TaskMetaDataElement el = customers.get(0);
			result = el.getNumValue1();
		}
		return result;
	}
	
	/**
	 * Any negative parent id counts as root here, not only -1.
	 */
	public boolean isRootProject() {
		if (this.projectId >= 0 && this.parentTask < 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isProject() {
		if (this.projectId >= 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the stored list itself, or null when the type has no entry.
	 */
	public ArrayList<TaskMetaDataElement> getMetaData(int type) {
		return this.metaData.get(type);
	}
	
	/**
	 * Builds a new flat list; the order between types follows Hashtable iteration, not insertion
	 * order.
	 */
	public ArrayList<TaskMetaDataElement> getMetaData() {
		ArrayList<TaskMetaDataElement> result = new ArrayList<TaskMetaDataElement>();
		for (ArrayList<TaskMetaDataElement> i : this.metaData.values()) {
			result.addAll(i);
		}
		return result;
	}

	public Task(long _id, long _owner, Date _created, Date _expires, Date _done,
			String _content, String _comment, int _difficulty, long _parentTask, long _alertTime,
			long _startTime, boolean _isArchive, long _projectId) {
		this.id = _id;
		this.owner = _owner;
		this.created = _created;
		this.expires = _expires;
		this.done = _done;
		this.content = _content;
		this.comment = _comment;
		this.difficulty = _difficulty;
		this.parentTask = _parentTask;
		this.alertTime = _alertTime;
		this.isArchive = _isArchive;
		this.startTime = _startTime;
		this.projectId = _projectId;
		// Every constructor ends here, so each task starts with an empty metadata table.
		this.metaData = new Hashtable<Integer, ArrayList<TaskMetaDataElement>>();
	}
	
	public Task(long _id, long _owner, Date _created, Date _expires, Date _done,
			String _content, String _comment, int _difficulty, long _parentTask,
			long _alertTime, boolean _isArchive) {
		// The start time is set to now and the project id to -1, meaning no project.
		this (_id, _owner, _created, _expires, _done, _content, _comment, _difficulty, 
				_parentTask, _alertTime, new Date().getTime(), _isArchive, -1);
	}
	
	public Task() {
		// Ids and parent are -1, created and expires are both now, and the task is not done.
		this (-1, -1, new Date(), new Date(), null, "", "", 0, -1, 0, new Date().getTime(), false, -1);
	}
	
	public long getId() {
		return id;
	}
	public long getOwner() {
		return owner;
	}
	public Date getDateCreated() {
		return created;
	}
	
	public Date getDateExpires() {
		return expires;
	}
	
	public Date getDateDone() {
		return done;
	}
	public String getContent() {
		return content;
	}
	public String getComment() {
		return comment;
	}
	public int getDifficulty() {
		return difficulty;
	}
	public long getParentTaskId() {
		return parentTask;
	}
	public long getAlertTime() {
		return alertTime;
	}
	public long getStartTime() {
		return startTime;
	}
	public boolean isArchive() {
		return isArchive;
	}
	
	public long getProjectId() {
		return projectId;
	}
	
	public void setId(long _id) {
		this.id = _id;
	}
	public void setOwner(long _owner) {
		this.owner = _owner;
	}
	
	public void setDateCreated(Date _created) {
		this.created = _created;
	}
	
	public void setDateExpires(Date _expires) {
		this.expires = _expires;
	}
	
	public void setDateDone(Date _done) {
		this.done = _done;
	}
	
	public void setContent(String _content) {
		this.content = _content;
	}
	public void setComment(String _comment) {
		this.comment = _comment;
	}
	public void setDifficulty(int _difficulty) {
		this.difficulty = _difficulty;
	}
	public void setParentTaskId(long newId) {
		this.parentTask = newId;
	}
	/**
	 * A null task leaves the parent id unchanged.
	 */
	public void setParentTask(Task t) {
		if (t != null) {
			this.setParentTaskId(t.getId());
		}
	}
	public void setAlertTime(long newTime) {
		// Non-positive values are stored as 0.
		if (newTime <= 0)
		{
			this.alertTime = 0;
		} else {
			this.alertTime = newTime;
		}
	}
	
	public void setStartTime(long newTime) {
		if (newTime <= 0)
		{
			this.startTime = 0;
		} else {
			this.startTime = newTime;
		}
	}
	
	/**
	 * The L literals keep the arithmetic in long and prevent int overflow. Example: 1, 2, 30 gives
	 * 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000 ms.
	 */
	public void setAlertTime(int days, int hours, int minutes) {
		//converts the given interval to milliseconds
		this.setAlertTime(days * 24L * 60L * 60L * 1000L + hours * 60L * 60L * 1000L + minutes * 60L * 1000L);
	}
	
	public void setProjectId(long _projectId) {
		this.projectId = _projectId;
	}
	
	public void setMetaData(ArrayList<TaskMetaDataElement> _data) {
		// Input order is kept within each type.
		this.metaData.clear();
		for(TaskMetaDataElement el : _data) {
			ArrayList<TaskMetaDataElement> categoryData = this.metaData.get(el.getType());
			if (categoryData == null) {
				categoryData = new ArrayList<TaskMetaDataElement>();
				this.metaData.put(el.getType(), categoryData);
			}
			categoryData.add(el);
		}
	}
	
	/**
	 * A null expires counts as time 0.
	 */
	public boolean isExpired() {
		long timeExpires = 0;
		if (expires != null)
		{
			timeExpires = expires.getTime();
		}
		
		// A done task is judged by when it was done, an open one by the current time. Example:
		// expires at 1000 and done at 900 gives false.
		return (isDone() ? (done != null ? done.getTime() : 0) > timeExpires : System.currentTimeMillis() > timeExpires);
	}
	
	/**
	 * expires must be non-null. Both ends are cut to midnight; the right end is then pushed to
	 * 23:59:59.999 unless expires already fell exactly at midnight. Example: start at day D 15:00
	 * and expires at day D+2 09:30 give the range D 00:00 to D+2 23:59:59.999.
	 */
	public boolean isDateInProject(Date _d) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTime);
		// All three hour fields are cleared so that none of them can restore the hour when the
		// time is recomputed.
		cal.clear(Calendar.AM_PM);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		long leftTime = cal.getTimeInMillis();

		cal.setTime(expires);
		cal.clear(Calendar.AM_PM);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);		

		long rightTime = cal.getTimeInMillis();
		if (rightTime < expires.getTime()) {
			rightTime += (long)23*(long)60*(long)60*(long)1000 //hours
			+ (long)59 *(long)60*(long)1000 //minutes
			+ (long)59 *(long)1000 //seconds
			+ (long)999; //milliseconds	
		}
		
		// The range is computed even when the task is not a project; isProject alone decides in
		// that case.
		return (isProject() && _d.getTime() >= leftTime && _d.getTime() <= rightTime);
	}
	
	/**
	 * Example: with alertTime = 3,600,000, an open task returns true from one hour before expires
	 * onward, and it stays true after expiry.
	 */
	public boolean alertNeeded() {
		long timeExpires = 0;
		if (expires != null)
		{
			timeExpires = expires.getTime();
		}

		if (!this.isDone()) {
			long timeNow = new Date().getTime();
			if (timeNow > timeExpires - alertTime)
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean isDone() {
		return (done != null);
	}
	
	public void setArchive(boolean _isArchive) {
		this.isArchive = _isArchive;
	}
	
	//Copies the task with id 0; alarm state flags of the metadata are reset
	public Object clone() {
		// The 11-argument constructor sets startTime to now and projectId to -1 instead of copying
		// them. The Date objects are shared, not copied.
		Task t = new Task(0, this.owner, this.created, this.expires, this.done, this.content
				, this.comment, this.difficulty, this.parentTask, this.alertTime,
				this.isArchive);
		ArrayList<TaskMetaDataElement> clonedMetaData = new ArrayList<TaskMetaDataElement>();
		for (TaskMetaDataElement mde : this.getMetaData()) {
			TaskMetaDataElement cloned = (TaskMetaDataElement)mde.clone();
			if (cloned.getType() == DATATYPE_ALARM_NEEDED) {
				// Only the alarmed bits are reset; numValue1 stays, so the copy still wants an
				// alarm.
				if (cloned.getNumValue2() != 0) {
					cloned.setNumValue2(0);
				}
			}
			clonedMetaData.add(cloned);
		}
		t.setMetaData(clonedMetaData);
		return t;
	}
	
	public boolean equals(Object o) {
		// Compares only ids, so two unsaved tasks with id -1 are equal.
		return (o != null) && (o instanceof Task) && (this.id == ((Task)o).getId());
	}

	public int hashCode() {
		// Folds the 64-bit id into an int, which keeps hashing consistent with equals.
		return (int) (id ^ (id >>> 32));
	}
	
	/**
	 * A generic typed record whose number and string values mean whatever its type's users give
	 * them.
	 */
	static class TaskMetaDataElement {
		
		/**
		 * Distinct bits in numValue2 of the alarm element, so both can be set at once, giving 3.
		 */
		public static final int EXPIRED_ALARMED = 1;
		public static final int NEAREST_ALARMED = 2;
		
		private long index;
		private int type;
		private long numValue1;
		private long numValue2;
		private String strValue;
		
		public long getIndex() {
			return index;
		}
		
		public int getType() {
			return type;
		}
		
		public long getNumValue1() {
			return numValue1;
		}
		
		public long getNumValue2() {
			return numValue2;
		}
		
		public String getStrValue() {
			return strValue;
		}
		
		public void setNumValue1(long _numValue) {
			this.numValue1 = _numValue;
		}

		public void setNumValue2(long _numValue) {
			this.numValue2 = _numValue;
		}
		
		public void setStrValue(String _strValue) {
			this.strValue = _strValue;
		}
		
		public TaskMetaDataElement(long _index, int _type, long _numValue1, long _numValue2, String _strValue) {
			this.index = _index;
			this.type = _type;
			this.numValue1 = _numValue1;
			this.numValue2 = _numValue2;
			this.strValue = _strValue;
		}
		
		public TaskMetaDataElement(int _type) {
			// Index -1, both numbers 0 and no string.
			this(-1 , _type, 0, 0, null);
		}
		
		public Object clone() {
			// Copies every field; the String reference is shared.
			TaskMetaDataElement mde = new TaskMetaDataElement(index, type, numValue1, numValue2, strValue);
			return mde;
		}
	}
}
