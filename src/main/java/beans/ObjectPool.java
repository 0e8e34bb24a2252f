/*
 * Maps ids to their XML and classifies each id from that XML. A stored fragment containing
 * state="ignore" is a placeholder, any other stored fragment is a full object, and an id that is
 * not stored counts as temporary. A temporary id gets a random UUID the first time it is
 * requested, and that UUID is remembered per pool.
 */
package beans;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * IDごとにオブジェクトのXMLを登録するプール。
 */
public class ObjectPool {
	private Map<String, String> idToXML = new HashMap<String, String>();
	private Map<String, String> temporaryIDToNewID = new HashMap<String, String>();
	/**
	 * Plain substring search: only this exact spelling, with double quotes and no spaces around =,
	 * marks a placeholder, so state='ignore' would count as a full object.
	 */
	private static String IGNORE_STATE = "state=\"ignore\"";
	public void setIDtoXML(String id, String xml) {
		idToXML.put(id, xml);
	}
	public boolean containsID(String id) {
		return idToXML.containsKey(id);
	}
	/**
	 * 完全なオブジェクトとして保持しているIDか。
	 */
	public boolean isSerializeID(String id) {
		return containsID(id) && idToXML.get(id).indexOf(IGNORE_STATE) < 0;
	}
	/**
	 * state="ignore"のオブジェクトとしてのみ保持しているIDか。
	 */
	public boolean isNotSerializeID(String id) {
		return containsID(id) && idToXML.get(id).indexOf(IGNORE_STATE) >= 0;
	}
	/**
	 * XMLEncoderが付けたIDのように、プールが保持していないIDか。
	 */
	public boolean isTemporaryID(String id) {
		// True for any id that was never stored, including one that was never seen before.
		return ! containsID(id);
	}
	/**
	 * 仮IDに対応する本ID。同じ仮IDには常に同じ本IDを返す。
	 */
	public String getTemporaryIDtoNewID(String id) {
		String newID = temporaryIDToNewID.get(id);
		if(newID == null) {
			newID = UUID.randomUUID().toString();
			temporaryIDToNewID.put(id, newID);
		}
		return newID;
	}
}
