/*
 * Rendered text begins with the keyword let.
 */
package query.XQuery;

/**
 * let節です。
 *
 */
public class LetPart extends AbstractPart {

	public LetPart() {
		super("let");
	}

}
