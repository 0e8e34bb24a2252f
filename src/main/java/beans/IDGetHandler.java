/*
 * The ids list is package-visible so code in beans can read it after a parse; clear resets it
 * between parses, since otherwise one instance keeps appending across documents.
 */
package beans;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XMLのid属性の値を文書順に集めるSAXハンドラ。
 */
public class IDGetHandler extends DefaultHandler {
	List<String> ids = new LinkedList<String>();
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String id = attributes.getValue("id");
		if(id != null) {
			ids.add(id);
		}
	}
	public void clear() {
		ids.clear();
	}
}
