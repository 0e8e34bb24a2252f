/*
 * LetItem("s", "$o/string") renders as $s := $o/string.
 */
package query.XQuery;

/**
 * let節の項目（$v := path）です。
 *
 */
public class LetItem extends AbstractItem {

	public LetItem(String variable, String right) {
		super(variable, right);
	}

	public String toString() {
		return "$" + variable + " := " + right;
	}

}
