package beldetia.struc.prop;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolFormatException;
import beldetia.marvin.modules.mprop.VolumetricData;

import java.awt.Font;

import org.junit.jupiter.api.Test;

/**
 * Rules of the string forms of the property kinds (the round trips by type
 * name are in MPropFactoryTest).
 */
class MPropStringFormTest {

	@Test
	void spellingsOfScalars() throws Exception {
		// Reading ignores surrounding spaces and letter case.
		assertFalse(new MBooleanProp(" FALSE ").booleanValue());
		// infinities are written in XML Schema form and read in both forms
		assertEquals("INF", new MDoubleProp(Double.POSITIVE_INFINITY).convertToString(null, 0));
		assertEquals(Double.NEGATIVE_INFINITY, new MDoubleProp("-INF").doubleValue(), 0);
		assertEquals(Double.NEGATIVE_INFINITY, new MDoubleProp("-Infinity").doubleValue(), 0);
	}

	@Test
	void arraysWithDelimiterAndCount() throws Exception {
		// a fixed count with a delimiter character reads only that many numbers
		MDoubleArrayProp d = new MDoubleArrayProp("1;2;3", 2, ';');
		assertArrayEquals(new double[] {1, 2}, d.getDoubleArray(), 0);
		// The size is the count read, 2, not the 3 numbers in the text; writing separates with
		// spaces in Java double form.
		assertEquals(2, d.getPropArraySize());
		assertEquals("1.0 2.0", d.convertToString(null, 0));
	}

	@Test
	void fontIsWrittenAsSpec() throws Exception {
		// read back as a string property, the spec is what MFont(String) and Font.decode parse
		Font f = new Font("Serif", Font.BOLD | Font.ITALIC, 14);
		MFontProp fp = new MFontProp(f);
		// The style is written as BOLDITALIC and the size as 14, in the name-style-size form.
		assertEquals("Serif-BOLDITALIC-14", fp.convertToString(null, 0));
		assertEquals(f, Font.decode(fp.convertToString(null, 0)));
		// The type name is string, so reading makes an MStringProp.
		assertEquals("string", fp.getPropType());
	}

	@Test
	void collectionsWriteTheirElements() throws Exception {
		MListProp list = new MListProp();
		list.add(new MIntegerProp(1));
		list.add(null);
		MHashProp hash = new MHashProp();
		hash.put("Name", new MStringProp("x"));
		hash.put("list", list);
		// Entries print as [key=value], a list in brackets with each element bracketed, and null
		// as [].
		assertEquals("[Name=x], [list=[1], []]", hash.convertToString(null, 0));
		// a deep clone does not share the nested collection
		MHashProp c = (MHashProp) hash.cloneProp();
		assertNotSame(list, c.get("LIST"));
		assertEquals(hash.convertToString(null, 0), c.convertToString(null, 0));
		// A hash property reports the schema type ENTITY.
		assertEquals("ENTITY", hash.getPropXSDType());
	}

	@Test
	void badValuesAreRefused() {
		assertThrows(MolFormatException.class, () -> new MBooleanProp("yes"));
		// A comma as decimal separator is refused.
		assertThrows(MolFormatException.class, () -> new MDoubleProp("1,5"));
		assertThrows(MolFormatException.class, () -> new MDoubleArrayProp("1 2", 3, -1));
		// Malformed hydrogen coordinates and volumetric data are format errors.
		assertThrows(MolFormatException.class, () -> new MHCoords3DProp("5 2 2 0.5 0 0"));
		assertThrows(MolFormatException.class, () -> new VolumetricData("1 1 1 0 0 0"));
	}
}
