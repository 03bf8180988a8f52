/*
 * Ranks tasks by status score, highest first: expired 3, alert due 2, open 1, done 0. Ties go to
 * higher difficulty, then to the later expiry.
 */
package com.cybevel.chiefnotesfree;

import java.util.Comparator;
import java.util.Date;

public class TaskComparator implements Comparator<Task> {

	@Override
	public int compare(Task t1, Task t2) {
		
		if (t1 == null || t2 == null) return 0;
		
		int t1sc = getTaskScores(t1);
		int t2sc = getTaskScores(t2);
		
		if ( t1sc != t2sc ) return t2sc - t1sc;
		
		int dif1 = t1.getDifficulty();
		int dif2 = t2.getDifficulty();
		
		if (dif1 != dif2) return dif2 - dif1;
		
		Date d1 = t1.getDateExpires();
		Date d2 = t2.getDateExpires();
		
		if (d1 != null && d2 != null) {
			long diff = d1.getTime()-d2.getTime();
			// An earlier expiry for t1 places it after t2; a null on either side leaves the pair
			// equal.
			if (diff < 0) return 1;
			if (diff > 0) return -1;
		}
		
		return 0;
	}

	private int getTaskScores( Task t ) {
		return (
				(t.isDone())?0:(t.isExpired())?3:t.alertNeeded()?2:1
				);
	}
}
