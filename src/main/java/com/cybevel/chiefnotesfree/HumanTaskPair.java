/*
 * Pairs one person with that person's task list; getTasks hands out the stored list itself, so
 * changes to it show here.
 */
package com.cybevel.chiefnotesfree;

import java.util.ArrayList;

public class HumanTaskPair {

	private Human human;
	private ArrayList<Task> tasks;
	
	public HumanTaskPair(Human h, ArrayList<Task> tt) {
		this.human = h;
		this.tasks = tt;
	}
	
	public ArrayList<Task> getTasks() {
		return this.tasks; 
	}
	
	public Human getHuman() {
		return this.human;
	}
	
}
