/*
 * Builds one XMLDecoder-readable <java> document from a list of object-pool XML strings and
 * returns it as a stream. setID cuts each string into per-object fragments and drops those the
 * pool reports as serialized. It empties fragments whose idrefs resolve nowhere, marks others
 * state="replace" when the pool asks, and records each kept fragment in the pool.
 * changeXMLDecoderTypeXML then parses that text and moves each referenced definition to the first
 * reference met in a depth-first walk. It also appends references for root IDs that are not
 * top-level objects; the IDs of the first string are the roots. getXML does this once per instance
 * and caches the stream.
 */
package beans;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * ObjectPoolのXMLからXMLDecoderで読み込めるXMLを作成するためのクラス。
 *
 */
public class XMLBeans implements Serializable {
	private static final long serialVersionUID = -3401948688332574813L;
	/**
	 * The IDs found in the first string of this list become the root IDs in setID.
	 */
	private List<String> xml;//ObjectPoolのXML
	/**
	 * Text of the <java> document built by setID; changeXMLDecoderTypeXML parses it, so setID has
	 * to run first.
	 */
	private String result;
	/**
	 * Cached output of getXML together with the flag below; later calls return this same stream
	 * object.
	 */
	private InputStream resultXML;
	private boolean isCreateResult = false;
	/**
	 * One parser shared by all instances and by the static helpers; it stays null if the factory
	 * rejects a feature in the static block.
	 */
	private static DocumentBuilder builder;
	/**
	 * Kept in the order setID found the roots, unlike the sorted list setID returns.
	 */
	private List<String> rootIDList;//結果としてインスタンスとして得られたID
	private static String encoding = "UTF-8";
	/**
	 * Prepended to the <java> head and to single fragments in getID; it declares the same UTF-8
	 * that getDocument encodes with.
	 */
	private static String XML_HEAD = "<?xml version=\"1.0\" encoding=\"" + encoding + "\" ?>";
	/**
	 * SAX handlers created on first use and cleared before each later parse.
	 */
	private IDREFGetHandler idrefGetHandler;
	private IDGetHandler idGetHandler;
	static {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 外部エンティティを読み込まない
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Also keeps the parser from fetching an external DTD named in a DOCTYPE.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The start marker has no closing '>', so it matches object tags that carry attributes.
	 */
	private static String START_DIVISION_TAG = "<object";
	private static String END_DIVISION_TAG = "</object>";
	/**
	 * コンストラクタ
	 */
	public XMLBeans() {
	}
	/**
	 * コンストラクタ
	 * @param xml Objectpoolのデータ
	 */
	public XMLBeans(List<String> xml) {
		this.xml = xml;
	}
	/**
	 * Javaのインスタンスになっているxmlを得る。
	 * @param pool
	 * @return
	 */
	public InputStream getXML(ObjectPool pool) {
		// rootIDList is reset here before setID fills it, and only on the first call.
		if(! isCreateResult) {
			rootIDList = new LinkedList<String>();
			// setID runs first because changeXMLDecoderTypeXML parses the result field it sets and
			// needs the sorted root IDs it returns.
			resultXML = changeXMLDecoderTypeXML(setID(pool));
			isCreateResult = true;
		}
		return resultXML;
	}
	private InputStream changeXMLDecoderTypeXML(List<String> rootID) {
		// rootID has to be sorted, because checkTopObjectID binary-searches it; the map holds
		// every id-bearing element, and formalizeDecodeXML removes entries as it moves them.
		Document document = getDocument(result);
		Element root = document.getDocumentElement();
		Map<String, Element> elementIDMap = new HashMap<String, Element>();
		reflexSearchID(root, elementIDMap);
		formalizeDecodeXML(root, elementIDMap);
		addRootObject(document, rootID);
		DOMSaver saver = new DOMSaver();
		ByteArrayOutputStream out = null;
		try {
			// The cast requires domSave to hand back a ByteArrayOutputStream.
			out = (ByteArrayOutputStream)saver.domSave(document);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new ByteArrayInputStream(out.toByteArray());
	}
	/**
	 * Walks the tree depth first and replaces each child carrying an idref with the element
	 * holding that id, then drops the id from the map so later references stay idrefs. Example:
	 * with <object id="a"> at top level and <object idref="a"/> inside another object, the
	 * definition moves into that object and every later reference to a keeps pointing to it.
	 */
	private void formalizeDecodeXML(Node node, Map<String, Element> elementIDMap) {
		if(node.getNodeType() != Node.ELEMENT_NODE) return;
		Element element = (Element)node;
		if(! element.hasChildNodes()) {
			return;
		} else {
			NodeList nodeList = element.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				if(nodeList.item(i).getNodeType()!=Node.ELEMENT_NODE) continue;
				Element childElement = (Element)nodeList.item(i);
				if(!childElement.hasAttribute("idref")) {
					//何もしない
				} else {
					String id = childElement.getAttribute("idref");
					if(elementIDMap.containsKey(id)) {
						Element newElement = elementIDMap.get(id);
						// DOM refuses to move an element into itself or a descendant, so a
						// reference inside its own target stays a plain idref.
						if(isAncestorNode(childElement,newElement)) {
							//何もしない
						} else {
							// replaceChild first detaches newElement from its current parent,
							// which can shift sibling lists higher up the tree.
							element.replaceChild(newElement, childElement);
							childElement = newElement;
							elementIDMap.remove(id);
						}
					}
				}
				// Recurse into whatever element now sits in this slot, moved in or original.
				formalizeDecodeXML(childElement, elementIDMap);
				// Earlier siblings moved away during the recursion shift the live list, so i steps
				// back to childElement.
				while(i > 0 && nodeList.item(i) != childElement) i--;
			}
		}
	}
	/**
	 * True when ancestor is now itself or one of its parents, found by climbing getParentNode
	 * until null.
	 */
	private boolean isAncestorNode(Node now, Element ancestor) {
		if(now == null) {
			return false;
		} else if(now.isSameNode(ancestor)) {
			return true;
		}
		//再帰
		return isAncestorNode(now.getParentNode(), ancestor);
	}
	/**
	 * Appends an <object idref=...> at the end of <java> for each root ID that is not already a
	 * direct object child, so the decoder also yields those objects at top level; check[i] records
	 * whether rootID.get(i) was found.
	 */
	private void addRootObject(Document document, List<String> rootID) {
		boolean[] check = new boolean[rootID.size()];
		Element root = document.getDocumentElement();
		checkTopObjectID(root, rootID, check);
		for (int i = 0; i < rootID.size(); i++) {
			if(! check[i]) {
				Element newElement = document.createElement("object");
				newElement.setAttribute("idref", rootID.get(i));
				root.appendChild(newElement);
			}
		}
	}
	private void checkTopObjectID(Element root, List<String> rootID, boolean[] check) {
		NodeList list = root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if(list.item(i).getNodeType()!=Node.ELEMENT_NODE) continue;
			Element child = (Element)list.item(i);
			if(child.getNodeName().equals("object")) {
				// binarySearch needs rootID in natural order, which setID ensures by sorting
				// before it returns.
				int index = Collections.binarySearch(rootID, child.getAttribute("id"));
				if (index >= 0) {
					check[index] = true;
				}
			}
		}
	}
	/**
	 * Collects every element with an id attribute in document order; if an id occurs twice, the
	 * later element wins.
	 */
	private void reflexSearchID(Node node, Map<String, Element> elementIDMap) {
		if(node.getNodeType() != Node.ELEMENT_NODE) return;
		Element element = (Element)node;
		if(element.hasAttribute("id")) {
			elementIDMap.put(element.getAttribute("id"), element);
		}
		if(! element.hasChildNodes()) {
			return;
		}
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			reflexSearchID(list.item(i), elementIDMap);
		}
	}
	/**
	 * The first pass unions the IDs of all strings, so an idref counts as resolvable if any string
	 * defines it. The second pass re-serializes each string through DOMSaver, cuts it into object
	 * fragments and appends those the pool does not mark as serialized.
	 */
	private List<String> setID(ObjectPool pool) {
		// XMLDecoder expects a <java> root; the version attribute comes from the running JVM.
		String head = XML_HEAD + "<java version=\"" + System.getProperty("java.version") +
		"\" class=\"" + XMLDecoder.class.getName() + "\">";
		StringBuilder sb = new StringBuilder(head);
		List<String> rootID = new LinkedList<String>();
		DOMSaver saver = new DOMSaver();
		Collection<String> ids = new HashSet<String>();
		for (int i = 0; i < xml.size(); i++) {
			Collection<String> tmpID = getIDs(xml.get(i));
			if (i == 0) {
				rootID.addAll(tmpID);
			}
			ids.addAll(tmpID);
		}
		for(String xml:this.xml) {
			List<String> divisionXMLs = divideXML(saver.domSaveString(getDocument(xml)));
			for(String divisionXML:divisionXMLs) {
				String id = getID(divisionXML);
				if(! pool.isSerializeID(id)) {
					boolean isFull = true;
					for(String idref:getIDREFs(divisionXML)) {
						// A fragment counts as complete only if each idref in it is defined in an
						// input string or already held by the pool; one unresolved idref is enough
						// to empty it.
						if(! ids.contains(idref) && ! pool.containsID(idref)) {
							isFull = false;
							break;
						}
					}
					if(! isFull) {
						// The object keeps its class and id but loses its contents and gets
						// state="ignore".
						divisionXML = changeEmptyObject(divisionXML);
					} else if(pool.isNotSerializeID(id)) {
						// Inserted before the first class=, e.g. <object class="X" id="a"> becomes
						// <object state="replace" class="X" id="a">.
						int index = divisionXML.indexOf("class=");
						String first = divisionXML.substring(0, index);
						String last = divisionXML.substring(index);
						divisionXML = first+"state=\"replace\" "+last;
					}
					// The pool stores the fragment as finally written, placeholder or marked form
					// included.
					pool.setIDtoXML(id, divisionXML);
					sb.append(divisionXML);
				}
			}
		}
		sb.append("</java>");
		result = sb.toString();
		// rootIDList keeps discovery order; only the returned list is sorted, for the binary
		// search in checkTopObjectID.
		rootIDList.addAll(rootID);
		Collections.sort(rootID);
		return rootID;
	}
	/**
	 * Parses one fragment with the reused handler and copies its idrefs into a fresh set, so
	 * clearing the handler on the next call leaves the returned collection unchanged.
	 */
	private Collection<String> getIDREFs(String xml) {
		if(idrefGetHandler == null) {
			idrefGetHandler = new IDREFGetHandler();
		} else {
			idrefGetHandler.clear();
		}
		Collection<String> idrefs = new HashSet<String>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = null;
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		try {
			parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), idrefGetHandler);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		idrefs.addAll(idrefGetHandler.idrefs);
		return idrefs;
	}
	/**
	 * Works like getIDREFs for id attributes, copying into a list in the order the handler's
	 * collection yields, which setID passes on to rootIDList.
	 */
	private Collection<String> getIDs(String xml) {
		if(idGetHandler == null) {
			idGetHandler = new IDGetHandler();
		} else {
			idGetHandler.clear();
		}
		Collection<String> ids = new LinkedList<String>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = null;
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		try {
			parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), idGetHandler);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ids.addAll(idGetHandler.ids);
		return ids;
	}
	/**
	 * The text is first trimmed to the span from the first "<object" to the end of the last object.
	 * Each piece ends at the first "</object>" after its start, or at the end of its own tag when
	 * that tag is self-closing. Text between two objects becomes the head of the next piece.
	 * Returns null for null input or when no "<object" is found.
	 */
	private static List<String> divideXML(String xml){
		if(xml == null) return null;
		List<String> results = new LinkedList<String>();
		int startIndex;
		int endIndex;
		if (xml.indexOf(START_DIVISION_TAG) >= 0) {
			// The end is the later of the last closing tag and the end of the last start tag, so a
			// trailing self-closing object is kept.
			xml = xml.substring(xml.indexOf(START_DIVISION_TAG), Math.max(xml.lastIndexOf(END_DIVISION_TAG) + END_DIVISION_TAG.length(), xml.indexOf(">", xml.lastIndexOf(START_DIVISION_TAG)) + 1));
		}
		// Example: for <object id="a"/><object id="b"><int>1</int></object>, the first pass sees a
		// self-closing tag and yields <object id="a"/>; the next pass starts right after it and
		// ends at the first </object>, yielding the second object whole.
		for (startIndex = 0; xml.indexOf(START_DIVISION_TAG, startIndex) >= 0; startIndex = endIndex + END_DIVISION_TAG.length()) {
			endIndex = xml.indexOf(END_DIVISION_TAG, startIndex);
			int tagEnd = xml.indexOf(">", xml.indexOf(START_DIVISION_TAG, startIndex)) + 1;
			if(xml.charAt(tagEnd - 2) == '/') {
				// endIndex + END_DIVISION_TAG.length() is then the end of the self-closing tag.
				endIndex = tagEnd - END_DIVISION_TAG.length();
			}
			// With no closing tag left, the rest of the text becomes the last piece.
			if(endIndex < 0) {
				results.add(xml.substring(startIndex));
				break;
			}
			results.add(xml.substring(startIndex, endIndex + END_DIVISION_TAG.length()));
		}
		if(results.size() == 0) {
			return null;
		}
		return results;
	}
	/**
	 * xmlからIDを見つけ出す。
	 * IDはないと仮定しない。
	 * 単純にIDを見つけ出すだけ。
	 * @param xml
	 * @return
	 */
	private static String getID(String xml) {
		// A fragment carries no declaration, so the shared header is prepended before parsing.
		xml = XML_HEAD + xml;
		Document doc = getDocument(xml);
		return getIDReflex(doc.getDocumentElement(), "id");
	}
	/**
	 * Returns the first class attribute met in a preorder walk, checking the root element first;
	 * unlike getID, no header is prepended.
	 */
	private static String getClassName(String xml) {
		Document doc = getDocument(xml);
		return getIDReflex(doc.getDocumentElement(), "class");
	}
	/**
	 * Preorder search: the element's own attribute wins, then each child in order, and the first
	 * non-null result is returned; non-element nodes and childless elements without the attribute
	 * give null.
	 */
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
	/**
	 * Throws IllegalArgumentException when the XML cannot be parsed.
	 */
	private static Document getDocument(String xml) {
		// The string is encoded as UTF-8 to match XML_HEAD; an IOException during parsing is
		// printed and null is returned.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(xml.getBytes("UTF-8"));
			out.close();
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
	/**
	 * Builds a childless placeholder from the fragment's class and id, parsing the fragment once
	 * for each value.
	 */
	private static String changeEmptyObject(String xml) {
		String className = getClassName(xml);
		String id = getID(xml);
		return "<object class=\"" + className + "\" id=\"" + id + "\" state=\"ignore\" ></object>";
	}
	public List<String> getXml() {
		return xml;
	}
	public void setXml(List<String> xml) {
		this.xml = xml;
	}
	/**
	 * rootIDList is created by the first getXML call, so these two read it only after that.
	 */
	public int getRootCount() {
		return rootIDList.size();
	}
	public List<String> getRootIDList() {
		return rootIDList;
	}
	/**
	 * Looks only at the input list, not at the built result.
	 */
	public boolean isEmptyResult() {
		if(xml == null || xml.size() == 0)
		return true;
		return false;
	}
}
