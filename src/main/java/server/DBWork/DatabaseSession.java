/*
 * The example and the tests log in first, then store, update or query, and group writes between
 * transactionStart and transactionEnd or undo them with rollback.
 */
package server.DBWork;

import query.XQuery.XQueryState;

/**
 * データベースのセッションです。
 *
 */
public interface DatabaseSession {

	public boolean isLogin();

	public void login(String userName, String password);

	public void logout();

	public String query(XQueryState xqueryState);

	public void store(String xml) throws Exception;

	public void update(String id, String xml) throws Exception;

	public void transactionStart() throws Exception;

	public void transactionEnd() throws Exception;

	public void rollback();

	public boolean isEmptyResultQuery(String xml);

}
