/* Stand-in (stubs/): the database's Java client cannot be had, so this replaces its exception. */
package com.neocore.httpclient;

public class NeoConnectionPoolException extends Exception {
	public NeoConnectionPoolException(String message) {
		super(message);
	}
}
