/*
 * Holds one person's name parts, note, birthday and typed metadata entries. The entries are
 * grouped in a hashtable keyed by the DATATYPE_ constants. setMetaData replaces every entry, and
 * getMetaData returns either the live list for one type or a flattened copy of all of them.
 * removeUnusedMetaData drops blank entries of the text types. MetaDataElement.equals decides which
 * entry a list removal hits.
 */
package com.cybevel.chiefnotes;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Class holding the data of a human and its metadata grouped by type.
 */
public class Human {
	private long id;
	private String name;
	private String surname;
	private String lastname;
	private String note;
	private int birthday;
	/**
	 * Maps a DATATYPE_ constant to the entries of that type; a type with no entries has no key, so
	 * lookups give null rather than an empty list.
	 */
	private Hashtable<Integer, ArrayList<MetaDataElement>> metaData;
	
	//Constant values for types of metadata
	public static final int DATATYPE_USER_DEFINED = 0;
	public static final int DATATYPE_MOBILE_TEL = 1;
	public static final int DATATYPE_HOME_TEL = 2;
	public static final int DATATYPE_WORK_TEL = 3;
	public static final int DATATYPE_HOME_EMAIL = 4;
	public static final int DATATYPE_WORK_EMAIL = 5;
	public static final int DATATYPE_HOME_FAX = 6;
	public static final int DATATYPE_WORK_FAX = 7;
	public static final int DATATYPE_HOME_ADDRESS = 8;
	public static final int DATATYPE_WORK_ADDRESS = 9;
	public static final int DATATYPE_IMAGE = 10;
	public static final int DATATYPE_FUNCTION = 11;
	public static final int DATATYPE_RANK = 12;
	public static final int DATATYPE_SALARY = 13;
	public static final int DATATYPE_DEPARTMENT = 14;
	public static final int DATATYPE_ROLE = 15;
	
	//For DATATYPE_ROLE
	public static final int DATA_ROLE_EMPLOYEE = 0;
	public static final int DATA_ROLE_CUSTOMER = 1;
	
	//There are some constructors for flexibility.
	public Human(long _id, String _name, String _surname, String _lastname, String _note, int _birthday) {
		this.id = _id;
		this.name = _name;
		this.surname = _surname;
		this.lastname = _lastname;
		this.note = _note;
		this.birthday = _birthday;
		this.metaData = new Hashtable<Integer, ArrayList<MetaDataElement>>();
	}
	
	public Human(long _id, String _name, String _surname, String _lastname) {
		this(_id, _name, _surname, _lastname, "", 0);
	}

	public Human(long _id, String _name, String _surname, String _lastname, String _note) {
		this(_id, _name, _surname, _lastname, _note, 0);
	}
	
	/**
	 * Default person: id -1, empty name parts and note, birthday 0.
	 */
	public Human() {
		this(-1, "", "", "", "", 0);
	}
	
	public long getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}

	public String getSurname() {
		return this.surname;
	}
	
	public String getLastname() {
		return this.lastname;
	}
	
	public String getNote() {
		return this.note;
	}
	
	public int getBirthday() {
		return this.birthday;
	}
	
	/**
	 * Returns the list held in the map itself, or null if no entry of that type exists; adding to
	 * or removing from it changes this Human.
	 */
	public ArrayList<MetaDataElement> getMetaData(int type) {
		return metaData.get(type);
	}
	
	//Get all metadata
	public ArrayList<MetaDataElement> getMetaData() {
		// A new list is built on each call, so the caller can change it without touching the map;
		// entries keep their order within a type, but the order of types follows the hashtable.
		ArrayList<MetaDataElement> result = new ArrayList<MetaDataElement>();
		
		for (ArrayList<MetaDataElement> i : metaData.values()) {
			result.addAll(i);
		}
		
		return result;
	}
	
	/**
	 * Get flag about human is a customer
	 * @return true - if human have ROLE - CUSTOMER, false - else
	 */
	public boolean isCustomer() {
		boolean result = false;

		// Any ROLE entry whose numeric value equals DATA_ROLE_CUSTOMER makes the person a
		// customer; with no ROLE entries the result is false.
		ArrayList<MetaDataElement> roles = getMetaData(Human.DATATYPE_ROLE);
		if (roles != null) {
			for (MetaDataElement mde : roles) {
				if (mde.getNumValue() == Human.DATA_ROLE_CUSTOMER) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	public void setId(long _id) {
		this.id = _id;
	}

	public void setName(String _name) {
		this.name = _name;
	}
	
	public void setSurname(String _surname) {
		this.surname = _surname;
	}

	public void setLastname(String _lastname) {
		this.lastname = _lastname;
	}
	
	public void setNote(String _note) {
		this.note = _note;
	}

	public void setMetaData(ArrayList<MetaDataElement> _data) {
		// Existing entries are cleared first, so the argument replaces all metadata rather than
		// adding to it.
		metaData.clear();
		
		// For example, entries of types 1, 4, 1 give key 1 holding the first and third entries and
		// key 4 holding the second, keeping input order within each type.
		for (MetaDataElement el : _data) {
			ArrayList<MetaDataElement> categoryData = metaData.get(el.getType());
			if (categoryData == null) {
				categoryData = new ArrayList<MetaDataElement>();
				metaData.put(el.getType(), categoryData);
			}
			categoryData.add(el);
		}
	}
	
	/**
	 * Method remove metadata entries for string types with empty value.
	 */
	public void removeUnusedMetaData() {
		// Looping over the flattened copy lets entries be removed from the map's lists without a
		// ConcurrentModificationException on the list being iterated.
		ArrayList<MetaDataElement> _metaData = getMetaData();
		
		for (MetaDataElement metaDataElement : _metaData) {
			switch (metaDataElement.getType()) {
			case DATATYPE_MOBILE_TEL:
			case DATATYPE_HOME_TEL:
			case DATATYPE_WORK_TEL:
			case DATATYPE_HOME_EMAIL:
			case DATATYPE_WORK_EMAIL:
			case DATATYPE_HOME_FAX:
			case DATATYPE_WORK_FAX:
			case DATATYPE_HOME_ADDRESS:
			case DATATYPE_WORK_ADDRESS:
			case DATATYPE_FUNCTION:
			case DATATYPE_RANK:
				// Only the text types listed above are checked, and a value of whitespace alone
				// counts as empty; image, salary, department, role and user-defined entries are
				// always kept.
				if (metaDataElement.getStrValue().trim().isEmpty()) {
					ArrayList<MetaDataElement> metaForType = metaData.get(metaDataElement.getType());
					// remove goes through MetaDataElement.equals, so it drops the first entry with
					// the same stored index, or this very object when its index is -1.
					metaForType.remove(metaDataElement);
					if (metaForType.size() == 0) {
						// Dropping the emptied key keeps the rule that a key only exists for a
						// type with entries, so getMetaData(type) returns null again.
						metaData.remove(metaDataElement.getType());
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public String toString() {
		// Joins surname, name and lastname with single spaces; an empty part leaves a doubled or
		// trailing space.
		return surname + " " + name + " " + lastname;
	}

	//Helper class for manipulating meta data entries.
	static class MetaDataElement {
		/**
		 * A value of -1 means no stored index, and equals then compares identity only.
		 */
		private long index;
		private int type;
		private long numValue;
		private String strValue;
		private Object image;
		
		public MetaDataElement(long _index, int _type, long _numValue, String _strValue, Object _image) {
			this.index = _index;
			this.type = _type;
			this.numValue = _numValue;
			this.strValue = _strValue;
			this.image = _image;
		}

		/**
		 * Creates an entry of the given type with index -1, numeric value 0, and null string and
		 * image.
		 */
		public MetaDataElement(int _type) {
			this(-1, _type, 0, null, null);
		}		

		public long getIndex() {
			return index;
		}

		public int getType() {
			return type;
		}
		
		public long getNumValue() {
			return numValue;
		}

		public String getStrValue() {
			return strValue;
		}
		
		public Object getImage() {
			return image;
		}
		
		public void setNumValue(long _numValue) {
			this.numValue = _numValue;
		}

		public void setStrValue(String _strValue) {
			this.strValue = _strValue;
		}
		
		/**
		 * Equality uses the stored index; an unsaved entry (index -1) equals only itself, so
		 * ArrayList.remove drops that very entry and not another unsaved one.
		 */
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			
			if (o != null && o instanceof MetaDataElement) {
				MetaDataElement mde = (MetaDataElement) o;
				result = mde == this || (mde.getIndex() == this.getIndex() && this.getIndex() != -1);
			}
			
			return result;
		}
	}
}
