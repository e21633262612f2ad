package beldetia.struc.prop;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolFormatException;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Property values written by convertToString and read back by the string
 * constructors that MPropFactory.createScalar/createArray call for each type.
 */
class MPropStringFormTest {

	private static String str(MProp p) throws Exception {
		return p.convertToString(null, 0);
	}

	@Test
	void scalarsRoundTrip() throws Exception {
		assertTrue(new MBooleanProp(str(new MBooleanProp(true))).booleanValue());
		assertFalse(new MBooleanProp(" FALSE ").booleanValue());
		assertEquals(-1.25e-7, new MDoubleProp(str(new MDoubleProp(-1.25e-7))).doubleValue(), 0);
		assertEquals("INF", str(new MDoubleProp(Double.POSITIVE_INFINITY)));
		assertEquals(Double.NEGATIVE_INFINITY, new MDoubleProp("-INF").doubleValue(), 0);
		assertEquals(42, new MIntegerProp(str(new MIntegerProp(42))).intValue());
		assertEquals("a b", str(new MStringProp("a b")));
		assertEquals("double", new MDoubleProp(1).getPropXSDType());
		assertEquals(Boolean.TRUE, new MBooleanProp(true).getPropValue());
	}

	@Test
	void arraysRoundTrip() throws Exception {
		double[] d = {1.5, -2, 3e10};
		MDoubleArrayProp dp = new MDoubleArrayProp(str(new MDoubleArrayProp(d)), -1, -1);
		assertArrayEquals(d, dp.getDoubleArray(), 0);
		assertEquals(3, dp.getPropArraySize());
		// a fixed count with a delimiter character reads only that many numbers
		assertArrayEquals(new double[] {1, 2}, new MDoubleArrayProp("1;2;3", 2, ';').getDoubleArray(), 0);
		int[] i = {3, 0, -7};
		assertArrayEquals(i, new MIntegerArrayProp(str(new MIntegerArrayProp(i)), -1, -1).getIntArray());
	}

	@Test
	void structuredKindsRoundTrip() throws Exception {
		Map<Integer, DPoint3[]> m = new HashMap<Integer, DPoint3[]>();
		m.put(Integer.valueOf(4), new DPoint3[] {new DPoint3(1, 2, 3), new DPoint3(-1, 0.5, 0)});
		m.put(Integer.valueOf(0), new DPoint3[0]);
		MHCoords3DProp h = new MHCoords3DProp(str(new MHCoords3DProp(m, 17L)));
		assertEquals(17L, h.getStamp());
		assertEquals(0.5, h.getHCoords(4)[1].y, 0);
		assertEquals(0, h.getHCoords(0).length);
		assertNull(h.getHCoords(1));

		float[][] lat = {{0.5f, 0, 0}, {0, 0.5f, 0}, {0, 0, 0.5f}};
		float[][][] data = {{{1, 2}, {3, 4}, {5, 6}}};
		VolumetricData v = new VolumetricData(str(new VolumetricData(lat, new float[] {0.5f, 0.5f, 0.5f},
			new float[] {-1, 0, 2}, data)));
		assertEquals(2, v.getXSize());
		assertEquals(3, v.getYSize());
		assertEquals(1, v.getZSize());
		assertEquals(6f, v.getValue(1, 2, 0), 0);
		assertArrayEquals(new float[] {-0.5f, 1f, 2f}, v.getPosition(1, 2, 0), 0);

		// a font is written as a spec that java.awt.Font.decode reads back
		Font f = new Font("Serif", Font.BOLD | Font.ITALIC, 14);
		MFontProp fp = new MFontProp(f);
		assertEquals("Serif-BOLDITALIC-14", str(fp));
		assertEquals(f, Font.decode(str(fp)));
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
		assertEquals("[Name=x], [list=[1], []]", str(hash));
		// a deep clone does not share the nested collection
		MHashProp c = (MHashProp) hash.cloneProp();
		assertNotSame(list, c.get("LIST"));
		assertEquals(str(hash), str(c));
		assertEquals("ENTITY", hash.getPropXSDType());
	}

	@Test
	void badValuesAreRefused() {
		assertThrows(MolFormatException.class, () -> new MBooleanProp("yes"));
		assertThrows(MolFormatException.class, () -> new MDoubleProp("1,5"));
		assertThrows(MolFormatException.class, () -> new MDoubleArrayProp("1 2", 3, -1));
		assertThrows(MolFormatException.class, () -> new MHCoords3DProp("5 2 2 0.5 0 0"));
		assertThrows(MolFormatException.class, () -> new VolumetricData("1 1 1 0 0 0"));
	}
}
