/*
 * Checks that the cut gives one fragment per encoded object with fresh ids and matching idrefs,
 * and that a property-less object ends at its own tag. Also checks that equals compares parsed XML
 * rather than text and that getID finds an id on a nested element.
 */
package beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import example.Example;

public class XMLUtilityTest {
	@Test
	public void cutGivesOneFragmentPerObjectWithNewIDs() {
		List<String> fragments = Example.cutAnnAndBob();
		assertEquals(2, fragments.size());
		String annID = XMLUtility.getID(fragments.get(0));
		String bobID = XMLUtility.getID(fragments.get(1));
		// XMLEncoder's own ids start with the class name, so this shows they were replaced.
		assertFalse(annID.startsWith("Person"));
		assertFalse(annID.equals(bobID));
		// Each fragment must refer to the other by the other's new id.
		assertTrue(fragments.get(0).contains("idref=\"" + bobID + "\""));
		assertTrue(fragments.get(1).contains("idref=\"" + annID + "\""));
	}

	@Test
	public void cutEndsAnObjectWithoutPropertiesAtItsOwnTag() {
		// The first object is self-closing with an id, and the second has a child but no id.
		List<String> fragments = XMLUtility.formalizeCut("<java><object class=\"C\" id=\"a\"/><object class=\"C\"><string>x</string></object></java>", new ObjectPool());
		assertEquals(2, fragments.size());
		assertTrue(fragments.get(0).endsWith("/>"));
	}

	@Test
	public void equalsComparesParsedXMLAndGetIDFindsNestedID() {
		// Quote style, extra spaces, and empty versus self-closing form must not change equality.
		assertTrue(XMLUtility.equals("<object id=\"a\"></object>", "<object  id='a'/>"));
		assertFalse(XMLUtility.equals("<object id=\"a\"/>", "<object id=\"b\"/>"));
		// The root has no id, so the id has to come from the nested object.
		assertEquals("b", XMLUtility.getID("<java><void><object id=\"b\"/></void></java>"));
	}
}
