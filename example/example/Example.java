/*
 * Builds two Person beans that point at each other, cuts their XMLEncoder output into per-object
 * fragments, and stores them in one transaction. It then queries each fragment back by id and
 * decodes the joined answers into a Person graph. Login comes before any store or query, and
 * logout comes only after decoding.
 */
package example;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

import query.XQuery.ForItem;
import query.XQuery.XQueryState;
import query.XQuery.XQuerySubState;
import server.DBWork.DatabaseSession;
import talnedor.TalnedorSessionFactory;
import beans.ObjectPool;
import beans.XMLBeans;
import beans.XMLUtility;

/**
 * 互いに参照する2つのBeanをデータベースに保存し、読み戻す例。
 */
public class Example {
	public static void main(String[] args) throws Exception {
		List<String> fragments = cutAnnAndBob();

		DatabaseSession session = new TalnedorSessionFactory().createDatabaseSession("localhost", 7700);
		session.login("user", "password");
		session.transactionStart();
		for(String fragment : fragments) {
			session.store(fragment);
		}
		session.transactionEnd();

		List<String> results = new LinkedList<String>();
		for(String fragment : fragments) {
			XQuerySubState subState = new XQuerySubState();
			// For an id X the rendered query is for $o in object[@id="X"] return $o, so each
			// answer holds only that object, in the same order as the fragments.
			subState.getForPart().add(new ForItem("o", "object[@id=\"" + XMLUtility.getID(fragment) + "\"]"));
			XQueryState state = new XQueryState("$o");
			state.getXquerySubStates().add(subState);
			results.add(session.query(state));
		}
		XMLDecoder decoder = new XMLDecoder(new XMLBeans(results).getXML(new ObjectPool()));
		Person read = (Person)decoder.readObject();
		decoder.close();
		// Ann is stored first, so she is decoded first; a graph that kept its cycle prints Ann ->
		// Bob -> Ann.
		System.out.println(read.getName() + " -> " + read.getFriend().getName() + " -> " + read.getFriend().getFriend().getName());
		session.logout();
	}

	/**
	 * 互いに参照するAnnとBobをXMLEncoderで書き出し、切り分ける。
	 */
	public static List<String> cutAnnAndBob() {
		Person ann = new Person();
		Person bob = new Person();
		ann.setName("Ann");
		bob.setName("Bob");
		ann.setFriend(bob);
		bob.setFriend(ann);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(out);
		encoder.writeObject(ann);
		encoder.writeObject(bob);
		// Closing the encoder writes the closing tags into out, so the cut sees complete XML.
		encoder.close();
		return XMLUtility.formalizeCut(out, new ObjectPool());
	}
}
