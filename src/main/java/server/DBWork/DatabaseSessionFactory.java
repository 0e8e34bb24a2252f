/*
 * Creates sessions by host and port; getInstance is an instance method, so a factory object is
 * needed to call it.
 */
package server.DBWork;

/**
 * データベースのセッションを作成するファクトリーです。
 *
 */
public interface DatabaseSessionFactory {

	public DatabaseSessionFactory getInstance();

	public DatabaseSession createDatabaseSession(String host, int port);

}
