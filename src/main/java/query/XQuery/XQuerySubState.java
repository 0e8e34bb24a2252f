/*
 * Each instance owns fresh, empty for and let parts, so items added through the getters stay with
 * this sub-state.
 */
package query.XQuery;

/**
 * for節とlet節の組です。
 *
 */
public class XQuerySubState {

	private ForPart forPart = new ForPart();

	private LetPart letPart = new LetPart();

	public ForPart getForPart() {
		return forPart;
	}

	public LetPart getLetPart() {
		return letPart;
	}

}
