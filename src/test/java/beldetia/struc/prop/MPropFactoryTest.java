/*
 * Tests creation of typed property objects from a type name plus a string form. roundTrip writes a
 * property with convertToString and rebuilds it through createScalar by its own type name, so each
 * kind must read back what it writes. Further tests cover array and XML Schema type names, refusal
 * of unknown kinds and bad values, and Java serialization of a large hydrogen-coordinate map.
 */
package beldetia.struc.prop;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolFormatException;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MPropFactoryTest {

	/** Writes the property and reads it back by its type name. */
	private static MProp roundTrip(MProp p) throws Exception {
		// Any loss in the string form, such as a dropped quote or exponent digit, shows up as a
		// changed value after this call.
		return MPropFactory.createScalar(p.getPropType(), p.convertToString(null, 0));
	}

	@Test
	void scalarKindsRoundTripByTypeName() throws Exception {
		// A quote inside the string must survive the round trip, and the negative exponent must
		// survive in the double.
		assertEquals("a\"b", ((MStringProp) roundTrip(new MStringProp("a\"b"))).stringValue());
		assertTrue(((MBooleanProp) roundTrip(new MBooleanProp(true))).booleanValue());
		assertEquals(-12, ((MIntegerProp) roundTrip(new MIntegerProp(-12))).intValue());
		assertEquals(-1.25e-7, ((MDoubleProp) roundTrip(new MDoubleProp(-1.25e-7))).doubleValue(), 0);

		Map<Integer, DPoint3[]> m = new HashMap<Integer, DPoint3[]>();
		// Atom 4 has two points and atom 0 an empty array; atom 1 is absent and must read back as
		// null, not as an empty array.
		m.put(Integer.valueOf(4), new DPoint3[] {new DPoint3(1, 2, 3), new DPoint3(-1, 0.5, 0)});
		m.put(Integer.valueOf(0), new DPoint3[0]);
		MHCoords3DProp h = (MHCoords3DProp) roundTrip(MPropFactory.getMProp(m));
		assertEquals(0.5, h.getHCoords(4)[1].y, 0);
		assertEquals(0, h.getHCoords(0).length);
		assertNull(h.getHCoords(1));

		// a type name without a dot is a class of beldetia.marvin.modules.mprop
		float[][] lat = {{0.5f, 0, 0}, {0, 0.5f, 0}, {0, 0, 0.5f}};
		float[][][] data = {{{1, 2}, {3, 4}, {5, 6}}};
		VolumetricData v = (VolumetricData) roundTrip(new VolumetricData(lat,
			new float[] {0.5f, 0.5f, 0.5f}, new float[] {-1, 0, 2}, data));
		// The lattice is diagonal with step 0.5 and the origin is (-1, 0, 2). Grid point (1, 2, 0)
		// therefore sits at (-1 + 0.5, 0 + 2 × 0.5, 2) = (-0.5, 1, 2) and holds data[0][2][1] = 6.
		assertEquals(6f, v.getValue(1, 2, 0), 0);
		assertArrayEquals(new float[] {-0.5f, 1f, 2f}, v.getPosition(1, 2, 0), 0);
	}

	@Test
	void arraysAndSchemaTypes() throws Exception {
		double[] d = {1.5, -2, 3e10};
		// 3e10 checks that a large exponent survives the array string form.
		MProp dp = MPropFactory.createArray("double", MPropFactory.getMProp(d).convertToString(null, 0), -1, -1);
		assertArrayEquals(d, ((MDoubleArrayProp) dp).getDoubleArray(), 0);
		int[] i = {3, 0, -7};
		// The schema name int selects the integer array kind.
		MProp ip = MPropFactory.createArrayXSD("int", MPropFactory.getMProp(i).convertToString(null, 0), -1, -1);
		assertArrayEquals(i, ((MIntegerArrayProp) ip).getIntArray());
		// The schema type decimal maps to the double kind.
		assertTrue(MPropFactory.createScalarXSD("decimal", "1.5") instanceof MDoubleProp);
		// an unknown schema type is kept as a string
		assertTrue(MPropFactory.createScalarXSD("date", "2020-01-01") instanceof MStringProp);
	}

	@Test
	void unknownOrBadValuesAreRefused() {
		// An unknown kind name is a format error rather than a null result.
		assertThrows(MolFormatException.class, () -> MPropFactory.createScalar("NoSuchKind", "1"));
		// a class that is not a property kind
		assertThrows(MolFormatException.class, () -> MPropFactory.createScalar("java.lang.String", "1"));
		// A known kind with an unparsable value is also a format error; for object the test only
		// requires some runtime exception.
		assertThrows(MolFormatException.class, () -> MPropFactory.createScalar("integer", "x"));
		assertThrows(RuntimeException.class, () -> MPropFactory.createScalar("object", "x"));
	}

	@Test
	void unknownArraySchemaTypeOrShortArrayIsAFormatError() {
		// Unlike the scalar case, an unknown schema type for an array is refused. A fixed count of
		// 3 with only two values is refused as well.
		assertThrows(MolFormatException.class, () -> MPropFactory.createArrayXSD("date", "1 2", -1, -1));
		assertThrows(MolFormatException.class, () -> new MIntegerArrayProp("1 2", 3, -1));
	}

	@Test
	void manyHydrogenCoordinatesSurviveJavaSerialization() throws Exception {
		// 3000 entries make the serialized form large; the stamp 7 and the last entry must come
		// back unchanged.
		Map<Integer, DPoint3[]> m = new HashMap<Integer, DPoint3[]>();
		for (int i = 0; i < 3000; i++) {
			m.put(Integer.valueOf(i), new DPoint3[] {new DPoint3(i + 0.125, -1.5, 2.25)});
		}
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
		// Serializes into memory and reads back through a fresh stream, so no file is involved.
		out.writeObject(new MHCoords3DProp(m, 7L));
		out.close();
		MHCoords3DProp h = (MHCoords3DProp) new java.io.ObjectInputStream(
			new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(7L, h.getStamp());
		assertEquals(2999.125, h.getHCoords(2999)[0].x, 0);
	}
}
