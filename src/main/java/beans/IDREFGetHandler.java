/*
 * The idrefs list is package-visible so code in beans can read it after a parse; clear resets it
 * between parses, since otherwise one instance keeps appending across documents.
 */
package beans;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XMLのidref属性の値を文書順に集めるSAXハンドラ。
 */
public class IDREFGetHandler extends DefaultHandler {
	List<String> idrefs = new LinkedList<String>();
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String idref = attributes.getValue("idref");
		if(idref != null) {
			idrefs.add(idref);
		}
	}
	public void clear() {
		idrefs.clear();
	}
}
