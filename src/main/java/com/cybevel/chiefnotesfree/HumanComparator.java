/*
 * Orders people by surname, name and last name joined with no separator, using String.compareTo;
 * if either person is null they compare as equal.
 */
package com.cybevel.chiefnotesfree;

import java.util.Comparator;

public class HumanComparator  implements Comparator<Human> {

	@Override
	public int compare(Human h1, Human h2) {
		int result = 0;
		if (h1 != null && h2 != null) {
			String s1 = h1.getSurname() + h1.getName() + h1.getLastname();
			String s2 = h2.getSurname() + h2.getName() + h2.getLastname();
			result = s1.compareTo(s2);
		}
		return result;
	}

}
