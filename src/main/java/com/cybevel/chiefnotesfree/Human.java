/*
 * Plain record of a person: id, three name parts, a note and an int birthday. The shorter
 * constructors default the note to "" and the birthday to 0. The no-argument constructor sets
 * every field to empty or zero.
 */
package com.cybevel.chiefnotesfree;

public class Human {
	private long id;
	private String name;
	private String surname;
	private String lastname;
	private String note;
	private int birthday;
	
	public Human(long _id, String _name, String _surname, String _lastname, String _note, int _birthday){
		id = _id;
		name = _name;
		surname = _surname;
		lastname = _lastname;
		note = _note;
		birthday = _birthday;
	}

	public Human(long _id, String _name, String _surname, String _lastname){
		this(_id, _name, _surname, _lastname, "", 0);
	}

	public Human(long _id, String _name, String _surname, String _lastname, String _note){
		this(_id, _name, _surname, _lastname, _note, 0);
	}


	public Human(){
		this(0, "", "", "", "", 0);
	}
	
	public long getId(){
		return id;
	}
	
	public String getName(){
		return name;
	}

	public String getSurname(){
		return surname;
	}

	public String getLastname(){
		return lastname;
	}
	
	public String getNote(){
		return note;
	}

	public int getBirthday(){
		return birthday;
	}
	
	public void setId(long _id){
		id = _id;
	}
	
	public void setName(String _name){
		name = _name;
	}

	public void setSurname(String _surname){
		surname = _surname;
	}

	public void setLastname(String _lastname){
		lastname = _lastname;
	}
	
	public void setNote(String _note){
		note = _note;
	}
	
	@Override
	public String toString(){
		// Order is surname, name, lastname, joined by single spaces; name "A", surname "B",
		// lastname "C" gives "B A C".
		return surname + " " + name + " " + lastname; 
	}
}
