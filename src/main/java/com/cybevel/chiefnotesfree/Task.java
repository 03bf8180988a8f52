/*
 * Holds one task's data and derives its state from it. A non-null done date means done, a project
 * id of zero or more means a project, and a root project also has a negative parent id. The
 * shorter constructors chain into the full one, filling a start time of now and project id -1
 * where missing. isExpired and alertNeeded both measure against the expiry date, and the
 * comparator and list adapter read their results.
 */
package com.cybevel.chiefnotesfree;

import java.util.Calendar;
import java.util.Date;

public class Task {

	private long id;
	private long owner;
	private Date created;
	private Date expires;
	private Date done;
	private String content;
	private String comment;
	private int difficulty;
	private long parentTask;
	private long alertTime;
	private long startTime;
	private long projectId;
	private boolean isArchive;
	
	public Task(long _id, long _owner, Date _created, Date _expires, Date _done, String _content, String _comment, int _difficulty, long _parentTask, long _alertTime, long _startTime, boolean _isArchive, long _projectId) {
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
	}
	
	/**
	 * Tasks built this way are never projects, since the project id is -1, and their start time is
	 * the moment of construction.
	 */
	public Task(long _id, long _owner, Date _created, Date _expires, Date _done, String _content, String _comment, int _difficulty, long _parentTask, long _alertTime, boolean _isArchive) {
		this(_id, _owner, _created, _expires, _done, _content, _comment, _difficulty, _parentTask, _alertTime, (new Date()).getTime(), _isArchive, -1);
	}
	
	/**
	 * An owner of -1 is drawn by the list adapter as the current user; expiry defaults to now, so
	 * an unchanged new task becomes expired once the clock passes its creation.
	 */
	public Task() {
		this(-1,-1,new Date(),new Date(), null, "", "", 0, -1, 0, (new Date()).getTime(), false, -1);
	}
	
	public long getId() { return id; }
	public long getOwner() { return owner; }
	public Date getDateCreated() { return created; }
	public Date getDateExpires() { return expires; }
	public Date getDateDone() { return done; }
	public String getContent() { return content; }
	public String getComment() { return comment; }
	public int getDifficulty() { return difficulty; }
	public long getParentTaskId() { return parentTask; }
	public long getAlertTime() { return alertTime; }
	public long getStartTime() { return startTime; }
	public boolean isArchive() {return isArchive;}
	public long getProjectId() {return projectId;}
	public boolean isRootProject() {
		return ((this.projectId>=0)&&(this.parentTask<0)); 
	}
	public boolean isProject() {
		return (this.projectId>=0);
	}
	
	public void setId(long _id) { this.id=_id; }
	public void setOwner( long _owner) { this.owner = _owner;}
	public void setDateCreated(Date _created) { this.created=_created; }
	public void setDateExpires(Date _expires) { this.expires=_expires; }
	public void setDateDone(Date _done) { this.done=_done; }
	public void setContent(String _content) { this.content = _content; }
	public void setComment(String _comment) { this.comment = _comment; }
	public void setDifficulty(int _difficulty) { this.difficulty = _difficulty; }
	public void setParentTaskId(long newId) { this.parentTask = newId; }	
	/**
	 * A null task leaves the current parent id in place.
	 */
	public void setParentTask(Task t) {if (t!=null) setParentTaskId(t.getId());};
	/**
	 * Zero or negative values are stored as 0, so the alert offset and start time are never
	 * negative.
	 */
	public void setAlertTime(long newTime) { this.alertTime = (newTime<=0) ? 0 : newTime;};
	public void setStartTime(long newTime) { this.startTime = (newTime<=0) ? 0 : newTime;};
	/**
	 * Each term is cast to long first; in int arithmetic 25 days alone (2,160,000,000 ms) passes
	 * the int maximum. Example: 1 day, 2 hours, 30 minutes gives 95,400,000 ms.
	 */
	public void setAlertTime(int days, int hours, int minutes) { setAlertTime( (long)days*24*60*60*1000+(long)hours*60*60*1000+(long)minutes*60*1000 ); };
	public void setProjectId(long _projectId) {this.projectId=_projectId;}
	
	public boolean isExpired() {
		long timeExpires = (this.expires!=null) ? this.expires.getTime() : 0;		
		// A done task is expired if finished after its expiry, an open one if now is past it. A
		// null expiry counts as 0, so any open task without one is expired.
		return (this.isDone()) ? ((this.done!=null? done.getTime() : 0 ) > timeExpires) : ( System.currentTimeMillis() > timeExpires);
	}
	
	
	/*
	 * isDateInProject
	 * Проверка, вписывается ли указанная дата в границы проекта
	 */
	public boolean isDateInProject(Date _d) {
		// The left bound is startTime with its time-of-day fields cleared, in the default time
		// zone. AM_PM is cleared as well, or an afternoon time would clear to noon.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis((this.startTime));
		cal.clear(Calendar.AM_PM);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		long leftTime = cal.getTimeInMillis();
		cal.setTime(this.expires);
		cal.clear(Calendar.AM_PM);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		long rightTime = cal.getTimeInMillis();
		// Only an expiry with a time of day widens the bound to that day's last millisecond: 14:30
		// gives 23:59:59.999, while exactly midnight stays at midnight.
		if (rightTime < this.expires.getTime()) {
			rightTime += 24 * 60 * 60 * 1000 - 1;
		}
		// Bounds are computed for any task, but only a project can answer true.
		return ( this.isProject() && (_d.getTime() >= leftTime)  && (_d.getTime() <= rightTime));
	}
	
	public boolean alertNeeded() {
		long timeExpires = (this.expires!=null) ? this.expires.getTime() : 0;
		if (!this.isDone()) {
			long timeNow = (new Date()).getTime();
			// True once now enters the alertTime window before expiry: expiry at 18:00 with
			// alertTime 3,600,000 ms alerts after 17:00.
			return (timeNow > timeExpires - this.alertTime);
		} else {
			return false;
		}
	}
	
	
	public boolean isDone() {
		return (this.done!=null);
	}
	
	public void setArchive(boolean _isArchive) {
		this.isArchive = _isArchive;
	}
	
	@Override
	public Object clone() {
		
		// The copy gets id 0, a start time of now and project id -1 through the shorter
		// constructor, and shares the original's Date objects.
		Task t = new Task( 0, owner, created, expires, done, content, comment, difficulty, parentTask, alertTime, isArchive);
		return t;
	}
}
