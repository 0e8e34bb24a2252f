/*
 * Holds a variable name without its $ and the expression on its right; subclasses add the $ and
 * their separator in toString.
 */
package query.XQuery;

/**
 * XQueryの変数とパスの組です。
 *
 */
public abstract class AbstractItem {

	protected String variable;

	protected String right;

	protected AbstractItem(String variable, String right) {
		this.variable = variable;
		this.right = right;
	}

	public String getRight() {
		return right;
	}

	public void setRight(String right) {
		this.right = right;
	}

}
