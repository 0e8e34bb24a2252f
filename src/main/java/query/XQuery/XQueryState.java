/*
 * Joins the sub-states in list order into one query string. For each sub-state it writes the for
 * part and then the let part, each non-empty part followed by a space, and ends with return and
 * the expression.
 */
package query.XQuery;

import java.util.LinkedList;
import java.util.List;

/**
 * XQueryのFLWOR式です。toString()がデータベースに送るクエリです。
 *
 */
public class XQueryState {

	private List<XQuerySubState> xquerySubStates = new LinkedList<XQuerySubState>();

	private String returnExpression;

	/**
	 * @param returnExpression return節の式
	 */
	public XQueryState(String returnExpression) {
		this.returnExpression = returnExpression;
	}

	public List<XQuerySubState> getXquerySubStates() {
		return xquerySubStates;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for(XQuerySubState state : xquerySubStates) {
			// Within a sub-state the for part always comes before the let part, whatever order the
			// items were added in.
			for(AbstractPart part : new AbstractPart[] {state.getForPart(), state.getLetPart()}) {
				// One for item $o in object and the return expression $o give for $o in object
				// return $o; with no sub-states only return and the expression remain.
				if(part.getList() != null) {
					sb.append(part).append(" ");
				}
			}
		}
		return sb.append("return ").append(returnExpression).toString();
	}

}
