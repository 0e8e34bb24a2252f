/*
 * Checks that XMLBeans turns query answers back into XMLDecoder input. The tests cover restoring
 * shared object identity, decoding a root that another root refers to, and keeping property-less
 * objects apart. They also cover how one ObjectPool changes later output: objects whose references
 * are missing are marked, then replaced, and known objects are finally left out.
 */
package beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.beans.XMLDecoder;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import example.Example;
import example.Person;

public class XMLBeansTest {
	/**
	 * C refers to d by idref and D has only a name, so C alone leaves a reference that cannot be
	 * resolved.
	 */
	private static final String C = "<object class=\"example.Person\" id=\"c\"><void property=\"friend\"><object idref=\"d\"/></void></object>";
	private static final String D = "<object class=\"example.Person\" id=\"d\"><void property=\"name\"><string>D</string></void></object>";

	/**
	 * Reads the whole stream and decodes it as UTF-8.
	 */
	private static String getXML(ObjectPool pool, String... results) throws Exception {
		return new String(new XMLBeans(Arrays.asList(results)).getXML(pool).readAllBytes(), "UTF-8");
	}

	@Test
	public void queryResultsDecodeToTheSameGraph() {
		List<String> fragments = Example.cutAnnAndBob();
		// The fragments are reversed inside one results element, so decoding yields Bob first.
		XMLBeans beans = new XMLBeans(Arrays.asList("<results>" + fragments.get(1) + fragments.get(0) + "</results>"));
		XMLDecoder decoder = new XMLDecoder(beans.getXML(new ObjectPool()));
		assertEquals(2, beans.getRootCount());
		Person bob = (Person)decoder.readObject();
		Person ann = (Person)decoder.readObject();
		decoder.close();
		assertEquals("Bob", bob.getName());
		assertEquals("Ann", ann.getName());
		// Identity checks prove the idrefs resolve to the very objects decoded, not to copies.
		assertSame(ann, bob.getFriend());
		assertSame(bob, ann.getFriend());
	}

	@Test
	public void rootObjectAfterOneMovedIntoItsSuccessorIsResolved() {
		String b = "<object class=\"example.Person\" id=\"b\"><void property=\"friend\"><object idref=\"a\"/></void></object>";
		// Root b refers to the property-less a. Only C refers to d, so a second decoded object
		// whose friend is named D must be c.
		XMLBeans beans = new XMLBeans(Arrays.asList("<results><object class=\"example.Person\" id=\"a\"/>" + b + C + D + "</results>"));
		XMLDecoder decoder = new XMLDecoder(beans.getXML(new ObjectPool()));
		decoder.readObject();
		assertEquals("D", ((Person)decoder.readObject()).getFriend().getName());
		decoder.close();
	}

	@Test
	public void objectsWithoutPropertiesAreDividedApart() throws Exception {
		String e = "<object class=\"example.Person\" id=\"e\"/>";
		String f = "<object class=\"example.Person\" id=\"f\"/>";
		assertTrue(getXML(new ObjectPool(), "<results>" + e + "</results>").contains(e));
		// e and f are self-closing with C between them; each must come out unchanged rather than
		// absorbing the next element.
		String xml = getXML(new ObjectPool(), "<results>" + e + C + f + "</results>");
		assertTrue(xml.contains(e));
		assertTrue(xml.contains(f));
	}

	@Test
	public void poolMarksIgnoredObjectsReplacesThemAndLeavesOutKnownOnes() throws Exception {
		ObjectPool pool = new ObjectPool();
		// With d absent, the output marks an object as ignored and drops c's friend property.
		String ignored = getXML(pool, "<results>" + C + "</results>");
		assertTrue(ignored.contains("state=\"ignore\""));
		assertFalse(ignored.contains("property=\"friend\""));
		String replaced = getXML(pool, "<results>" + C + D + "</results>");
		// Once D arrives in the same pool, c is sent again as a replacement and no placeholder
		// remains.
		assertTrue(replaced.contains("id=\"c\" state=\"replace\""));
		assertFalse(replaced.contains("state=\"ignore\""));
		// A third identical call emits no Person class at all, because the pool already knows both
		// objects.
		assertFalse(getXML(pool, "<results>" + C + D + "</results>").contains("class=\"example.Person\""));
	}
}
