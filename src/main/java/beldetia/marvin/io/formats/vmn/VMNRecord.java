/*
 * Reads one binary structure record from a stream and keeps its contents as nested plain objects
 * that can be rendered back as text. The constructor notes the stream position around parse. parse
 * reads a fixed header, then five counted sections in this order: groups, group connections,
 * position variations, moieties and atom attributes. Groups nest atoms, and atoms nest bonds.
 * Every number is a two-byte signed value from readInt, and every text field has a fixed byte
 * width; all of them go through one shared scratch buffer. getString and toString render the
 * fields in parse order, without and with labels.
 */
package beldetia.marvin.io.formats.vmn;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MPropertyContainer;
import beldetia.util.ConversionUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class VMNRecord extends MRecord {
	private final static String NL = "\n";
	private final static String TAB = "\t";
	private final static int BUFFER_SIZE = 128;
	/**
	 * Scratch buffer reused by every read helper. The widest read is the 64-byte formula, so 128
	 * bytes always suffice.
	 */
	private byte[] bytes = new byte[BUFFER_SIZE];
	int elementCount = 0;
	String userID = null;
	String molID = null;
	String molFormula = null;
	String fileSegment = null;
	int formulaType = 0;
	int associatedStructureCount = 0;
	char replacementFlag = ' ';
	int groupCount = 0;
	/**
	 * These arrays stay null until parse replaces each one with an array sized by a count from the
	 * stream; that array may be empty.
	 */
	Group[] groups = null;
	GroupConnection[] groupConnections = null;
	PositionVariation[] positionVariations = null;
	Moiety[] moieties = null;
	AtomAttribute[] atomAttributes = null;

	public VMNRecord() {}

	/**
	 * Brackets the parse with the stream's file pointer, so fileStartPosition and fileEndPosition
	 * span exactly the bytes this record consumed. A short or malformed stream makes parse throw,
	 * and no record is built.
	 */
	public VMNRecord(MolInputStream is, boolean addhs) throws MRecordParseException, IOException {
		properties = new MPropertyContainer();
		fileStartPosition = is.getFilePointer();
		parse(new DataInputStream(is), addhs);
		fileEndPosition = is.getFilePointer();
	}

	/**
	 * The read order is the file layout and must not change: element count, then strings of 8, 12,
	 * 64 and 32 bytes, then the formula type, then the sections. Each section is a count followed
	 * by that many entries.
	 */
	private void parse(DataInputStream dis, boolean addhs) throws MRecordParseException, IOException {
		elementCount = readInt(dis);
		userID = readString(dis, 8);
		molID = readString(dis, 12);
		molFormula = readString(dis, 64);
		fileSegment = readString(dis, 32);
		formulaType = readInt(dis);
		// Only formula type 2 carries an associated structure count. For any other type the field
		// is absent from the stream and stays 0.
		if (formulaType == 2) {
			associatedStructureCount = readInt(dis);
		}
		// One byte decoded as US-ASCII gives a one-character string, so charAt(0) always has a
		// character to return.
		replacementFlag = readCharString(dis,1).charAt(0);
		// The group count is kept in a field; the later section counts are recovered from array
		// lengths when printing.
		groupCount = readCount(dis);
		groups = new Group[groupCount];
		for (int i=0;  i<groupCount;  i++) {
			groups[i] = new Group();
			parse(groups[i], dis, addhs);
		}
		int nGroupConnections = readCount(dis);
		groupConnections = new GroupConnection[nGroupConnections];
		for (int i=0;  i<nGroupConnections;  i++) {
			groupConnections[i] = new GroupConnection();
			parse(groupConnections[i], dis, addhs);
		}
		int nPositionVariations = readCount(dis);
		positionVariations = new PositionVariation[nPositionVariations];
		for (int i=0;  i<nPositionVariations;  i++) {
			positionVariations[i] = new PositionVariation();
			parse(positionVariations[i], dis, addhs);
		}
		int nMoieties = readCount(dis);
		moieties = new Moiety[nMoieties];
		for (int i=0;  i<nMoieties;  i++) {
			moieties[i] = new Moiety();
			parse(moieties[i], dis, addhs);
		}
		int nAtomAttributes = readCount(dis);
		atomAttributes = new AtomAttribute[nAtomAttributes];
		for (int i=0;  i<nAtomAttributes;  i++) {
			atomAttributes[i] = new AtomAttribute();
			parse(atomAttributes[i], dis, addhs);
		}
	}

	/**
	 * A group is its ID, then undocData, then a counted list of atoms, each of which reads its own
	 * bonds.
	 */
	private void parse(Group g, DataInputStream dis, boolean addhs) throws MRecordParseException, IOException {
		g.ID = readInt(dis);
		g.undocData = readInt(dis);
		int nAtoms = readCount(dis);
		g.atoms = new Atom[nAtoms];
		for (int i=0;  i<nAtoms;  i++) {
			g.atoms[i] = new Atom();
			parse(g.atoms[i], dis, addhs);
		}
	}

	/**
	 * The type is a four-byte string with surrounding spaces trimmed, so "C   " becomes "C". It is
	 * followed by charge, implicit H count, X, Y and a counted bond list.
	 */
	private void parse(Atom a, DataInputStream dis, boolean addhs) throws MRecordParseException, IOException {
		a.type = readString(dis, 4).trim();
		a.charge = readInt(dis);
		a.implHCount = readInt(dis);
		a.X = readInt(dis);
		a.Y = readInt(dis);
		int nBonds = readCount(dis);
		a.bonds = new Bond[nBonds];
		for (int i=0;  i<nBonds;  i++) {
			a.bonds[i] = new Bond();
			parse(a.bonds[i], dis, addhs);
		}
	}

	private void parse(Bond b, DataInputStream dis, boolean addhs) throws MRecordParseException, IOException {
		b.ligand = readInt(dis);
		b.type = readInt(dis);
		b.stereo = readInt(dis);
	}

	private void parse(GroupConnection gc, DataInputStream dis, boolean addhs) throws MRecordParseException, IOException {
		gc.child = readInt(dis);
		gc.childAtom = readInt(dis);
		gc.parent = readInt(dis);
		gc.parentAtom = readInt(dis);
	}

	/**
	 * Two counted int lists follow back to back: atom numbers, then group numbers. Either list may
	 * be empty.
	 */
	private void parse(PositionVariation pv, DataInputStream dis, boolean addhs) throws MRecordParseException, IOException {
		int nAtoms = readCount(dis);
		pv.atoms = new int[nAtoms];
		for (int i=0;  i<nAtoms;  i++) {
			pv.atoms[i] = readInt(dis);
		}
		int nGroups = readCount(dis);
		pv.groups = new int[nGroups];
		for (int i=0;  i<nGroups;  i++) {
			pv.groups[i] = readInt(dis);
		}
	}

	private void parse(Moiety m, DataInputStream dis, boolean addhs) throws MRecordParseException, IOException {
		m.firstAtom = readInt(dis);
		m.minCoefficient = readInt(dis);
		m.maxCoefficient = readInt(dis);
	}

	private void parse(AtomAttribute aa, DataInputStream dis, boolean addhs) throws MRecordParseException, IOException {
		// Two ASCII bytes, the same width as the two-letter codes in VMNAttribute, such as "CR" or
		// "SP".
		aa.type = readCharString(dis,2);
		aa.group = readInt(dis);
		aa.atom = readInt(dis);
		aa.value = readInt(dis);
	}

	/**
	 * Decodes with the platform default charset, so non-ASCII bytes in the ID, formula or segment
	 * fields may decode differently on different systems. length must not exceed the 128-byte
	 * buffer.
	 */
	private String readString(DataInputStream dis, int length) throws IOException {
		dis.readFully(bytes, 0, length);
		return new String(bytes, 0, length);
	}

	private String readCharString(DataInputStream dis, int length) throws IOException {
		dis.readFully(bytes, 0, length);
		return new String(bytes, 0, length, "US-ASCII");
	}

	/**
	 * Negative counts are rejected before any array is allocated. A count whose sign bit is set
	 * aborts the whole record, while zero yields an empty section.
	 */
	private int readCount(DataInputStream dis) throws IOException {
		int count = readInt(dis);
		if (count < 0) {
			throw new IOException("Invalid element count: " + count);
		}
		return count;
	}

	// Reads a two-byte signed value.
	private int readInt(DataInputStream dis) throws IOException {
		dis.readFully(bytes, 0 , 2);
		int result = ConversionUtil.joinToInt(bytes, 2);
		// The second byte holds the sign. When its top bit is set, 65536 is subtracted, so a
		// joined value of 65535 becomes -1 and 32768 becomes -32768.
		if ((bytes[1] & 0x80) != 0) {
			result -= 65536;
		}
		return result;
	}

	@Override
	public String getString() {
		return getAsString(false);
	}

	@Override
	public String toString() {
		return getAsString(true);
	}

	/**
	 * With html true, each value gets a label and sections get headers. With html false, only bare
	 * values appear, one per line, with blank lines between sections. The record must already be
	 * parsed: after the no-arg constructor the section arrays are null, and iterating them throws
	 * NullPointerException.
	 */
	private String getAsString(boolean html) {
		StringBuffer sb = new StringBuffer();
		sb.append((html?"elementCount: ":"") + elementCount + NL);
		sb.append((html?"userID: ":"") + userID + NL);
		sb.append((html?"molID: ":"") + molID + NL);
		sb.append((html?"molFormula: ":"") + molFormula + NL);
		sb.append((html?"fileSegment: ":"") + fileSegment + NL);
		sb.append((html?"formulaType: ":"") + formulaType + NL);
		sb.append((html?"associatedStructureCount: ":"") + associatedStructureCount + NL);
		sb.append((html?"replacementFlag: ":"") + replacementFlag + NL);
		sb.append((html?"groupCount: ":"") + groupCount + NL);
		sb.append(NL);
		if (html) sb.append("Groups:\n");
		for (Group g : groups) sb.append(getAsString(g, html) + NL);
		sb.append(NL);
		sb.append((html?"groupConnectionCount: ":"") + groupConnections.length + NL);
		if (html) sb.append("Child"+TAB+"ChNode"+TAB+"Parent"+TAB+"PNode"+NL);
		// Each connection prints as one tab-separated row whose columns follow the header row
		// above.
		for (GroupConnection gc : groupConnections) sb.append(""+gc.child+TAB+gc.childAtom+TAB+gc.parent+TAB+gc.parentAtom+NL);
		sb.append(NL);
		sb.append((html?"posvarCount: ":"") + positionVariations.length + NL);
		if (html) sb.append("Position variations:\n");
		for (PositionVariation pv : positionVariations) sb.append(getAsString(pv, html) + NL);
		sb.append(NL);
		sb.append((html?"moietyCount: ":"") + moieties.length + NL);
		if (html) sb.append("Moieties:\n");
		for (Moiety m : moieties) sb.append(getAsString(m, html) + NL);
		sb.append(NL);
		sb.append((html?"attributeCount: ":"") + atomAttributes.length + NL);
		if (html) sb.append("Attributes:\n");
		for (AtomAttribute aa : atomAttributes) sb.append(getAsString(aa, html) + NL);
		sb.append(NL);
		return new String(sb);
	}

	/**
	 * The nesting mirrors parse: group fields, then each atom, and each atom then prints its
	 * bonds.
	 */
	private String getAsString(Group g, boolean html) {
		StringBuffer sb = new StringBuffer();
		sb.append((html?"ID: ":"") + g.ID + NL);
		sb.append((html?"undocData: ":"") + g.undocData + NL);
		sb.append((html?"atomCount: ":"") + g.atoms.length + NL);
		sb.append(NL);
		for (Atom a : g.atoms) sb.append(getAsString(a, html) + NL);
		return new String(sb);
	}

	private String getAsString(Atom a, boolean html) {
		StringBuffer sb = new StringBuffer();
		sb.append((html?"type: ":"") + a.type + NL);
		sb.append((html?"charge: ":"") + a.charge + NL);
		sb.append((html?"implHCount: ":"") + a.implHCount + NL);
		sb.append((html?"X: ":"") + a.X + NL);
		sb.append((html?"Y: ":"") + a.Y + NL);
		sb.append((html?"bondCount: ":"") + a.bonds.length + NL);
		sb.append(NL);
		for (Bond b : a.bonds) sb.append(getAsString(b, html) + NL);
		return new String(sb);
	}

	private String getAsString(Bond b, boolean html) {
		StringBuffer sb = new StringBuffer();
		sb.append((html?"ligand: ":"") + b.ligand + NL);
		sb.append((html?"type: ":"") + b.type + NL);
		sb.append((html?"stereo: ":"") + b.stereo + NL);
		return new String(sb);
	}

	/**
	 * After each count line, the numbers are written space-separated on a single line.
	 */
	private String getAsString(PositionVariation pv, boolean html) {
		StringBuffer sb = new StringBuffer();
		sb.append((html?"atomCount: ":"") + pv.atoms.length + NL);
		sb.append((html?"atoms: ":"") + NL);
		for (int a : pv.atoms) sb.append(a + " ");
		sb.append((html?"groupCount: ":"") + pv.groups.length + NL);
		sb.append((html?"groups: ":"") + NL);
		for (int g : pv.groups) sb.append(g + " ");
		return new String(sb);
	}

	private String getAsString(Moiety m, boolean html) {
		StringBuffer sb = new StringBuffer();
		sb.append((html?"firstAtom: ":"") + m.firstAtom + NL);
		sb.append((html?"minCoefficient: ":"") + m.minCoefficient + NL);
		sb.append((html?"maxCoefficient: ":"") + m.maxCoefficient + NL);
		return new String(sb);
	}

	private String getAsString(AtomAttribute aa, boolean html) {
		StringBuffer sb = new StringBuffer();
		sb.append((html?"type: ":"") + aa.type + NL);
		sb.append((html?"group: ":"") + aa.group + NL);
		sb.append((html?"atom: ":"") + aa.atom + NL);
		sb.append((html?"value: ":"") + aa.value + NL);
		return new String(sb);
	}

	static class Group {
		int ID = 0;
		int undocData = 0;
		Atom[] atoms = null;
	}

	static class Atom {
		String type = null;
		int charge = 0;
		int implHCount = 0;
		int X = 0;
		int Y = 0;
		Bond[] bonds = null;
		ArrayList<Attribute> attributes = null;

		/**
		 * The list is created on first use, so atoms without attributes keep a null list. Repeated
		 * types are all kept.
		 */
		void addAttribute(String attType, int attValue) {
			if (attributes == null) attributes = new ArrayList<Attribute>();
			attributes.add(new Attribute(attType, attValue));
		}

		/**
		 * Returns the first attribute of the given type by a linear scan. -1 stands for no match
		 * or no list, so a stored value of -1 looks the same as absence.
		 */
		int getAttributeValue(String attType) {
			if (attributes == null) return -1;
			for (Attribute a : attributes) {
				if (a.type.equals(attType)) return a.value;
			}
			return -1;
		}

		static class Attribute {
			String type = null;
			int value;
			Attribute(String attType, int attValue) {
				type = attType;
				value = attValue;
			}
		}
	}

	static class Bond {
		/**
		 * Stays -1 until parse reads the real value from the stream.
		 */
		int ligand = -1;
		int type = 0;
		int stereo = 0;
	}

	static class GroupConnection {
		int child = 0;
		int childAtom = 0;
		int parent = 0;
		int parentAtom = 0;
	}

	static class PositionVariation {
		int[] atoms = null;
		int[] groups = null;
	}

	static class Moiety {
		int firstAtom = 0;
		int minCoefficient = 0;
		int maxCoefficient = 0;
	}

	static class AtomAttribute {
		String type = null;
		int group = 0;
		int atom = 0;
		int value = 0;
	}
}
