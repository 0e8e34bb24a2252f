/* Stand-in (stubs/): the database's Java client cannot be had, so this replaces its exception. */
package com.neocore.httpclient;

public class NeoTransactionException extends Exception {
	public NeoTransactionException(String message) {
		super(message);
	}
}
