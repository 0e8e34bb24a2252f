/* Stand-in (stubs/): the database's Java client cannot be had, so this replaces its exception. */
package com.neocore.httpclient;

public class NeoCommunicationException extends Exception {
	public NeoCommunicationException(String message) {
		super(message);
	}
}
