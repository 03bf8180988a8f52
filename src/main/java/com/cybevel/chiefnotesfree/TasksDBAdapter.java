/*
 * Wraps one SQLite database of four tables (people, people data, tasks and repeating-task
 * templates) behind methods that turn rows into Human, Task and RepeatingTask objects and back. A
 * caller builds the adapter and calls open() before anything else, because the queries use the db
 * field it sets, then close() when done. Task list queries hand a WHERE string to one private
 * reader, which builds Task objects and sorts them with the comparator from setComparator, or
 * TaskComparator when none is set. The repeating-task methods, backup and restore share the fLock
 * monitor. Backup writes a copy with the current schema to external storage, restore replaces
 * every table from such a copy in one transaction, and the nested helper creates the schema or
 * upgrades it to version 4.
 */
package com.cybevel.chiefnotesfree;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/**
 * Класс-обертка для работы с БД
 */
public class TasksDBAdapter {
	//------------- ТАБЛИЦА "СОТРУДНИКИ"
	//id записи
	public static final int PEOPLE_KEY_COLUMN = 0;
	/**
	 * Each *_COLUMN number is the position of its key in the projection arrays the queries below
	 * pass, not the column's place in the table, so PEOPLE_KEY_ID must stay first in every people
	 * projection. A new column has to sit at the same position in every projection of its table,
	 * with a matching index constant.
	 */
	public static final String PEOPLE_KEY_ID = "people_id";
	//Имя сотрудника
	public static final int PEOPLE_NAME_COLUMN = 1;
	public static final String PEOPLE_KEY_NAME = "name";
	
	//Фамилия сотрудника
	public static final int PEOPLE_SURNAME_COLUMN = 2;
	public static final String PEOPLE_KEY_SURNAME = "surname";
	//Отчество сотрудника
	public static final int PEOPLE_LASTNAME_COLUMN = 3;
	public static final String PEOPLE_KEY_LASTNAME = "lastname";
	//Заметка
	public static final int PEOPLE_NOTE_COLUMN = 4;
	/**
	 * Older schemas lack this column and birthday: the upgrades from versions 1 and 2 add both
	 * with PEOPLE_TABLE_ALTER_V3_1 and _V3_2, and a restore from a v1/v2 backup fills note with ""
	 * and birthday with 0.
	 */
	public static final String PEOPLE_KEY_NOTE = "note";
	//День рождения
	public static final int PEOPLE_BIRTHDAY_COLUMN = 5;
	/**
	 * Declared integer and read with getInt, so the Human gets an int value; insertHuman and
	 * updateHuman write whatever h.getBirthday() returns.
	 */
	public static final String PEOPLE_KEY_BIRTHDAY = "birthday";
	//имя таблицы сотрудников
	private static final String PEOPLE_TABLE = "peopleTable";
	//создание таблицы
	private static final String PEOPLE_TABLE_CREATE =
	        "create table " + PEOPLE_TABLE + " (" + 
	        PEOPLE_KEY_ID + " integer primary key autoincrement, " +
	        PEOPLE_KEY_NAME + " text, " +
	        PEOPLE_KEY_SURNAME + " text, " +
	        PEOPLE_KEY_LASTNAME + " text, " +
	        PEOPLE_KEY_NOTE + " text, " +
	        PEOPLE_KEY_BIRTHDAY + " integer" +
	        ");";
	
	//Обновление (v2 - v3)
	private static final String PEOPLE_TABLE_ALTER_V3_1 =
		"alter table " + PEOPLE_TABLE + " add column " + PEOPLE_KEY_NOTE + " text;";
	//Обновление (v2 - v3)
	private static final String PEOPLE_TABLE_ALTER_V3_2 =
		"alter table " + PEOPLE_TABLE + " add column " + PEOPLE_KEY_BIRTHDAY + " integer;";
	//удаление таблицы
	private static final String PEOPLE_TABLE_DROP =
			"drop table " + PEOPLE_TABLE + ";";
	
	//------------- ТАБЛИЦА "ДАННЫЕЕ СОТРУДНИКОВ"
	//id записи
	public static final int PEOPLE_DATA_ID_COLUMN = 0;
	public static final String PEOPLE_DATA_KEY_ID = "peopleData_id";
	//Сотрудник, которому принадлежат данные
	public static final int PEOPLE_DATA_HUMAN_COLUMN = 1;
	/**
	 * Holds a people_id. Inside this class, rows of this table are written only by backup and
	 * restore, which copy the value as stored.
	 */
	public static final String PEOPLE_DATA_KEY_HUMAN = "peopleDataHuman";
	//Тип данных (дата рождения, телефон и т.д.)
	public static final int PEOPLE_DATA_TYPE_COLUMN = 2;
	public static final String PEOPLE_DATA_KEY_TYPE = "peopleDataType";
	//Числовое значение (напр. дата рождения)
	public static final int PEOPLE_DATA_NUMVALUE_COLUMN = 3;
	public static final String PEOPLE_DATA_KEY_NUMVALUE= "peopleDataNumValue";
	//Строковое значение (напр. телефон)
	public static final int PEOPLE_DATA_STRVALUE_COLUMN = 4;
	public static final String PEOPLE_DATA_KEY_STRVALUE= "peopleDataStrValue";
	//Изображение (для поля "фото")
	public static final int PEOPLE_DATA_IMAGE_COLUMN = 5;
	public static final String PEOPLE_DATA_KEY_IMAGE = "peopleDataImage";
	//имя таблицы "данные сотрудников"
	public static final String PEOPLE_DATA_TABLE = "peopleDataTable";
	//создание таблицы
	private static final String PEOPLE_DATA_TABLE_CREATE =
	        "create table " + PEOPLE_DATA_TABLE + " (" + 
	        PEOPLE_DATA_KEY_ID + " integer primary key autoincrement, " +
	        PEOPLE_DATA_KEY_HUMAN + " integer, " +
	        PEOPLE_DATA_KEY_TYPE + " integer, " +
	        PEOPLE_DATA_KEY_NUMVALUE + " text, " +
	        PEOPLE_DATA_KEY_STRVALUE + " text, " +
	        PEOPLE_DATA_KEY_IMAGE + " blob);";
	//удаление таблицы
	private static final String PEOPLE_DATA_TABLE_DROP =
			"drop table " + PEOPLE_DATA_TABLE + ";";
	
	
	//------------- ТАБЛИЦА "ЗАДАЧИ"
	//id записи
	public static final int TASKS_KEY_COLUMN = 0;
	public static final String TASKS_KEY_ID = "tasks_id";
	//Сотрудник, к которому относится задача
	public static final int TASKS_OWNER_COLUMN = 1;
	/**
	 * An owner of -1 marks a task with no person: getMyTasks asks for -1, getPeopleTasks keeps
	 * only owner >= 0, and removeHuman moves a deleted person's tasks to -1.
	 */
	public static final String TASKS_KEY_OWNER = "owner";
	//Дата создания задачи
	public static final int TASKS_CREATED_COLUMN = 2;
	/**
	 * This date and the two after it hold epoch milliseconds, with 0 standing for "no date": the
	 * writers turn a null Date into 0, and the readers turn any value not above 0 back into null.
	 */
	public static final String TASKS_KEY_CREATED = "creation_date";
	//Дата исполнения задачи
	public static final int TASKS_EXPIRES_COLUMN = 3;
	public static final String TASKS_KEY_EXPIRES = "expire_date";
	//Дата выполнения задачи
	public static final int TASKS_DONE_COLUMN = 4;
	/**
	 * Several queries treat done_date = 0 as "not done", so a Task whose done date is null stays
	 * in the expired, nearest, undone and per-day lists.
	 */
	public static final String TASKS_KEY_DONE = "done_date";
	//Текст задачи
	public static final int TASKS_CONTENT_COLUMN = 5;
	public static final String TASKS_KEY_CONTENT = "content";
	//Коментарий
	public static final int TASKS_COMMENT_COLUMN = 6;
	public static final String TASKS_KEY_COMMENT = "comment";
	//Сложность
	public static final int TASKS_DIFFICULTY_COLUMN = 7;
	public static final String TASKS_KEY_DIFFICULTY = "difficulty";
	//Ссылка на родительскую задачу
	public static final int TASKS_PARENT_COLUMN = 8;
	/**
	 * getProjectTasksByParent selects subtasks by this value, matched as a plain number against
	 * the parent's tasks_id.
	 */
	public static final String TASKS_KEY_PARENT = "parent";
	//Момент времени (за сколько миллисекунд до дедлайна), когда надо сигналить
	public static final int TASKS_ALERTTIME_COLUMN = 9;
	/**
	 * A length in milliseconds, not a moment: the "nearest" queries subtract it from expire_date
	 * to find when the warning window opens.
	 */
	public static final String TASKS_KEY_ALERTTIME = "alerttime";
	//Признак архивной задачи
	public static final int TASKS_ISARCHIVE_COLUMN = 10;
	public static final String TASKS_KEY_ISARCHIVE = "isarchive";
	//Начало задачи (в случае, если она является проектом (начало собственно проекта)
	public static final int TASKS_START_COLUMN = 11;
	/**
	 * Read as the project's start moment by getProjectsBegins and getProjectsForAllDay. Restores
	 * of v1/v2 backups write 0 here.
	 */
	public static final String TASKS_KEY_START = "start";
	//Проект, к которому принадлежит задача
	public static final int TASKS_PROJECT_ID_COLUMN = 12;
	/**
	 * Negative (restores write -1) for an ordinary task, zero or above for a task that belongs to
	 * a project; insertRootProjectTask makes a root project hold its own tasks_id here.
	 * getTasksForDate keeps only the negative case, and the getProjects* methods keep only the
	 * other.
	 */
	public static final String TASKS_KEY_PROJECT_ID = "project_id";
	//имя таблицы задач
	private static final String TASKS_TABLE = "tasksTable";
	//создание таблицы
	private static final String TASKS_TABLE_CREATE =
	        "create table " + TASKS_TABLE + " (" + 
	        TASKS_KEY_ID + " INTEGER primary key autoincrement, " +
	        TASKS_KEY_OWNER + " integer, " +
	        TASKS_KEY_CREATED + " INTEGER, " +
	        TASKS_KEY_EXPIRES + " INTEGER, " +
	        TASKS_KEY_DONE + " INTEGER, " +
	        TASKS_KEY_CONTENT + " text, " +
	        TASKS_KEY_COMMENT + " text, " +
	        TASKS_KEY_DIFFICULTY + " integer, " +
	        TASKS_KEY_PARENT + " integer, " +
	        TASKS_KEY_ALERTTIME + " integer, " +
	        TASKS_KEY_ISARCHIVE + " integer, " +
	        TASKS_KEY_START + " integer, " +
	        TASKS_KEY_PROJECT_ID + " integer" +
	        ");";
	
	//Обновление (v2 - v4)
	private static final String TASKS_TABLE_ALTER_V3_1 =
		"alter table " + TASKS_TABLE + " add column " + TASKS_KEY_START+ " integer;";
	/**
	 * Both ALTER statements for tasksTable run in the upgrades from versions 1 and 2, but not in
	 * the one from version 3.
	 */
	private static final String TASKS_TABLE_ALTER_V3_2 =
		"alter table " + TASKS_TABLE + " add column " + TASKS_KEY_PROJECT_ID + " integer;";
	//удаление таблицы
	private static final String TASKS_TABLE_DROP =
			"drop table " + TASKS_TABLE + ";";

	
	//------------- ТАБЛИЦА"ПОВТОРЯЮЩИЕСЯ ЗАДАЧИ"
	//id записи
	public static final int REPEATING_KEY_COLUMN = 0;
	public static final String REPEATING_KEY_ID = "repeating_id";
	//Сотрудник, к которому относится задача
	public static final int REPEATING_OWNER_COLUMN = 1;
	/**
	 * Set to -1 by removeHuman when the person is deleted, the same "no owner" value the tasks
	 * table uses.
	 */
	public static final String REPEATING_KEY_OWNER = "owner";
	//Содержимое повторяющейся задачи
	public static final int REPEATING_CONTENT_COLUMN = 2;
	public static final String REPEATING_KEY_CONTENT = "content";
	//Месяцы, на которые генерируются задачи
	public static final int REPEATING_MONTHS_COLUMN = 3;
	public static final String REPEATING_KEY_MONTHS = "months";
	//Дни месяца, на которые генерируются задачи
	public static final int REPEATING_DAYS_OF_MONTH_COLUMN = 4;
	public static final String REPEATING_KEY_DAYS_OF_MONTH = "days_of_month";
	//Дни недели, на которые генерируются задачи
	public static final int REPEATING_DAYS_OF_WEEK_COLUMN = 5;
	public static final String REPEATING_KEY_DAYS_OF_WEEK = "days_of_week";
	//Дата последней генарции задач
	public static final int REPEATING_LAST_GENERATED_COLUMN = 6;
	/**
	 * Not passed to the RepeatingTask constructor; getRepeatingTasksList sets it afterwards
	 * through setLastGenerated.
	 */
	public static final String REPEATING_KEY_LAST_GENERATED = "last_generated";
	//Признак активности шаблона
	public static final int REPEATING_ISACTIVE_COLUMN = 7;
	/**
	 * Stored as 1 or 0 from isActive(); any stored value above 0 reads back as active.
	 */
	public static final String REPEATING_KEY_ISACTIVE = "isactive";
	//Сложность
	public static final int REPEATING_DIFFICULTY_COLUMN = 8;
	public static final String REPEATING_KEY_DIFFICULTY = "difficulty";
	//Момент времени (за сколько миллисекунд до дедлайна), когда надо сигналить
	public static final int REPEATING_ALERTTIME_COLUMN = 9;
	public static final String REPEATING_KEY_ALERTTIME = "alerttime";
	//Время создания записи в базе данных
	public static final int REPEATING_CREATETIME_COLUMN = 10;
	public static final String REPEATING_KEY_CREATETIME = "createtime";
	//Время начала генерации задач
	public static final int REPEATING_STARTTIME_COLUMN = 11;
	public static final String REPEATING_KEY_STARTTIME = "starttime";
	//Имя таблицы повторяющихся задач
	private static final String REPEATING_TABLE = "repeatingTable";
	//создание таблицы
	private static final String REPEATING_TABLE_CREATE =
	        "create table " + REPEATING_TABLE + " (" + 
	        REPEATING_KEY_ID + " integer primary key autoincrement, " +
	        REPEATING_KEY_OWNER + " INTEGER, " +
	        REPEATING_KEY_CONTENT + " text, " +
	        REPEATING_KEY_MONTHS + " INTEGER, " +
	        REPEATING_KEY_DAYS_OF_MONTH + " INTEGER, " +
	        REPEATING_KEY_DAYS_OF_WEEK + " INTEGER, " +
	        REPEATING_KEY_LAST_GENERATED + " INTEGER, " +
	        REPEATING_KEY_ISACTIVE + " INTEGER, " +
	        REPEATING_KEY_DIFFICULTY + " INTEGER, " +
	        REPEATING_KEY_ALERTTIME + " INTEGER, " +
	        REPEATING_KEY_CREATETIME + " INTEGER, " +
	        REPEATING_KEY_STARTTIME + " INTEGER" +
	        ");";
	//Обновление (v2 - v3)
	private static final String REPEATING_TABLE_ALTER_V3 =
		"alter table " + REPEATING_TABLE + " add column " + REPEATING_KEY_STARTTIME+ " integer;";
		//удаление таблицы
	private static final String REPEATING_TABLE_DROP =
			"drop table " + REPEATING_TABLE + ";";


	/**
	 * Текущая версия базы данных
	 */
	public static final int DATABASE_VERSION = 4;
	
	/**
	 * Имя файла базы данных
	 */
	private static final String DATABASE_NAME = "tasks.db";
	
	/**
	 * Used for string resources in the project prefixes and backup messages, and as the Context of
	 * every Toast shown here.
	 */
	private Context context;
	
	
	// ---------------------------
	private SQLiteDatabase db;
	/**
	 * Creates or upgrades the schema the first time open() asks it for a database; until then no
	 * file is touched.
	 */
	private TasksDBHelper dbHelper;
	/**
	 * Shared by every later task list until changed; null means TaskComparator.
	 */
	private Comparator<Task> comparator = null;
	
	/**
	 * Builds the helper only; the database stays closed, and db stays null, until open() is
	 * called.
	 */
	public TasksDBAdapter(Context _context) {
		context = _context;
	    dbHelper = new TasksDBHelper(context, DATABASE_NAME, 
	                                    null, DATABASE_VERSION);
	}
	/**
	 * Открыть подключение к БД
	 * @return этот адаптер
	 */
	public TasksDBAdapter open() {
		try {
			// Asks for a writable database first, which is when onCreate or onUpgrade runs if the
			// file is new or older than DATABASE_VERSION.
			db = dbHelper.getWritableDatabase();
		} catch (SQLException ex) {
			// On SQLException the adapter falls back to a read-only database, so reads keep
			// working and later inserts, updates or deletes fail on it.
			db = dbHelper.getReadableDatabase();
		}
		// Returning this lets a caller write new TasksDBAdapter(ctx).open() in one expression.
		return this;
	}
	/**
	 * Закрыть подключение к БД
	 */
	public void close() {
		// Closes the instance that open() obtained; call open() again before any further query.
		db.close();
	}
	
	/**
	 * Установка функции сравнения, согласно которой будут отсортированы возвращаемые
	 * этим адаптером списки задач
	 * @param _comparator - функция сравнения
	 */
	public void setComparator(Comparator<Task> _comparator) {
		// Passing null brings back the default TaskComparator order on the next list read.
		comparator = _comparator;
	}
	
	/**
	 * Получить массив всех сотрудников
	 * @return массив сотрудников
	 */
	public ArrayList<Human> getAllHumans() {
		ArrayList<Human> result = new ArrayList<Human>();
		int human_id;
		String human_name;
		String human_surname;
		String human_lastname;
		String human_note;
		int human_birthday;
		// No WHERE clause, so every person is read; the columns come back in the order the _COLUMN
		// indexes expect.
		Cursor _cursor = db.query(PEOPLE_TABLE, new String[] {
				PEOPLE_KEY_ID, PEOPLE_KEY_NAME, PEOPLE_KEY_SURNAME, PEOPLE_KEY_LASTNAME,
				PEOPLE_KEY_NOTE, PEOPLE_KEY_BIRTHDAY}, null, null, null, null, null);
		while (_cursor.moveToNext()) {
			human_id = _cursor.getInt(PEOPLE_KEY_COLUMN);
			human_name = _cursor.getString(PEOPLE_NAME_COLUMN);
			human_surname = _cursor.getString(PEOPLE_SURNAME_COLUMN);
			human_lastname = _cursor.getString(PEOPLE_LASTNAME_COLUMN);
			human_note = _cursor.getString(PEOPLE_NOTE_COLUMN);
			human_birthday = _cursor.getInt(PEOPLE_BIRTHDAY_COLUMN);
			Human h = new Human(human_id, human_name, human_surname, human_lastname,
					human_note, human_birthday);
			result.add(h);
		}
		_cursor.close();
		if (result != null) {
			// The list is ordered by HumanComparator before it is returned, so callers such as
			// getHumanTaskPairs see people in that order.
			java.util.Collections.sort(result, new HumanComparator());
		}
		return result;
	}
	/**
	 * Получить массив неархивных задач, порученных сотрудникам
	 * @return массив задач
	 */
	public ArrayList<Task> getPeopleTasks() {
		// owner >= 0 leaves out the -1 "no owner" tasks that getMyTasks returns, and archived
		// tasks are left out as well.
		return getTasksList(TASKS_KEY_OWNER+">=0 AND "+
				TASKS_KEY_ISARCHIVE+"=0");
	}
	/**
	 * Получить массив своих задач
	 * @return массив задач
	 */
	public ArrayList<Task> getMyTasks() {
		// -1 is the owner value of tasks that belong to no person, so "my tasks" are the unowned,
		// non-archived ones.
		return getTasksForHuman(-1);
	}
	/**
	 * Получить массив архивных задач
	 * @return массив архивных задач
	 */
	public ArrayList<Task> getArchiveTasks() {
		// Archived tasks of every owner, done or not, project or not.
		return getTasksList(TASKS_KEY_ISARCHIVE+"=1");
	}
	/**
	 * Получить массив всех повторяющихся задач
	 * @return массив задач
	 */
	public ArrayList<RepeatingTask> getRepeatingTasks() {
		// A null WHERE selects every template, active and inactive.
		return getRepeatingTasksList(null);
	}

	/**
	 * Добавить сотрудника
	 * @param h сотрудник
	 * @return id записи
	 */
	public long insertHuman(Human h) {
		ContentValues cv = new ContentValues();
		cv.put(PEOPLE_KEY_NAME, h.getName());
		cv.put(PEOPLE_KEY_SURNAME, h.getSurname());
		cv.put(PEOPLE_KEY_LASTNAME, h.getLastname());
		cv.put(PEOPLE_KEY_NOTE, h.getNote());
		cv.put(PEOPLE_KEY_BIRTHDAY, h.getBirthday());
		// SQLiteDatabase.insert returns the new row id, or -1 on failure; either value is stored
		// into h as its id.
		long index = db.insert(PEOPLE_TABLE, null, cv);
		h.setId(index);
		return index;
	}
	/**
	 * Добавить задание
	 * @param task задание
	 * @return id записи
	 */
	public long insertTask(Task task) {
		ContentValues cv = new ContentValues();
		cv.put(TASKS_KEY_OWNER, task.getOwner());
		Date dCreated = task.getDateCreated();
		// A null Date is written as 0, the value the readers turn back into null.
		cv.put(TASKS_KEY_CREATED, (dCreated != null) ? 
				dCreated.getTime() : 0);
		Date dExpires = task.getDateExpires();
		cv.put(TASKS_KEY_EXPIRES, (dExpires != null) ?
				dExpires.getTime() : 0);
		Date dDone = task.getDateDone();
		cv.put(TASKS_KEY_DONE, (dDone != null) ?
				dDone.getTime() : 0);
		cv.put(TASKS_KEY_CONTENT, task.getContent());
		cv.put(TASKS_KEY_COMMENT, task.getComment());
		cv.put(TASKS_KEY_DIFFICULTY, task.getDifficulty());
		cv.put(TASKS_KEY_PARENT, task.getParentTaskId());
		cv.put(TASKS_KEY_ALERTTIME, task.getAlertTime());
		cv.put(TASKS_KEY_ISARCHIVE, task.isArchive() ? 1 : 0);
		cv.put(TASKS_KEY_START, task.getStartTime());
		cv.put(TASKS_KEY_PROJECT_ID, task.getProjectId());
		// The id that SQLite assigns is written back into the Task, so the caller's object can be
		// passed to updateTask or removeTask right away.
		long index = db.insert(TASKS_TABLE, null, cv);
		task.setId(index);
		return index;
	}
	/**
	 * Same insert as insertTask, followed by a second write that makes the new row its own project
	 * root. If the insert fails and returns -1, the task gets -1 as both id and project id, and
	 * the update that follows matches no row.
	 */
	public long insertRootProjectTask(Task task) {
		ContentValues cv = new ContentValues();
		cv.put(TASKS_KEY_OWNER, task.getOwner());
		Date dCreated = task.getDateCreated();
		cv.put(TASKS_KEY_CREATED, (dCreated != null) ? 
				dCreated.getTime() : 0);
		Date dExpires = task.getDateExpires();
		cv.put(TASKS_KEY_EXPIRES, (dExpires != null) ?
				dExpires.getTime() : 0);
		Date dDone = task.getDateDone();
		cv.put(TASKS_KEY_DONE, (dDone != null) ?
				dDone.getTime() : 0);
		cv.put(TASKS_KEY_CONTENT, task.getContent());
		cv.put(TASKS_KEY_COMMENT, task.getComment());
		cv.put(TASKS_KEY_DIFFICULTY, task.getDifficulty());
		cv.put(TASKS_KEY_PARENT, task.getParentTaskId());
		cv.put(TASKS_KEY_ALERTTIME, task.getAlertTime());
		cv.put(TASKS_KEY_ISARCHIVE, task.isArchive() ? 1 : 0);
		cv.put(TASKS_KEY_START, task.getStartTime());
		cv.put(TASKS_KEY_PROJECT_ID, task.getProjectId());
		long index = db.insert(TASKS_TABLE, null, cv);
		task.setId(index);
		//корневой проект должен ссылаться сам на себя через project_id
		task.setProjectId(index);
		// updateTask rewrites every column from the Task, including the project_id just set; its
		// boolean result is not checked here.
		updateTask(task);
		return index;
	}	
	/**
	 * All inserts share one transaction: if any of them throws, endTransaction runs without
	 * setTransactionSuccessful and none of the rows are kept. An insert that returns -1 without
	 * throwing does not undo the others.
	 */
	public void insertTasks(ArrayList<Task> tasks) {
		db.beginTransaction();
		try {
			for (Task t : tasks) {
				insertTask(t);
			}
			// Marking success only after the loop means the finally block commits only when every
			// insertTask call returned normally.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Добавляет повторяющуюся задачу
	 * @param task - шаблон задачи
	 * @return id записи
	 */
	public long insertRepeatingTask(RepeatingTask task) {
		// Held so that no template is inserted while getRepeatingTasksList, a bulk update, a
		// backup or a restore is running on another thread.
		synchronized (fLock) { 		
			ContentValues cv = new ContentValues();
			cv.put(REPEATING_KEY_OWNER, task.getOwner());
			cv.put(REPEATING_KEY_CONTENT, task.getContent());
			cv.put(REPEATING_KEY_MONTHS, task.getMonths());
			cv.put(REPEATING_KEY_DAYS_OF_MONTH, task.getDaysOfMonth());
			cv.put(REPEATING_KEY_DAYS_OF_WEEK, task.getDaysOfWeek());
			cv.put(REPEATING_KEY_LAST_GENERATED, task.getLastGenerated());
			cv.put(REPEATING_KEY_ISACTIVE, task.isActive() ? 1 : 0);
			cv.put(REPEATING_KEY_DIFFICULTY, task.getDifficulty());
			cv.put(REPEATING_KEY_ALERTTIME, task.getAlertTime());
			cv.put(REPEATING_KEY_CREATETIME, task.getCreateTime());
			cv.put(REPEATING_KEY_STARTTIME, task.getStartTime());
			long index = db.insert(REPEATING_TABLE, null, cv);
			task.setId(index);
			return index;
		}
	}
	/**
	 * Удалить сотрудника
	 * @param _human сотрудник
	 * @return признак успешности удаления
	 */
	public boolean removeHuman(Human _human) {
		// Returns false for a null person without touching the database. The owner changes and the
		// delete run as three separate statements, not inside one transaction.
		boolean result = false;
		if (_human != null) {
			result = true;
			//Задачи сотрудника переходят "ничьим"
			ContentValues cv = new ContentValues();
			cv.put(TASKS_KEY_OWNER, -1);
			// An update that matches zero tasks still counts as success here, since the count only
			// has to be >= 0.
			result &= db.update(TASKS_TABLE, cv, TASKS_KEY_OWNER+"="+
					_human.getId(), null) >= 0;
			//повторяющиеся задачи тоже переходят "ничьим"
			ContentValues cv_r = new ContentValues();
			cv_r.put(REPEATING_KEY_OWNER, -1);
			result &= db.update(REPEATING_TABLE,  cv_r, REPEATING_KEY_OWNER+"="+
					_human.getId(), null) >= 0;

			// Only this step requires a row to be affected: the result is true only if a people
			// row with this id existed and was deleted.
			result &= db.delete(PEOPLE_TABLE, PEOPLE_KEY_ID+"="+
					_human.getId(), null) > 0;
		}
		return result;
	}
	/**
	 * Удалить задачу
	 * @param _task задача
	 * @return признак успешности удаления
	 */
	public boolean removeTask(Task _task) {
		// Deletes only this row; rows whose parent or project_id hold this task's id are left
		// unchanged.
		return (_task != null) &&
			   (db.delete(TASKS_TABLE, TASKS_KEY_ID+"="+
					_task.getId(), null) > 0);
	}

	/**
	 * Guards the repeatingTable methods, backup and restore. Java monitors are reentrant, so a
	 * method holding it may call another that takes it again.
	 */
	private Object fLock = new Object();	
	/**
	 * Удалить повторяющуюся задачу
	 * @param _task повторяющаяся задача
	 * @return признак успешности удаления
	 */
	public synchronized boolean removeRepeatingTask(RepeatingTask _task) {
		// This method holds both the adapter's own monitor, taken by the synchronized modifier,
		// and fLock.
		synchronized (fLock) {
			return (_task != null) &&
			   (db.delete(REPEATING_TABLE, REPEATING_KEY_ID+"="+
					_task.getId(), null) > 0);
		}
		
	}

	/**
	 * Получить сотрудника по его id
	 * @param _index id сотрудника
	 * @return сотрудник
	 */
	public Human getHuman(long _index) {
		// The id is appended into the WHERE text as a number; at most one row can match because
		// people_id is the primary key.
		Cursor _cursor = db.query(PEOPLE_TABLE, new String[] {
				PEOPLE_KEY_ID, PEOPLE_KEY_NAME, PEOPLE_KEY_SURNAME, PEOPLE_KEY_LASTNAME,
				PEOPLE_KEY_NOTE, PEOPLE_KEY_BIRTHDAY}, PEOPLE_KEY_ID+"="+_index,
				null, null, null, null);
		Human h = null;
		// When no row has this id the method returns null rather than throwing.
		if (_cursor.getCount() > 0) {
			_cursor.moveToFirst();
			int human_id = _cursor.getInt(PEOPLE_KEY_COLUMN);
			String human_name = _cursor.getString(PEOPLE_NAME_COLUMN);
			String human_surname = _cursor.getString(PEOPLE_SURNAME_COLUMN);
			String human_lastname = _cursor.getString(PEOPLE_LASTNAME_COLUMN);
			String human_note = _cursor.getString(PEOPLE_NOTE_COLUMN);
			int human_birthday = _cursor.getInt(PEOPLE_BIRTHDAY_COLUMN);
			h = new Human(human_id, human_name, human_surname, human_lastname,
					human_note, human_birthday);
		}
		_cursor.close();
		return h;
	}
	/**
	 * Получить задачу по ее id
	 * @param _index id задачи
	 * @return задача
	 */
	public Task getTask(long _index) {
		Task t = null;
		Cursor _cursor = db.query(TASKS_TABLE, new String[] {
				TASKS_KEY_ID,
				TASKS_KEY_OWNER,
				TASKS_KEY_CREATED,
				TASKS_KEY_EXPIRES,
				TASKS_KEY_DONE,
				TASKS_KEY_CONTENT,
				TASKS_KEY_COMMENT,
				TASKS_KEY_DIFFICULTY,
				TASKS_KEY_PARENT,
				TASKS_KEY_ALERTTIME,
				TASKS_KEY_ISARCHIVE,
				TASKS_KEY_START,
				TASKS_KEY_PROJECT_ID
		}, TASKS_KEY_ID+"="+_index, null, null, null, null);
		// The caller must pass the id of an existing row: moveToFirst's result is not checked, so
		// an unknown id makes the reads below fail.
		_cursor.moveToFirst();
		long task_id = _cursor.getInt(TASKS_KEY_COLUMN);
		long task_owner = _cursor.getInt(TASKS_OWNER_COLUMN);
		Date task_created = null;
		long millis = _cursor.getLong(TASKS_CREATED_COLUMN);
		// Only positive millisecond values become Dates; 0, the stored form of "no date", yields
		// null.
		if (millis > 0) {
			task_created = new Date(millis);
		}
		Date task_expires = null;
		millis = _cursor.getLong(TASKS_EXPIRES_COLUMN);
		if (millis > 0) {
			task_expires = new Date(millis);
		}
		Date task_done = null;
		millis = _cursor.getLong(TASKS_DONE_COLUMN);
		if (millis > 0) {
			task_done = new Date(millis);
		}
		String task_content = _cursor.getString(TASKS_CONTENT_COLUMN);
		String task_comment = _cursor.getString(TASKS_COMMENT_COLUMN);
		int task_difficulty = _cursor.getInt(TASKS_DIFFICULTY_COLUMN);
		long parentTask = _cursor.getLong(TASKS_PARENT_COLUMN);
		long alertTime = _cursor.getLong(TASKS_ALERTTIME_COLUMN);
		boolean isArchive = _cursor.getInt(TASKS_ISARCHIVE_COLUMN) > 0;
		long startTime = _cursor.getLong(TASKS_START_COLUMN);
		long projectId = _cursor.getLong(TASKS_PROJECT_ID_COLUMN);
		t = new Task(task_id, task_owner, task_created,
				task_expires, task_done,
				task_content, task_comment, task_difficulty, 
				parentTask, alertTime, startTime, isArchive, projectId);
		_cursor.close();
		return t;
	}
	/**
	 * Получить список всех сотрудников с их задачами
	 * @return массив человек-задание
	 */
	public ArrayList<HumanTaskPair> getHumanTaskPairs() {
		// Runs one people query plus one task query per person, so the cost grows with the number
		// of people. Each pair holds only that person's non-archived tasks, and unowned tasks
		// appear in no pair.
		ArrayList<HumanTaskPair> result =
				new ArrayList<HumanTaskPair>(); 
		ArrayList<Human> humans = getAllHumans();
		for (Human h : humans) {
			ArrayList<Task> tasks = getTasksForHuman(h);
			HumanTaskPair hpt = new HumanTaskPair(h, tasks);
			result.add(hpt);
		}
		return result;
	}
	/**
	 * Обновить сотрудника
	 * @param h сотрудник
	 * @return признак успешности выполнения
	 */
	public boolean updateHuman(Human h) {
		// Rewrites all five data columns from h, and returns true only when a row with h's id
		// existed.
		ContentValues cv = new ContentValues();
		cv.put(PEOPLE_KEY_NAME, h.getName());
		cv.put(PEOPLE_KEY_SURNAME, h.getSurname());
		cv.put(PEOPLE_KEY_LASTNAME, h.getLastname());
		cv.put(PEOPLE_KEY_NOTE, h.getNote());
		cv.put(PEOPLE_KEY_BIRTHDAY, h.getBirthday());
		return (db.update(PEOPLE_TABLE, cv, PEOPLE_KEY_ID+"="+
				h.getId(), null) > 0);
	}
	/**
	 * Получить список всех задач, имеющих указанную дату
	 * @param d - дата
	 * @return список задач на указанный день
	 */
	public ArrayList<Task> getTasksForDate(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// The time-of-day fields are cleared to get the lower bound; AM_PM too, or an afternoon
		// time would clear to noon. The upper bound is one calendar day later (Calendar.DATE
		// rather than a fixed 86400000 ms), so the range [millisLeft, millisRight) still spans
		// the whole day when it has 23 or 25 hours.
		cal.clear(Calendar.AM_PM);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		long millisLeft = cal.getTimeInMillis();
		cal.add(Calendar.DATE, 1);
		long millisRight = cal.getTimeInMillis();
		// Example: for 5 March 15:30 local time, millisLeft is 5 March 00:00 and millisRight is 6
		// March 00:00, so a deadline at exactly 6 March 00:00 belongs to the next day. Only
		// ordinary tasks (project_id < 0) that are neither archived nor done are listed.
		return getTasksList("(" + TASKS_KEY_EXPIRES + ">=" + millisLeft + ") AND (" +
				TASKS_KEY_EXPIRES + "<" + millisRight + ") AND (" +
				TASKS_KEY_ISARCHIVE + "=0) AND (" +
				TASKS_KEY_DONE + "=0) AND (" +
				TASKS_KEY_PROJECT_ID + "<0)");
				
	}
	/**
	 * Lists project tasks whose start moment falls on the given day, using the same day bounds as
	 * getTasksForDate, and relabels them for display.
	 */
	public ArrayList<Task> getProjectsBegins(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.clear(Calendar.AM_PM);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		long millisLeft = cal.getTimeInMillis();
		cal.add(Calendar.DATE, 1);
		long millisRight = cal.getTimeInMillis();
		// project_id >= 0 keeps only project tasks; the bounds test the start column, not the
		// deadline.
		ArrayList<Task> result = getTasksList("(" + TASKS_KEY_START + ">=" + millisLeft + ") AND (" +
				TASKS_KEY_START + "<" + millisRight + ") AND (" +
				TASKS_KEY_ISARCHIVE + "=0) AND (" +
				TASKS_KEY_DONE + "=0) AND (" +
				TASKS_KEY_PROJECT_ID + ">=0)");
		for (Task t : result) {
			// The prefix changes only the returned objects; passing one of them to updateTask
			// would store the prefixed text.
			t.setContent(context.getString(R.string.begin_of_project) + ": \"" + t.getContent() + "\"");
			// The deadline is replaced by the start moment so the entry shows at its start. The
			// list was already sorted inside getTasksList using the original values, so this
			// change does not reorder it.
			t.setDateExpires(new Date(t.getStartTime()));
		}
		return result;
	}
	
	/**
	 * Project tasks whose deadline falls on the given day, with the content prefixed by the
	 * end-of-project string and the deadline left as stored.
	 */
	public ArrayList<Task> getProjectsEnds(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.clear(Calendar.AM_PM);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		long millisLeft = cal.getTimeInMillis();
		cal.add(Calendar.DATE, 1);
		long millisRight = cal.getTimeInMillis();
		ArrayList<Task> result = getTasksList("(" + TASKS_KEY_EXPIRES + ">=" + millisLeft + ") AND (" +
				TASKS_KEY_EXPIRES + "<" + millisRight + ") AND (" +
				TASKS_KEY_ISARCHIVE + "=0) AND (" +
				TASKS_KEY_DONE + "=0) AND (" +
				TASKS_KEY_PROJECT_ID + ">=0)");
		for (Task t : result) {
			t.setContent(context.getString(R.string.end_of_project) + ": \"" + t.getContent() + "\"");
		}
		return result;
	}
	
	/**
	 * Projects that cover the whole day, starting no later than its first moment and ending no
	 * earlier than the next midnight. Example: with a start of day 3 at 10:00 and a deadline of
	 * day 7 at 18:00, days 4 to 6 match; day 3 does not (10:00 is after midnight) and neither does
	 * day 7 (18:00 is before day 8 at 00:00). Those two days are covered by getProjectsBegins and
	 * getProjectsEnds.
	 */
	public ArrayList<Task> getProjectsForAllDay(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.clear(Calendar.AM_PM);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		long millisLeft = cal.getTimeInMillis();
		cal.add(Calendar.DATE, 1);
		long millisRight = cal.getTimeInMillis();
		ArrayList<Task> result = getTasksList("(" + TASKS_KEY_START + "<=" + millisLeft + ") AND (" +
						TASKS_KEY_EXPIRES + ">=" + millisRight + ") AND (" +
						TASKS_KEY_ISARCHIVE + "=0) AND (" +
						TASKS_KEY_DONE + "=0) AND (" +
						TASKS_KEY_PROJECT_ID + ">=0)");
		return result;
	}
	
	/**
	 * Получить список неархивных задач сотрудника
	 * @param h - сотрудник
	 * @return массив задач (пустой, если сотрудник не задан)
	 */
	public ArrayList<Task> getTasksForHuman(Human h) {
		// A null person yields a new empty list without a query.
		ArrayList<Task> result;
		if (h != null) {
			result = getTasksForHuman(h.getId());
		} else {
			result = new ArrayList<Task>();
		}
		return result;
	}
	/**
	 * Получить список "своих" задач
	 * @param id - id сотрудника. Если id = -1, то возвращаются
	 * "ничьи" задачи
	 * @return массив задач
	 */
	public ArrayList<Task> getTasksForHuman(long id) {
		// The id goes straight into the WHERE text, so -1 selects the unowned tasks.
		return getTasksList(TASKS_KEY_OWNER+"="+id+" AND "+TASKS_KEY_ISARCHIVE+"=0");
	}
	/**
	 * Получить список неархивных подзадач проекта
	 * @param id - id родительской задачи
	 * @return массив задач
	 */
	public ArrayList<Task> getProjectTasksByParent(long id) {
		// Only non-archived project tasks whose parent equals id are returned; the ordinary tasks
		// (project_id < 0) under the same parent are filtered out.
		return getTasksList(TASKS_KEY_PARENT+"="+id+" AND "+TASKS_KEY_ISARCHIVE+"=0"+
				" AND "+TASKS_KEY_PROJECT_ID+">=0");
	}
	
	/**
	 * Обновить задание
	 * @param t задание
	 * @return признак успешности выполнения
	 */
	public boolean updateTask(Task t) {
		// Every column is overwritten, so fields the caller did not change are written back with
		// the values the Task currently holds.
		ContentValues cv = new ContentValues();
		cv.put(TASKS_KEY_OWNER, t.getOwner());
		Date dCreated = t.getDateCreated();
		cv.put(TASKS_KEY_CREATED, (dCreated != null) ? 
				dCreated.getTime() : 0);
		Date dExpires = t.getDateExpires();
		cv.put(TASKS_KEY_EXPIRES, (dExpires != null) ?
				dExpires.getTime() : 0);
		Date dDone = t.getDateDone();
		cv.put(TASKS_KEY_DONE, (dDone != null) ?
				dDone.getTime() : 0);
		cv.put(TASKS_KEY_CONTENT, t.getContent());
		cv.put(TASKS_KEY_COMMENT, t.getComment());
		cv.put(TASKS_KEY_DIFFICULTY, t.getDifficulty());
		cv.put(TASKS_KEY_PARENT, t.getParentTaskId());
		cv.put(TASKS_KEY_ALERTTIME, t.getAlertTime());
		cv.put(TASKS_KEY_ISARCHIVE, t.isArchive() ? 1 : 0);
		cv.put(TASKS_KEY_START, t.getStartTime());
		cv.put(TASKS_KEY_PROJECT_ID, t.getProjectId());
		// Returns true only if a row with t's id existed; an id of -1 from a failed insert matches
		// nothing.
		return (db.update(TASKS_TABLE, cv, TASKS_KEY_ID+"="+
				t.getId(), null) > 0);
	}
	/**
	 * Обновляет повторяющуюся задачу (шаблон)
	 * @param task - шаблон задачи
	 * @return признак успешности выполнения
	 */
	public boolean updateRepeatingTask(RepeatingTask task) {
		// Writes every column, last_generated included, so a generator that updates that value
		// must pass the whole template.
		synchronized (fLock) {
			ContentValues cv = new ContentValues();
			cv.put(REPEATING_KEY_OWNER, task.getOwner());
			cv.put(REPEATING_KEY_CONTENT, task.getContent());
			cv.put(REPEATING_KEY_MONTHS, task.getMonths());
			cv.put(REPEATING_KEY_DAYS_OF_MONTH, task.getDaysOfMonth());
			cv.put(REPEATING_KEY_DAYS_OF_WEEK, task.getDaysOfWeek());
			cv.put(REPEATING_KEY_LAST_GENERATED, task.getLastGenerated());
			cv.put(REPEATING_KEY_ISACTIVE, task.isActive() ? 1 : 0);
			cv.put(REPEATING_KEY_DIFFICULTY, task.getDifficulty());
			cv.put(REPEATING_KEY_ALERTTIME, task.getAlertTime());
			cv.put(REPEATING_KEY_CREATETIME, task.getCreateTime());
			cv.put(REPEATING_KEY_STARTTIME, task.getStartTime());
			return (db.update(REPEATING_TABLE, cv, REPEATING_KEY_ID+"="+
					task.getId(), null) > 0);
		}
	}	
	/**
	 * One transaction for all updates, and the update results are ignored. fLock is taken before
	 * the transaction, in the same order as backup, restore and getRepeatingTasks (fLock, then the
	 * database), so two threads cannot each hold one and wait for the other.
	 */
	public void updateRepeatingTasks(ArrayList<RepeatingTask> rtasks) {
		synchronized (fLock) {
			db.beginTransaction();
			try {
				for (RepeatingTask rt : rtasks) {
					// updateRepeatingTask takes fLock again, which the reentrant monitor allows,
					// and its writes join the open transaction instead of committing one by one.
					updateRepeatingTask(rt);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}	
	
	/**
	 * Получить список задач, которые находятся в просроченном состоянии на текущий момент
	 * @param timemillis текущее время
	 * @return список просроченных задач
	 */
	public ArrayList<Task> getExpiredTasks(long timemillis) {
		// Tasks whose deadline is strictly before timemillis, not done and not archived; owner and
		// project membership are not filtered.
		return getTasksList(TASKS_KEY_EXPIRES + "<" + timemillis +
				" AND " + TASKS_KEY_DONE + "=0 AND " + TASKS_KEY_ISARCHIVE+"=0");
	}
	/**
	 * Получить список задач, которые находятся в состоянии "близкого дедлайна" на текущий момент
	 * @param timemillis текущее время
	 * @return список задач с близким дедлайном
	 */
	public ArrayList<Task> getNearestTasks(long timemillis) {
		// A task is "near" when its alert window has opened but the deadline is still ahead.
		// Example: expire = 1,000,000 and alerttime = 300,000 give a window starting at 700,000;
		// at now = 800,000 the task is listed, at 600,000 it is not, and at exactly 1,000,000 it
		// is neither near nor, in getExpiredTasks, expired.
		return getTasksList("((" + TASKS_KEY_EXPIRES + "-" + TASKS_KEY_ALERTTIME +
				")<" + timemillis + ") AND (" + TASKS_KEY_EXPIRES + ">" + timemillis + ") AND (" +
				TASKS_KEY_DONE + "=0) AND (" + TASKS_KEY_ISARCHIVE + " =0)");
	}
	/**
	 * Получить список всех невыполненных задач
	 * @return список невыполненных задач
	 */
	public ArrayList<Task> getUndoneTasks() {
		// The only filter is done_date = 0, so archived and project tasks are included.
		return getTasksList(TASKS_KEY_DONE + "=0");
	}
	/**
	 * Определяет, есть ли у сотрудника одна или несколько просроченных заданий
	 * @param h сотрудник
	 * @param timemillis текущее время
	 * @return признак наличия просроченных задач
	 */
	public boolean hasExpiredTasks(Human h, long timemillis) {
		// Same deadline and done tests as getExpiredTasks, limited to h's id; it has no isarchive
		// condition, so archived tasks count too. It only counts rows and builds no Task objects.
		return (getTasksCount("(" + TASKS_KEY_EXPIRES + "<" + timemillis +
				") AND (" + TASKS_KEY_DONE + "=0) AND (" +
				TASKS_KEY_OWNER + "=" + h.getId() + ")") > 0);
		
	}
	/**
	 * Определяет, есть ли у сотрудника одна или несколько заданий
	 * в состоянии "близкого дедлайна" на текущий момент
	 * @param h сотрудник
	 * @param timemillis текущее время
	 * @return признак наличия близких задач
	 */
	public boolean hasNearestTasks(Human h, long timemillis) {
		// The same window test as getNearestTasks, limited to one owner and with no archive
		// condition.
		return (getTasksCount("((" + TASKS_KEY_EXPIRES + "-" + TASKS_KEY_ALERTTIME +
				")<" + timemillis + ") AND (" + TASKS_KEY_EXPIRES + ">" + timemillis + ") AND (" +
				TASKS_KEY_DONE + "=0) AND (" + TASKS_KEY_OWNER + "=" + h.getId() + ")") > 0);
	}

	/**
	 * Получить количество задач
	 * @param _where - предикат выборки
	 * @return количество задач, удовлетворяющих предикату _where
	 */
	private int getTasksCount(String _where) {
		// COUNT(*) without GROUP BY always yields exactly one row, so moveToFirst and reading
		// column 0 need no row check.
		Cursor _cursor = db.query(TASKS_TABLE, new String[] {
				"COUNT(*)"
		}, _where, null, null, null, null);
		_cursor.moveToFirst();
		int result = _cursor.getInt(0);
		_cursor.close();
		return result;
	}
	
	/**
	 * Получить все задачи
	 * @param _where - предикат выборки
	 * @return массив задач
	 */
	private ArrayList<Task> getTasksList(String _where) {
		// Shared reader behind every task list query: _where is used as given, and null selects
		// all tasks.
		ArrayList<Task> result = new ArrayList<Task>();
		long task_id;
		long task_owner;
		Date task_created;
		Date task_expires;
		Date task_done;
		String task_content;
		String task_comment;
		int task_difficulty;
		Task t;
		Cursor _cursor = db.query(TASKS_TABLE, new String[] {
				TASKS_KEY_ID,
				TASKS_KEY_OWNER,
				TASKS_KEY_CREATED,
				TASKS_KEY_EXPIRES,
				TASKS_KEY_DONE,
				TASKS_KEY_CONTENT,
				TASKS_KEY_COMMENT,
				TASKS_KEY_DIFFICULTY,
				TASKS_KEY_PARENT,
				TASKS_KEY_ALERTTIME,
				TASKS_KEY_ISARCHIVE,
				TASKS_KEY_START,
				TASKS_KEY_PROJECT_ID
		}, _where, null, null, null, null);
		// Each row is rebuilt the same way as in getTask, with zero dates turned into nulls.
		while (_cursor.moveToNext()) {
			task_id = _cursor.getInt(TASKS_KEY_COLUMN);
			task_owner = _cursor.getInt(TASKS_OWNER_COLUMN);
			task_created = null;
			long millis = _cursor.getLong(TASKS_CREATED_COLUMN);
			if (millis > 0) {
				task_created = new Date(millis);
			}
			task_expires = null;
			millis = _cursor.getLong(TASKS_EXPIRES_COLUMN);
			if (millis > 0) {
				task_expires = new Date(millis);
			}
			task_done = null;
			millis = _cursor.getLong(TASKS_DONE_COLUMN);
			if (millis > 0) {
				task_done = new Date(millis);
			}
			task_content = _cursor.getString(TASKS_CONTENT_COLUMN);
			task_comment = _cursor.getString(TASKS_COMMENT_COLUMN);
			task_difficulty = _cursor.getInt(TASKS_DIFFICULTY_COLUMN);
			long parentTask = _cursor.getLong(TASKS_PARENT_COLUMN);
			long alertTime = _cursor.getLong(TASKS_ALERTTIME_COLUMN);
			boolean isArchive = _cursor.getInt(TASKS_ISARCHIVE_COLUMN) > 0;
			long startTime = _cursor.getLong(TASKS_START_COLUMN);
			long projectId = _cursor.getLong(TASKS_PROJECT_ID_COLUMN);
			t = new Task(task_id, task_owner, task_created,
					task_expires, task_done,
					task_content, task_comment, task_difficulty, 
					parentTask, alertTime, startTime, isArchive, projectId);
			result.add(t);
		}
		_cursor.close();
		if (result != null) {
			// Sorted after the cursor is closed, with the comparator current at this moment.
			java.util.Collections.sort(result,
					(comparator != null) ? comparator : new TaskComparator());
		}
		return result;
	}
	
	/**
	 * Получить все повторяющиеся задачи
	 * @param _where - предикат выборки
	 * @return массив повторяющихся задач
	 */
	private ArrayList<RepeatingTask> getRepeatingTasksList(String _where) {
		// Reading under fLock keeps a caller from seeing the table halfway through a bulk update,
		// backup or restore running on another thread.
		synchronized (fLock) {
			ArrayList<RepeatingTask> result = new ArrayList<RepeatingTask>();
			long task_id;
			long task_owner;
			String task_content;
			int task_months;
			int task_dom;
			int task_dow;
			long task_lastgenerated;
			boolean isActive;
			int task_difficulty;
			long alertTime;
			long createTime;
			long startTime;
			RepeatingTask t;
			Cursor _cursor = db.query(REPEATING_TABLE, new String[] {
					REPEATING_KEY_ID,
					REPEATING_KEY_OWNER,
					REPEATING_KEY_CONTENT,
					REPEATING_KEY_MONTHS,
					REPEATING_KEY_DAYS_OF_MONTH,
					REPEATING_KEY_DAYS_OF_WEEK,
					REPEATING_KEY_LAST_GENERATED,
					REPEATING_KEY_ISACTIVE,
					REPEATING_KEY_DIFFICULTY,
					REPEATING_KEY_ALERTTIME,
					REPEATING_KEY_CREATETIME,
					REPEATING_KEY_STARTTIME
			}, _where, null, null, null, null);
			while (_cursor.moveToNext()) {
				task_id = _cursor.getLong(REPEATING_KEY_COLUMN);
				task_owner = _cursor.getLong(REPEATING_OWNER_COLUMN);
				task_content = _cursor.getString(REPEATING_CONTENT_COLUMN);
				task_months = _cursor.getInt(REPEATING_MONTHS_COLUMN);
				task_dom = _cursor.getInt(REPEATING_DAYS_OF_MONTH_COLUMN);
				task_dow = _cursor.getInt(REPEATING_DAYS_OF_WEEK_COLUMN);
				task_lastgenerated = _cursor.getLong(REPEATING_LAST_GENERATED_COLUMN);
				isActive = _cursor.getInt(REPEATING_ISACTIVE_COLUMN) > 0;
				task_difficulty = _cursor.getInt(REPEATING_DIFFICULTY_COLUMN);
				alertTime = _cursor.getLong(REPEATING_ALERTTIME_COLUMN);
				createTime = _cursor.getLong(REPEATING_CREATETIME_COLUMN);
				startTime = _cursor.getLong(REPEATING_STARTTIME_COLUMN);
				// The constructor takes no last-generated value, so it is set right after
				// creation, before the template is added to the list.
				t = new RepeatingTask(task_id, task_owner, task_months,
						task_dom, task_dow, task_content, isActive, task_difficulty,
						alertTime, createTime, startTime);
				t.setLastGenerated(task_lastgenerated);
				result.add(t);
			}
			_cursor.close();
			return result;
		}
	}
	/**
	 * Бэкап базы данных на внешний накопитель
	 * @throws Resources.NotFoundException если не найден строковый ресурс сообщения
	 * @throws BackupException В случае, если функция бэкапа по каким-то причинам не
	 * сработала, она выбрасывает такое исключение.
	 */
	public void backupDatabase() throws Resources.NotFoundException, BackupException {
		// Holding fLock keeps the repeating templates from changing while they are copied. Task
		// and people rows are not guarded by this lock.
		synchronized (fLock) {
			// Stops with a BackupException holding a localized message when external storage is
			// not mounted for reading and writing.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				throw new BackupException(context.getResources().getString(R.string.backup_storage_error));
			}
			File backupDir;
			File backupFile;
			// Backups go to a fixed folder directly under the external storage root, which is
			// created once if it is missing.
			String backupDirName = Environment.getExternalStorageDirectory().getAbsolutePath()+
						File.separator + "chiefnotes";
			backupDir = new File(backupDirName);
			if (!backupDir.exists()) {
				if (!backupDir.mkdir()) {
					throw new BackupException(context.getResources().getString(R.string.backup_mkdir_error));
				}
			}
			// The name holds the current epoch milliseconds; if a file with that name exists, a
			// new time is read and the name is rebuilt until it is unused.
			do {	
				String backupFileName = backupDir.getAbsolutePath()+File.separator+"backup"+
										System.currentTimeMillis()+".bak";
				backupFile = new File(backupFileName);
			} while (backupFile.exists());
			// The copy is a separate SQLite file opened directly, not through the helper, so no
			// onCreate or onUpgrade runs for it.
			SQLiteDatabase backDB = SQLiteDatabase.openOrCreateDatabase(backupFile, null);
			// Stamping version 4 sends a later restore of this file down the v3/v4 path, where the
			// project_id column is found and copied.
			backDB.setVersion(DATABASE_VERSION);
			
			// The copy gets the current CREATE statements, so its columns match the projections
			// the restore code reads.
			backDB.execSQL(PEOPLE_TABLE_CREATE);
			backDB.execSQL(PEOPLE_DATA_TABLE_CREATE);
			backDB.execSQL(TASKS_TABLE_CREATE);
			backDB.execSQL(REPEATING_TABLE_CREATE);
			
			ContentValues cv;

			//----Копируем данные из tasksTable
			Cursor _tasks = db.query(TASKS_TABLE, new String[] {
					TASKS_KEY_ID,
					TASKS_KEY_OWNER,
					TASKS_KEY_CREATED,
					TASKS_KEY_EXPIRES,
					TASKS_KEY_DONE,
					TASKS_KEY_CONTENT,
					TASKS_KEY_COMMENT,
					TASKS_KEY_DIFFICULTY,
					TASKS_KEY_PARENT,
					TASKS_KEY_ALERTTIME,
					TASKS_KEY_ISARCHIVE,
					TASKS_KEY_START,
					TASKS_KEY_PROJECT_ID
			}, null, null, null, null, null);
			while (_tasks.moveToNext()) {
				cv = new ContentValues();
				// Ids are copied explicitly rather than left to autoincrement, so owner, parent
				// and project_id references still point at the right rows.
				cv.put(TASKS_KEY_ID, _tasks.getInt(TASKS_KEY_COLUMN));
				cv.put(TASKS_KEY_OWNER, _tasks.getInt(TASKS_OWNER_COLUMN));
				cv.put(TASKS_KEY_CREATED, _tasks.getLong(TASKS_CREATED_COLUMN));
				cv.put(TASKS_KEY_EXPIRES, _tasks.getLong(TASKS_EXPIRES_COLUMN));
				cv.put(TASKS_KEY_DONE, _tasks.getLong(TASKS_DONE_COLUMN));
				cv.put(TASKS_KEY_CONTENT, _tasks.getString(TASKS_CONTENT_COLUMN));
				cv.put(TASKS_KEY_COMMENT, _tasks.getString(TASKS_COMMENT_COLUMN));
				cv.put(TASKS_KEY_DIFFICULTY, _tasks.getInt(TASKS_DIFFICULTY_COLUMN));
				cv.put(TASKS_KEY_PARENT, _tasks.getLong(TASKS_PARENT_COLUMN));
				cv.put(TASKS_KEY_ALERTTIME, _tasks.getLong(TASKS_ALERTTIME_COLUMN));
				cv.put(TASKS_KEY_ISARCHIVE, _tasks.getInt(TASKS_ISARCHIVE_COLUMN));
				cv.put(TASKS_KEY_START, _tasks.getLong(TASKS_START_COLUMN));
				cv.put(TASKS_KEY_PROJECT_ID, _tasks.getLong(TASKS_PROJECT_ID_COLUMN));
				// Insert results are not checked; a row that fails to insert is skipped without
				// notice.
				backDB.insert(TASKS_TABLE, null, cv);
			}
			_tasks.close();

			//----Копируем данные из peopleTable
			Cursor _people = db.query(PEOPLE_TABLE, new String[] {
					PEOPLE_KEY_ID,
					PEOPLE_KEY_NAME,
					PEOPLE_KEY_SURNAME,
					PEOPLE_KEY_LASTNAME,
					PEOPLE_KEY_NOTE,
					PEOPLE_KEY_BIRTHDAY
			}, null, null, null, null, null);
			while (_people.moveToNext()) {
				cv = new ContentValues();
				cv.put(PEOPLE_KEY_ID, _people.getInt(PEOPLE_KEY_COLUMN));
				cv.put(PEOPLE_KEY_NAME, _people.getString(PEOPLE_NAME_COLUMN));
				cv.put(PEOPLE_KEY_SURNAME, _people.getString(PEOPLE_SURNAME_COLUMN));
				cv.put(PEOPLE_KEY_LASTNAME, _people.getString(PEOPLE_LASTNAME_COLUMN));
				cv.put(PEOPLE_KEY_NOTE, _people.getString(PEOPLE_NOTE_COLUMN));
				cv.put(PEOPLE_KEY_BIRTHDAY, _people.getInt(PEOPLE_BIRTHDAY_COLUMN));
				backDB.insert(PEOPLE_TABLE, null, cv);
			}
			_people.close();
			
			//----Копируем данные из peopleDataTable
			Cursor _data = db.query(PEOPLE_DATA_TABLE, new String[] {
					PEOPLE_DATA_KEY_ID,
					PEOPLE_DATA_KEY_HUMAN,
					PEOPLE_DATA_KEY_TYPE,
					PEOPLE_DATA_KEY_NUMVALUE,
					PEOPLE_DATA_KEY_STRVALUE,
					PEOPLE_DATA_KEY_IMAGE
			}, null, null, null, null, null);
			while (_data.moveToNext()) {
				cv = new ContentValues();
				cv.put(PEOPLE_DATA_KEY_ID, _data.getLong(PEOPLE_DATA_ID_COLUMN));
				cv.put(PEOPLE_DATA_KEY_HUMAN, _data.getLong(PEOPLE_DATA_HUMAN_COLUMN));
				cv.put(PEOPLE_DATA_KEY_TYPE, _data.getInt(PEOPLE_DATA_TYPE_COLUMN));
				cv.put(PEOPLE_DATA_KEY_NUMVALUE, _data.getInt(PEOPLE_DATA_NUMVALUE_COLUMN));
				cv.put(PEOPLE_DATA_KEY_STRVALUE, _data.getString(PEOPLE_DATA_STRVALUE_COLUMN));
				//TODO Копировать blob
				backDB.insert(PEOPLE_DATA_TABLE, null, cv);				
			}
			_data.close();
			
			//----Копируем данные из repeatingTable
			Cursor _repeating = db.query(REPEATING_TABLE, new String[] {
					REPEATING_KEY_ID,
					REPEATING_KEY_OWNER,
					REPEATING_KEY_CONTENT,
					REPEATING_KEY_MONTHS,
					REPEATING_KEY_DAYS_OF_MONTH,
					REPEATING_KEY_DAYS_OF_WEEK,
					REPEATING_KEY_LAST_GENERATED,
					REPEATING_KEY_ISACTIVE,
					REPEATING_KEY_DIFFICULTY,
					REPEATING_KEY_ALERTTIME,
					REPEATING_KEY_CREATETIME,
					REPEATING_KEY_STARTTIME
			}, null, null, null, null, null);
			while (_repeating.moveToNext()) {
				cv = new ContentValues();
				cv.put(REPEATING_KEY_ID, _repeating.getLong(REPEATING_KEY_COLUMN));
				cv.put(REPEATING_KEY_OWNER, _repeating.getLong(REPEATING_OWNER_COLUMN));
				cv.put(REPEATING_KEY_CONTENT, _repeating.getString(REPEATING_CONTENT_COLUMN));
				cv.put(REPEATING_KEY_MONTHS, _repeating.getInt(REPEATING_MONTHS_COLUMN));
				cv.put(REPEATING_KEY_DAYS_OF_MONTH, _repeating.getInt(REPEATING_DAYS_OF_MONTH_COLUMN));
				cv.put(REPEATING_KEY_DAYS_OF_WEEK, _repeating.getInt(REPEATING_DAYS_OF_WEEK_COLUMN));
				cv.put(REPEATING_KEY_LAST_GENERATED, _repeating.getLong(REPEATING_LAST_GENERATED_COLUMN));
				cv.put(REPEATING_KEY_ISACTIVE, _repeating.getInt(REPEATING_ISACTIVE_COLUMN));
				cv.put(REPEATING_KEY_DIFFICULTY, _repeating.getInt(REPEATING_DIFFICULTY_COLUMN));
				cv.put(REPEATING_KEY_ALERTTIME, _repeating.getLong(REPEATING_ALERTTIME_COLUMN));
				cv.put(REPEATING_KEY_CREATETIME, _repeating.getLong(REPEATING_CREATETIME_COLUMN));
				cv.put(REPEATING_KEY_STARTTIME, _repeating.getLong(REPEATING_STARTTIME_COLUMN));
				backDB.insert(REPEATING_TABLE, null, cv);				
			}
			_repeating.close();
			
			// The copy is closed before the confirmation Toast, which needs a thread with a Looper
			// (such as the main thread) or Toast.makeText throws.
			backDB.close();
			Toast toast = Toast.makeText(context, 
					context.getResources().getString(R.string.backup_complete), Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	

	/**
	 * Восстановление базы данных из файла БД на карте
	 * @param path путь к файлу БД
	 * @throws Resources.NotFoundException если не найден строковый ресурс сообщения
	 * @throws BackupException В случае, если функция восстановления по каким-то причинам не
	 * сработала, она выбрасывает такое исключение.
	 */
	public void restoreDatabase(String path) throws Resources.NotFoundException, BackupException {
		// Holding fLock keeps repeating-task methods on other threads out until the tables have
		// been dropped and refilled.
		synchronized (fLock) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				throw new BackupException(context.getResources().getString(R.string.backup_storage_error));
			}
			File backupFile = new File(path);
			if (!backupFile.exists()) {
				throw new BackupException(context.getResources().getString(R.string.backup_readfile_error));
			}
			// Opened read-only, so neither the version check nor the copy can change the backup
			// file.
			SQLiteDatabase backDB = SQLiteDatabase.openDatabase(backupFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
			//в бесплатной версии нельзя восстановить копию с более чем 5 сотрудниками
			if (this.getClass().getPackage().getName().endsWith("free")) {
				// Counts the people in the backup, not in the current database, before anything is
				// replaced.
				Cursor _people = backDB.query(PEOPLE_TABLE, new String[] {
						"COUNT(*)"
				}, null, null, null, null, null);
				_people.moveToFirst();
				int count = _people.getInt(0);
				_people.close();
				Log.d("BACKUP", count+"");
				// With more than 5 people the restore stops: a Toast is shown, the backup is
				// closed, and the current data stays as it was.
				if (count > 5) {
					Toast toast = Toast.makeText(context, 
							context.getResources().getString(R.string.free_version_toast), Toast.LENGTH_SHORT);
					toast.show();
					backDB.close();
					return;
				}
			}
			// Versions below 3 go to the v1/v2 path; everything else, including anything above 4,
			// goes to the v3/v4 path. The else-if condition is always true when it is reached.
			// The backup is closed even when a restore method throws.
			try {
				if (backDB.getVersion() < 3) {
					restoreFrom_v1_v2(backDB);
				} else if (backDB.getVersion() >= 3) { 
					restoreFrom_v3_v4(backDB);
				}
			} finally {
				backDB.close();
			}
			// Reached only when the restore method returned normally; an exception from it passes
			// to the caller without this Toast.
			Toast toast = Toast.makeText(context, 
					context.getResources().getString(R.string.restore_complete), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Ручное восстановление базы данных версии 1 или 2
	 * @param backDB база данных-источник (старая база данных)
	 */
	private void restoreFrom_v1_v2(SQLiteDatabase backDB) {
		// Drop, create and copy share one transaction, so if any step throws, the current tables
		// and data come back as they were.
		db.beginTransaction();
		try {
			//----Удаляем старые таблицы
			db.execSQL(PEOPLE_TABLE_DROP);
			// Every table is dropped and recreated, so rows from the current database are gone
			// after the copy; none are merged.
			db.execSQL(PEOPLE_DATA_TABLE_DROP);
			db.execSQL(TASKS_TABLE_DROP);
			db.execSQL(REPEATING_TABLE_DROP);
			//----Создаем новые таблицы заново
			db.execSQL(PEOPLE_TABLE_CREATE);
			db.execSQL(PEOPLE_DATA_TABLE_CREATE);
			db.execSQL(TASKS_TABLE_CREATE);
			db.execSQL(REPEATING_TABLE_CREATE);
			
			ContentValues cv;
			
			//----Копируем данные из tasksTable
			Cursor _tasks = backDB.query(TASKS_TABLE, new String[] {
					TASKS_KEY_ID,
					TASKS_KEY_OWNER,
					TASKS_KEY_CREATED,
					TASKS_KEY_EXPIRES,
					TASKS_KEY_DONE,
					TASKS_KEY_CONTENT,
					TASKS_KEY_COMMENT,
					TASKS_KEY_DIFFICULTY,
					TASKS_KEY_PARENT,
					TASKS_KEY_ALERTTIME,
					TASKS_KEY_ISARCHIVE
			}, null, null, null, null, null);
			// The projection stops at isarchive, since these backups have no start or project_id
			// column; the indexes used below stay within it.
			while (_tasks.moveToNext()) {
				cv = new ContentValues();
				// Copied with their ids so owner and parent values keep pointing at the same rows.
				cv.put(TASKS_KEY_ID, _tasks.getInt(TASKS_KEY_COLUMN));
				cv.put(TASKS_KEY_OWNER, _tasks.getInt(TASKS_OWNER_COLUMN));
				cv.put(TASKS_KEY_CREATED, _tasks.getLong(TASKS_CREATED_COLUMN));
				cv.put(TASKS_KEY_EXPIRES, _tasks.getLong(TASKS_EXPIRES_COLUMN));
				cv.put(TASKS_KEY_DONE, _tasks.getLong(TASKS_DONE_COLUMN));
				cv.put(TASKS_KEY_CONTENT, _tasks.getString(TASKS_CONTENT_COLUMN));
				cv.put(TASKS_KEY_COMMENT, _tasks.getString(TASKS_COMMENT_COLUMN));
				cv.put(TASKS_KEY_DIFFICULTY, _tasks.getInt(TASKS_DIFFICULTY_COLUMN));
				cv.put(TASKS_KEY_PARENT, _tasks.getLong(TASKS_PARENT_COLUMN));
				cv.put(TASKS_KEY_ALERTTIME, _tasks.getLong(TASKS_ALERTTIME_COLUMN));
				cv.put(TASKS_KEY_ISARCHIVE, _tasks.getInt(TASKS_ISARCHIVE_COLUMN));
				// Columns missing from these backups get fixed values: start 0, and project_id -1,
				// which makes every restored task an ordinary task that getTasksForDate can list.
				cv.put(TASKS_KEY_START, 0);
				cv.put(TASKS_KEY_PROJECT_ID, -1);
				db.insert(TASKS_TABLE, null, cv);
			}
			_tasks.close();
			
			//----Копируем данные из peopleTable
			Cursor _people = backDB.query(PEOPLE_TABLE, new String[] {
					PEOPLE_KEY_ID,
					PEOPLE_KEY_NAME,
					PEOPLE_KEY_SURNAME,
					PEOPLE_KEY_LASTNAME
			}, null, null, null, null, null);
			while (_people.moveToNext()) {
				cv = new ContentValues();
				cv.put(PEOPLE_KEY_ID, _people.getInt(PEOPLE_KEY_COLUMN));
				cv.put(PEOPLE_KEY_NAME, _people.getString(PEOPLE_NAME_COLUMN));
				cv.put(PEOPLE_KEY_SURNAME, _people.getString(PEOPLE_SURNAME_COLUMN));
				cv.put(PEOPLE_KEY_LASTNAME, _people.getString(PEOPLE_LASTNAME_COLUMN));
				// Older people rows get an empty note and birthday 0.
				cv.put(PEOPLE_KEY_NOTE, "");
				cv.put(PEOPLE_KEY_BIRTHDAY, 0);
				db.insert(PEOPLE_TABLE, null, cv);
			}
			_people.close();
			
			// Only a version 2 backup has repeating templates to copy; for version 1 the table
			// stays empty after being recreated.
			if (backDB.getVersion() == 2) {
				//----Копируем данные из repeatingTable
				Cursor _repeating = backDB.query(REPEATING_TABLE, new String[] {
						REPEATING_KEY_ID,
						REPEATING_KEY_OWNER,
						REPEATING_KEY_CONTENT,
						REPEATING_KEY_MONTHS,
						REPEATING_KEY_DAYS_OF_MONTH,
						REPEATING_KEY_DAYS_OF_WEEK,
						REPEATING_KEY_LAST_GENERATED,
						REPEATING_KEY_ISACTIVE,
						REPEATING_KEY_DIFFICULTY,
						REPEATING_KEY_ALERTTIME,
						REPEATING_KEY_CREATETIME
				}, null, null, null, null, null);
				while (_repeating.moveToNext()) {
					cv = new ContentValues();
					cv.put(REPEATING_KEY_ID, _repeating.getLong(REPEATING_KEY_COLUMN));
					cv.put(REPEATING_KEY_OWNER, _repeating.getLong(REPEATING_OWNER_COLUMN));
					cv.put(REPEATING_KEY_CONTENT, _repeating.getString(REPEATING_CONTENT_COLUMN));
					cv.put(REPEATING_KEY_MONTHS, _repeating.getInt(REPEATING_MONTHS_COLUMN));
					cv.put(REPEATING_KEY_DAYS_OF_MONTH, _repeating.getInt(REPEATING_DAYS_OF_MONTH_COLUMN));
					cv.put(REPEATING_KEY_DAYS_OF_WEEK, _repeating.getInt(REPEATING_DAYS_OF_WEEK_COLUMN));
					cv.put(REPEATING_KEY_LAST_GENERATED, _repeating.getLong(REPEATING_LAST_GENERATED_COLUMN));
					cv.put(REPEATING_KEY_ISACTIVE, _repeating.getInt(REPEATING_ISACTIVE_COLUMN));
					cv.put(REPEATING_KEY_DIFFICULTY, _repeating.getInt(REPEATING_DIFFICULTY_COLUMN));
					cv.put(REPEATING_KEY_ALERTTIME, _repeating.getLong(REPEATING_ALERTTIME_COLUMN));
					cv.put(REPEATING_KEY_CREATETIME, _repeating.getLong(REPEATING_CREATETIME_COLUMN));
					// Version 2 templates have no start time, so 0 is written.
					cv.put(REPEATING_KEY_STARTTIME, 0);
					db.insert(REPEATING_TABLE, null, cv);				
				}
				_repeating.close();
			}
			// Reached only after all copies ran, so the transaction commits only on full success.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	
	/**
	 * Ручное восстановление базы данных версии 3 или 4
	 * @param backDB база данных-источник (старая база данных)
	 */
	private void restoreFrom_v3_v4(SQLiteDatabase backDB) {
		// A version 3 backup may lack the project_id column, so the backup's own schema is checked
		// before its tasks are queried.
		boolean hasPrIdColumn = false;
		Cursor c = backDB.rawQuery(String.format("PRAGMA table_info(%s)",TASKS_TABLE),null);
		// The loop stops at the first match or at the end of the rows; the flag never goes back to
		// false once set.
		while (c.moveToNext() && !hasPrIdColumn) {
			hasPrIdColumn |= TASKS_KEY_PROJECT_ID.equals(
					c.getString(c.getColumnIndex("name")));
		}
		c.close();
		
		// As in the v1/v2 restore, all drops, creates and copies commit together or not at all.
		db.beginTransaction();
		try {
			//----Удаляем старые таблицы
			db.execSQL(PEOPLE_TABLE_DROP);
			db.execSQL(PEOPLE_DATA_TABLE_DROP);
			db.execSQL(TASKS_TABLE_DROP);
			db.execSQL(REPEATING_TABLE_DROP);
			//----Создаем новые таблицы заново
			db.execSQL(PEOPLE_TABLE_CREATE);
			db.execSQL(PEOPLE_DATA_TABLE_CREATE);
			db.execSQL(TASKS_TABLE_CREATE);
			db.execSQL(REPEATING_TABLE_CREATE);
			
			ContentValues cv;
			
			//----Копируем данные из tasksTable
			Cursor _tasks = backDB.query(TASKS_TABLE, new String[] {
					TASKS_KEY_ID,
					TASKS_KEY_OWNER,
					TASKS_KEY_CREATED,
					TASKS_KEY_EXPIRES,
					TASKS_KEY_DONE,
					TASKS_KEY_CONTENT,
					TASKS_KEY_COMMENT,
					TASKS_KEY_DIFFICULTY,
					TASKS_KEY_PARENT,
					TASKS_KEY_ALERTTIME,
					TASKS_KEY_ISARCHIVE,
					TASKS_KEY_START,
					// A backup without project_id asks for the start column again in this
					// place; that value is not read (see below).
					hasPrIdColumn ? TASKS_KEY_PROJECT_ID : TASKS_KEY_START
			}, null, null, null, null, null);
			while (_tasks.moveToNext()) {
				cv = new ContentValues();
				cv.put(TASKS_KEY_ID, _tasks.getInt(TASKS_KEY_COLUMN));
				cv.put(TASKS_KEY_OWNER, _tasks.getInt(TASKS_OWNER_COLUMN));
				cv.put(TASKS_KEY_CREATED, _tasks.getLong(TASKS_CREATED_COLUMN));
				cv.put(TASKS_KEY_EXPIRES, _tasks.getLong(TASKS_EXPIRES_COLUMN));
				cv.put(TASKS_KEY_DONE, _tasks.getLong(TASKS_DONE_COLUMN));
				cv.put(TASKS_KEY_CONTENT, _tasks.getString(TASKS_CONTENT_COLUMN));
				cv.put(TASKS_KEY_COMMENT, _tasks.getString(TASKS_COMMENT_COLUMN));
				cv.put(TASKS_KEY_DIFFICULTY, _tasks.getInt(TASKS_DIFFICULTY_COLUMN));
				cv.put(TASKS_KEY_PARENT, _tasks.getLong(TASKS_PARENT_COLUMN));
				cv.put(TASKS_KEY_ALERTTIME, _tasks.getLong(TASKS_ALERTTIME_COLUMN));
				cv.put(TASKS_KEY_ISARCHIVE, _tasks.getInt(TASKS_ISARCHIVE_COLUMN));
				cv.put(TASKS_KEY_START, _tasks.getLong(TASKS_START_COLUMN));
				// Without a project_id column in the backup, every task is restored as an ordinary
				// task with -1.
				cv.put(TASKS_KEY_PROJECT_ID, hasPrIdColumn ? 
						_tasks.getLong(TASKS_PROJECT_ID_COLUMN) : -1);
				db.insert(TASKS_TABLE, null, cv);
			}
			_tasks.close();
			
			//----Копируем данные из peopleTable
			Cursor _people = backDB.query(PEOPLE_TABLE, new String[] {
					PEOPLE_KEY_ID,
					PEOPLE_KEY_NAME,
					PEOPLE_KEY_SURNAME,
					PEOPLE_KEY_LASTNAME,
					PEOPLE_KEY_NOTE,
					PEOPLE_KEY_BIRTHDAY
			}, null, null, null, null, null);
			while (_people.moveToNext()) {
				cv = new ContentValues();
				cv.put(PEOPLE_KEY_ID, _people.getInt(PEOPLE_KEY_COLUMN));
				cv.put(PEOPLE_KEY_NAME, _people.getString(PEOPLE_NAME_COLUMN));
				cv.put(PEOPLE_KEY_SURNAME, _people.getString(PEOPLE_SURNAME_COLUMN));
				cv.put(PEOPLE_KEY_LASTNAME, _people.getString(PEOPLE_LASTNAME_COLUMN));
				cv.put(PEOPLE_KEY_NOTE, _people.getString(PEOPLE_NOTE_COLUMN));
				cv.put(PEOPLE_KEY_BIRTHDAY, _people.getInt(PEOPLE_BIRTHDAY_COLUMN));
				db.insert(PEOPLE_TABLE, null, cv);
			}
			_people.close();
			
				//----Копируем данные из repeatingTable
				Cursor _repeating = backDB.query(REPEATING_TABLE, new String[] {
						REPEATING_KEY_ID,
						REPEATING_KEY_OWNER,
						REPEATING_KEY_CONTENT,
						REPEATING_KEY_MONTHS,
						REPEATING_KEY_DAYS_OF_MONTH,
						REPEATING_KEY_DAYS_OF_WEEK,
						REPEATING_KEY_LAST_GENERATED,
						REPEATING_KEY_ISACTIVE,
						REPEATING_KEY_DIFFICULTY,
						REPEATING_KEY_ALERTTIME,
						REPEATING_KEY_CREATETIME,
						REPEATING_KEY_STARTTIME
				}, null, null, null, null, null);
				while (_repeating.moveToNext()) {
					cv = new ContentValues();
					cv.put(REPEATING_KEY_ID, _repeating.getLong(REPEATING_KEY_COLUMN));
					cv.put(REPEATING_KEY_OWNER, _repeating.getLong(REPEATING_OWNER_COLUMN));
					cv.put(REPEATING_KEY_CONTENT, _repeating.getString(REPEATING_CONTENT_COLUMN));
					cv.put(REPEATING_KEY_MONTHS, _repeating.getInt(REPEATING_MONTHS_COLUMN));
					cv.put(REPEATING_KEY_DAYS_OF_MONTH, _repeating.getInt(REPEATING_DAYS_OF_MONTH_COLUMN));
					cv.put(REPEATING_KEY_DAYS_OF_WEEK, _repeating.getInt(REPEATING_DAYS_OF_WEEK_COLUMN));
					cv.put(REPEATING_KEY_LAST_GENERATED, _repeating.getLong(REPEATING_LAST_GENERATED_COLUMN));
					cv.put(REPEATING_KEY_ISACTIVE, _repeating.getInt(REPEATING_ISACTIVE_COLUMN));
					cv.put(REPEATING_KEY_DIFFICULTY, _repeating.getInt(REPEATING_DIFFICULTY_COLUMN));
					cv.put(REPEATING_KEY_ALERTTIME, _repeating.getLong(REPEATING_ALERTTIME_COLUMN));
					cv.put(REPEATING_KEY_CREATETIME, _repeating.getLong(REPEATING_CREATETIME_COLUMN));
					cv.put(REPEATING_KEY_STARTTIME, _repeating.getLong(REPEATING_STARTTIME_COLUMN));
					db.insert(REPEATING_TABLE, null, cv);				
				}
				_repeating.close();
			
			// peopleDataTable is copied only from a version 4 backup, and is left empty for
			// version 3.
			if (backDB.getVersion() == 4) {
				//----Копируем данные из peopleDataTable
				Cursor _data = backDB.query(PEOPLE_DATA_TABLE, new String[] {
						PEOPLE_DATA_KEY_ID,
						PEOPLE_DATA_KEY_HUMAN,
						PEOPLE_DATA_KEY_TYPE,
						PEOPLE_DATA_KEY_NUMVALUE,
						PEOPLE_DATA_KEY_STRVALUE,
						PEOPLE_DATA_KEY_IMAGE
				}, null, null, null, null, null);
				while (_data.moveToNext()) {
					cv = new ContentValues();
					cv.put(PEOPLE_DATA_KEY_ID, _data.getLong(PEOPLE_DATA_ID_COLUMN));
					cv.put(PEOPLE_DATA_KEY_HUMAN, _data.getLong(PEOPLE_DATA_HUMAN_COLUMN));
					cv.put(PEOPLE_DATA_KEY_TYPE, _data.getInt(PEOPLE_DATA_TYPE_COLUMN));
					cv.put(PEOPLE_DATA_KEY_NUMVALUE, _data.getInt(PEOPLE_DATA_NUMVALUE_COLUMN));
					cv.put(PEOPLE_DATA_KEY_STRVALUE, _data.getString(PEOPLE_DATA_STRVALUE_COLUMN));
					db.insert(PEOPLE_DATA_TABLE, null, cv);
				}
				_data.close();
			}
			// Commits only after every copy loop has finished without throwing.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}	
	
	//--------------------------------
	private static class TasksDBHelper extends SQLiteOpenHelper {
		/**
		 * Passes the file name and target version to SQLiteOpenHelper, which compares that version
		 * with the one stored in the file the first time a database is requested.
		 */
		public TasksDBHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		/**
		 * Runs only when the file does not yet exist and builds all four tables with the version 4
		 * statements, so no upgrade step is needed afterwards.
		 */
		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(PEOPLE_TABLE_CREATE);
			_db.execSQL(PEOPLE_DATA_TABLE_CREATE);
			_db.execSQL(TASKS_TABLE_CREATE);
			_db.execSQL(REPEATING_TABLE_CREATE);
		}

		/**
		 * Handles only upgrades that end at version 4, from 1, 2 or 3; for any other pair of
		 * versions nothing is changed.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			// Each step adds just the columns and tables its old version lacks, so stored rows are
			// kept rather than recreated.
			if (_oldVersion == 2 && _newVersion == 4) {
				convertVersion_2to4(_db);
			} else if (_oldVersion == 1 && _newVersion == 4) {
				convertVersion_1to4(_db);
			} else if (_oldVersion == 3 && _newVersion == 4){
				convertVersion_3to4(_db);
			}
		}
		
		/**
		 * From version 2: adds start and project_id to tasks, note and birthday to people, and
		 * starttime to the repeating templates, then creates peopleDataTable. Rows that already
		 * exist get null in the new columns.
		 */
		private void convertVersion_2to4(SQLiteDatabase _db) {
			_db.beginTransaction();
			try {
				_db.execSQL(TASKS_TABLE_ALTER_V3_1);
				_db.execSQL(TASKS_TABLE_ALTER_V3_2);
				_db.execSQL(PEOPLE_TABLE_ALTER_V3_1);
				_db.execSQL(PEOPLE_TABLE_ALTER_V3_2);
				_db.execSQL(REPEATING_TABLE_ALTER_V3);
				_db.execSQL(PEOPLE_DATA_TABLE_CREATE);
				_db.setTransactionSuccessful();
			} finally {
				_db.endTransaction();
			}
		}
		
		/**
		 * From version 1: there is no repeating table yet, so it is created from the current
		 * statement, which already includes starttime and needs no ALTER.
		 */
		private void convertVersion_1to4(SQLiteDatabase _db) {
			_db.beginTransaction();
			try {
				// Created before the ALTERs run; the ALTER statements apply only to the tasks and
				// people tables.
				_db.execSQL(REPEATING_TABLE_CREATE);
				
				_db.execSQL(TASKS_TABLE_ALTER_V3_1);
				_db.execSQL(TASKS_TABLE_ALTER_V3_2);
				_db.execSQL(PEOPLE_TABLE_ALTER_V3_1);
				_db.execSQL(PEOPLE_TABLE_ALTER_V3_2);
				_db.execSQL(PEOPLE_DATA_TABLE_CREATE);
				_db.setTransactionSuccessful();
			} finally {
				_db.endTransaction();
			}
		}		

		/**
		 * From version 3 only peopleDataTable is missing; the other tables are left as they are.
		 */
		private void convertVersion_3to4(SQLiteDatabase _db) {
			_db.beginTransaction();
			try {
				_db.execSQL(PEOPLE_DATA_TABLE_CREATE);
				_db.setTransactionSuccessful();
			} finally {
				_db.endTransaction();
			}
		}		
		
	}
}
