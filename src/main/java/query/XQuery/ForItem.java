/*
 * ForItem("o", "object") renders as $o in object.
 */
package query.XQuery;

/**
 * for節の項目（$v in path）です。
 *
 */
public class ForItem extends AbstractItem {

	public ForItem(String variable, String right) {
		super(variable, right);
	}

	public String toString() {
		return "$" + variable + " in " + right;
	}

}
