/*
 * Static helpers that turn pool XML into one string per top-level object and compare XML texts.
 * cut replaces temporary IDs with the pool's new IDs and lifts each nested object element that has
 * child nodes to the end of the root, leaving an idref reference in its place. It then drops
 * top-level reference elements, serializes with DOMSaver and splits the text at object boundaries.
 * All parsing goes through one static builder with external entities and external DTD loading
 * turned off, and parse errors surface as IllegalArgumentException.
 */
package beans;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLUtility {
	/**
	 * Left null if the factory rejects a feature; every getDocument call uses this one builder.
	 */
	private static DocumentBuilder builder;
	static {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 外部エンティティを読み込まない
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	private XMLUtility(){}
	private static String CUT_END_STRING = "</object>";
	/**
	 * xmlからIDを見つけ出す。
	 * IDはないと仮定しない。
	 * 単純にIDを見つけ出すだけ。
	 * @param xml
	 * @return
	 */
	public static String getID(String xml) {
		// Expects a complete document; no header is prepended here.
		Document doc = getDocument(xml);
		return getIDReflex(doc.getDocumentElement(), "id");
	}
	//reflexive to get target
	private static String getIDReflex(Node node, String search) {
		if(node.getNodeType() == Node.ELEMENT_NODE) {
			Element element = (Element)node;
			if(node.hasAttributes() && element.hasAttribute(search)) {
				return element.getAttribute(search);
			}
			if(element.hasChildNodes()) {
				NodeList list = element.getChildNodes();
				for (int i = 0; i < list.getLength(); i++) {
					String result = getIDReflex(list.item(i), search);
					if(result != null) {//null objectでない場合
						return result;
					}
				}
			} else {
				return null;
			}
		}
		return null;
	}
	//char code is UTF-8
	private static Document getDocument(String xml) {
		// Bytes are UTF-8; an IOException during parsing is printed and null is returned.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(xml.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		Document doc = null;
		try {
			doc = builder.parse(new ByteArrayInputStream(out.toByteArray()));
			return doc;
		} catch (SAXException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return doc;
	}
	private static Document getDocument(OutputStream out) {
		// The stream must be a ByteArrayOutputStream holding the whole document, or the cast
		// fails.
		ByteArrayOutputStream byteOut = (ByteArrayOutputStream)out;
		Document doc = null;
		try {
			doc = builder.parse(new ByteArrayInputStream(byteOut.toByteArray()));
			return doc;
		} catch (SAXException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return doc;
	}
	/**
	 * ReplaceID,FormalizeXMLの後、分離
	 * @param xml
	 * @return
	 */
	public static List<String> formalizeCut(String xml, ObjectPool pool) {
		Document document = getDocument(xml);
		return cut(document, pool);
	}
	/**
	 * ReplaceID,FormalizeXMLの後、分離
	 * @param xml
	 * @return
	 */
	public static List<String> formalizeCut(OutputStream xml, ObjectPool pool) {
		Document document = getDocument(xml);
		return cut(document, pool);
	}
	/**
	 * ReplaceID,FormalizeXMLの後、分離
	 * @param doc
	 * @return
	 */
	public static List<String> cut(Document doc, ObjectPool pool) {
		DOMSaver saver = new DOMSaver();
		// IDs are rewritten before formalize copies id values into new idref attributes, so those
		// references already carry the final IDs.
		replaceNewID(doc.getDocumentElement(), doc, pool);
		formalize(doc.getDocumentElement(), doc, doc.getDocumentElement());
		// Runs after formalize, so only references directly under the root go and those formalize
		// placed inside objects stay.
		formalizeRemove(doc.getDocumentElement());
		String xml = saver.domSaveString(doc);
		// Relies on formalize having moved nested objects with child nodes out, so the first
		// </object> after a start tag closes that same object.
		return instanceCut(xml);
	}
	/**
	 * 仮IDを本IDに変換
	 * @param element
	 * @param doc
	 * @param pool
	 */
	public static void replaceNewID(Element element, Document doc, ObjectPool pool) {
		// Only one attribute is rewritten per element: id if present, otherwise idref.
		if(element.hasAttribute("id")) {
			String id = element.getAttribute("id");
			if(pool.isTemporaryID(id)) {
				element.removeAttribute("id");
				element.setAttribute("id", pool.getTemporaryIDtoNewID(id));
			}
		} else if(element.hasAttribute("idref")) {
			String id = element.getAttribute("idref");
			if(pool.isTemporaryID(id)) {
				element.removeAttribute("idref");
				element.setAttribute("idref", pool.getTemporaryIDtoNewID(id));
			}
		}
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if(node.getNodeType()!=Node.ELEMENT_NODE) continue;
			replaceNewID((Element)node, doc, pool);
		}
	}
	// 最初の<object>から</java>までを</object>ごとに切り分ける
	private static List<String> instanceCut(String xml) {
		List<String> results = new LinkedList<String>();
		int startIndex = xml.indexOf("<object");
		int endIndex = xml.indexOf("</java>");
		// Example: for <java><object id="a"/> <object id="b"><int>1</int></object></java>, the
		// pieces are <object id="a"/> and " <object id="b"><int>1</int></object>", since text
		// between objects stays at the head of the next piece.
		String tmp = xml.substring(startIndex, endIndex);
		for (startIndex = 0; tmp.indexOf("<object", startIndex) >= 0; startIndex = endIndex) {
			endIndex = tmp.indexOf(CUT_END_STRING, startIndex) + CUT_END_STRING.length();
			// An object without properties is self-closing and ends with its own tag.
			int tagEnd = tmp.indexOf(">", tmp.indexOf("<object", startIndex)) + 1;
			if(tmp.charAt(tagEnd - 2) == '/') {
				endIndex = tagEnd;
			}
			results.add(tmp.substring(startIndex, endIndex));
		}
		return results;
	}
	/**
	 * Removes each direct child of the root that has an idref; after a removal the live list has
	 * shifted, so the scan restarts from the top, one recursion level per removed element.
	 */
	private static void formalizeRemove(Element root) {
		NodeList nodeList = root.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++){
			Node child = nodeList.item(i);
			if(child.getNodeType() != Node.ELEMENT_NODE) continue;
			Element childElement = (Element)child;
			if(childElement.hasAttribute("idref")) {
				root.removeChild(child);
				formalizeRemove(root);
				return;
			}
		}
	}
	/**
	 * 子を持つobject要素をルート直下へ移し、元の位置にはidrefで参照するobject要素を置く。
	 * @param element
	 * @param doc
	 * @param root
	 */
	private static void formalize(Element element, Document doc, Node root) {
		if(! element.hasChildNodes()) {
			return;
		} else {
			NodeList nodeList = element.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++){
				Node child = nodeList.item(i);
				if(child.getNodeType() != Node.ELEMENT_NODE) continue;
				Element childElement = (Element)child;
				// hasChildNodes also counts text nodes, so an object holding only whitespace is
				// lifted too.
				if(childElement.getNodeName().equals("object") && childElement.hasChildNodes()) {
					// Objects directly under <java> are already top level and stay; deeper ones
					// are swapped for an <object idref=...> carrying their id and appended to the
					// root.
					if(! element.getNodeName().equals("java")) {
						Element newElement = doc.createElement("object");
						Attr idref = doc.createAttribute("idref");
						idref.setValue(childElement.getAttribute("id"));
						newElement.setAttributeNode(idref);
						element.replaceChild(newElement, childElement);
						root.appendChild(childElement);
					}
					// The recursion lifts the moved element's own nested objects as well; the
					// root's live child list later reaches each appended element again, where it
					// is left in place.
					formalize(childElement, doc, root);
				} else {
					formalize(childElement, doc, root);
				}
			}
		}
	}
	/**
	 * Both strings are parsed and written back through DOMSaver before the texts are compared, so
	 * differences that this round trip removes do not count; text that does not parse throws
	 * IllegalArgumentException.
	 */
	public static boolean equals(String xml1, String xml2) {
		DOMSaver saver = new DOMSaver();
		xml1 = saver.domSaveString(getDocument(xml1));
		xml2 = saver.domSaveString(getDocument(xml2));
		return xml1.equals(xml2);
	}
}
