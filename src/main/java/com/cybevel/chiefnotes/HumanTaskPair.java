/*
 * Holds one Human together with its task list and returns both as they were stored.
 */
package com.cybevel.chiefnotes;

import java.util.ArrayList;

public class HumanTaskPair {
	private Human human;
	private ArrayList<Task> tasks;
	
	public HumanTaskPair(Human h, ArrayList<Task> tt) {
		human = h;
		tasks = tt;
	}
	
	public ArrayList<Task> getTasks() {
		return tasks;
	}
	
	public Human getHuman() {
		return human;
	}
}
