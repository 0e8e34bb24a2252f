/*
 * Serializes a Document through the DOM load-and-save API into an in-memory byte buffer;
 * domSaveString calls domSave and decodes the same bytes with the same encoding.
 */
package beans;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * DOMをUTF-8のXMLとして書き出すクラス。
 * 空要素は短く（<object idref="x"/>）書き出す。
 */
public class DOMSaver {
	private static String encoding = "UTF-8";
	/**
	 * DOMをUTF-8のXMLとして書き出す。
	 * @param document
	 * @return XMLを保持するByteArrayOutputStream
	 * @throws IOException
	 */
	public OutputStream domSave(Document document) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The cast needs an implementation that supports load-and-save; any other implementation
		// fails here with ClassCastException.
		DOMImplementationLS ls = (DOMImplementationLS)document.getImplementation();
		LSSerializer serializer = ls.createLSSerializer();
		LSOutput output = ls.createLSOutput();
		output.setEncoding(encoding);
		output.setByteStream(out);
		serializer.write(document, output);
		return out;
	}
	/**
	 * DOMをXMLの文字列として書き出す。
	 * @param document
	 * @return
	 */
	public String domSaveString(Document document) {
		String xml = null;
		try {
			// The cast holds because domSave returns a ByteArrayOutputStream.
			xml = ((ByteArrayOutputStream)domSave(document)).toString(encoding);
		} catch (IOException e) {
			// On an IOException the trace is printed and the method returns null, so callers must
			// handle a null string.
			e.printStackTrace();
		}
		return xml;
	}
}
