/*
 * Wraps one connection to an XML database behind the DatabaseSession interface: the connection
 * opens when a session is built, and login, transactionStart, query, store, update, transactionEnd
 * or rollback, and logout all go through the shared db field. Queries are rewritten in place by
 * XQueryToTalnedorTypeChanger before their text is sent. An update is a delete by id followed by a
 * store. Failures in login, logout and rollback are printed and dropped; failures in query are
 * rethrown wrapped in RuntimeException; failures in store, update and transactionStart are printed
 * and rethrown unchanged.
 */
package talnedor;

import com.neocore.httpclient.NeoAuthorizationFailedException;
import com.neocore.httpclient.NeoCommunicationException;
import com.neocore.httpclient.NeoConnectionPoolException;
import com.neocore.httpclient.NeoInvalidArgumentException;
import com.neocore.httpclient.NeoInvalidSessionException;
import com.neocore.httpclient.NeoMalformedURLException;
import com.neocore.httpclient.NeoMalformedXMLException;
import com.neocore.httpclient.NeoMalformedXPathException;
import com.neocore.httpclient.NeoPoolClosedException;
import com.neocore.httpclient.NeoServerException;
import com.neocore.httpclient.NeoTransactionException;
import com.neocore.httpclient.SessionManagedNeoConnection;

import java.io.IOException;
import java.util.Locale;

import query.XQuery.XQueryState;

import server.DBWork.DatabaseSession;

/**
 * Xprioriモジュールのセッションです。
 *
 */
public class TalnedorSession implements DatabaseSession {

	/**
	 * Xprioriモジュール内部の接続コネクションです。
	 */
	protected SessionManagedNeoConnection db = null;

	/**
	 * localhostの7700番ポートに接続するセッションを作成します。
	 */
	TalnedorSession() {
		// Delegates to the two-argument constructor, so the default session also uses the Japanese
		// locale and UTF-8 encoding.
		this("localhost", 7700);
	}

	/**
	 * ホストアドレスと待ち受けポートを設定したセッションを作成します。
	 * @param host ホストアドレス
	 * @param port 待ち受けポート
	 */
	TalnedorSession(String host, int port) {
		try {
			// Connection errors are printed and passed on with their cause, so db is never left null.
			db = new SessionManagedNeoConnection(host, port, Locale.JAPAN, "UTF-8");
		} catch (NeoServerException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (NeoMalformedURLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (NeoInvalidArgumentException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Xprioriのセッションを作成します。
	 */
	public DatabaseSession createDatabaseSession(String host, int port) {
		// Builds a new, separate session with its own connection; this instance's connection and
		// login state are not shared with it.
		return new TalnedorSession(host, port);
	}

	public boolean isLogin() {
		boolean result = false;
		try {
			// Any exception is reported as not logged in.
			result = this.db.isLoggedIn();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Every failure is printed and dropped, so a failed login never reaches the caller; check
	 * isLogin afterwards to learn the outcome.
	 */
	public void login(String userName, String password) {
		try {
			db.login(userName, password);
		} catch (NeoServerException e) {
			e.printStackTrace();
		} catch (NeoCommunicationException e) {
			e.printStackTrace();
		} catch (NeoTransactionException e) {
			e.printStackTrace();
		} catch (NeoInvalidArgumentException e) {
			e.printStackTrace();
		} catch (NeoAuthorizationFailedException e) {
			e.printStackTrace();
		} catch (NeoPoolClosedException e) {
			e.printStackTrace();
		} catch (NeoConnectionPoolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * As with login, failures are only printed, so logout never passes a checked exception to the
	 * caller.
	 */
	public void logout() {
		try {
			db.logout();
		} catch (NeoServerException e) {
			e.printStackTrace();
		} catch (NeoCommunicationException e) {
			e.printStackTrace();
		} catch (NeoTransactionException e) {
			e.printStackTrace();
		} catch (NeoInvalidSessionException e) {
			e.printStackTrace();
		} catch (NeoAuthorizationFailedException e) {
			e.printStackTrace();
		} catch (NeoPoolClosedException e) {
			e.printStackTrace();
		} catch (NeoConnectionPoolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The given state is modified in place before its string form is sent, so the caller's
	 * XQueryState holds the rewritten paths afterwards; the returned XML can be checked with
	 * isEmptyResultQuery.
	 */
	public String query(XQueryState xqueryState) {
		// XPrioriのスキーマに合わせ、XQueryを変換
		XQueryToTalnedorTypeChanger.changeXQueryToTalnedorType(xqueryState);
		// Prints the rewritten query, which is the same text sent to the database below.
		System.out.println(xqueryState);

		String result = null;
		try {
			// Errors are printed and passed on with their cause, since query declares no exception.
			result = db.queryXML(xqueryState.toString());
		} catch (NeoServerException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (NeoCommunicationException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (NeoTransactionException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (NeoMalformedXPathException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (NeoInvalidArgumentException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (NeoInvalidSessionException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (NeoAuthorizationFailedException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (NeoPoolClosedException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (NeoConnectionPoolException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return result;
	}

	public void store(String xml) throws Exception {
		try {
			// Each caught exception is printed and then rethrown as is, so callers see the
			// original library exception type.
			db.storeXML(xml, null, null);
		} catch (NeoServerException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoCommunicationException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoTransactionException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoInvalidArgumentException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoMalformedXMLException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoInvalidSessionException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoAuthorizationFailedException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoPoolClosedException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoConnectionPoolException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void update(String id, String xml) throws Exception {
		try {
			// Removes the stored object whose id attribute equals id; the id is turned into an
			// XPath literal so that quotes in it stay part of the value, e.g. id 7 gives
			// /ND/object[@id="7"].
			db.deleteXML("/ND/object[@id=" + toXPathLiteral(String.valueOf(id)) + "]");
		} catch (NeoServerException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoCommunicationException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoTransactionException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoInvalidArgumentException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoMalformedXPathException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoInvalidSessionException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoAuthorizationFailedException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoPoolClosedException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoConnectionPoolException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		// The store runs only when the delete above succeeded, since its errors are passed on.
		this.store(xml);
	}

	/**
	 * 値をXPathの文字列リテラルに変換します。引用符を含む値はconcat()で組み立てます。
	 * @param value 変換する値
	 * @return XPathの文字列リテラル
	 */
	private static String toXPathLiteral(String value) {
		// Picks the simplest quoting: double quotes when the value has none, otherwise single
		// quotes when it has none, otherwise a concat of pieces.
		if(value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		if(value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		// Both quote kinds are present here: the value is split on the double quote, keeping empty
		// pieces because of the -1 limit; each piece is wrapped in double quotes, and the pieces
		// are rejoined with '"'; for example, a"b'c gives concat("a", '"', "b'c"), and "x' gives
		// concat("", '"', "x'").
		String[] parts = value.split("\"", -1);
		StringBuilder sb = new StringBuilder("concat(");
		for(int i = 0; i < parts.length; i++) {
			if(i > 0) {
				sb.append(", '\"', ");
			}
			sb.append('"').append(parts[i]).append('"');
		}
		sb.append(")");
		return sb.toString();
	}

	public void transactionEnd() throws Exception {
		// Errors from commitTransaction are passed to the caller.
		db.commitTransaction();
	}

	public void transactionStart() throws Exception {
		try {
			// Failures are printed and rethrown unchanged, so the caller learns the start failed
			// before any store or update runs.
			db.startTransaction();
		} catch (NeoServerException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoCommunicationException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoTransactionException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoInvalidSessionException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoAuthorizationFailedException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoPoolClosedException e) {
			e.printStackTrace();
			throw e;
		} catch (NeoConnectionPoolException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void rollback() {
		try {
			// Failures are only printed, so rollback can be called from a caller's catch block
			// without raising a second exception.
			db.rollbackTransaction();
		} catch (NeoServerException e) {
			e.printStackTrace();
		} catch (NeoCommunicationException e) {
			e.printStackTrace();
		} catch (NeoTransactionException e) {
			e.printStackTrace();
		} catch (NeoInvalidSessionException e) {
			e.printStackTrace();
		} catch (NeoAuthorizationFailedException e) {
			e.printStackTrace();
		} catch (NeoPoolClosedException e) {
			e.printStackTrace();
		} catch (NeoConnectionPoolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isEmptyResultQuery(String xml) {
		// Any text containing "<object" counts as a non-empty result: "<result/>" gives true,
		// while "<result><object id="1"/></result>" gives false.
		if(xml.indexOf("<object") < 0) {
			return true;
		} else {
			return false;
		}
	}

}
