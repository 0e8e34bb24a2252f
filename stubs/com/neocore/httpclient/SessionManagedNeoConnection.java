/*
 * Stand-in (stubs/): the database's Java client and server cannot be had. This small working
 * replacement keeps one in-memory XML database per host and port, a document with root element
 * ND, and runs XQuery on it through Saxon-HE.
 */
package com.neocore.httpclient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryEvaluator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SessionManagedNeoConnection {
	private static final Map<String, Document> DATABASES = new HashMap<String, Document>();
	private static final Processor PROCESSOR = new Processor(false);
	private static DocumentBuilder builder;
	static {
		try {
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
	private final String key;
	private boolean loggedIn = false;
	private Document transactionCopy = null;

	/**
	 * The locale and encoding arguments are ignored in this stub and no server is contacted; host
	 * and port only choose the in-memory document, so every connection made with the same host and
	 * port shares one database.
	 */
	public SessionManagedNeoConnection(String host, int port, Locale locale, String encoding)
			throws NeoServerException, NeoMalformedURLException, NeoInvalidArgumentException {
		if(host.length() == 0) {
			throw new NeoMalformedURLException("empty host name");
		}
		key = host + ":" + port;
		synchronized(DATABASES) {
			if(! DATABASES.containsKey(key)) {
				Document database = builder.newDocument();
				database.appendChild(database.createElement("ND"));
				DATABASES.put(key, database);
			}
		}
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void login(String userName, String password) throws NeoServerException, NeoCommunicationException,
			NeoTransactionException, NeoInvalidArgumentException, NeoAuthorizationFailedException,
			NeoPoolClosedException, NeoConnectionPoolException, IOException {
		// This stub accepts any non-empty user name and password without checking them, unlike a
		// real database server, which authenticates the credentials it is given.
		if(userName == null || userName.length() == 0 || password == null || password.length() == 0) {
			throw new NeoAuthorizationFailedException("user name and password are required");
		}
		loggedIn = true;
	}

	public void logout() throws NeoServerException, NeoCommunicationException, NeoTransactionException,
			NeoInvalidSessionException, NeoAuthorizationFailedException, NeoPoolClosedException,
			NeoConnectionPoolException, IOException {
		checkSession();
		loggedIn = false;
	}

	/**
	 * xmlを/NDの下に追加します。残りの引数はこの代替では使いません。
	 */
	public void storeXML(String xml, String target, String options) throws NeoServerException,
			NeoCommunicationException, NeoTransactionException, NeoInvalidArgumentException,
			NeoMalformedXMLException, NeoInvalidSessionException, NeoAuthorizationFailedException,
			NeoPoolClosedException, NeoConnectionPoolException, IOException {
		checkSession();
		synchronized(DATABASES) {
			Document fragment;
			try {
				fragment = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			} catch (SAXException e) {
				throw new NeoMalformedXMLException(e.getMessage());
			}
			Document database = DATABASES.get(key);
			database.getDocumentElement().appendChild(database.importNode(fragment.getDocumentElement(), true));
		}
	}

	public void deleteXML(String xpath) throws NeoServerException, NeoCommunicationException,
			NeoTransactionException, NeoInvalidArgumentException, NeoMalformedXPathException,
			NeoInvalidSessionException, NeoAuthorizationFailedException, NeoPoolClosedException,
			NeoConnectionPoolException, IOException {
		checkSession();
		synchronized(DATABASES) {
			NodeList nodes;
			try {
				nodes = (NodeList)XPathFactory.newDefaultInstance().newXPath()
						.evaluate(xpath, DATABASES.get(key), XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				throw new NeoMalformedXPathException(e.getMessage());
			}
			for(int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				node.getParentNode().removeChild(node);
			}
		}
	}

	/**
	 * データベースの文書を文脈項目としてXQueryを実行し、結果を<results>で囲んで返します。
	 */
	public String queryXML(String xquery) throws NeoServerException, NeoCommunicationException,
			NeoTransactionException, NeoMalformedXPathException, NeoInvalidArgumentException,
			NeoInvalidSessionException, NeoAuthorizationFailedException, NeoPoolClosedException,
			NeoConnectionPoolException, IOException {
		checkSession();
		XQueryEvaluator evaluator;
		try {
			evaluator = PROCESSOR.newXQueryCompiler().compile(xquery).load();
		} catch (SaxonApiException e) {
			throw new NeoMalformedXPathException(e.getMessage());
		}
		StringWriter out = new StringWriter();
		out.write("<results>");
		try {
			synchronized(DATABASES) {
				evaluator.setContextItem(PROCESSOR.newDocumentBuilder().build(new DOMSource(DATABASES.get(key))));
			}
			Serializer serializer = PROCESSOR.newSerializer(out);
			serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
			evaluator.run(serializer);
		} catch (SaxonApiException e) {
			throw new NeoServerException(e.getMessage());
		}
		out.write("</results>");
		return out.toString();
	}

	public void startTransaction() throws NeoServerException, NeoCommunicationException, NeoTransactionException,
			NeoInvalidSessionException, NeoAuthorizationFailedException, NeoPoolClosedException,
			NeoConnectionPoolException, IOException {
		checkSession();
		synchronized(DATABASES) {
			transactionCopy = (Document)DATABASES.get(key).cloneNode(true);
		}
	}

	public void commitTransaction() throws NeoTransactionException, NeoInvalidSessionException {
		checkTransaction();
		transactionCopy = null;
	}

	public void rollbackTransaction() throws NeoServerException, NeoCommunicationException,
			NeoTransactionException, NeoInvalidSessionException, NeoAuthorizationFailedException,
			NeoPoolClosedException, NeoConnectionPoolException, IOException {
		checkTransaction();
		synchronized(DATABASES) {
			DATABASES.put(key, transactionCopy);
		}
		transactionCopy = null;
	}

	private void checkSession() throws NeoInvalidSessionException {
		if(! loggedIn) {
			throw new NeoInvalidSessionException("not logged in");
		}
	}

	private void checkTransaction() throws NeoTransactionException, NeoInvalidSessionException {
		checkSession();
		if(transactionCopy == null) {
			throw new NeoTransactionException("no transaction started");
		}
	}
}
