/*
 * Checked exception that carries only a message string.
 */
package com.cybevel.chiefnotes;

public class BackupException extends Exception {

	private static final long serialVersionUID = 1L;

	public BackupException(String mess) {
		super(mess);
	}

}
