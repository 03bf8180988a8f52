/*
 * Stores and reads the app's people, tasks, repeating tasks and their metadata in one SQLite
 * database, turning rows into Human, Task and RepeatingTask objects and back. A caller constructs
 * the adapter, calls open() before any other method and close() when done. Every read and write of
 * the live data goes through the single db handle that open() sets. Task reads funnel through
 * getTasksList, which loads each task's metadata with a second query and sorts by the optional
 * comparator; the date, alert and owner lookups differ only in the WHERE clause they build for it.
 * Repeating-task operations, backup and restore synchronize on fLock, and backup and restore copy
 * all five tables between the live file and a separate database file, with restore picking a copy
 * path from the backup's schema version.
 */
package com.cybevel.chiefnotes;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources.NotFoundException;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import com.cybevel.chiefnotes.Human.MetaDataElement;
import com.cybevel.chiefnotes.Task.TaskMetaDataElement;
import com.cybevel.chiefnotesfree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

/**
 * Holds one helper and one open database handle per instance, so open() must run before any
 * insert, query or update, or db is still null. WHERE clauses are built by concatenating ids and
 * times into SQL text rather than through selection arguments, so callers pass numbers, not free
 * text.
 */
public class TasksDBAdapter {
	/**
	 * Schema version handed to the helper and stamped into every backup file. onUpgrade only
	 * recognises upgrades that end at 5, and restoreDatabase branches on the version read from a
	 * backup, so raising this number means adding both an upgrade branch and a restore path.
	 */
	public static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "tasks.db";

	public static final String TASKS_KEY_ID = "tasks_id";
	public static final String TASKS_KEY_OWNER = "owner";
	public static final String TASKS_KEY_CREATED = "creation_date";
	public static final String TASKS_KEY_EXPIRES = "expire_date";
	public static final String TASKS_KEY_DONE = "done_date";
	public static final String TASKS_KEY_CONTENT = "content";
	public static final String TASKS_KEY_COMMENT = "comment";
	public static final String TASKS_KEY_DIFFICULTY = "difficulty";
	public static final String TASKS_KEY_PARENT = "parent";
	public static final String TASKS_KEY_ALERTTIME = "alerttime";
	public static final String TASKS_KEY_ISARCHIVE = "isarchive";
	public static final String TASKS_KEY_START = "start";
	public static final String TASKS_KEY_PROJECT_ID = "project_id";

	/**
	 * Positions of the task columns in the projection arrays used by getTask, getTasksList, backup
	 * and restore. Each of those arrays lists the columns in exactly this order, so a new column
	 * must be appended to the arrays and given the next index here, or every later getter reads
	 * the wrong field.
	 */
	public static final int TASKS_KEY_COLUMN = 0;
	public static final int TASKS_OWNER_COLUMN = 1;
	public static final int TASKS_CREATED_COLUMN = 2;
	public static final int TASKS_EXPIRES_COLUMN = 3;
	public static final int TASKS_DONE_COLUMN = 4;
	public static final int TASKS_CONTENT_COLUMN = 5;
	public static final int TASKS_COMMENT_COLUMN = 6;
	public static final int TASKS_DIFFICULTY_COLUMN = 7;
	public static final int TASKS_PARENT_COLUMN = 8;
	public static final int TASKS_ALERTTIME_COLUMN = 9;
	public static final int TASKS_ISARCHIVE_COLUMN = 10;
	public static final int TASKS_START_COLUMN = 11;
	public static final int TASKS_PROJECT_ID_COLUMN = 12;
	
	public static final String PEOPLE_KEY_ID = "people_id";
	public static final String PEOPLE_KEY_NAME = "name";
	public static final String PEOPLE_KEY_SURNAME = "surname";
	public static final String PEOPLE_KEY_LASTNAME = "lastname";
	public static final String PEOPLE_KEY_NOTE = "note";
	public static final String PEOPLE_KEY_BIRTHDAY = "birthday";

	/**
	 * Positions in the people projections; getHuman, getHumansList, backup and the v3+ restore
	 * list the six columns in this order, while the v1/v2 restore reads only the first four.
	 */
	public static final int PEOPLE_KEY_COLUMN = 0;
	public static final int PEOPLE_NAME_COLUMN = 1;
	public static final int PEOPLE_SURNAME_COLUMN = 2;
	public static final int PEOPLE_LASTNAME_COLUMN = 3;
	public static final int PEOPLE_NOTE_COLUMN = 4;
	public static final int PEOPLE_BIRTHDAY_COLUMN = 5;

	public static final String PEOPLE_DATA_KEY_ID = "peopleData_id";
	public static final String PEOPLE_DATA_KEY_HUMAN = "peopleDataHuman";
	public static final String PEOPLE_DATA_KEY_TYPE = "peopleDataType";
	public static final String PEOPLE_DATA_KEY_NUMVALUE = "peopleDataNumValue";
	public static final String PEOPLE_DATA_KEY_STRVALUE = "peopleDataStrValue";
	public static final String PEOPLE_DATA_KEY_IMAGE = "peopleDataImage";

	/**
	 * Positions in the people-metadata projections; the image blob is last, and readers check it
	 * for NULL before calling getBlob.
	 */
	public static final int PEOPLE_DATA_ID_COLUMN = 0;
	public static final int PEOPLE_DATA_HUMAN_COLUMN = 1;
	public static final int PEOPLE_DATA_TYPE_COLUMN = 2;
	public static final int PEOPLE_DATA_NUMVALUE_COLUMN = 3;
	public static final int PEOPLE_DATA_STRVALUE_COLUMN = 4;
	public static final int PEOPLE_DATA_IMAGE_COLUMN = 5;

	public static final String REPEATING_KEY_ID = "repeating_id";
	public static final String REPEATING_KEY_OWNER = "owner";
	public static final String REPEATING_KEY_CONTENT = "content";
	public static final String REPEATING_KEY_MONTHS = "months";
	public static final String REPEATING_KEY_DAYS_OF_MONTH = "days_of_month";
	public static final String REPEATING_KEY_DAYS_OF_WEEK = "days_of_week";
	public static final String REPEATING_KEY_LAST_GENERATED = "last_generated";
	public static final String REPEATING_KEY_ISACTIVE = "isactive";
	public static final String REPEATING_KEY_DIFFICULTY = "difficulty";
	public static final String REPEATING_KEY_ALERTTIME = "alerttime";
	public static final String REPEATING_KEY_CREATETIME = "createtime";
	public static final String REPEATING_KEY_STARTTIME = "starttime";

	/**
	 * Positions in the repeating-task projections; the v2 restore reads only the first eleven,
	 * because starttime is the column added later.
	 */
	public static final int REPEATING_KEY_COLUMN = 0;
	public static final int REPEATING_OWNER_COLUMN = 1;
	public static final int REPEATING_CONTENT_COLUMN = 2;
	public static final int REPEATING_MONTHS_COLUMN = 3;
	public static final int REPEATING_DAYS_OF_MONTH_COLUMN = 4;
	public static final int REPEATING_DAYS_OF_WEEK_COLUMN = 5;
	public static final int REPEATING_LAST_GENERATED_COLUMN = 6;
	public static final int REPEATING_ISACTIVE_COLUMN = 7;
	public static final int REPEATING_DIFFICULTY_COLUMN = 8;
	public static final int REPEATING_ALERTTIME_COLUMN = 9;
	public static final int REPEATING_CREATETIME_COLUMN = 10;
	public static final int REPEATING_STARTTIME_COLUMN = 11;
	
	public static final String TASKS_DATA_KEY_ID = "tasksData_id";
	public static final String TASKS_DATA_KEY_TASK = "tasksDataTask";
	public static final String TASKS_DATA_KEY_TYPE = "tasksDataType";
	public static final String TASKS_DATA_KEY_NUMVALUE1 = "tasksDataNumValue1";
	public static final String TASKS_DATA_KEY_NUMVALUE2 = "tasksDataNumValue2";
	public static final String TASKS_DATA_KEY_STRVALUE = "tasksDataStrValue";

	/**
	 * Positions in the task-metadata projections; TASKS_DATA_TASK_COLUMN holds the owning task's
	 * id and is what removeTask, updateTask and the readers filter on.
	 */
	public static final int TASKS_DATA_ID_COLUMN = 0;
	public static final int TASKS_DATA_TASK_COLUMN = 1;
	public static final int TASKS_DATA_TYPE_COLUMN = 2;
	public static final int TASKS_DATA_NUMVALUE1_COLUMN = 3;
	public static final int TASKS_DATA_NUMVALUE2_COLUMN = 4;
	public static final int TASKS_DATA_STRVALUE_COLUMN = 5;

	private static final String TASKS_TABLE = "tasksTable";
	/**
	 * Dates (created, expires, done) and start are stored as epoch milliseconds, with 0 standing
	 * for "not set"; readers only build a Date when the stored value is greater than 0. isarchive
	 * holds 1 or 0, and project_id separates plain tasks (below 0) from project tasks (0 or above)
	 * in the calendar queries.
	 */
	private static final String TASKS_TABLE_CREATE = "create table "
			+ TASKS_TABLE + " (" + TASKS_KEY_ID + " INTEGER primary key autoincrement, "
			+ TASKS_KEY_OWNER + " integer, "
			+ TASKS_KEY_CREATED + " INTEGER, " 
			+ TASKS_KEY_EXPIRES + " INTEGER, "
			+ TASKS_KEY_DONE + " INTEGER, " 
			+ TASKS_KEY_CONTENT + " text, "
			+ TASKS_KEY_COMMENT + " text, " 
			+ TASKS_KEY_DIFFICULTY + " integer, "
			+ TASKS_KEY_PARENT + " integer, "
			+ TASKS_KEY_ALERTTIME + " integer, "
			+ TASKS_KEY_ISARCHIVE + " integer, "
			+ TASKS_KEY_START + " integer, "
			+ TASKS_KEY_PROJECT_ID + " integer"
			+ ");";
	
	private static final String PEOPLE_TABLE = "peopleTable";
	/**
	 * birthday is stored as an int and note as text; both were added to older files by the v3
	 * alter statements, which is why the v1/v2 restore fills them with empty text and 0.
	 */
	private static final String PEOPLE_TABLE_CREATE = "create table "
			+ PEOPLE_TABLE + " (" + PEOPLE_KEY_ID + " integer primary key autoincrement, "
			+ PEOPLE_KEY_NAME + " text, "
			+ PEOPLE_KEY_SURNAME + " text, " 
			+ PEOPLE_KEY_LASTNAME + " text, "
			+ PEOPLE_KEY_NOTE + " text, "
			+ PEOPLE_KEY_BIRTHDAY + " integer"
			+ ");";
	
	private static final String PEOPLE_DATA_TABLE = "peopleDataTable";
	/**
	 * One row per metadata entry of a person, linked by peopleDataHuman to the person's id; the
	 * SQL has no foreign key, so removeHuman and updateHuman delete these rows themselves.
	 */
	private static final String PEOPLE_DATA_TABLE_CREATE = "create table "
			+ PEOPLE_DATA_TABLE + " (" + PEOPLE_DATA_KEY_ID + " integer primary key autoincrement, "
			+ PEOPLE_DATA_KEY_HUMAN + " integer, "
			+ PEOPLE_DATA_KEY_TYPE + " integer, " 
			+ PEOPLE_DATA_KEY_NUMVALUE + " text, "
			+ PEOPLE_DATA_KEY_STRVALUE + " text, "
			+ PEOPLE_DATA_KEY_IMAGE + " blob"
			+ ");";
	
	private static final String REPEATING_TABLE = "repeatingTable";
	/**
	 * Months, days of month and days of week are stored as whole integers and passed to
	 * RepeatingTask as read; last_generated is written by insert and update and restored
	 * separately through setLastGenerated.
	 */
	private static final String REPEATING_TABLE_CREATE = "create table "
			+ REPEATING_TABLE + " (" + REPEATING_KEY_ID + " integer primary key autoincrement, "
			+ REPEATING_KEY_OWNER + " INTEGER, "
			+ REPEATING_KEY_CONTENT + " text, " 
			+ REPEATING_KEY_MONTHS + " INTEGER, "
			+ REPEATING_KEY_DAYS_OF_MONTH + " INTEGER, "
			+ REPEATING_KEY_DAYS_OF_WEEK + " INTEGER, "
			+ REPEATING_KEY_LAST_GENERATED + " INTEGER, "
			+ REPEATING_KEY_ISACTIVE + " INTEGER, "
			+ REPEATING_KEY_DIFFICULTY + " INTEGER, "
			+ REPEATING_KEY_ALERTTIME + " INTEGER, "
			+ REPEATING_KEY_CREATETIME + " INTEGER, "
			+ REPEATING_KEY_STARTTIME + " INTEGER"
			+ ");";
	
	private static final String TASKS_DATA_TABLE = "tasksDataTable";
	/**
	 * Holds task metadata with two numeric slots and one text slot; the customer lookups match a
	 * DATATYPE_CUSTOMER row whose first numeric slot holds a person's id.
	 */
	private static final String TASKS_DATA_TABLE_CREATE = "create table "
			+ TASKS_DATA_TABLE + " (" + TASKS_DATA_KEY_ID + " integer primary key autoincrement, "
			+ TASKS_DATA_KEY_TASK + " integer, "
			+ TASKS_DATA_KEY_TYPE + " integer, " 
			+ TASKS_DATA_KEY_NUMVALUE1 + " integer, "
			+ TASKS_DATA_KEY_NUMVALUE2 + " integer, "
			+ TASKS_DATA_KEY_STRVALUE + " text"
			+ ");";

	/**
	 * The drop statements are used only by the two restore methods, which rebuild every table from
	 * the backup; the alter statements add the columns that the upgrade paths from versions 1 and
	 * 2 lack.
	 */
	private static final String TASKS_TABLE_DROP = "drop table " + TASKS_TABLE + ";";
	private static final String TASKS_TABLE_ALTER_V3_1 = "alter table " + TASKS_TABLE + " add column " + TASKS_KEY_START + " integer;";
	private static final String TASKS_TABLE_ALTER_V3_2 = "alter table " + TASKS_TABLE + " add column " + TASKS_KEY_PROJECT_ID + " integer;";
	private static final String PEOPLE_TABLE_DROP = "drop table " + PEOPLE_TABLE + ";";
	private static final String PEOPLE_TABLE_ALTER_V3_1 = "alter table " + PEOPLE_TABLE + " add column " + PEOPLE_KEY_NOTE + " text;";
	private static final String PEOPLE_TABLE_ALTER_V3_2 = "alter table " + PEOPLE_TABLE + " add column " + PEOPLE_KEY_BIRTHDAY + " integer;";
	private static final String PEOPLE_DATA_TABLE_DROP = "drop table " + PEOPLE_DATA_TABLE + ";";
	private static final String TASKS_DATA_TABLE_DROP = "drop table " + TASKS_DATA_TABLE + ";";
	private static final String REPEATING_TABLE_DROP = "drop table " + REPEATING_TABLE + ";";
	private static final String REPEATING_TABLE_ALTER_V3 = "alter table " + REPEATING_TABLE + " add column " + REPEATING_KEY_STARTTIME + " integer;";
	
	/**
	 * Kept for string resources, toasts and converting metadata images; getContext exposes the
	 * same object.
	 */
	private Context context;
	private TasksDBHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * Monitor shared by the repeating-task methods, backupDatabase and restoreDatabase, so a
	 * backup or restore cannot interleave with a repeating-task read or write made through this
	 * adapter.
	 */
	private Object fLock = new Object();
	/**
	 * Null by default; when set, getTasksList sorts every task list it returns with it, so it
	 * affects all task getters on this adapter.
	 */
	private Comparator<Task> comparator = null;

	/**
	 * Creating the helper does not open or create the file; that happens on the first
	 * getWritableDatabase or getReadableDatabase call in open().
	 */
	public TasksDBAdapter(Context _context) {
		context = _context;
		dbHelper = new TasksDBHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	/**
	 * Falls back to a read-only handle when a writable one cannot be opened, in which case later
	 * inserts and updates fail at the database. Returns this so construction and opening can be
	 * chained.
	 */
	public TasksDBAdapter open() {
		try {
			db = dbHelper.getWritableDatabase();
		} catch(SQLException ex) {
			db = dbHelper.getReadableDatabase();
		}
		return this;
	}

	/**
	 * Closes the handle opened by open(); calling it before open() fails because db is still null.
	 */
	public void close() {
		db.close();
	}

	/**
	 * Passing null restores the unsorted query order for later task lists.
	 */
	public void setComparator(Comparator<Task> _comparator) {
		comparator = _comparator;
	}
	
	// Inserter
	public long insertHuman(final Human h) {
		ContentValues cv = new ContentValues();
		cv.put(PEOPLE_KEY_NAME, h.getName());
		cv.put(PEOPLE_KEY_SURNAME, h.getSurname());
		cv.put(PEOPLE_KEY_LASTNAME, h.getLastname());
		cv.put(PEOPLE_KEY_NOTE, h.getNote());
		cv.put(PEOPLE_KEY_BIRTHDAY, h.getBirthday());
		
		long index = db.insert(PEOPLE_TABLE, null, cv);
		h.setId(index);
		
		ContentValues cvMeta = new ContentValues();
		ArrayList<MetaDataElement> metaData = h.getMetaData();
		// The same ContentValues is reused for each element; every pass puts the same five keys,
		// so each put replaces the previous element's value before the insert.
		Iterator<MetaDataElement> it = metaData.iterator();
		while( it.hasNext() ) {
			MetaDataElement el = it.next();
			cvMeta.put(PEOPLE_DATA_KEY_HUMAN, index);
			cvMeta.put(PEOPLE_DATA_KEY_TYPE, el.getType());
			cvMeta.put(PEOPLE_DATA_KEY_NUMVALUE, el.getNumValue());
			cvMeta.put(PEOPLE_DATA_KEY_STRVALUE, el.getStrValue());
			cvMeta.put(PEOPLE_DATA_KEY_IMAGE, Utils.drawableToByteArray((Drawable) el.getImage()));
			
			db.insert(PEOPLE_DATA_TABLE, null, cvMeta);
		}

		return index;
	}

	/**
	 * Null dates are stored as 0 and read back as null, because the readers only build a Date for
	 * values above 0; for example a task with no done date stores done_date 0, which the undone
	 * queries test with done_date=0. Metadata rows are inserted after the task so they can carry
	 * its new id.
	 */
	public long insertTask(final Task task) {
		ContentValues cv = new ContentValues();
		cv.put(TASKS_KEY_OWNER, task.getOwner());
		Date dCreated = task.getDateCreated();
		cv.put(TASKS_KEY_CREATED, (dCreated != null) ? dCreated.getTime() : 0);
		Date dExpires = task.getDateExpires();
		cv.put(TASKS_KEY_EXPIRES, (dExpires != null) ? dExpires.getTime() : 0);
		Date dDone = task.getDateDone();
		cv.put(TASKS_KEY_DONE, (dDone != null) ? dDone.getTime() : 0);
		cv.put(TASKS_KEY_CONTENT, task.getContent());
		cv.put(TASKS_KEY_COMMENT, task.getComment());
		cv.put(TASKS_KEY_DIFFICULTY, task.getDifficulty());
		cv.put(TASKS_KEY_PARENT, task.getParentTaskId());
		cv.put(TASKS_KEY_ALERTTIME, task.getAlertTime());
		cv.put(TASKS_KEY_ISARCHIVE, (task.isArchive()) ? 1 : 0);
		cv.put(TASKS_KEY_START, task.getStartTime());
		cv.put(TASKS_KEY_PROJECT_ID, task.getProjectId());
		
		long index = db.insert(TASKS_TABLE, null, cv);
		// The generated id is written back into the Task so a later updateTask or removeTask call
		// can find the row.
		task.setId(index);
		
		ContentValues cvMeta = new ContentValues();
		ArrayList<TaskMetaDataElement> metaData = task.getMetaData();
		Iterator<TaskMetaDataElement> it = metaData.iterator();
		while( it.hasNext() ) {
			TaskMetaDataElement el = it.next();
			cvMeta.put(TASKS_DATA_KEY_TASK, index);
			cvMeta.put(TASKS_DATA_KEY_TYPE, el.getType());
			cvMeta.put(TASKS_DATA_KEY_NUMVALUE1, el.getNumValue1());
			cvMeta.put(TASKS_DATA_KEY_NUMVALUE2, el.getNumValue2());
			cvMeta.put(TASKS_DATA_KEY_STRVALUE, el.getStrValue());
			
			db.insert(TASKS_DATA_TABLE, null, cvMeta);
		}

		return index;
	}
	
	/**
	 * Writes the task like insertTask, then sets both its id and its project id to the new row id,
	 * making the task the root of its own project. For example, an insert that returns 42 leaves
	 * id 42 and project_id 42. The second write and the task's metadata both go through
	 * updateTask, which updates the row and replaces the metadata rows.
	 */
	public long insertRootProjectTask(final Task task) {
		ContentValues cv = new ContentValues();
		cv.put(TASKS_KEY_OWNER, task.getOwner());
		Date dCreated = task.getDateCreated();
		cv.put(TASKS_KEY_CREATED, (dCreated != null) ? dCreated.getTime() : 0);
		Date dExpires = task.getDateExpires();
		cv.put(TASKS_KEY_EXPIRES, (dExpires != null) ? dExpires.getTime() : 0);
		Date dDone = task.getDateDone();
		cv.put(TASKS_KEY_DONE, (dDone != null) ? dDone.getTime() : 0);
		cv.put(TASKS_KEY_CONTENT, task.getContent());
		cv.put(TASKS_KEY_COMMENT, task.getComment());
		cv.put(TASKS_KEY_DIFFICULTY, task.getDifficulty());
		cv.put(TASKS_KEY_PARENT, task.getParentTaskId());
		cv.put(TASKS_KEY_ALERTTIME, task.getAlertTime());
		cv.put(TASKS_KEY_ISARCHIVE, (task.isArchive()) ? 1 : 0);
		cv.put(TASKS_KEY_START, task.getStartTime());
		cv.put(TASKS_KEY_PROJECT_ID, task.getProjectId());
		
		long index = db.insert(TASKS_TABLE, null, cv);
		task.setId(index);
		task.setProjectId(index);
		
		updateTask(task);

		return index;
	}
	
	/**
	 * Runs all inserts in one transaction, so an exception from any insertTask rolls back every
	 * row inserted by this call. An empty list commits nothing and returns normally.
	 */
	public void insertTasks(ArrayList<Task> tasks) {
		db.beginTransaction();
		try {
			Iterator<Task> it = tasks.iterator();
			while(it.hasNext()) {
				Task t = it.next();
				insertTask(t);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Taken under fLock so the insert cannot run while backup or restore is reading or rewriting
	 * the tables.
	 */
	public long insertRepeatingTask(final RepeatingTask task) {
		synchronized(fLock) {
			ContentValues cv = new ContentValues();
			cv.put(REPEATING_KEY_OWNER, task.getOwner());
			cv.put(REPEATING_KEY_CONTENT, task.getContent());
			cv.put(REPEATING_KEY_MONTHS, task.getMonths());
			cv.put(REPEATING_KEY_DAYS_OF_MONTH, task.getDaysOfMonth());
			cv.put(REPEATING_KEY_DAYS_OF_WEEK, task.getDaysOfWeek());
			cv.put(REPEATING_KEY_LAST_GENERATED, task.getLastGenerated());
			cv.put(REPEATING_KEY_ISACTIVE, (task.isActive()) ? 1 : 0);
			cv.put(REPEATING_KEY_DIFFICULTY, task.getDifficulty());
			cv.put(REPEATING_KEY_ALERTTIME, task.getAlertTime());
			cv.put(REPEATING_KEY_CREATETIME, task.getCreateTime());
			cv.put(REPEATING_KEY_STARTTIME, task.getStartTime());
	
			long index = db.insert(REPEATING_TABLE, null, cv);
			task.setId(index);
	
			return index;
		}
	}

	// Removers
	public boolean removeHuman(final Human _human) {
		boolean result = false;
		if(_human != null) {
			result = true;
			ContentValues cv = new ContentValues();
			cv.put(TASKS_KEY_OWNER, -1);
			result &= db.update(TASKS_TABLE, cv, TASKS_KEY_OWNER + "="
					+ _human.getId(), null) >= 0;
			ContentValues cv1 = new ContentValues();
			cv1.put(REPEATING_KEY_OWNER, -1);
			result &= db.update(REPEATING_TABLE, cv1, REPEATING_KEY_OWNER + "="
					+ _human.getId(), null) >= 0;
			result &= db.delete(PEOPLE_TABLE, PEOPLE_KEY_ID + "="
					+ _human.getId(), null) > 0;
			result &= (db.delete(PEOPLE_DATA_TABLE, PEOPLE_DATA_KEY_HUMAN + "="
					+ _human.getId(), null) < 0) ? false : true;
		}
		return result;
	}

	public boolean removeTask(final Task _task) {
		return removeTask(_task.getId());
	}

	/**
	 * A negative id returns false without touching the database. Metadata rows are deleted before
	 * the task, and the result reports only whether the task row itself was deleted, so an id with
	 * metadata but no task row still returns false.
	 */
	public boolean removeTask(long _taskId) {
		boolean result = false;
		if(_taskId >= 0) {
			// delete task meta
			db.delete(TASKS_DATA_TABLE, TASKS_DATA_KEY_TASK + "="
					+ _taskId, null);
			// delete task
			result = (db.delete(TASKS_TABLE, TASKS_KEY_ID + "="
					+ _taskId, null) > 0);
		}
		return result;
	}
	
	/**
	 * Keeps going after a failed id and reports true only if every id removed a task row; an empty
	 * array returns true. Each removal runs on its own, with no enclosing transaction.
	 */
	public boolean removeTasks(final long[] _ids) {
		boolean result = true;
		
		long id = 0;
		for(int i = 0; i < _ids.length; i++) {
			id = _ids[i];
			result &= removeTask(id);
		}
		
		return result;
	}

	/**
	 * done_date > 0 keeps undone tasks (stored as 0) out, and the isarchive test keeps archived
	 * tasks. For example, with _time at the start of today, every non-archived task completed
	 * before today is deleted together with its metadata. A _time of 0 or below deletes nothing.
	 */
	public void removeTasksCompleteBefore(long _time) {
		if(_time > 0) {
			// Loads full Task objects through getTasksList, including metadata and comparator
			// sorting, only to pass each to removeTask.
			ArrayList<Task> tasksToRemove = getTasksList(TASKS_KEY_DONE + " > 0 AND " + TASKS_KEY_DONE + " < "
					+ _time + " AND " + TASKS_KEY_ISARCHIVE + "=0");	
			Iterator<Task> it = tasksToRemove.iterator();
			while(it.hasNext()) {
				Task t = it.next();
				removeTask(t);
			}
		}		
	}

	/**
	 * A null task returns false; otherwise the result is whether a repeating row with that id was
	 * deleted.
	 */
	public synchronized boolean removeRepeatingTask(final RepeatingTask _task) {
		boolean result = false;
		synchronized (fLock) {
			if (_task != null) {
				result = db.delete(REPEATING_TABLE, REPEATING_KEY_ID + "="
						+ _task.getId(), null) > 0;
			}
			return result;
		}
	}

	// Getters
	public Human getHuman(final long _index) {
		Cursor _cursor = db.query(PEOPLE_TABLE, new String[] { PEOPLE_KEY_ID,
				PEOPLE_KEY_NAME, PEOPLE_KEY_SURNAME, PEOPLE_KEY_LASTNAME,
				PEOPLE_KEY_NOTE, PEOPLE_KEY_BIRTHDAY }, PEOPLE_KEY_ID + "="
				+ _index, null, null, null, null);
		Human h = null;
		if(_cursor.getCount() > 0) {
			_cursor.moveToFirst();
	
			int human_id = _cursor.getInt(PEOPLE_KEY_COLUMN);
			String human_name = _cursor.getString(PEOPLE_NAME_COLUMN);
			String human_surname = _cursor.getString(PEOPLE_SURNAME_COLUMN);
			String human_lastname = _cursor.getString(PEOPLE_LASTNAME_COLUMN);
			String human_note = _cursor.getString(PEOPLE_NOTE_COLUMN);
			int human_birthday = _cursor.getInt(PEOPLE_BIRTHDAY_COLUMN);
	
			h = new Human(human_id, human_name, human_surname, human_lastname, human_note, human_birthday);
	
			ArrayList<MetaDataElement> metaData = new ArrayList<MetaDataElement>();
			Cursor metaCursor = db.query(PEOPLE_DATA_TABLE,
					new String[] { PEOPLE_DATA_KEY_ID, PEOPLE_DATA_KEY_HUMAN,
							PEOPLE_DATA_KEY_TYPE, PEOPLE_DATA_KEY_NUMVALUE,
							PEOPLE_DATA_KEY_STRVALUE, PEOPLE_DATA_KEY_IMAGE },
					PEOPLE_DATA_KEY_HUMAN + "="
							+ human_id, null, null, null, null);
			while(metaCursor.moveToNext()) {
				long metaId = metaCursor.getLong(PEOPLE_DATA_ID_COLUMN);
				int metaType = metaCursor.getInt(PEOPLE_DATA_TYPE_COLUMN);
				long metaNumValue = metaCursor
						.getLong(PEOPLE_DATA_NUMVALUE_COLUMN);
				String metaStrValue = metaCursor
						.getString(PEOPLE_DATA_STRVALUE_COLUMN);
				// A NULL image column becomes a null byte array, which is then handed to
				// Utils.byteToDrawable.
				byte[] bs = metaCursor.isNull(PEOPLE_DATA_IMAGE_COLUMN) ? null : metaCursor
						.getBlob(PEOPLE_DATA_IMAGE_COLUMN);
	
				MetaDataElement metaElem = new MetaDataElement(metaId,
						metaType, metaNumValue, metaStrValue, Utils.byteToDrawable(context, bs));
				metaData.add(metaElem);
			}
			metaCursor.close();
			h.setMetaData(metaData);
		}
		_cursor.close();

		return h;
	}
	
	/**
	 * Precondition: a task with this id exists, because the first row is read after moveToFirst
	 * without checking the row count. Stored times of 0 come back as null dates, and isarchive
	 * values above 0 become true.
	 */
	public Task getTask(final long _index) {
		Cursor _cursor = db.query(TASKS_TABLE, new String[] { TASKS_KEY_ID, TASKS_KEY_OWNER,
				TASKS_KEY_CREATED, TASKS_KEY_EXPIRES, TASKS_KEY_DONE, TASKS_KEY_CONTENT,
				TASKS_KEY_COMMENT, TASKS_KEY_DIFFICULTY, TASKS_KEY_PARENT, 
				TASKS_KEY_ALERTTIME, TASKS_KEY_ISARCHIVE, TASKS_KEY_START,
				TASKS_KEY_PROJECT_ID
				}, 
				TASKS_KEY_ID + "="+ _index, null, null, null, null);
		
		_cursor.moveToFirst();

		long task_id = _cursor.getInt(TASKS_KEY_COLUMN);
		long task_owner = _cursor.getInt(TASKS_OWNER_COLUMN);
		Date task_created = null;
		long millis = _cursor.getLong(TASKS_CREATED_COLUMN);
		if(millis > 0) task_created = new Date(millis);
		Date task_expires = null;
		millis = _cursor.getLong(TASKS_EXPIRES_COLUMN);
		if(millis > 0) task_expires = new Date(millis);
		Date task_done = null;
		millis = _cursor.getLong(TASKS_DONE_COLUMN);
		if(millis > 0) task_done = new Date(millis);
		String task_content = _cursor.getString(TASKS_CONTENT_COLUMN);
		String task_comment = _cursor.getString(TASKS_COMMENT_COLUMN);
		int task_difficulty = _cursor.getInt(TASKS_DIFFICULTY_COLUMN);
		long parentTask = _cursor.getLong(TASKS_PARENT_COLUMN);
		long alertTime = _cursor.getLong(TASKS_ALERTTIME_COLUMN);
		boolean isArchive = false;
		if (_cursor.getInt(TASKS_ISARCHIVE_COLUMN) > 0) isArchive = true;
		long startTime = _cursor.getLong(TASKS_START_COLUMN);
		long projectId = _cursor.getLong(TASKS_PROJECT_ID_COLUMN);
		
		Task t = new Task(task_id, task_owner, task_created,
				task_expires, task_done, task_content, task_comment, 
				task_difficulty, parentTask, alertTime, startTime, isArchive, projectId);
		_cursor.close();

		ArrayList<TaskMetaDataElement> metaData = new ArrayList<TaskMetaDataElement>();
		Cursor metaCursor = db.query(TASKS_DATA_TABLE,
				new String[] { TASKS_DATA_KEY_ID, TASKS_DATA_KEY_TASK,
						TASKS_DATA_KEY_TYPE, TASKS_DATA_KEY_NUMVALUE1, TASKS_DATA_KEY_NUMVALUE2,
						TASKS_DATA_KEY_STRVALUE }, TASKS_DATA_KEY_TASK + "="
						+ task_id, null, null, null, null);
		// Each metadata row of the task becomes one TaskMetaDataElement in query order; a task
		// with no metadata gets an empty list, not null.
		while(metaCursor.moveToNext()) {
			long metaId = metaCursor.getLong(TASKS_DATA_ID_COLUMN);
			int metaType = metaCursor.getInt(TASKS_DATA_TYPE_COLUMN);
			long metaNumValue1 = metaCursor.getLong(TASKS_DATA_NUMVALUE1_COLUMN);
			long metaNumValue2 = metaCursor.getLong(TASKS_DATA_NUMVALUE2_COLUMN);
			String metaStrValue = metaCursor.getString(TASKS_DATA_STRVALUE_COLUMN);

			TaskMetaDataElement metaElem = new TaskMetaDataElement(
					metaId, metaType, metaNumValue1, metaNumValue2, metaStrValue);
			metaData.add(metaElem);
		}
		metaCursor.close();
		t.setMetaData(metaData);
		return t;
	}

	/**
	 * Pairs each person with a task list in the order getHumansList sorts them. People for whom
	 * isCustomer() is true get the tasks linked to them through customer metadata, including
	 * archived ones; all others get the non-archived tasks they own.
	 */
	public ArrayList<HumanTaskPair> getHumanTaskPairs() {
		ArrayList<HumanTaskPair> result = new ArrayList<HumanTaskPair>();
		ArrayList<Human> humans = getAllHumans();
		Human h = null;
		ArrayList<Task> tasks = null;
		Iterator<Human> it = humans.iterator();
		while(it.hasNext()) {
			h = it.next();
			if(h.isCustomer()) {
				tasks = getTasksFromCustomer(h);
			} else {
				tasks = getTasksForHuman(h);
			}
			result.add(new HumanTaskPair(h, tasks));
		}
		return result;
	}

	/**
	 * People with no DATATYPE_ROLE metadata row whose value is DATA_ROLE_CUSTOMER. This is the exact
	 * complement of getAllCustomers.
	 */
	public ArrayList<Human> getAllEmployees() {
		StringBuffer _where = new StringBuffer();
		_where.append(PEOPLE_KEY_ID)
				.append(" NOT IN (SELECT ").append(PEOPLE_DATA_KEY_HUMAN)
				.append(" FROM ").append(PEOPLE_DATA_TABLE)
				.append(" WHERE ").append(PEOPLE_DATA_KEY_TYPE).append("=")
				.append(Human.DATATYPE_ROLE)
				.append(" AND ").append(PEOPLE_DATA_KEY_NUMVALUE).append("=").append(Human.DATA_ROLE_CUSTOMER)
				.append(")");
		// Writes the generated WHERE clause to the debug log on each call.
		Log.d("getAllEmployees", _where.toString());
		
		return getHumansList(_where.toString());
	}

	/**
	 * People with at least one DATATYPE_ROLE metadata row whose value is DATA_ROLE_CUSTOMER.
	 */
	public ArrayList<Human> getAllCustomers() {
		StringBuffer _where = new StringBuffer();
		_where.append(PEOPLE_KEY_ID)
				.append(" IN (SELECT ").append(PEOPLE_DATA_KEY_HUMAN)
				.append(" FROM ").append(PEOPLE_DATA_TABLE)
				.append(" WHERE ").append(PEOPLE_DATA_KEY_TYPE).append("=")
				.append(Human.DATATYPE_ROLE)
				.append(" AND ").append(PEOPLE_DATA_KEY_NUMVALUE).append("=").append(Human.DATA_ROLE_CUSTOMER)
				.append(")");
		
		return getHumansList(_where.toString());
	}

	/**
	 * A null WHERE clause selects every person.
	 */
	public ArrayList<Human> getAllHumans() {
		return getHumansList(null);
	}

	/**
	 * Runs one query for the people and one more per person for that person's metadata, so the
	 * cost grows with the number of people. The list is sorted with HumanComparator before it is
	 * returned, and an empty table gives an empty list.
	 */
	public ArrayList<Human> getHumansList(String _where) {
		ArrayList<Human> result = new ArrayList<Human>();

		Cursor _cursor = db
				.query(PEOPLE_TABLE, new String[] { PEOPLE_KEY_ID,
						PEOPLE_KEY_NAME, PEOPLE_KEY_SURNAME,
						PEOPLE_KEY_LASTNAME, PEOPLE_KEY_NOTE, PEOPLE_KEY_BIRTHDAY}, _where,
						null, null, null, null);

		while(_cursor.moveToNext()) {
			long human_id = _cursor.getLong(PEOPLE_KEY_COLUMN);
			String human_name = _cursor.getString(PEOPLE_NAME_COLUMN);
			String human_surname = _cursor.getString(PEOPLE_SURNAME_COLUMN);
			String human_lastname = _cursor.getString(PEOPLE_LASTNAME_COLUMN);
			String human_note = _cursor.getString(PEOPLE_NOTE_COLUMN);
			int human_birthday = _cursor.getInt(PEOPLE_BIRTHDAY_COLUMN);

			Human h = new Human(human_id, human_name, human_surname,
					human_lastname, human_note, human_birthday);

			ArrayList<MetaDataElement> metaData = new ArrayList<MetaDataElement>();
			Cursor metaCursor = db.query(PEOPLE_DATA_TABLE,
					new String[] { PEOPLE_DATA_KEY_ID, PEOPLE_DATA_KEY_HUMAN,
							PEOPLE_DATA_KEY_TYPE, PEOPLE_DATA_KEY_NUMVALUE,
							PEOPLE_DATA_KEY_STRVALUE, PEOPLE_DATA_KEY_IMAGE },
					PEOPLE_DATA_KEY_HUMAN + "="
							+ human_id, null, null, null, null);
			while(metaCursor.moveToNext()) {
				long metaId = metaCursor.getLong(PEOPLE_DATA_ID_COLUMN);
				int metaType = metaCursor.getInt(PEOPLE_DATA_TYPE_COLUMN);
				long metaNumValue = metaCursor
						.getLong(PEOPLE_DATA_NUMVALUE_COLUMN);
				String metaStrValue = metaCursor
						.getString(PEOPLE_DATA_STRVALUE_COLUMN);
				byte[] bs = metaCursor.isNull(PEOPLE_DATA_IMAGE_COLUMN) ? null : metaCursor
						.getBlob(PEOPLE_DATA_IMAGE_COLUMN);

				MetaDataElement metaElem = new MetaDataElement(metaId, metaType,
						metaNumValue, metaStrValue, Utils.byteToDrawable(context, bs));
				metaData.add(metaElem);
			}
			metaCursor.close();
			h.setMetaData(metaData);
			result.add(h);
		}
		_cursor.close();
		
		if(result != null) {
			Collections.sort(result, new HumanComparator());
		}
		return result;
	}

	/**
	 * owner >= 0 leaves out tasks with owner -1, the tasks that getMyTasks returns, so this lists
	 * only tasks assigned to people, without archived ones.
	 */
	public ArrayList<Task> getPeopleTasks() {
		return getTasksList(TASKS_KEY_OWNER + ">=0 AND " + TASKS_KEY_ISARCHIVE + "=0");
	}

	/**
	 * Owner -1 is the value removeHuman assigns to tasks of a deleted person, so such tasks appear
	 * here as well.
	 */
	public ArrayList<Task> getMyTasks() {
		return getTasksForHuman(-1);
	}

	/**
	 * Archived tasks of any owner, done or not.
	 */
	public ArrayList<Task> getArchiveTasks() {
		return getTasksList(TASKS_KEY_ISARCHIVE + "=1");
	}

	/**
	 * Reads the whole repeating table; the list is not sorted.
	 */
	public ArrayList<RepeatingTask> getRepeatingTasks() {
		return getRepeatingTasksList(null);
	}

	/**
	 * Opens or creates the database file and migrates older schemas to the current one when the
	 * stored version differs.
	 */
	static private class TasksDBHelper extends SQLiteOpenHelper {
		public TasksDBHelper(Context context, String name,
				CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(PEOPLE_TABLE_CREATE);
			_db.execSQL(PEOPLE_DATA_TABLE_CREATE);

			_db.execSQL(TASKS_DATA_TABLE_CREATE);
			_db.execSQL(TASKS_TABLE_CREATE);

			_db.execSQL(REPEATING_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion,
				int _newVersion) {
			if (_oldVersion == 2 && _newVersion == 5) {
				convertVersion_2to5(_db);
			} else if (_oldVersion == 1 && _newVersion == 5) {
				convertVersion_1to5(_db);
			} else if (_oldVersion == 3 && _newVersion == 5) {
				convertVersion_3to5(_db);
			} else if (_oldVersion == 4 && _newVersion == 5) {
				convertVersion_4to5(_db);
			}
		}
		
		/**
		 * Version 2 already has all five base tables but lacks the start and project columns on
		 * tasks, note and birthday on people, and starttime on repeating tasks. Existing rows get
		 * NULL in each added column. Everything runs in one transaction, so a failing statement
		 * leaves the file at its old schema.
		 */
		private void convertVersion_2to5(SQLiteDatabase _db) {
			_db.beginTransaction();
			try {
				_db.execSQL(TASKS_TABLE_ALTER_V3_1);
				_db.execSQL(TASKS_TABLE_ALTER_V3_2);
				_db.execSQL(PEOPLE_TABLE_ALTER_V3_1);
				_db.execSQL(PEOPLE_TABLE_ALTER_V3_2);
				_db.execSQL(REPEATING_TABLE_ALTER_V3);
				_db.execSQL(PEOPLE_DATA_TABLE_CREATE);
				_db.execSQL(TASKS_DATA_TABLE_CREATE);
				_db.setTransactionSuccessful();
			} finally {
				_db.endTransaction();
			}
		}
		
		/**
		 * Version 1 has no repeating table, so it is created straight at the current schema and
		 * needs no starttime alter; the other steps match the version 2 path.
		 */
		private void convertVersion_1to5(SQLiteDatabase _db) {
			_db.beginTransaction();
			try {
				_db.execSQL(REPEATING_TABLE_CREATE);
				_db.execSQL(TASKS_TABLE_ALTER_V3_1);
				_db.execSQL(TASKS_TABLE_ALTER_V3_2);
				_db.execSQL(PEOPLE_TABLE_ALTER_V3_1);
				_db.execSQL(PEOPLE_TABLE_ALTER_V3_2);
				_db.execSQL(PEOPLE_DATA_TABLE_CREATE);
				_db.execSQL(TASKS_DATA_TABLE_CREATE);
				_db.setTransactionSuccessful();
			} finally {
				_db.endTransaction();
			}
		}
		
		/**
		 * Version 3 has every base column and lacks only the two metadata tables.
		 */
		private void convertVersion_3to5(SQLiteDatabase _db) {
			_db.beginTransaction();
			try {
				_db.execSQL(PEOPLE_DATA_TABLE_CREATE);
				_db.execSQL(TASKS_DATA_TABLE_CREATE);
				_db.setTransactionSuccessful();
			} finally {
				_db.endTransaction();
			}			
		}
		
		/**
		 * Version 4 already has the people metadata table and lacks only task metadata.
		 */
		private void convertVersion_4to5(SQLiteDatabase _db) {
			_db.beginTransaction();
			try {
				_db.execSQL(TASKS_DATA_TABLE_CREATE);
				_db.setTransactionSuccessful();
			} finally {
				_db.endTransaction();
			}
		}
		
	}

	/**
	 * Undone, non-archived tasks whose expiry is before timemillis. A task saved without an expiry
	 * date stores 0 there, and 0 is below any positive timemillis.
	 */
	public ArrayList<Task> getExpiredTasks(long timemillis) {
		return getTasksList(TASKS_KEY_EXPIRES + "<" + timemillis + " AND "
				+ TASKS_KEY_DONE + "=0 AND " + TASKS_KEY_ISARCHIVE
				+ "=0");
	}

	/**
	 * A task matches inside its alert window: after expiry minus alert time but before expiry. For
	 * example, with expiry 10000, alert time 3000 and timemillis 8000, 7000 < 8000 and 10000 >
	 * 8000, so it matches; at timemillis 6000 it does not yet.
	 */
	public ArrayList<Task> getNearestTasks(long timemillis) {
		return getTasksList("((" + TASKS_KEY_EXPIRES + "-"
				+ TASKS_KEY_ALERTTIME + ")<" + timemillis + ") AND ("
				+ TASKS_KEY_EXPIRES + ">" + timemillis + ") AND ("
				+ TASKS_KEY_DONE + "=0) AND (" + TASKS_KEY_ISARCHIVE
				+ " =0)");
	}

	public ArrayList<Task> getUndoneTasks() {
		return getTasksList(TASKS_KEY_DONE + "=0");
	}

	/**
	 * Counts instead of loading rows. Unlike getExpiredTasks, this clause has no isarchive test,
	 * so archived undone tasks of the person count too.
	 */
	public boolean hasExpiredTasks(final Human h, long timemillis) {
		return getTasksCount("(" + TASKS_KEY_EXPIRES
				+ "<" + timemillis + ") AND (" + TASKS_KEY_DONE
				+ "=0) AND (" + TASKS_KEY_OWNER + "=" + h.getId() + ")") > 0;
	}
	
	/**
	 * Undone tasks past their expiry that are linked to h through DATATYPE_CUSTOMER metadata with the
	 * first number equal to h's id. Ownership is not checked.
	 */
	public boolean hasExpiredOrders(final Human h, long timemillis) {
		StringBuffer _where = new StringBuffer();
		_where.append("(").append(TASKS_KEY_EXPIRES).append("<").append(timemillis)
				.append(") AND (").append(TASKS_KEY_DONE).append("=0) AND (")
				.append(TASKS_KEY_ID).append(" IN (SELECT ").append(TASKS_DATA_KEY_TASK)
				.append(" FROM ").append(TASKS_DATA_TABLE)
				.append(" WHERE ").append(TASKS_DATA_KEY_TYPE).append("=")
				.append(Task.DATATYPE_CUSTOMER)
				.append(" AND ").append(TASKS_DATA_KEY_NUMVALUE1).append("=").append(h.getId())
				.append("))");
		
		return getTasksCount(_where.toString()) > 0;
	}

	/**
	 * Same alert window as getNearestTasks, restricted to the person's own tasks and with no
	 * isarchive test.
	 */
	public boolean hasNearestTasks(final Human h, long timemillis) {
		return getTasksCount("((" + TASKS_KEY_EXPIRES + "-"
				+ TASKS_KEY_ALERTTIME + ")<" + timemillis + ") AND ("
				+ TASKS_KEY_EXPIRES + ">" + timemillis + ") AND ("
				+ TASKS_KEY_DONE + "=0) AND (" + TASKS_KEY_OWNER
				+ "=" + h.getId() + ")") > 0;
	}
	
	/**
	 * The same alert window, for tasks linked to h through a DATATYPE_CUSTOMER metadata row whose
	 * first number holds h's id.
	 */
	public boolean hasNearestOrders(final Human h, long timemillis) {
		StringBuffer _where = new StringBuffer();
		_where.append("((").append(TASKS_KEY_EXPIRES).append("-").append(TASKS_KEY_ALERTTIME)
				.append(")<").append(timemillis).append(") AND (").append(TASKS_KEY_EXPIRES)
				.append(">").append(timemillis).append(") AND (")
				.append(TASKS_KEY_DONE).append("=0) AND (").append(TASKS_KEY_ID).append(" IN (SELECT ")
				.append(TASKS_DATA_KEY_TASK)
				.append(" FROM ").append(TASKS_DATA_TABLE)
				.append(" WHERE ").append(TASKS_DATA_KEY_TYPE).append("=")
				.append(Task.DATATYPE_CUSTOMER)
				.append(" AND ").append(TASKS_DATA_KEY_NUMVALUE1).append("=").append(h.getId())
				.append("))");
		
		return getTasksCount(_where.toString()) > 0;
	}

	/**
	 * Counts every task the person owns, done and archived ones included.
	 */
	public int getTasksCountForHuman(final Human h) {
		return getTasksCount(TASKS_KEY_OWNER + "=" + h.getId());
	}

	/**
	 * COUNT(*) without grouping returns exactly one row, so moveToFirst and reading column 0 hold
	 * even when nothing matches, giving 0.
	 */
	private int getTasksCount(String _where) {
		Cursor _cursor = db.query(TASKS_TABLE, new String[] { "COUNT(*)" },
				_where, null, null, null, null);
		_cursor.moveToFirst();
		int result = _cursor.getInt(0);
		_cursor.close();
		return result;
	}

	public ArrayList<Task> getTasksForDate(final Date d) {
		return getTasksForDate(d, false, false);
	}

	/**
	 * Returns plain tasks (project id below 0) that expire on the calendar day of d. getArchive
	 * selects archived tasks and ignores done state; otherwise showDone includes done non-archived
	 * tasks; the default returns only undone, non-archived ones. getArchive wins when both flags
	 * are set.
	 */
	public ArrayList<Task> getTasksForDate(final Date d, boolean getArchive, boolean showDone) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);

		// Clearing the time fields makes getTimeInMillis recompute from the date alone, giving
		// local midnight; for example d at 14:35 on some day yields that day's 00:00 as
		// millisLeft.
		cal.clear(Calendar.AM_PM);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);

		long millisLeft = cal.getTimeInMillis();

		// Adding a calendar day, not a fixed 86400000 ms, puts millisRight at the next local
		// midnight even on days that are shorter or longer than 24 hours, so the range
		// [millisLeft, millisRight) covers exactly one day.
		cal.add(Calendar.DAY_OF_MONTH, 1);

		long millisRight = cal.getTimeInMillis();
		String where;
		if(getArchive) {
			where = "(" + TASKS_KEY_EXPIRES + ">=" + millisLeft + ") AND ("
			+ TASKS_KEY_EXPIRES + "<" + millisRight + ") AND ("
			+ TASKS_KEY_ISARCHIVE + "<>0) AND (" + TASKS_KEY_PROJECT_ID + "<0)";
		} else if(showDone) {
			where = "(" + TASKS_KEY_EXPIRES + ">=" + millisLeft + ") AND ("
				+ TASKS_KEY_EXPIRES + "<" + millisRight + ") AND ("
				+ TASKS_KEY_ISARCHIVE + "=0) AND ("
				+ TASKS_KEY_PROJECT_ID + "<0)";
		} else {
			where = "(" + TASKS_KEY_EXPIRES + ">=" + millisLeft + ") AND ("
					+ TASKS_KEY_EXPIRES + "<" + millisRight + ") AND ("
					+ TASKS_KEY_ISARCHIVE + "=0) AND (" + TASKS_KEY_DONE
					+ "=0) AND (" + TASKS_KEY_PROJECT_ID + "<0)";
		}
		return getTasksList(where);
	}

	/**
	 * Defaults to non-archived, undone projects starting on the day of d.
	 */
	public ArrayList<Task> getProjectsBegins(final Date d) {
		return getProjectsBegins(d, false, false);
	}
	
	/**
	 * Selects project tasks (project id 0 or above) whose start time falls on the day of d, with
	 * the same three modes as getTasksForDate. Each result is then changed for display, so it no
	 * longer matches its stored row.
	 */
	public ArrayList<Task> getProjectsBegins(final Date d, boolean getArchive, boolean showDone) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);

		cal.clear(Calendar.AM_PM);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);

		long millisLeft = cal.getTimeInMillis();

		cal.add(Calendar.DAY_OF_MONTH, 1);

		long millisRight = cal.getTimeInMillis();
		String where;
		if(getArchive) {
			where = "(" + TASKS_KEY_START + ">=" + millisLeft + ") AND ("
					+ TASKS_KEY_START + "<" + millisRight + ") AND ("
					+ TASKS_KEY_ISARCHIVE + "<>0) AND ("
					+ TASKS_KEY_PROJECT_ID + ">=0)";
		} else if (showDone) {
			where = "(" + TASKS_KEY_START + ">=" + millisLeft + ") AND ("
			+ TASKS_KEY_START + "<" + millisRight + ") AND ("
			+ TASKS_KEY_ISARCHIVE + "=0) AND ("
			+ TASKS_KEY_PROJECT_ID + ">=0)";
		} else {
			where = "(" + TASKS_KEY_START + ">=" + millisLeft + ") AND ("
				+ TASKS_KEY_START + "<" + millisRight + ") AND ("
				+ TASKS_KEY_ISARCHIVE + "=0) AND (" + TASKS_KEY_DONE
				+ "=0) AND (" + TASKS_KEY_PROJECT_ID + ">=0)";
		}
		
		ArrayList<Task> result = getTasksList(where);
		Iterator<Task> it = result.iterator();
		Task t = null;
		while (it.hasNext()) {
			t = it.next();
			// Prefixes the content with a localized label and quotes the original text; passing
			// one of these objects to updateTask would store the prefixed text and the start time
			// as the expiry date.
			t.setContent(new StringBuilder(context.getString(R.string.begin_of_project)).append(": \"").append(t.getContent()).append("\"").toString());
			// Setting the expiry to the start time lets callers that show or sort by expiry place
			// the entry at the project's start.
			t.setDateExpires(new Date(t.getStartTime()));
		}
		return result;
	}
	
	/**
	 * Defaults to non-archived, undone projects ending on the day of d.
	 */
	public ArrayList<Task> getProjectsEnds(final Date d) {
		return getProjectsEnds(d, false, false);
	}

	/**
	 * Selects project tasks whose expiry falls on the day of d and prefixes each one's content
	 * with a localized end label; the dates are left as read.
	 */
	public ArrayList<Task> getProjectsEnds(final Date d, boolean getArchive, boolean showDone) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);

		cal.clear(Calendar.AM_PM);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);

		long millisLeft = cal.getTimeInMillis();

		cal.add(Calendar.DAY_OF_MONTH, 1);

		long millisRight = cal.getTimeInMillis();
		String where;
		if(getArchive) {
			where = "(" + TASKS_KEY_EXPIRES + ">=" + millisLeft + ") AND ("
			+ TASKS_KEY_EXPIRES + "<" + millisRight + ") AND ("
			+ TASKS_KEY_ISARCHIVE + "<>0) AND ("
			+ TASKS_KEY_PROJECT_ID + ">=0)";
		} else if(showDone) {
			where = "(" + TASKS_KEY_EXPIRES + ">=" + millisLeft + ") AND ("
				+ TASKS_KEY_EXPIRES + "<" + millisRight + ") AND ("
				+ TASKS_KEY_ISARCHIVE + "=0) AND ("
				+ TASKS_KEY_PROJECT_ID + ">=0)";
		} else {
			where = "(" + TASKS_KEY_EXPIRES + ">=" + millisLeft + ") AND ("
					+ TASKS_KEY_EXPIRES + "<" + millisRight + ") AND ("
					+ TASKS_KEY_ISARCHIVE + "=0) AND (" + TASKS_KEY_DONE + "=0) AND ("
					+ TASKS_KEY_PROJECT_ID + ">=0)";
		}
		ArrayList<Task> result = getTasksList(where);
		Iterator<Task> it = result.iterator();
		Task t = null;
		while (it.hasNext()) {
			t = it.next();
			t.setContent(new StringBuilder(context.getString(R.string.end_of_project)).append(": \"").append(t.getContent()).append("\"").toString());
		}
		return result;
	}

	/**
	 * Defaults to non-archived, undone projects covering the whole day of d.
	 */
	public ArrayList<Task> getProjectsForAllDay(final Date d) {
		return getProjectsForAllDay(d, false, false);
	}	
	
	/**
	 * Matches projects that started at or before the day's midnight and expire at or after the
	 * next midnight, so they span the whole day. A project that starts or ends during that day
	 * does not match here; getProjectsBegins and getProjectsEnds cover those. The results are
	 * returned unchanged.
	 */
	public ArrayList<Task> getProjectsForAllDay(final Date d, boolean getArchive, boolean showDone) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);

		cal.clear(Calendar.AM_PM);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);

		long millisLeft = cal.getTimeInMillis();

		cal.add(Calendar.DAY_OF_MONTH, 1);

		long millisRight = cal.getTimeInMillis();
		String where;
		if(getArchive) {
			where = "(" + TASKS_KEY_START + "<=" + millisLeft + ") AND ("
			+ TASKS_KEY_EXPIRES + ">=" + millisRight + ") AND ("
			+ TASKS_KEY_ISARCHIVE + "<>0) AND ("
			+ TASKS_KEY_PROJECT_ID + ">=0)";
		} else if(showDone) {
			where = "(" + TASKS_KEY_START + "<=" + millisLeft + ") AND ("
				+ TASKS_KEY_EXPIRES + ">=" + millisRight + ") AND ("
				+ TASKS_KEY_ISARCHIVE + "=0) AND ("
				+ TASKS_KEY_PROJECT_ID + ">=0)";
		} else {
			where = "(" + TASKS_KEY_START + "<=" + millisLeft + ") AND ("
					+ TASKS_KEY_EXPIRES + ">=" + millisRight + ") AND ("
					+ TASKS_KEY_ISARCHIVE + "=0) AND (" + TASKS_KEY_DONE + "=0) AND ("
					+ TASKS_KEY_PROJECT_ID + ">=0)";
		}
		ArrayList<Task> result = getTasksList(where);
		return result;
	}

	/**
	 * A null person yields an empty list instead of a query.
	 */
	public ArrayList<Task> getTasksForHuman(final Human h) {
		ArrayList<Task> result;
		if (h != null) {
			result = this.getTasksForHuman(h.getId());
		} else {
			result = new ArrayList<Task>();
		}
		return result;
	}

	/**
	 * Non-archived tasks owned by id, done ones included; passing -1 gives the same list as
	 * getMyTasks.
	 */
	public ArrayList<Task> getTasksForHuman(long id) {
		return getTasksList(TASKS_KEY_OWNER + "=" + id + " AND "
						+ TASKS_KEY_ISARCHIVE + "=0");
	}


	/**
	 * A null person yields an empty list instead of a query.
	 */
	public ArrayList<Task> getTasksFromCustomer(final Human h) {
		ArrayList<Task> result;
		if (h != null) {
			result = this.getTasksFromCustomer(h.getId());
		} else {
			result = new ArrayList<Task>();
		}
		return result;
	}

	/**
	 * Selects tasks that have a DATATYPE_CUSTOMER metadata row whose first number equals id. Archived
	 * tasks are included.
	 */
	public ArrayList<Task> getTasksFromCustomer(long id) {
		StringBuffer _where = new StringBuffer();
		_where.append(TASKS_KEY_ID)
				.append(" IN (SELECT ").append(TASKS_DATA_KEY_TASK)
				.append(" FROM ").append(TASKS_DATA_TABLE)
				.append(" WHERE ").append(TASKS_DATA_KEY_TYPE).append("=")
				.append(Task.DATATYPE_CUSTOMER)
				.append(" AND ").append(TASKS_DATA_KEY_NUMVALUE1).append("=").append(id)
				.append(")");
		
		return getTasksList(_where.toString());
	}

	/**
	 * h must not be null, since its id is read directly; returns the person's non-archived tasks
	 * that have no done date.
	 */
	public ArrayList<Task> getUndoneTasksForHuman(final Human h) {
		return getTasksList(TASKS_KEY_OWNER + "=" + h.getId()
				+ " AND " + TASKS_KEY_ISARCHIVE + "=0 AND "
				+ TASKS_KEY_DONE + "=0");
	}

	/**
	 * Non-archived project tasks whose parent column equals id, done ones included.
	 */
	public ArrayList<Task> getProjectTasksByParent(long id) {
		return getTasksList(TASKS_KEY_PARENT + "=" + id + " AND " + TASKS_KEY_ISARCHIVE + "=0 AND " + TASKS_KEY_PROJECT_ID + ">=0");
	}
	
	/**
	 * A null WHERE clause loads every task. Each task row triggers one more query for its
	 * metadata, so the cost grows with the number of matching tasks.
	 */
	private ArrayList<Task> getTasksList(String _where) {
		ArrayList<Task> result = new ArrayList<Task>();

		Cursor _cursor = db.query(TASKS_TABLE, new String[] { TASKS_KEY_ID,
				TASKS_KEY_OWNER, TASKS_KEY_CREATED, TASKS_KEY_EXPIRES,
				TASKS_KEY_DONE, TASKS_KEY_CONTENT, TASKS_KEY_COMMENT,
				TASKS_KEY_DIFFICULTY, TASKS_KEY_PARENT, TASKS_KEY_ALERTTIME,
				TASKS_KEY_ISARCHIVE, TASKS_KEY_START, TASKS_KEY_PROJECT_ID}, _where, null,
				null, null, null);

		while(_cursor.moveToNext()) {
			long task_id = _cursor.getInt(TASKS_KEY_COLUMN);
			long task_owner = _cursor.getInt(TASKS_OWNER_COLUMN);
			Date task_created = null;
			long millis = _cursor.getLong(TASKS_CREATED_COLUMN);
			// Stored 0 means no date, so the field stays null and round-trips through insertTask
			// and updateTask as 0 again.
			if (millis > 0)
				task_created = new Date(millis);
			Date task_expires = null;
			millis = _cursor.getLong(TASKS_EXPIRES_COLUMN);
			if (millis > 0)
				task_expires = new Date(millis);
			Date task_done = null;
			millis = _cursor.getLong(TASKS_DONE_COLUMN);
			if (millis > 0)
				task_done = new Date(millis);
			String task_content = _cursor.getString(TASKS_CONTENT_COLUMN);
			String task_comment = _cursor.getString(TASKS_COMMENT_COLUMN);
			int task_difficulty = _cursor.getInt(TASKS_DIFFICULTY_COLUMN);
			long parentTask = _cursor.getLong(TASKS_PARENT_COLUMN);
			long alertTime = _cursor.getLong(TASKS_ALERTTIME_COLUMN);
			boolean isArchive = false;
			if (_cursor.getInt(TASKS_ISARCHIVE_COLUMN) > 0)
				isArchive = true;
			long startTime = _cursor.getLong(TASKS_START_COLUMN);
			long projectId = _cursor.getLong(TASKS_PROJECT_ID_COLUMN);

			Task t = new Task(task_id, task_owner, task_created, task_expires,
					task_done, task_content, task_comment, task_difficulty,
					parentTask, alertTime, startTime, isArchive, projectId);

			// get metadata
			ArrayList<TaskMetaDataElement> metaData = new ArrayList<TaskMetaDataElement>();
			Cursor metaCursor = db.query(TASKS_DATA_TABLE,
					new String[] { TASKS_DATA_KEY_ID, TASKS_DATA_KEY_TASK,
							TASKS_DATA_KEY_TYPE, TASKS_DATA_KEY_NUMVALUE1, TASKS_DATA_KEY_NUMVALUE2,
							TASKS_DATA_KEY_STRVALUE }, TASKS_DATA_KEY_TASK + "="
							+ task_id, null, null, null, null);
			while(metaCursor.moveToNext()) {
				long metaId = metaCursor.getLong(TASKS_DATA_ID_COLUMN);
				int metaType = metaCursor.getInt(TASKS_DATA_TYPE_COLUMN);
				long metaNumValue1 = metaCursor.getLong(TASKS_DATA_NUMVALUE1_COLUMN);
				long metaNumValue2 = metaCursor.getLong(TASKS_DATA_NUMVALUE2_COLUMN);
				String metaStrValue = metaCursor.getString(TASKS_DATA_STRVALUE_COLUMN);

				TaskMetaDataElement metaElem = new TaskMetaDataElement(
						metaId, metaType, metaNumValue1, metaNumValue2, metaStrValue);
				metaData.add(metaElem);
			}
			metaCursor.close();
			t.setMetaData(metaData);
			result.add(t);
		}
		_cursor.close();
		// The comparator set by setComparator orders the list; without one the query's order stays.
		if (comparator != null) {
			Collections.sort(result, comparator);
		}

		return result;
	}

	/**
	 * Runs under fLock like the other repeating-task methods. A null clause returns all rows in
	 * query order, with no sorting.
	 */
	private ArrayList<RepeatingTask> getRepeatingTasksList(String _where) {
		synchronized (fLock) {
			ArrayList<RepeatingTask> result = new ArrayList<RepeatingTask>();

			Cursor _cursor = db.query(REPEATING_TABLE, new String[] {
					REPEATING_KEY_ID, REPEATING_KEY_OWNER,
					REPEATING_KEY_CONTENT, REPEATING_KEY_MONTHS,
					REPEATING_KEY_DAYS_OF_MONTH, REPEATING_KEY_DAYS_OF_WEEK,
					REPEATING_KEY_LAST_GENERATED, REPEATING_KEY_ISACTIVE,
					REPEATING_KEY_DIFFICULTY, REPEATING_KEY_ALERTTIME,
					REPEATING_KEY_CREATETIME, REPEATING_KEY_STARTTIME}, _where, null, null,
					null, null);

			while(_cursor.moveToNext()) {
				long task_id = _cursor.getLong(REPEATING_KEY_COLUMN);
				long task_owner = _cursor.getLong(REPEATING_OWNER_COLUMN);
				String task_content = _cursor.getString(REPEATING_CONTENT_COLUMN);
				int task_months = _cursor.getInt(REPEATING_MONTHS_COLUMN);
				int task_dom = _cursor.getInt(REPEATING_DAYS_OF_MONTH_COLUMN);
				int task_dow = _cursor.getInt(REPEATING_DAYS_OF_WEEK_COLUMN);
				long task_lastgenerated = _cursor.getLong(REPEATING_LAST_GENERATED_COLUMN);
				boolean task_isactive = (_cursor.getInt(REPEATING_ISACTIVE_COLUMN) > 0);
				int task_difficulty = _cursor.getInt(REPEATING_DIFFICULTY_COLUMN);
				long alertTime = _cursor.getLong(REPEATING_ALERTTIME_COLUMN);
				long createTime = _cursor.getLong(REPEATING_CREATETIME_COLUMN);
				long startTime = _cursor.getLong(REPEATING_STARTTIME_COLUMN);

				RepeatingTask t = new RepeatingTask(task_id, task_owner,
						task_months, task_dom, task_dow, task_content,
						task_isactive, task_difficulty, alertTime, createTime, startTime);
				// last_generated is applied after construction because the constructor call takes
				// every other column but not this one.
				t.setLastGenerated(task_lastgenerated);
				result.add(t);
			}
			_cursor.close();
			return result;
		}
	}

	/**
	 * Updates the person row, then replaces all of that person's metadata: old rows are deleted
	 * and each current element is inserted again, so metadata row ids change on every update.
	 * delete never returns a negative count, so the result is true exactly when the person row was
	 * updated.
	 */
	public boolean updateHuman(final Human h) {
		boolean result = false;
		ContentValues cv = new ContentValues();
		cv.put(PEOPLE_KEY_NAME, h.getName());
		cv.put(PEOPLE_KEY_SURNAME, h.getSurname());
		cv.put(PEOPLE_KEY_LASTNAME, h.getLastname());
		cv.put(PEOPLE_KEY_NOTE, h.getNote());
		cv.put(PEOPLE_KEY_BIRTHDAY, h.getBirthday());

		result = (db.update(PEOPLE_TABLE, cv, PEOPLE_KEY_ID + "="
				+ h.getId(), null) > 0);
		
		// delete old metadata
		result &= (db.delete(PEOPLE_DATA_TABLE, PEOPLE_DATA_KEY_HUMAN + "="
				+ h.getId(), null) >= 0); 
		
		// create new one
		ContentValues cvMeta = new ContentValues();
		ArrayList<MetaDataElement> metaData = h.getMetaData();
		Iterator<MetaDataElement> it = metaData.iterator();
		while( it.hasNext() ) {
			MetaDataElement el = it.next();
			cvMeta.put(PEOPLE_DATA_KEY_HUMAN, h.getId());
			cvMeta.put(PEOPLE_DATA_KEY_TYPE, el.getType());
			cvMeta.put(PEOPLE_DATA_KEY_NUMVALUE, el.getNumValue());
			cvMeta.put(PEOPLE_DATA_KEY_STRVALUE, el.getStrValue());
			cvMeta.put(PEOPLE_DATA_KEY_IMAGE, Utils.drawableToByteArray((Drawable) el.getImage()));
			
			db.insert(PEOPLE_DATA_TABLE, null, cvMeta);
			// Clearing after each insert keeps one element's values from carrying over to the
			// next.
			cvMeta.clear();
		}
		
		return result;
	}

	/**
	 * Writes every column of the task, then replaces its metadata rows with the Task's current
	 * list. The result reports only whether the task row was updated; the metadata delete and
	 * inserts run either way, without a transaction.
	 */
	public boolean updateTask(final Task t) {
		boolean result = false;
		ContentValues cv = new ContentValues();
		cv.put(TASKS_KEY_OWNER, t.getOwner());
		Date dCreated = t.getDateCreated();
		cv.put(TASKS_KEY_CREATED, (dCreated != null) ? dCreated.getTime() : 0);
		Date dExpires = t.getDateExpires();
		cv.put(TASKS_KEY_EXPIRES, (dExpires != null) ? dExpires.getTime() : 0);
		Date dDone = t.getDateDone();
		cv.put(TASKS_KEY_DONE, (dDone != null) ? dDone.getTime() : 0);
		cv.put(TASKS_KEY_CONTENT, t.getContent());
		cv.put(TASKS_KEY_COMMENT, t.getComment());
		cv.put(TASKS_KEY_DIFFICULTY, t.getDifficulty());
		cv.put(TASKS_KEY_PARENT, t.getParentTaskId());
		cv.put(TASKS_KEY_ALERTTIME, t.getAlertTime());
		cv.put(TASKS_KEY_ISARCHIVE, (t.isArchive() ? 1 : 0));
		cv.put(TASKS_KEY_START, t.getStartTime());
		cv.put(TASKS_KEY_PROJECT_ID, t.getProjectId());

		result = (db.update(TASKS_TABLE, cv, TASKS_KEY_ID + "="
				+ t.getId(), null) > 0);

		// delete old metadata
		db.delete(TASKS_DATA_TABLE, TASKS_DATA_KEY_TASK + "="
				+ t.getId(), null);
		
		// insert new one
		ContentValues cvMeta = new ContentValues();
		ArrayList<TaskMetaDataElement> metaData = t.getMetaData();
		Iterator<TaskMetaDataElement> it = metaData.iterator();
		while( it.hasNext() ) {
			TaskMetaDataElement el = it.next();
			cvMeta.put(TASKS_DATA_KEY_TASK, t.getId());
			cvMeta.put(TASKS_DATA_KEY_TYPE, el.getType());
			cvMeta.put(TASKS_DATA_KEY_NUMVALUE1, el.getNumValue1());
			cvMeta.put(TASKS_DATA_KEY_NUMVALUE2, el.getNumValue2());
			cvMeta.put(TASKS_DATA_KEY_STRVALUE, el.getStrValue());
			
			db.insert(TASKS_DATA_TABLE, null, cvMeta);
			cvMeta.clear();
		}
		
		return result;
	}

	/**
	 * Java monitors are re-entrant, so this also works when called from updateRepeatingTasks,
	 * which already holds fLock. The result is whether a row with the task's id was updated.
	 */
	public boolean updateRepeatingTask(final RepeatingTask task) {
		synchronized (fLock) {
			boolean result = false;
			ContentValues cv = new ContentValues();
			cv.put(REPEATING_KEY_OWNER, task.getOwner());
			cv.put(REPEATING_KEY_CONTENT, task.getContent());
			cv.put(REPEATING_KEY_MONTHS, task.getMonths());
			cv.put(REPEATING_KEY_DAYS_OF_MONTH, task.getDaysOfMonth());
			cv.put(REPEATING_KEY_DAYS_OF_WEEK, task.getDaysOfWeek());
			cv.put(REPEATING_KEY_LAST_GENERATED, task.getLastGenerated());
			cv.put(REPEATING_KEY_ISACTIVE, (task.isActive()) ? 1 : 0);
			cv.put(REPEATING_KEY_DIFFICULTY, task.getDifficulty());
			cv.put(REPEATING_KEY_ALERTTIME, task.getAlertTime());
			cv.put(REPEATING_KEY_CREATETIME, task.getCreateTime());
			cv.put(REPEATING_KEY_STARTTIME, task.getStartTime());
			
			result = db.update(REPEATING_TABLE, cv, REPEATING_KEY_ID + "="
					+ task.getId(), null) > 0;
			return result;
		}
	}

	/**
	 * Wraps every update in one transaction, so a thrown exception rolls back all of them. fLock
	 * is taken before the transaction, in the order that backup and restore take it (fLock, then
	 * the database), so two threads cannot each hold one and wait for the other.
	 */
	public void updateRepeatingTasks(ArrayList<RepeatingTask> rtasks) {
		synchronized (fLock) {
			db.beginTransaction();
			try {
				Iterator<RepeatingTask> it = rtasks.iterator();
				while(it.hasNext()) {
					RepeatingTask rt = it.next();
					updateRepeatingTask(rt);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Fails with a BackupException when external storage is not mounted or the backup directory
	 * cannot be made. Otherwise it writes a new database file holding a copy of all five tables,
	 * stamps it with DATABASE_VERSION and shows a completion toast. Holding fLock keeps
	 * repeating-task writes made through this adapter, and restore, from running during the copy.
	 */
	public void backupDatabase() throws NotFoundException, BackupException {
		synchronized (fLock) {
			if (!android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				throw new BackupException(context.getResources().getString(
						R.string.backup_storage_error));
			} else {
				StringBuilder backupDirName = new StringBuilder();
				backupDirName.append(
						android.os.Environment.getExternalStorageDirectory()
								.getAbsolutePath()).append(File.separator);
				backupDirName.append("chiefnotes");
				File backupDir = new File(backupDirName.toString());
				if (!backupDir.isDirectory()) {
					if (!backupDir.mkdir())
						throw new BackupException(context.getResources()
								.getString(R.string.backup_mkdir_error));
				}
				StringBuilder backupFileName;
				File backupFile;
				// The name carries the current time in milliseconds; if a file with that name
				// exists, the loop builds a new name from a later time until it finds an unused
				// one.
				do {
					backupFileName = new StringBuilder();
					backupFileName.append(backupDir.getAbsolutePath()).append(
							File.separator);
					backupFileName.append("backup").append(
							System.currentTimeMillis()).append(".bak");
					backupFile = new File(backupFileName.toString());
				} while (backupFile.exists());
				SQLiteDatabase backDB = SQLiteDatabase.openOrCreateDatabase(backupFile, null);
				// Stamping the version lets restoreDatabase choose the copy path for this file
				// later.
				backDB.setVersion(DATABASE_VERSION);
				// The backup gets the same schema as a new live database, so restoreFrom_v3_v4_v5
				// can read every column from it.
				backDB.execSQL(PEOPLE_TABLE_CREATE);
				backDB.execSQL(PEOPLE_DATA_TABLE_CREATE);
				backDB.execSQL(TASKS_TABLE_CREATE);
				backDB.execSQL(TASKS_DATA_TABLE_CREATE);
				backDB.execSQL(REPEATING_TABLE_CREATE);
				// Copying tasks
				Cursor _cursor = db.query(TASKS_TABLE, new String[] {
						TASKS_KEY_ID, TASKS_KEY_OWNER, TASKS_KEY_CREATED,
						TASKS_KEY_EXPIRES, TASKS_KEY_DONE, TASKS_KEY_CONTENT,
						TASKS_KEY_COMMENT, TASKS_KEY_DIFFICULTY,
						TASKS_KEY_PARENT, TASKS_KEY_ALERTTIME,
						TASKS_KEY_ISARCHIVE, TASKS_KEY_START, TASKS_KEY_PROJECT_ID}, null, null, null,
						null, null);
				while(_cursor.moveToNext()) {
					ContentValues cv = new ContentValues();
					// Ids are copied explicitly so owner, parent, project and metadata links keep
					// pointing at the same rows in the copy.
					cv.put(TASKS_KEY_ID, _cursor.getInt(TASKS_KEY_COLUMN));
					cv.put(TASKS_KEY_OWNER, _cursor.getInt(TASKS_OWNER_COLUMN));
					cv.put(TASKS_KEY_CREATED, _cursor.getLong(TASKS_CREATED_COLUMN));
					cv.put(TASKS_KEY_EXPIRES, _cursor.getLong(TASKS_EXPIRES_COLUMN));
					cv.put(TASKS_KEY_DONE, _cursor.getLong(TASKS_DONE_COLUMN));
					cv.put(TASKS_KEY_CONTENT, _cursor.getString(TASKS_CONTENT_COLUMN));
					cv.put(TASKS_KEY_COMMENT, _cursor.getString(TASKS_COMMENT_COLUMN));
					cv.put(TASKS_KEY_DIFFICULTY, _cursor.getInt(TASKS_DIFFICULTY_COLUMN));
					cv.put(TASKS_KEY_PARENT, _cursor.getLong(TASKS_PARENT_COLUMN));
					cv.put(TASKS_KEY_ALERTTIME, _cursor.getLong(TASKS_ALERTTIME_COLUMN));
					cv.put(TASKS_KEY_ISARCHIVE, _cursor.getInt(TASKS_ISARCHIVE_COLUMN));
					cv.put(TASKS_KEY_START, _cursor.getLong(TASKS_START_COLUMN));
					cv.put(TASKS_KEY_PROJECT_ID, _cursor.getLong(TASKS_PROJECT_ID_COLUMN));

					backDB.insert(TASKS_TABLE, null, cv);	
				}
				_cursor.close();
				// Copying people
				_cursor = db.query(PEOPLE_TABLE, new String[] {
						PEOPLE_KEY_ID, PEOPLE_KEY_NAME, PEOPLE_KEY_SURNAME,
						PEOPLE_KEY_LASTNAME, PEOPLE_KEY_NOTE, PEOPLE_KEY_BIRTHDAY }, null, null, null,
								null, null);
				while(_cursor.moveToNext()) {
					ContentValues cv = new ContentValues();
					cv.put(PEOPLE_KEY_ID, _cursor.getInt(PEOPLE_KEY_COLUMN));
					cv.put(PEOPLE_KEY_NAME, 
							_cursor.getString(PEOPLE_NAME_COLUMN));
					cv.put(PEOPLE_KEY_SURNAME, _cursor
							.getString(PEOPLE_SURNAME_COLUMN));
					cv.put(PEOPLE_KEY_LASTNAME, _cursor
							.getString(PEOPLE_LASTNAME_COLUMN));
					cv.put(PEOPLE_KEY_NOTE, _cursor
							.getString(PEOPLE_NOTE_COLUMN));
					cv.put(PEOPLE_KEY_BIRTHDAY, _cursor.getInt(PEOPLE_BIRTHDAY_COLUMN));

					backDB.insert(PEOPLE_TABLE, null, cv);
				}
				_cursor.close();
				// Copying people metadata
				_cursor = db
						.query(PEOPLE_DATA_TABLE,
								new String[] { PEOPLE_DATA_KEY_ID,
										PEOPLE_DATA_KEY_HUMAN,
										PEOPLE_DATA_KEY_TYPE,
										PEOPLE_DATA_KEY_NUMVALUE,
										PEOPLE_DATA_KEY_STRVALUE,
										PEOPLE_DATA_KEY_IMAGE }, null, null,
								null, null, null);
				while (_cursor.moveToNext()) {
					ContentValues cv = new ContentValues();
					cv.put(PEOPLE_DATA_KEY_ID, _cursor
							.getLong(PEOPLE_DATA_ID_COLUMN));
					cv.put(PEOPLE_DATA_KEY_HUMAN, _cursor
							.getLong(PEOPLE_DATA_HUMAN_COLUMN));
					cv.put(PEOPLE_DATA_KEY_TYPE, _cursor
							.getInt(PEOPLE_DATA_TYPE_COLUMN));
					cv.put(PEOPLE_DATA_KEY_NUMVALUE, _cursor
							.getLong(PEOPLE_DATA_NUMVALUE_COLUMN));
					cv
							.put(PEOPLE_DATA_KEY_STRVALUE, _cursor
									.getString(PEOPLE_DATA_STRVALUE_COLUMN));
					// getBlob is called without a NULL check here; the value is put into the copy
					// as read.
					cv.put(PEOPLE_DATA_KEY_IMAGE, _cursor.getBlob(PEOPLE_DATA_IMAGE_COLUMN));
					backDB.insert(PEOPLE_DATA_TABLE, null, cv);
				}
				_cursor.close();
				// Copying tasks metadata
				_cursor = db
						.query(TASKS_DATA_TABLE,
								new String[] { 
										TASKS_DATA_KEY_ID,
										TASKS_DATA_KEY_TASK,
										TASKS_DATA_KEY_TYPE,
										TASKS_DATA_KEY_NUMVALUE1,
										TASKS_DATA_KEY_NUMVALUE2,
										TASKS_DATA_KEY_STRVALUE }, null, null,
								null, null, null);
				while (_cursor.moveToNext()) {
					ContentValues cv = new ContentValues();
					cv.put(TASKS_DATA_KEY_ID, _cursor
							.getLong(TASKS_DATA_ID_COLUMN));
					cv.put(TASKS_DATA_KEY_TASK, _cursor
							.getLong(TASKS_DATA_TASK_COLUMN));
					cv.put(TASKS_DATA_KEY_TYPE, _cursor
							.getInt(TASKS_DATA_TYPE_COLUMN));
					cv.put(TASKS_DATA_KEY_NUMVALUE1, _cursor
							.getLong(TASKS_DATA_NUMVALUE1_COLUMN));
					cv.put(TASKS_DATA_KEY_NUMVALUE2, _cursor
							.getLong(TASKS_DATA_NUMVALUE2_COLUMN));
					cv
							.put(TASKS_DATA_KEY_STRVALUE, _cursor
									.getString(TASKS_DATA_STRVALUE_COLUMN));
					backDB.insert(TASKS_DATA_TABLE, null, cv);
				}
				_cursor.close();
				// Copy regular tasks
				_cursor = db.query(REPEATING_TABLE, new String[] {
						REPEATING_KEY_ID, REPEATING_KEY_OWNER,
						REPEATING_KEY_CONTENT, REPEATING_KEY_MONTHS,
						REPEATING_KEY_DAYS_OF_MONTH, REPEATING_KEY_DAYS_OF_WEEK,
						REPEATING_KEY_LAST_GENERATED, REPEATING_KEY_ISACTIVE,
						REPEATING_KEY_DIFFICULTY, REPEATING_KEY_ALERTTIME,
						REPEATING_KEY_CREATETIME, REPEATING_KEY_STARTTIME }, null, null, null,
						null, null);
				while (_cursor.moveToNext()) {
					ContentValues cv = new ContentValues();
					cv.put(REPEATING_KEY_ID, _cursor
							.getLong(REPEATING_KEY_COLUMN));
					cv.put(REPEATING_KEY_OWNER, _cursor
							.getLong(REPEATING_OWNER_COLUMN));
					cv.put(REPEATING_KEY_CONTENT, _cursor
							.getString(REPEATING_CONTENT_COLUMN));
					cv.put(REPEATING_KEY_MONTHS, _cursor
							.getInt(REPEATING_MONTHS_COLUMN));
					cv.put(REPEATING_KEY_DAYS_OF_MONTH, _cursor
							.getInt(REPEATING_DAYS_OF_MONTH_COLUMN));
					cv.put(REPEATING_KEY_DAYS_OF_WEEK, _cursor
							.getInt(REPEATING_DAYS_OF_WEEK_COLUMN));
					cv.put(REPEATING_KEY_LAST_GENERATED, _cursor
							.getLong(REPEATING_LAST_GENERATED_COLUMN));
					cv.put(REPEATING_KEY_ISACTIVE, _cursor
							.getInt(REPEATING_ISACTIVE_COLUMN));
					cv.put(REPEATING_KEY_DIFFICULTY, _cursor
							.getInt(REPEATING_DIFFICULTY_COLUMN));
					cv.put(REPEATING_KEY_ALERTTIME, _cursor
							.getLong(REPEATING_ALERTTIME_COLUMN));
					cv.put(REPEATING_KEY_CREATETIME, _cursor
							.getLong(REPEATING_CREATETIME_COLUMN));
					cv.put(REPEATING_KEY_STARTTIME, _cursor.getLong(REPEATING_STARTTIME_COLUMN));
					backDB.insert(REPEATING_TABLE, null, cv);
				}
				_cursor.close();
				// Closing the copy before the toast makes sure its file is complete when the user
				// is told the backup finished.
				backDB.close();
				Toast toast = Toast.makeText(context, context.getResources()
						.getString(R.string.backup_complete),
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Fails with a BackupException when storage is not mounted or the file is missing. Otherwise
	 * it opens the backup read-only, checks the people count when Utils.isPaid is false, replaces
	 * all live tables with the backup's contents through the path that matches the backup's
	 * version, and shows a completion toast.
	 */
	public void restoreDatabase(final String path) throws NotFoundException, BackupException {
		synchronized (fLock) {
			if (!android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				throw new BackupException(context.getResources().getString(
						R.string.backup_storage_error));
			} else {
				File backupFile = new File(path);
				if (!backupFile.exists()) {
					throw new BackupException(context.getResources().getString(
							R.string.backup_readfile_error));
				} else {
					SQLiteDatabase backDB = SQLiteDatabase.openDatabase(backupFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
					// The reads below throw on a damaged or foreign file; the catch after them
					// releases the handle and reports the file as unreadable.
					try {
					// The count is checked before any live table is touched, so returning here
					// leaves the current data as it was.
					if(!Utils.isPaid) {
						Cursor _cursor = backDB.query(PEOPLE_TABLE, new String[]{"COUNT(*)"}, null, null, null, null, null);
						_cursor.moveToFirst();
						int count = _cursor.getInt(0);
						_cursor.close();
						// the free version restores at most 5 people
						if(count > 5) {
							Toast toast = Toast.makeText(context, context.getResources().getString(
							R.string.free_version_toast), Toast.LENGTH_SHORT);
							toast.show();
							backDB.close();
							return;
						}
					}
					// Versions 1 and 2 lack columns and tables that later versions have, so they
					// get a separate copy path that fills defaults; version 3 and above share one
					// path.
					if(backDB.getVersion() < 3) {
						restoreFrom_v1_v2(backDB);
					} else if(backDB.getVersion() >= 3) {
						restoreFrom_v3_v4_v5(backDB);
					}
					} catch (SQLiteException e) {
						// A damaged or foreign file: the restore transaction rolled back, so the
						// current data stays, and the backup handle is released.
						backDB.close();
						throw new BackupException(context.getResources().getString(
								R.string.backup_readfile_error));
					}
					backDB.close();
					Toast toast = Toast.makeText(context, context.getResources().getString(
							R.string.restore_complete), Toast.LENGTH_SHORT);
							toast.show();
				}
			}
		}		
	}
	
	
	/**
	 * Drops and recreates all five live tables inside one transaction, then copies the backup's
	 * rows with their ids. Columns the old schema lacks get defaults: start 0 and project id -1
	 * for tasks, empty note and birthday 0 for people, starttime 0 for repeating tasks. Both
	 * metadata tables stay empty. An exception ends the transaction without marking it successful,
	 * so the drops roll back.
	 */
	private void restoreFrom_v1_v2(SQLiteDatabase backDB) {
		db.beginTransaction();
		try {
			db.execSQL(PEOPLE_TABLE_DROP);
			db.execSQL(PEOPLE_DATA_TABLE_DROP);
			db.execSQL(TASKS_DATA_TABLE_DROP);
			db.execSQL(TASKS_TABLE_DROP);
			db.execSQL(REPEATING_TABLE_DROP);
			db.execSQL(PEOPLE_TABLE_CREATE);
			db.execSQL(PEOPLE_DATA_TABLE_CREATE);
			db.execSQL(TASKS_DATA_TABLE_CREATE);
			db.execSQL(TASKS_TABLE_CREATE);
			db.execSQL(REPEATING_TABLE_CREATE);
			Cursor _cursor = backDB.query(TASKS_TABLE, new String[] {
					TASKS_KEY_ID, TASKS_KEY_OWNER, TASKS_KEY_CREATED,
					TASKS_KEY_EXPIRES, TASKS_KEY_DONE, TASKS_KEY_CONTENT,
					TASKS_KEY_COMMENT, TASKS_KEY_DIFFICULTY,
					TASKS_KEY_PARENT, TASKS_KEY_ALERTTIME,
					TASKS_KEY_ISARCHIVE }, null, null, null,
					null, null);
			while(_cursor.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put(TASKS_KEY_ID, _cursor.getInt(TASKS_KEY_COLUMN));
				cv.put(TASKS_KEY_OWNER, _cursor.getInt(TASKS_OWNER_COLUMN));
				cv.put(TASKS_KEY_CREATED, _cursor.getLong(TASKS_CREATED_COLUMN));
				cv.put(TASKS_KEY_EXPIRES, _cursor.getLong(TASKS_EXPIRES_COLUMN));
				cv.put(TASKS_KEY_DONE, _cursor.getLong(TASKS_DONE_COLUMN));
				cv.put(TASKS_KEY_CONTENT, _cursor.getString(TASKS_CONTENT_COLUMN));
				cv.put(TASKS_KEY_COMMENT, _cursor.getString(TASKS_COMMENT_COLUMN));
				cv.put(TASKS_KEY_DIFFICULTY,_cursor.getInt(TASKS_DIFFICULTY_COLUMN));
				cv.put(TASKS_KEY_PARENT, _cursor.getLong(TASKS_PARENT_COLUMN));
				cv.put(TASKS_KEY_ALERTTIME, _cursor.getLong(TASKS_ALERTTIME_COLUMN));
				cv.put(TASKS_KEY_ISARCHIVE,_cursor.getInt(TASKS_ISARCHIVE_COLUMN));
				cv.put(TASKS_KEY_START, 0);
				// Project id -1 marks every restored task as a plain task, so none of them show up
				// in the project queries.
				cv.put(TASKS_KEY_PROJECT_ID, -1);
				db.insert(TASKS_TABLE, null, cv);	
			}
			_cursor.close();
			
			_cursor = backDB.query(PEOPLE_TABLE, new String[] {
					PEOPLE_KEY_ID, PEOPLE_KEY_NAME, PEOPLE_KEY_SURNAME,
					PEOPLE_KEY_LASTNAME }, null, null, null,
							null, null);
			while(_cursor.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put(PEOPLE_KEY_ID, 
						_cursor.getInt(PEOPLE_KEY_COLUMN));
				cv.put(PEOPLE_KEY_NAME, _cursor.getString(PEOPLE_NAME_COLUMN));
				cv.put(PEOPLE_KEY_SURNAME, _cursor.getString(PEOPLE_SURNAME_COLUMN));
				cv.put(PEOPLE_KEY_LASTNAME, _cursor.getString(PEOPLE_LASTNAME_COLUMN));
				cv.put(PEOPLE_KEY_NOTE, "");
				cv.put(PEOPLE_KEY_BIRTHDAY, 0);
				db.insert(PEOPLE_TABLE, null, cv);
			}
			_cursor.close();
			
			// Only version 2 backups have a repeating table to copy; a version 1 backup leaves the
			// repeating table empty.
			if(backDB.getVersion() == 2) {
				_cursor = backDB.query(REPEATING_TABLE, new String[] {
						REPEATING_KEY_ID, REPEATING_KEY_OWNER,
						REPEATING_KEY_CONTENT, REPEATING_KEY_MONTHS,
						REPEATING_KEY_DAYS_OF_MONTH, REPEATING_KEY_DAYS_OF_WEEK,
						REPEATING_KEY_LAST_GENERATED, REPEATING_KEY_ISACTIVE,
						REPEATING_KEY_DIFFICULTY, REPEATING_KEY_ALERTTIME,
						REPEATING_KEY_CREATETIME },
						null, null, null, null, null);
				while(_cursor.moveToNext()) {
					ContentValues cv = new ContentValues();
					cv.put(REPEATING_KEY_ID, _cursor.getLong(REPEATING_KEY_COLUMN));
					cv.put(REPEATING_KEY_OWNER, _cursor.getLong(REPEATING_OWNER_COLUMN));
					cv.put(REPEATING_KEY_CONTENT, _cursor.getString(REPEATING_CONTENT_COLUMN));
					cv.put(REPEATING_KEY_MONTHS, _cursor.getInt(REPEATING_MONTHS_COLUMN));
					cv.put(REPEATING_KEY_DAYS_OF_MONTH,_cursor.getInt(REPEATING_DAYS_OF_MONTH_COLUMN));
					cv.put(REPEATING_KEY_DAYS_OF_WEEK, _cursor.getInt(REPEATING_DAYS_OF_WEEK_COLUMN));
					cv.put(REPEATING_KEY_LAST_GENERATED, _cursor.getLong(REPEATING_LAST_GENERATED_COLUMN));
					cv.put(REPEATING_KEY_ISACTIVE, _cursor.getInt(REPEATING_ISACTIVE_COLUMN));
					cv.put(REPEATING_KEY_DIFFICULTY, _cursor.getInt(REPEATING_DIFFICULTY_COLUMN));
					cv.put(REPEATING_KEY_ALERTTIME, _cursor.getLong(REPEATING_ALERTTIME_COLUMN));
					cv.put(REPEATING_KEY_CREATETIME, _cursor.getLong(REPEATING_CREATETIME_COLUMN));
					cv.put(REPEATING_KEY_STARTTIME, 0);
					db.insert(REPEATING_TABLE, null, cv);
				}
				_cursor.close();
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();	
		}

	}
	
	/**
	 * Copies the tasks, people and repeating tables for every version from 3 up, then the people
	 * metadata from version 4 up and the task metadata from version 5 up, the same versions at
	 * which the upgrade paths create those tables. All writes to the live file run in one
	 * transaction.
	 */
	private void restoreFrom_v3_v4_v5(SQLiteDatabase backDB) {
		boolean hasPrIdColumn = false;
		Cursor c = backDB.rawQuery(String.format("PRAGMA table_info(%s)",  TASKS_TABLE), null);
		while(c.moveToNext()) {
			String name = c.getString(c.getColumnIndex("name"));
			if (TASKS_KEY_PROJECT_ID.equals(name)) {
				hasPrIdColumn = true;
				break;
			}
		}
		c.close();

		db.beginTransaction();
		try {
			db.execSQL(PEOPLE_TABLE_DROP);
			db.execSQL(PEOPLE_DATA_TABLE_DROP);
			db.execSQL(TASKS_DATA_TABLE_DROP);
			db.execSQL(TASKS_TABLE_DROP);
			db.execSQL(REPEATING_TABLE_DROP);
			db.execSQL(PEOPLE_TABLE_CREATE);
			db.execSQL(PEOPLE_DATA_TABLE_CREATE);
			db.execSQL(TASKS_DATA_TABLE_CREATE);
			db.execSQL(TASKS_TABLE_CREATE);
			db.execSQL(REPEATING_TABLE_CREATE);
			Cursor _cursor = backDB.query(TASKS_TABLE, new String[] {
					TASKS_KEY_ID, TASKS_KEY_OWNER, TASKS_KEY_CREATED,
					TASKS_KEY_EXPIRES, TASKS_KEY_DONE, TASKS_KEY_CONTENT,
					TASKS_KEY_COMMENT, TASKS_KEY_DIFFICULTY,
					TASKS_KEY_PARENT, TASKS_KEY_ALERTTIME,
					TASKS_KEY_ISARCHIVE, TASKS_KEY_START, (hasPrIdColumn) ? TASKS_KEY_PROJECT_ID : "-1" }, null, null, null,
					null, null);
			while(_cursor.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put(TASKS_KEY_ID, _cursor.getInt(TASKS_KEY_COLUMN));
				cv.put(TASKS_KEY_OWNER, _cursor.getInt(TASKS_OWNER_COLUMN));
				cv.put(TASKS_KEY_CREATED, _cursor.getLong(TASKS_CREATED_COLUMN));
				cv.put(TASKS_KEY_EXPIRES, _cursor.getLong(TASKS_EXPIRES_COLUMN));
				cv.put(TASKS_KEY_DONE, _cursor.getLong(TASKS_DONE_COLUMN));
				cv.put(TASKS_KEY_CONTENT, _cursor.getString(TASKS_CONTENT_COLUMN));
				cv.put(TASKS_KEY_COMMENT, _cursor.getString(TASKS_COMMENT_COLUMN));
				cv.put(TASKS_KEY_DIFFICULTY,_cursor.getInt(TASKS_DIFFICULTY_COLUMN));
				cv.put(TASKS_KEY_PARENT, _cursor.getLong(TASKS_PARENT_COLUMN));
				cv.put(TASKS_KEY_ALERTTIME, _cursor.getLong(TASKS_ALERTTIME_COLUMN));
				cv.put(TASKS_KEY_ISARCHIVE,_cursor.getInt(TASKS_ISARCHIVE_COLUMN));
				cv.put(TASKS_KEY_START, _cursor.getLong(TASKS_START_COLUMN));
				// Without the column, every task gets project id -1, the value the calendar
				// queries treat as a plain task.
				cv.put(TASKS_KEY_PROJECT_ID, (hasPrIdColumn) ? _cursor.getLong(TASKS_PROJECT_ID_COLUMN) : -1);
				db.insert(TASKS_TABLE, null, cv);	
			}
			_cursor.close();
			
			_cursor = backDB.query(PEOPLE_TABLE, new String[] {
					PEOPLE_KEY_ID, PEOPLE_KEY_NAME, PEOPLE_KEY_SURNAME,
					PEOPLE_KEY_LASTNAME, PEOPLE_KEY_NOTE, PEOPLE_KEY_BIRTHDAY }, null, null, null,
							null, null);
			while(_cursor.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put(PEOPLE_KEY_ID, 
						_cursor.getInt(PEOPLE_KEY_COLUMN));
				cv.put(PEOPLE_KEY_NAME, _cursor.getString(PEOPLE_NAME_COLUMN));
				cv.put(PEOPLE_KEY_SURNAME, _cursor.getString(PEOPLE_SURNAME_COLUMN));
				cv.put(PEOPLE_KEY_LASTNAME, _cursor.getString(PEOPLE_LASTNAME_COLUMN));
				cv.put(PEOPLE_KEY_NOTE, _cursor.getString(PEOPLE_NOTE_COLUMN));
				cv.put(PEOPLE_KEY_BIRTHDAY, _cursor.getInt(PEOPLE_BIRTHDAY_COLUMN));
				db.insert(PEOPLE_TABLE, null, cv);
			}
			_cursor.close();
			
			_cursor = backDB.query(REPEATING_TABLE, new String[] {
					REPEATING_KEY_ID, REPEATING_KEY_OWNER,
					REPEATING_KEY_CONTENT, REPEATING_KEY_MONTHS,
					REPEATING_KEY_DAYS_OF_MONTH, REPEATING_KEY_DAYS_OF_WEEK,
					REPEATING_KEY_LAST_GENERATED, REPEATING_KEY_ISACTIVE,
					REPEATING_KEY_DIFFICULTY, REPEATING_KEY_ALERTTIME,
					REPEATING_KEY_CREATETIME, REPEATING_KEY_STARTTIME },
					null, null, null, null, null);
			while(_cursor.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put(REPEATING_KEY_ID, _cursor.getLong(REPEATING_KEY_COLUMN));
				cv.put(REPEATING_KEY_OWNER, _cursor.getLong(REPEATING_OWNER_COLUMN));
				cv.put(REPEATING_KEY_CONTENT, _cursor.getString(REPEATING_CONTENT_COLUMN));
				cv.put(REPEATING_KEY_MONTHS, _cursor.getInt(REPEATING_MONTHS_COLUMN));
				cv.put(REPEATING_KEY_DAYS_OF_MONTH,_cursor.getInt(REPEATING_DAYS_OF_MONTH_COLUMN));
				cv.put(REPEATING_KEY_DAYS_OF_WEEK, _cursor.getInt(REPEATING_DAYS_OF_WEEK_COLUMN));
				cv.put(REPEATING_KEY_LAST_GENERATED, _cursor.getLong(REPEATING_LAST_GENERATED_COLUMN));
				cv.put(REPEATING_KEY_ISACTIVE, _cursor.getInt(REPEATING_ISACTIVE_COLUMN));
				cv.put(REPEATING_KEY_DIFFICULTY, _cursor.getInt(REPEATING_DIFFICULTY_COLUMN));
				cv.put(REPEATING_KEY_ALERTTIME, _cursor.getLong(REPEATING_ALERTTIME_COLUMN));
				cv.put(REPEATING_KEY_CREATETIME, _cursor.getLong(REPEATING_CREATETIME_COLUMN));
				cv.put(REPEATING_KEY_STARTTIME, _cursor.getLong(REPEATING_STARTTIME_COLUMN));
				db.insert(REPEATING_TABLE, null, cv);
			}
			_cursor.close();
			
			// Version 3 backups have no people metadata table, so querying it there would fail.
			if(backDB.getVersion() > 3) {
				_cursor = backDB.query(PEOPLE_DATA_TABLE,
						new String[] { PEOPLE_DATA_KEY_ID,
								PEOPLE_DATA_KEY_HUMAN,
								PEOPLE_DATA_KEY_TYPE,
								PEOPLE_DATA_KEY_NUMVALUE,
								PEOPLE_DATA_KEY_STRVALUE,
								PEOPLE_DATA_KEY_IMAGE }, null, null,
						null, null, null);
				while (_cursor.moveToNext()) {
					ContentValues cv = new ContentValues();
					cv.put(PEOPLE_DATA_KEY_ID, _cursor
							.getLong(PEOPLE_DATA_ID_COLUMN));
					cv.put(PEOPLE_DATA_KEY_HUMAN, _cursor
							.getLong(PEOPLE_DATA_HUMAN_COLUMN));
					cv.put(PEOPLE_DATA_KEY_TYPE, _cursor
							.getInt(PEOPLE_DATA_TYPE_COLUMN));
					cv.put(PEOPLE_DATA_KEY_NUMVALUE, _cursor
							.getLong(PEOPLE_DATA_NUMVALUE_COLUMN));
					cv
							.put(PEOPLE_DATA_KEY_STRVALUE, _cursor
									.getString(PEOPLE_DATA_STRVALUE_COLUMN));
					cv.put(PEOPLE_DATA_KEY_IMAGE, _cursor.getBlob(PEOPLE_DATA_IMAGE_COLUMN));
					db.insert(PEOPLE_DATA_TABLE, null, cv);
				}
				_cursor.close();
			}

			// Only version 5 backups contain task metadata; earlier ones restore with none.
			if(backDB.getVersion() > 4) {
				_cursor = backDB.query(TASKS_DATA_TABLE,
						new String[] { 
								TASKS_DATA_KEY_ID,
								TASKS_DATA_KEY_TASK,
								TASKS_DATA_KEY_TYPE,
								TASKS_DATA_KEY_NUMVALUE1,
								TASKS_DATA_KEY_NUMVALUE2,
								TASKS_DATA_KEY_STRVALUE }, null, null,
						null, null, null);
				while (_cursor.moveToNext()) {
					ContentValues cv = new ContentValues();
					cv.put(TASKS_DATA_KEY_ID, _cursor
							.getLong(TASKS_DATA_ID_COLUMN));
					cv.put(TASKS_DATA_KEY_TASK, _cursor
							.getLong(TASKS_DATA_TASK_COLUMN));
					cv.put(TASKS_DATA_KEY_TYPE, _cursor
							.getInt(TASKS_DATA_TYPE_COLUMN));
					cv.put(TASKS_DATA_KEY_NUMVALUE1, _cursor
							.getLong(TASKS_DATA_NUMVALUE1_COLUMN));
					cv.put(TASKS_DATA_KEY_NUMVALUE2, _cursor
							.getLong(TASKS_DATA_NUMVALUE2_COLUMN));
					cv
							.put(TASKS_DATA_KEY_STRVALUE, _cursor
									.getString(TASKS_DATA_STRVALUE_COLUMN));
					db.insert(TASKS_DATA_TABLE, null, cv);
				}
				_cursor.close();
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();	
		}
	}

	/**
	 * Returns the context passed to the constructor.
	 */
	public Context getContext() {
		return this.context;
	}
}
