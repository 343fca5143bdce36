/*
 * Checked exception caught by the sync adapters to stop or skip work.
 */
package com.torravio.provider;

public class InvalidResponseException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public InvalidResponseException() { super(); }
	public InvalidResponseException(String message) { super(message); }
}
