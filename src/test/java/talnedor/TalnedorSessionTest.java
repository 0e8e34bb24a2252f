/*
 * Exercises a session through the DatabaseSession interface: storing, querying, updating inside
 * and outside a transaction, rolling back, rewriting query paths, and failing on a bad login or a
 * bad host. Each test logs into its own port so that its stored data stays apart from the other
 * tests.
 */
package talnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.neocore.httpclient.NeoTransactionException;

import query.XQuery.ForItem;
import query.XQuery.LetItem;
import query.XQuery.XQueryState;
import query.XQuery.XQuerySubState;
import server.DBWork.DatabaseSession;

public class TalnedorSessionTest {
	private static DatabaseSession login(int port, String password) {
		DatabaseSession session = new TalnedorSessionFactory().getInstance().createDatabaseSession("localhost", port);
		session.login("user", password);
		return session;
	}

	/**
	 * Builds for $o in forPath, adds let $s := letPath when given, and returns $s in that case or
	 * $o otherwise. For example, query("object", "$o/string") renders as for $o in object let $s
	 * := $o/string return $s before any rewrite.
	 */
	private static XQueryState query(String forPath, String letPath) {
		XQuerySubState subState = new XQuerySubState();
		subState.getForPart().add(new ForItem("o", forPath));
		if(letPath != null) {
			subState.getLetPart().add(new LetItem("s", letPath));
		}
		XQueryState state = new XQueryState(letPath == null ? "$o" : "$s");
		state.getXquerySubStates().add(subState);
		return state;
	}

	@Test
	public void sessionStoresQueriesUpdatesAndRollsBack() throws Exception {
		DatabaseSession session = login(7801, "password");
		assertTrue(session.isLogin());
		session.store("<object class=\"C\" id=\"a\"><string>one</string></object>");
		session.store("<object class=\"C\" id=\"b\"><string>other</string></object>");
		// The filter must return only a, wrapped in a results element.
		assertEquals("<results><object class=\"C\" id=\"a\"><string>one</string></object></results>",
				session.query(query("object[@id=\"a\"]", null)));
		// This update runs outside any transaction and must persist.
		session.update("a", "<object class=\"C\" id=\"a\"><string>two</string></object>");
		session.transactionStart();
		session.update("a", "<object class=\"C\" id=\"a\"><string>three</string></object>");
		// Rollback must undo only the update made after transactionStart, so a must read two.
		session.rollback();
		// b's string is expected before a's, so the updated a must come after b in query results.
		assertEquals("<results><string>other</string><string>two</string></results>",
				session.query(query("object", "$o/string")));
	}

	@Test
	public void rewriteKeepsATrailingObject() {
		XQueryState state = query("object", "$o/void/object");
		XQueryToTalnedorTypeChanger.changeXQueryToTalnedorType(state);
		// Only the for path gains /ND; the let path, even though it ends in object, must stay as
		// written.
		assertEquals("for $o in /ND/object let $s := $o/void/object return $s", state.toString());
	}

	@Test
	public void emptyPasswordLeavesSessionLoggedOut() {
		// An empty password must not throw; it only leaves the session logged out.
		assertFalse(login(7802, "").isLogin());
	}

	@Test
	public void failuresReachTheCaller() {
		DatabaseSession session = login(7804, "");
		int failures = 0;
		try {
			session.store("<object/>");
		} catch (Exception e) {
			failures++;
		}
		try {
			session.query(query("object", null));
		} catch (Exception e) {
			failures++;
		}
		try {
			session.transactionStart();
		} catch (Exception e) {
			failures++;
		}
		try {
			new TalnedorSessionFactory().createDatabaseSession("", 7804);
		} catch (Exception e) {
			failures++;
		}
		// All four calls must throw, so none of these failures may be swallowed.
		assertEquals(4, failures);
	}

	@Test(expected = NeoTransactionException.class)
	public void transactionEndWithoutTransactionThrows() throws Exception {
		// Ending a transaction that was never started must throw NeoTransactionException.
		login(7803, "password").transactionEnd();
	}
}
