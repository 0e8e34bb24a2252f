/* Stand-in (stubs/): the database's Java client cannot be had, so this replaces its exception. */
package com.neocore.httpclient;

public class NeoPoolClosedException extends Exception {
	public NeoPoolClosedException(String message) {
		super(message);
	}
}
