/*
 * A factory for sessions: getInstance returns a new factory on each call, and
 * createDatabaseSession opens a new TalnedorSession connection to the given host and port.
 */
package talnedor;

import server.DBWork.DatabaseSession;
import server.DBWork.DatabaseSessionFactory;

/**
 * Xprioriのセッションを作成するファクトリークラスです。
 *
 */
public class TalnedorSessionFactory implements DatabaseSessionFactory {

	public DatabaseSessionFactory getInstance() {
		return new TalnedorSessionFactory();
	}

	public DatabaseSession createDatabaseSession(String host, int port) {
		return new TalnedorSession(host, port);
	}

}
