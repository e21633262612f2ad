package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * {@code MHCoords3DProp} holds 3D coordinates of implicit hydrogens:
 * a map from atom index ({@code Integer}) to the hydrogen positions of that
 * atom ({@code DPoint3[]}), together with a stamp (a {@code long}) that tells
 * which state of the molecule the coordinates belong to.
 * <p>
 * String form (white space separated): the stamp, then for each atom in
 * increasing index order the atom index, the number of hydrogens n and 3n
 * coordinates (x y z of each hydrogen).
 */
public class MHCoords3DProp extends MProp {

	private static final long serialVersionUID = 6893604651219367004L;

	/** Atom index -> hydrogen coordinates, ordered by index. */
	private transient TreeMap<Integer, DPoint3[]> coords;

	private transient long stamp;

	/**
	 * Creates a new property from a map of {@code Integer} atom indexes to
	 * {@code DPoint3[]} hydrogen coordinates. The map and the points are copied.
	 *
	 * @param map the coordinates
	 * @param stamp the state of the molecule the coordinates belong to
	 */
	public MHCoords3DProp(Map map, long stamp) {
		// The TreeMap keeps keys ordered, so convertToString lists atoms by increasing index
		// whatever the order of the input map.
		this.coords = new TreeMap<Integer, DPoint3[]>();
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// Keys must be Integer and values DPoint3[], otherwise a ClassCastException is thrown.
			// A null array fails in copy.
			coords.put((Integer) e.getKey(), copy((DPoint3[]) e.getValue()));
		}
		this.stamp = stamp;
	}

	/**
	 * Parses the string form (see the class description).
	 * @throws MolFormatException if the string is not in that form
	 */
	public MHCoords3DProp(String str) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(str);
		coords = new TreeMap<Integer, DPoint3[]>();
		try {
			// The stamp is required: an empty string ends as the "Incomplete" MolFormatException.
			stamp = Long.parseLong(st.nextToken());
			while (st.hasMoreTokens()) {
				int atom = Integer.parseInt(st.nextToken());
				int n = Integer.parseInt(st.nextToken());
				// A count of zero is allowed and stores an empty array. For example "7 3 0" maps
				// atom 3 to no hydrogens.
				if (n < 0) {
					throw new MolFormatException("Negative hydrogen count in \"" + str + "\"");
				}
				DPoint3[] p = new DPoint3[n];
				for (int i = 0; i < n; ++i) {
					// A bad coordinate fails inside MDoubleProp.parse. The NumberFormatException
					// catch covers only the stamp, index and count.
					double x = MDoubleProp.parse(st.nextToken());
					double y = MDoubleProp.parse(st.nextToken());
					double z = MDoubleProp.parse(st.nextToken());
					p[i] = new DPoint3(x, y, z);
				}
				// A repeated atom index replaces the earlier entry.
				coords.put(Integer.valueOf(atom), p);
			}
		} catch (NumberFormatException ex) {
			throw new MolFormatException(ex);
		} catch (NoSuchElementException ex) {
			throw new MolFormatException("Incomplete hydrogen coordinates: \"" + str + "\"");
		}
	}

	private static DPoint3[] copy(DPoint3[] p) {
		DPoint3[] c = new DPoint3[p.length];
		for (int i = 0; i < p.length; ++i) {
			c[i] = new DPoint3(p[i]);
		}
		return c;
	}

	/**
	 * Returns the hydrogen coordinates of an atom, {@code null} if none are stored.
	 */
	public DPoint3[] getHCoords(int atomIndex) {
		return coords.get(Integer.valueOf(atomIndex));
	}

	/**
	 * Returns the stamp given at creation.
	 */
	public long getStamp() {
		return stamp;
	}

	public String convertToString(String fmt, int flags) {
		StringBuffer sb = new StringBuffer();
		sb.append(stamp);
		for (Map.Entry<Integer, DPoint3[]> e : coords.entrySet()) {
			DPoint3[] p = e.getValue();
			sb.append(' ').append(e.getKey()).append(' ').append(p.length);
			for (int i = 0; i < p.length; ++i) {
				sb.append(' ').append(MDoubleProp.format(p[i].x));
				sb.append(' ').append(MDoubleProp.format(p[i].y));
				sb.append(' ').append(MDoubleProp.format(p[i].z));
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the map of atom indexes to hydrogen coordinates.
	 */
	public Object getPropValue() {
		// This is the live map, not a copy.
		return coords;
	}

	/**
	 * Returns string constant {@code "MHCoords3D"}, the type the factory
	 * creates it by.
	 */
	public String getPropType() {
		return "MHCoords3D";
	}

	/**
	 * Returns XML Schema Datatype string constant {@code "ENTITY"}.
	 */
	public String getPropXSDType() {
		return "ENTITY";
	}

	public MProp cloneProp() {
		// The constructor copies both the map and the points, so this is a deep clone.
		return new MHCoords3DProp(coords, stamp);
	}

	// custom Java serializers
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		String s = stream.readUTF();
		if (s.length() == 0) {
			// empty string marks a string form too long for a UTF record
			s = (String) stream.readObject();
		}
		// Reusing the string parser makes the serialized form identical to the text form.
		MHCoords3DProp p = new MHCoords3DProp(s);
		coords = p.coords;
		stamp = p.stamp;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		String s = convertToString(null, 0);
		// writeUTF accepts at most 65535 bytes of modified UTF-8, and utfLength counts exactly
		// those bytes.
		if (utfLength(s) <= 0xFFFF) {
			stream.writeUTF(s);
		} else {
			// the string form is never empty, so an empty string marks a long one
			stream.writeUTF("");
			stream.writeObject(s);
		}
	}

	private static long utfLength(String s) {
		long n = 0;
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			n += (c >= 0x0001 && c <= 0x007F) ? 1 : (c > 0x07FF ? 3 : 2);
		}
		return n;
	}
}
