/*
 * Rendered text begins with the keyword for.
 */
package query.XQuery;

/**
 * for節です。
 *
 */
public class ForPart extends AbstractPart {

	public ForPart() {
		super("for");
	}

}
