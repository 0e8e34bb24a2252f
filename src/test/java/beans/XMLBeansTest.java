package beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.beans.XMLDecoder;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import example.Person;

public class XMLBeansTest {
	private static String getXML(ObjectPool pool, String... results) throws Exception {
		return new String(new XMLBeans(Arrays.asList(results)).getXML(pool).readAllBytes(), "UTF-8");
	}

	@Test
	public void queryResultsDecodeToTheSameGraph() {
		List<String> fragments = XMLUtilityTest.cutAnnAndBob();
		XMLBeans beans = new XMLBeans(Arrays.asList("<results>" + fragments.get(1) + fragments.get(0) + "</results>"));
		XMLDecoder decoder = new XMLDecoder(beans.getXML(new ObjectPool()));
		assertEquals(2, beans.getRootCount());
		Person bob = (Person)decoder.readObject();
		Person ann = (Person)decoder.readObject();
		decoder.close();
		assertEquals("Bob", bob.getName());
		assertEquals("Ann", ann.getName());
		assertSame(ann, bob.getFriend());
		assertSame(bob, ann.getFriend());
	}

	@Test
	public void poolMarksIgnoredObjectsReplacesThemAndLeavesOutKnownOnes() throws Exception {
		ObjectPool pool = new ObjectPool();
		String c = "<object class=\"example.Person\" id=\"c\"><void property=\"friend\"><object idref=\"d\"/></void></object>";
		String d = "<object class=\"example.Person\" id=\"d\"><void property=\"name\"><string>D</string></void></object>";
		String ignored = getXML(pool, "<results>" + c + "</results>");
		assertTrue(ignored.contains("state=\"ignore\""));
		assertFalse(ignored.contains("property=\"friend\""));
		String replaced = getXML(pool, "<results>" + c + d + "</results>");
		assertTrue(replaced.contains("id=\"c\" state=\"replace\""));
		assertFalse(replaced.contains("state=\"ignore\""));
		assertFalse(getXML(pool, "<results>" + c + d + "</results>").contains("class=\"example.Person\""));
	}
}
