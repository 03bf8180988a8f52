package com.cybevel.chiefnotes;

import java.util.Comparator;

/**
 * Сложный компаратор для множеств Человек.
 * 
 * Сравнение производится по строковому представлению пар полей
 * "Фамилия Имя Отчество"
 * 
 * В остальном работает аналогично стандартным.
 */
public class HumanComparator implements Comparator<Human> {

	@Override
	public int compare(Human h1, Human h2) {
		int result = 0;
			
		// If either person is null the result is 0, so null compares equal to everything.
		if (h1 != null && h2 != null) {
			// The key is surname, name and getLastname joined with no separator.
			String s1 = h1.getSurname()+h1.getName()+h1.getLastname();
			String s2 = h2.getSurname()+h2.getName()+h2.getLastname();
			result = s1.compareTo(s2);
		}

		return result;
	}

}
