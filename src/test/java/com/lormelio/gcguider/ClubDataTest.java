/*
 * Checks that ClubXMLHandler, used as a SAX content handler, turns club_data XML into a data
 * version, a data name and a list of Club objects, and that ClubType maps type names to indexes.
 * The first test runs a real SAX parser over a whole document. The second calls the handler's
 * callbacks by hand, splitting text the way a parser may.
 */
package com.lormelio.gcguider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ClubDataTest {

	/**
	 * The first club sets every field and pads data_version and name with spaces to check
	 * trimming. Its rpw keys follow p<row>_<max|mid|min>, and rows 2 and 5 leave some keys out.
	 * The second club spells its type in lowercase.
	 */
	private static final String DOCUMENT = "<club_data><data_version> 3 </data_version><data_name>Test set</data_name>"
			+ "<club><inner_id>2</inner_id><name> Pro Wedge </name><type>Wedge</type><grade>4</grade>"
			+ "<level>3</level><max_level>5</max_level><power>60</power><accuracy>70</accuracy>"
			+ "<top_spin>11</top_spin><back_spin>12</back_spin><curl>13</curl><guide>2.5</guide>"
			+ "<p0_max>0.1</p0_max><p0_mid>0.2</p0_mid><p0_min>0.3</p0_min>"
			+ "<p2_min>2.3</p2_min><p5_max>5.1</p5_max><p5_min>5.3</p5_min></club>"
			+ "<club><name>Other</name><type>wedge</type></club></club_data>";

	@Test
	public void handlerReadsEveryFieldAndTheRpwTable() throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		ClubXMLHandler handler = new ClubXMLHandler();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(DOCUMENT)));

		assertEquals("3", handler.getDataVersion());
		assertEquals("Test set", handler.getDataName());
		assertEquals(2, handler.getClubList().size());
		Club club = handler.getClubList().get(0);
		assertEquals(2, club.inner_id);
		assertEquals("Pro Wedge", club.name);
		assertEquals(4, club.type);
		assertEquals(4, club.grade);
		assertEquals(3, club.level);
		assertEquals(5, club.max_level);
		assertEquals(60, club.power);
		assertEquals(70, club.accuracy);
		assertEquals(11, club.top_spin);
		assertEquals(12, club.back_spin);
		assertEquals(13, club.curl);
		assertEquals(2.5, club.guide, 0);
		assertArrayEquals(new double[] { 0.1, 0.2, 0.3 }, club.rpw[0], 0);
		// Keys missing from a row stay 0: row 2 gives only min, so it reads {0, 0, 2.3}.
		assertArrayEquals(new double[] { 0, 0, 2.3 }, club.rpw[2], 0);
		assertArrayEquals(new double[] { 5.1, 0, 5.3 }, club.rpw[5], 0);
		// Each club has a table of its own.
		assertArrayEquals(new double[] { 0, 0, 0 }, handler.getClubList().get(1).rpw[0], 0);
		// Type lookup is case-sensitive, so "wedge" yields -1 rather than Wedge's 4.
		assertEquals(-1, handler.getClubList().get(1).type);
	}

	@Test
	public void handlerJoinsTextSplitAcrossCharacterCalls() throws Exception {
		ClubXMLHandler handler = new ClubXMLHandler();
		handler.startElement("", "", "club_data", null);
		handler.startElement("", "", "club", null);
		handler.startElement("", "", "p1_mid", null);
		// "1." and then the two chars "75", taken from offset 1 of "x75", must join into "1.75".
		// The handler therefore has to honor offset and length and append to the text rather than
		// replace it.
		handler.characters("1.".toCharArray(), 0, 2);
		handler.characters("x75".toCharArray(), 1, 2);
		handler.endElement("", "", "p1_mid");
		// Whitespace between elements must not carry into the next field, or the name check below
		// would see a leading newline.
		handler.characters("\n  ".toCharArray(), 0, 3);
		handler.startElement("", "", "name", null);
		handler.characters("Sand".toCharArray(), 0, 4);
		handler.characters(" Wedge".toCharArray(), 0, 6);
		handler.endElement("", "", "name");
		handler.endElement("", "", "club");

		Club club = handler.getClubList().get(0);
		assertEquals(1.75, club.rpw[1][1], 0);
		assertEquals("Sand Wedge", club.name);
	}

	@Test
	public void findTypeByNameMatchesExactCaseOnly() {
		// Each name's array position is its expected index, from Driver at 0 to SandWedge at 6.
		String[] names = { "Driver", "Wood", "LongIron", "ShortIron", "Wedge", "RoughIron", "SandWedge" };
		for (int i = 0; i < names.length; i++)
			assertEquals(i, ClubType.findTypeByName(names[i]));
		assertEquals(-1, ClubType.findTypeByName("driver"));
		assertEquals(-1, ClubType.findTypeByName("Putter"));
	}
}
