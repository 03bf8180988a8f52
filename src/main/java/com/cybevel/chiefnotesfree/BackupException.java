/*
 * Checked exception whose only data is a message string.
 */
package com.cybevel.chiefnotesfree;

public class BackupException extends Exception {
	private static final long serialVersionUID = 1L;

	public BackupException(String mess){
		super(mess);
	}
}
