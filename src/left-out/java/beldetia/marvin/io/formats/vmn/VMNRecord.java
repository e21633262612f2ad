/*
 * Decodes one binary record from a molecule stream into nested holder objects, then prints it back
 * as text. The stream constructor records the file pointer, runs a single top-down parse and
 * records the pointer again. The parse reads a header, then five counted blocks in a fixed order:
 * groups (each holding atoms, each holding bonds), group connections, position variations,
 * moieties and atom attributes. Each block opens with a two-byte signed count that sizes its array
 * before the elements are read. All reads go through one shared scratch buffer, and getString and
 * toString walk the same tree through one family of getAsString overloads.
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
    
    private static final String NL = "\n";
    private static final String TAB = "\t";
    
    private static final int BUFFER_SIZE = 128;
    /**
     * Scratch buffer reused by every read; 128 bytes covers the widest fixed field read here (64),
     * and each read turns the bytes into a value before the next read overwrites them, so parsing
     * one record is strictly sequential.
     */
    private byte[] bytes = new byte[BUFFER_SIZE];
    
    
    /**
     * Holds one atom as parsed: a trimmed four-byte type, four two-byte integers, and its own
     * counted bond array.
     */
    static class Atom {
        String type = null;
        int charge = 0;
        int implHCount = 0;
        int X = 0;
        int Y = 0;
        Bond[] bonds = null;
        ArrayList<Attribute> attributes = null;
        
        /**
         * The attribute list is created on first use, so an atom with no attributes keeps a null
         * list rather than an empty one.
         */
        void addAttribute(String type, int value) {
            if (attributes == null) {
                attributes = new ArrayList<Attribute>();
            }
            attributes.add(new Attribute(type, value));
        }
        
        /**
         * Scans in insertion order and returns the first match, so with duplicate types the
         * earliest added value wins; -1 means either no list or no match.
         */
        int getAttributeValue(String type) {
            if (attributes == null) {
                return -1;
            }
            for (Attribute att : attributes) {
                if (att.type.equals(type)) {
                    return att.value;
                }
            }
            return -1;
        }
        
        static class Attribute {
            String type = null;
            int value;
            
            Attribute(String type, int value) {
                this.type = type;
                this.value = value;
            }
        }
    }
    
    
    /**
     * Three two-byte integers read in field order; the -1 and 0 initial values are overwritten by
     * the parse.
     */
    static class Bond {
        int ligand = -1;
        int type = 0;
        int stereo = 0;
    }
    
    
    /**
     * Read as two integers followed by a counted atom array, so a group's byte length depends on
     * its atoms and their bonds.
     */
    static class Group {
        int ID = 0;
        int undocData = 0;
        Atom[] atoms = null;
    }
    
    
    static class GroupConnection {
        int child = 0;
        int childAtom = 0;
        int parent = 0;
        int parentAtom = 0;
    }
    
    
    /**
     * Two independently counted integer lists, atoms first and then groups, each prefixed by its
     * own count.
     */
    static class PositionVariation {
        int[] atoms = null;
        int[] groups = null;
    }
    
    
    static class Moiety {
        int firstAtom = 0;
        int minCoefficient = 0;
        int maxCoefficient = 0;
    }
    
    
    /**
     * The type is a two-byte field decoded as US-ASCII, followed by three two-byte integers.
     */
    static class AtomAttribute {
        String type = null;
        int group = 0;
        int atom = 0;
        int value = 0;
    }
    
    
    // header block
    int elementCount = 0;
    String userID = null;
    String molID = null;
    String molFormula = null;
    String fileSegment = null;
    int formulaType = 0;
    /**
     * Read only when formulaType is 2; for any other type no bytes are consumed and this stays 0.
     */
    int associatedStructureCount = 0;   
    /**
     * Taken from a single byte, so it is always exactly one character after parsing.
     */
    char replacementFlag = ' ';
    
    // atom block
    int groupCount = 0;
    /**
     * After parsing, groups.length equals groupCount; the other blocks keep no separate count
     * field and are printed using their array lengths.
     */
    Group[] groups = null;
    
    // connection table
    GroupConnection[] groupConnections = null;
    
    // position variation block
    PositionVariation[] positionVariations = null;
    
    // moiety block
    Moiety[] moieties = null;
    
    // atom attribute block
    AtomAttribute[] atomAttributes = null;
    
    
    /*------------------------------------------------------------------------*/
    
    public VMNRecord() {}
    
    
    /**
     * The stream must be positioned at the start of a record; on return it sits just past the last
     * attribute, ready for the next record.
     */
    public VMNRecord(MolInputStream in, boolean labelledData) throws MRecordParseException, IOException {
        
        properties = new MPropertyContainer();
        // Taken before any byte is read so the start and end positions bracket exactly the bytes
        // this record consumed.
        fileStartPosition = in.getFilePointer();
        // DataInputStream adds no buffering of its own, so after parsing, the underlying stream's
        // pointer reflects only the bytes actually read.
        parse(new DataInputStream(in), labelledData);
        fileEndPosition = in.getFilePointer();
    }
    
    
    /**
     * Field order here is the byte layout: each step assumes the previous one consumed exactly its
     * bytes, so reordering or skipping any read shifts every later field.
     */
    private void parse(DataInputStream dis, boolean labelledData) throws MRecordParseException, IOException {
 
        // header block
        elementCount = readInt(dis);
        userID = readString(dis, 8);
        molID = readString(dis, 12);
        molFormula = readString(dis, 64);
        fileSegment = readString(dis, 32);
        formulaType = readInt(dis);
        if (formulaType == 2) {
            associatedStructureCount = readInt(dis);
        }
        // readCharString with length 1 always returns a one-character string, so charAt(0) cannot
        // go out of range.
        replacementFlag = readCharString(dis, 1).charAt(0);
        
        // atom block
        groupCount = readInt(dis);
        // Counts come from the signed reader, so a count byte pair whose second byte has its top
        // bit set gives a negative size and array creation throws NegativeArraySizeException.
        groups = new Group[groupCount];
        for (int i = 0; i < groupCount; i++) {
            groups[i] = new Group();
            parse(groups[i], dis, labelledData);
        }
        // connection table
        int groupConnectionCount = readInt(dis);
        groupConnections = new GroupConnection[groupConnectionCount];
        for (int i = 0; i < groupConnectionCount; i++) {
            groupConnections[i] = new GroupConnection();
            parse(groupConnections[i], dis, labelledData);
        }
        // position variation block
        int positionVariationCount = readInt(dis);
        positionVariations = new PositionVariation[positionVariationCount];
        for (int i = 0; i < positionVariationCount; i++) {
            positionVariations[i] = new PositionVariation();
            parse(positionVariations[i], dis, labelledData);
        }
        // moiety block
        int moietyCount = readInt(dis);
        moieties = new Moiety[moietyCount];
        for (int i = 0; i < moietyCount; i++) {
            moieties[i] = new Moiety();
            parse(moieties[i], dis, labelledData);
        }
        // atom attribute block
        int atomAttributeCount = readInt(dis);
        atomAttributes = new AtomAttribute[atomAttributeCount];
        for (int i = 0; i < atomAttributeCount; i++) {
            atomAttributes[i] = new AtomAttribute();
            parse(atomAttributes[i], dis, labelledData);
        }
    }
    
    
    /**
     * Reads the group header, then recurses into each atom, which recurses into its bonds; a group
     * with a zero atom count still consumes its six header bytes.
     */
    private void parse(Group group, DataInputStream dis, boolean labelledData) throws MRecordParseException, IOException {
        
        group.ID = readInt(dis);
        group.undocData = readInt(dis);
        int atomCount = readInt(dis);
        group.atoms = new Atom[atomCount];
        for (int i = 0; i < atomCount; i++) {
            group.atoms[i] = new Atom();
            parse(group.atoms[i], dis, labelledData);
        }
    }
    
    
    private void parse(Atom atom, DataInputStream dis, boolean labelledData) throws MRecordParseException, IOException {
        
        // The type occupies a fixed four bytes, padded as needed; trim removes surrounding
        // whitespace, so a short symbol followed by spaces becomes just the symbol.
        atom.type = readString(dis, 4).trim();
        atom.charge = readInt(dis);
        atom.implHCount = readInt(dis);
        atom.X = readInt(dis);
        atom.Y = readInt(dis);
        int bondCount = readInt(dis);
        atom.bonds = new Bond[bondCount];
        for (int i = 0; i < bondCount; i++) {
            atom.bonds[i] = new Bond();
            parse(atom.bonds[i], dis, labelledData);
        }
    }
    
    
    private void parse(Bond bond, DataInputStream dis, boolean labelledData) throws MRecordParseException, IOException {

        bond.ligand = readInt(dis);
        bond.type = readInt(dis);
        bond.stereo = readInt(dis);
    }
    
    
    private void parse(GroupConnection groupConnection, DataInputStream dis, boolean labelledData) throws MRecordParseException, IOException {
        
        groupConnection.child = readInt(dis);
        groupConnection.childAtom = readInt(dis);
        groupConnection.parent = readInt(dis);
        groupConnection.parentAtom = readInt(dis);
    }
    
    
    /**
     * Each list's count is read immediately before its values, so a position variation with 2
     * atoms and 1 group consumes 2+4+2+2 = 10 bytes.
     */
    private void parse(PositionVariation positionVariation, DataInputStream dis, boolean labelledData) throws MRecordParseException, IOException {
        
        int atomCount = readInt(dis);
        positionVariation.atoms = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            positionVariation.atoms[i] = readInt(dis);
        }
        int groupCount = readInt(dis);
        positionVariation.groups = new int[groupCount];
        for (int i = 0; i < groupCount; i++) {
            positionVariation.groups[i] = readInt(dis);
        }
    }
    
    
    private void parse(Moiety moiety, DataInputStream dis, boolean labelledData) throws MRecordParseException, IOException {
        
        moiety.firstAtom = readInt(dis);
        moiety.minCoefficient = readInt(dis);
        moiety.maxCoefficient = readInt(dis);
    }
    
    
    private void parse(AtomAttribute atomAttribute, DataInputStream dis, boolean labelledData) throws MRecordParseException, IOException {
        
        // Unlike the other string fields, this one is decoded as US-ASCII and is not trimmed.
        atomAttribute.type = readCharString(dis, 2);
        atomAttribute.group = readInt(dis);
        atomAttribute.atom = readInt(dis);
        atomAttribute.value = readInt(dis);
    }
    
    
    /**
     * Decodes with the platform default charset and keeps any padding; len must not exceed the
     * buffer size, and readFully throws EOFException if the stream ends first.
     */
    private String readString(DataInputStream dis, int len) throws IOException {
        
        dis.readFully(bytes, 0, len);
        return new String(bytes, 0, len);
    }
    
    
    private String readCharString(DataInputStream dis, int len) throws IOException {
        
        // Unlike readString, this always decodes as US-ASCII.
        dis.readFully(bytes, 0, len);
        return new String(bytes, 0, len, "US-ASCII");
    }
    
    
    // reads a signed two-byte integer
    private int readInt(DataInputStream dis) throws IOException {
        
        // readFully throws EOFException when fewer than two bytes remain. Every count,
        // coordinate and index in the record goes through this two-byte reader.
        dis.readFully(bytes, 0, 2);
        // The two bytes are first combined into an unsigned-range value; the sign is then restored
        // from the second byte.
        int n = ConversionUtil.joinToInt(bytes, 2);
        // For example, a joined value of 65535 with the second byte's top bit set becomes 65535 -
        // 65536 = -1, while a joined value of 300 is returned unchanged.
        if ((bytes[1] & 0x80) != 0) { // negative
            n -= 65536;
        }
        return n;
    }
    
    
    /**
     * Produces the bare values, one per line, in parse order without labels.
     */
    public String getString() {
        return getAsString(false);
    }
    
    /**
     * Produces the same layout as getString but with a label before each value and a heading
     * before each block.
     */
    public String toString() {
        return getAsString(true);
    }
    
    /**
     * Requires a record built by the stream constructor: after the no-argument constructor the
     * block arrays are null and the for-each loops throw NullPointerException.
     */
    private String getAsString(boolean labelledData) {
        StringBuffer sb = new StringBuffer();
        // header block
        sb.append(((labelledData ? "elementCount: " : "") + elementCount) + NL);
        sb.append(((labelledData ? "userID: " : "") + userID) + NL);
        sb.append(((labelledData ? "molID: " : "") + molID) + NL);
        sb.append(((labelledData ? "molFormula: " : "") + molFormula) + NL);
        sb.append(((labelledData ? "fileSegment: " : "") + fileSegment) + NL);
        sb.append(((labelledData ? "formulaType: " : "") + formulaType) + NL);
        sb.append(((labelledData ? "associatedStructureCount: " : "") + associatedStructureCount) + NL);
        sb.append(((labelledData ? "replacementFlag: " : "") + replacementFlag) + NL);
        // groupCount is printed with the header fields, and a blank line then separates it from
        // the group listing.
        sb.append(((labelledData ? "groupCount: " : "") + groupCount) + NL);
        sb.append(NL);
        // atom block
        if (labelledData) {
            sb.append("Groups:" + NL);
        }
        for (Group g : groups) {
            sb.append(getAsString(g, labelledData) + NL);
        }
        sb.append(NL);
        // connection table
        sb.append(((labelledData ? "groupConnectionCount: " : "") + groupConnections.length) + NL);
        if (labelledData) {
            // The column heading appears only in labelled output; each connection row is
            // tab-separated in the same four-column order either way.
            sb.append("Child" + TAB + "ChNode" + TAB + "Parent" + TAB + "PNode" + NL);
        }
        for (GroupConnection c : groupConnections) {
            sb.append("" + c.child + TAB + c.childAtom + TAB + c.parent + TAB + c.parentAtom + NL);
        }
        sb.append(NL);
        // position variation block
        sb.append(((labelledData ? "posvarCount: " : "") + positionVariations.length) + NL);
        if (labelledData) {
            sb.append("Position variations:" + NL);
        }
        for (PositionVariation p : positionVariations) {
            sb.append(getAsString(p, labelledData) + NL);
        }
        sb.append(NL);
        // moiety block
        sb.append(((labelledData ? "moietyCount: " : "") + moieties.length) + NL);
        if (labelledData) {
            sb.append("Moieties:" + NL);
        }
        for (Moiety m : moieties) {
            sb.append(getAsString(m, labelledData) + NL);
        }
        sb.append(NL);
        // atom attribute block
        sb.append(((labelledData ? "attributeCount: " : "") + atomAttributes.length) + NL);
        if (labelledData) {
            sb.append("Attributes:" + NL);
        }
        for (AtomAttribute a : atomAttributes) {
            sb.append(getAsString(a, labelledData) + NL);
        }
        sb.append(NL);
        return new String(sb);
    }
    
    
    /**
     * Prints the group's two header integers and its atom count, then each atom with its nested
     * bonds, so the output nests like the binary layout.
     */
    private String getAsString(Group group, boolean labelledData) {
        StringBuffer sb = new StringBuffer();
        sb.append(((labelledData ? "ID: " : "") + group.ID) + NL);
        sb.append(((labelledData ? "undocData: " : "") + group.undocData) + NL);
        sb.append(((labelledData ? "atomCount: " : "") + group.atoms.length) + NL);
        sb.append(NL);
        for (Atom a : group.atoms) {
            sb.append(getAsString(a, labelledData) + NL);
        }
        return new String(sb);
    }
   
    
    /**
     * The bond count is printed from the array length, followed by a blank line and then each
     * bond's three values.
     */
    private String getAsString(Atom atom, boolean labelledData) {
        StringBuffer sb = new StringBuffer();
        sb.append(((labelledData ? "type: " : "") + atom.type) + NL);
        sb.append(((labelledData ? "charge: " : "") + atom.charge) + NL);
        sb.append(((labelledData ? "implHCount: " : "") + atom.implHCount) + NL);
        sb.append(((labelledData ? "X: " : "") + atom.X) + NL);
        sb.append(((labelledData ? "Y: " : "") + atom.Y) + NL);
        sb.append(((labelledData ? "bondCount: " : "") + atom.bonds.length) + NL);
        sb.append(NL);
        for (Bond b : atom.bonds) {
            sb.append(getAsString(b, labelledData) + NL);
        }
        return new String(sb);
    }
    
    
    private String getAsString(Bond bond, boolean labelledData) {
        StringBuffer sb = new StringBuffer();
        sb.append(((labelledData ? "ligand: " : "") + bond.ligand) + NL);
        sb.append(((labelledData ? "type: " : "") + bond.type) + NL);
        sb.append(((labelledData ? "stereo: " : "") + bond.stereo) + NL);
        return new String(sb);
    }
    
    
    /**
     * Values in each list are space-separated; the labels line is empty in unlabelled mode, so a
     * line break still precedes each list.
     */
    private String getAsString(PositionVariation positionVariation, boolean labelledData) {
        StringBuffer sb = new StringBuffer();
        sb.append(((labelledData ? "atomCount: " : "") + positionVariation.atoms.length) + NL);
        sb.append(((labelledData ? "atoms: " : "")) + NL);
        for (int r : positionVariation.atoms) {
            sb.append(r + " ");
        }
        sb.append(((labelledData ? "groupCount: " : "") + positionVariation.groups.length) + NL);
        sb.append(((labelledData ? "groups: " : "")) + NL);
        for (int r : positionVariation.groups) {
            sb.append(r + " ");
        }
        return new String(sb);
    }
    
    
    /**
     * Prints the three moiety integers one per line, in the order they were read.
     */
    private String getAsString(Moiety moiety, boolean labelledData) {
        StringBuffer sb = new StringBuffer();
        sb.append(((labelledData ? "firstAtom: " : "") + moiety.firstAtom) + NL);
        sb.append(((labelledData ? "minCoefficient: " : "") + moiety.minCoefficient) + NL);
        sb.append(((labelledData ? "maxCoefficient: " : "") + moiety.maxCoefficient) + NL);
        return new String(sb);
    }
    
    
    /**
     * Prints the attribute type and its three integers one per line, in the order they were read.
     */
    private String getAsString(AtomAttribute attribute, boolean labelledData) {
        StringBuffer sb = new StringBuffer();
        sb.append(((labelledData ? "type: " : "") + attribute.type) + NL);
        sb.append(((labelledData ? "group: " : "") + attribute.group) + NL);
        sb.append(((labelledData ? "atom: " : "") + attribute.atom) + NL);
        sb.append(((labelledData ? "value: " : "") + attribute.value) + NL);
        return new String(sb);
    }
}
