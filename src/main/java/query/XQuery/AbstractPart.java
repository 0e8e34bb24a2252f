/*
 * Renders as the keyword, a space, then the items joined by commas; an empty part renders as "",
 * and XQueryState skips a part while its list is null.
 */
package query.XQuery;

import java.util.LinkedList;
import java.util.List;

/**
 * XQueryの節です。項目が無い間、リストはnullです。
 *
 */
public abstract class AbstractPart {

	private String keyword;

	private List<AbstractItem> list = null;

	protected AbstractPart(String keyword) {
		this.keyword = keyword;
	}

	public List<AbstractItem> getList() {
		return list;
	}

	public void add(AbstractItem item) {
		if(list == null) {
			list = new LinkedList<AbstractItem>();
		}
		list.add(item);
	}

	public String toString() {
		if(list == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(keyword);
		for(int i = 0; i < list.size(); i++) {
			// Two for items render as for $a in x, $b in y.
			sb.append(i == 0 ? " " : ", ").append(list.get(i));
		}
		return sb.toString();
	}

}
