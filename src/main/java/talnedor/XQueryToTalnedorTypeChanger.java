/*
 * Rewrites, in place, the right-hand path of every item in each sub-state's for and let parts:
 * paths starting with "object" get the "/ND/" prefix, and "/ND/" is inserted before any later
 * "object" that does not follow '/'.
 */
package talnedor;

import query.XQuery.AbstractItem;
import query.XQuery.AbstractPart;
import query.XQuery.XQueryState;
import query.XQuery.XQuerySubState;

/**
 * XQueryで、X-prioriのスキーマに合わせた場合、''/ND''がパス内部に
 * 無い時があります。このクラスでは、その部分を補完するクラスです。
 *
 */
public class XQueryToTalnedorTypeChanger {

	/**
	 * XQueryStateのリストに対し、X-prioriのスキーマに合わせた変換を行います。
	 * @param xqueryState 変換対照のXQueryState
	 */
	public static void changeXQueryToTalnedorType(XQueryState xqueryState) {
		for(XQuerySubState state : xqueryState.getXquerySubStates()) {
			changeXQueryToTalnedorType(state.getForPart());
			changeXQueryToTalnedorType(state.getLetPart());
		}
	}

	/**
	 * AbstractPartリストに対し、X-prioriのスキーマに合わせた変換を行います。
	 * @param part 変換対照のAbstractPart
	 */
	private static void changeXQueryToTalnedorType(AbstractPart part) {
		if(part.getList() == null) {
			return;
		}

		for(AbstractItem item : part.getList()) {
			// スキーマに合わせた変換を行う
			String xpath = item.getRight();
			if(xpath.startsWith("object")) {
				xpath = "/ND/" + xpath;
			}
			// For example, "object/name" becomes "/ND/object/name" and splits into "/ND/" and
			// "/name", so nothing more is inserted, while "a[object]" becomes "a[/ND/object]";
			// split[0] is never empty when the loop runs, so charAt stays in range.
			String[] split = xpath.split("object", -1);
			StringBuilder sb = new StringBuilder(split[0]);
			for(int i = 1; i < split.length; i++) {
				if(sb.charAt(sb.length() - 1) != '/') {
					sb.append("/ND/");
				}
				sb.append("object" + split[i]);
			}
			item.setRight(sb.toString());
		}
	}

}
