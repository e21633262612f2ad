package beldetia.struc.sgroup;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Data Sgroup.
 *
 * Note that Mol and RXN files represent coordinates of data name Sgroups
 * (actually of any Sgroup's references) in an absolute form (instead
 * of a coordinate relative to atoms of the Sgroup).
 *
 */
public class DataSgroup extends Sgroup {

	private static final long serialVersionUID = -3132191586564122343L;
	
    /**
     * Public data type codes; the private FORMATTED, TEXTUAL, NUMERIC and URL constants below hold
     * the same values and are used by setFieldType(String).
     */
    static public final int DT_UNSPEC = 0;
    static public final int DT_FORMATTED = 1;
    static public final int DT_NUMERIC = 2;
    static public final int DT_TEXT = 3;
    static public final int DT_URL = 4;

    private static final int FORMATTED = 1;
    private static final int TEXTUAL = 3;
    private static final int NUMERIC = 2;
    private static final int URL = 4;

    /**
     * Special displayedLines value that hides both the data and the brackets; see hasBrackets.
     */
    static public final int HIDDEN = -2;

    /**
     * All state is transient and written by hand in writeObject, in a fixed field order that
     * readObject must match.
     */
    private transient String fieldName = "";
    private transient int fieldType;
    private transient String units;
    private transient String queryCode;
    private transient String queryOp;
    private transient double xCoordinate;
    private transient double yCoordinate;
    /**
     * Data starts out detached and absolutely placed, so getPlacementOrigin returns zero until the
     * flag is changed.
     */
    private transient boolean dataDetached = true;
    private transient boolean unitDisplayed = false;
    private transient boolean absolutePlacement = true;
    private transient int displayedChars;
    private transient int displayedLines;
    private transient char tag = ' ';
    private transient int pos;
    private transient Vector dataLines;

    public DataSgroup(Molecule mParent) {
        super(mParent, 10); // data Sgroup type
        dataLines = new Vector();
    }

    /**
     * Clone constructor.
     */
    public DataSgroup(final DataSgroup undecoratedDataSgroup,
            Molecule parentMol, final Sgroup parentSgroup,
            final int[] copyFlags) {
        super(undecoratedDataSgroup, parentMol, parentSgroup, copyFlags);
        fieldName = undecoratedDataSgroup.fieldName;
        fieldType = undecoratedDataSgroup.fieldType;
        units = undecoratedDataSgroup.units;
        queryCode = undecoratedDataSgroup.queryCode;
        queryOp = undecoratedDataSgroup.queryOp;
        xCoordinate = undecoratedDataSgroup.xCoordinate;
        yCoordinate = undecoratedDataSgroup.yCoordinate;
        dataDetached = undecoratedDataSgroup.dataDetached;
        unitDisplayed = undecoratedDataSgroup.unitDisplayed;
        absolutePlacement = undecoratedDataSgroup.absolutePlacement;
        displayedChars = undecoratedDataSgroup.displayedChars;
        displayedLines = undecoratedDataSgroup.displayedLines;
        tag = undecoratedDataSgroup.tag;
        pos = undecoratedDataSgroup.pos;
        // The line list is copied, so editing the lines of either Sgroup leaves the other as it is.
        dataLines = new Vector(undecoratedDataSgroup.dataLines);
    }

    /**
     * Full clone constructor.
     *
     */
    public DataSgroup(final DataSgroup undecoratedDataSgroup,
            Molecule parentMol, final Sgroup parentSgroup) {
        // A null copyFlags is passed straight through to the super constructor.
        this(undecoratedDataSgroup, parentMol, parentSgroup, null);
    }

    /**
     * For implementing Cloneable without public access to the class constructor.
     * <p>
     * Precondition: null != <code>return</code>
     * @param clonedMol the molecule of the clone
     * @param parent the parent Sgroup of the clone
     * @param clonedAtomNumbers the atom numbers of the clone, may be null
     * @return a clone of this Sgroup within the new <code>Molecule</code>.
     */
    protected Sgroup cloneSgroup(final Molecule clonedMol, final Sgroup parent,
            final int[] clonedAtomNumbers) {
        return new DataSgroup(this, clonedMol, parent,
                clonedAtomNumbers);
    }

    /**
     * Returns the field name of the data Sgroup.
     * @return   the name
     * @see #setFieldName
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Sets the field name.
     * @param name the name
     * @see #getFieldName()
     */
    public void setFieldName(String name) {
        fieldName = name;
    }

    /**
     * Returns the data type.
     * @return   FORMATTED, NUMERICAL, TEXTUAL, URL or UNSPEC
     * @see #setFieldType(int)
     * @see #setFieldType(String)
     */
    public int getFieldType() {
        return fieldType;
    }

    /**
     * Sets the data type.
     * @param type FORMATTED, NUMERIC, TEXTUAL, URL or UNSPEC
     * @see #getFieldType
     * @see #setFieldType(String)
     */
    public void setFieldType(int type) {
        fieldType = type;
    }

    /**
     * Sets the data type by its corresponding code in MOLfiles
     * @param type F, T, N, U or null
     * @see #setFieldType(int)
     * @see #getFieldType
     */
    public void setFieldType(String type) {
        // Unknown codes and null leave the current type unchanged rather than resetting it to
        // DT_UNSPEC.
        if (type != null) {
            if (type.equals("F")) {
                setFieldType(FORMATTED);
            } else if (type.equals("T")) {
                setFieldType(TEXTUAL);
            } else if (type.equals("N")) {
                setFieldType(NUMERIC);
            } else if (type.equals("U")) {
                setFieldType(URL);
            }
        }
    }

    /**
     * Returns the units of the data Sgroup.
     * @return   the units
     * @see #setUnits
     */
    public String getUnits() {
        return units;
    }

    /**
     * Sets the units of the data Sgroup.
     * @param units the units
     * @see #getUnits
     */
    public void setUnits(String units) {
        this.units = units;
    }

    /**
     * Returns the query code.
     * @return   the query code
     * @see #setQueryCode(String)
     */
    public String getQueryCode() {
        return queryCode;
    }

    /**
     * Sets the query code.
     * @param code the query code
     * @see #getQueryCode
     */
    public void setQueryCode(String code) {
        queryCode = code;
    }

    /**
     * Returns the query operator.
     * @return   the query operator
     * @see #setQueryOp(String)
     */
    public String getQueryOp() {
        return queryOp;
    }

    /**
     * Sets the query operator.
     * @param op the query operator
     * @see #getQueryOp
     */
    public void setQueryOp(String op) {
        queryOp = op;
    }

    /**
     * Returns the x coordinate of the data.
     * @return   the x coordinate
     * @see #setX(double)
     * @see #getY
     * @see #getAbsoluteXY
     */
    public double getX() {
        return xCoordinate;
    }

    /**
     * Sets the x coordinate of the data.
     * @param x the coordinate
     * @see #getX
     */
    public void setX(double x) {
        xCoordinate = x;
    }

    /**
     * Returns the y coordinate of the data.
     * @return   the y coordinate
     * @see #setY(double)
     * @see #getX
     */
    public double getY() {
        return yCoordinate;
    }

    /**
     * Sets the y coordinate of the data.
     * @param y the coordinate
     * @see #getY
     */
    public void setY(double y) {
        yCoordinate = y;
    }

    /**
     * Sets the absolute x/y coordinate of the data.
     * That is, relative to the origin rather than to the object's
     * middle point.
     * @param point the absolute x/y coordinates
     */
    public void setAbsoluteXY(DPoint3 point) {
        setAbsoluteXY(point.x, point.y);
    }

    /**
     * Sets the absolute x/y coordinate of the data.
     * That is, relative to the origin rather than to the object's
     * middle point.
     * @param x the absolute x-coordinate
     * @param y the absolute y-coordinate
     */
    public void setAbsoluteXY(double x, double y) {
        // Setting the position always marks the data as detached.
        dataDetached = true;
        if (absolutePlacement) {
            xCoordinate = x;
            yCoordinate = y;
        } else {
            DPoint3 origin = new DPoint3();
            getPlacementOrigin(origin);
            // origin + new value = x and y
            xCoordinate = x - origin.x;
            yCoordinate = y - origin.y;
        }
    }

    /**
     * Inverse of setAbsoluteXY: the origin plus the stored offset, with z taken from the origin
     * alone.
     */
    public DPoint3 getAbsoluteXY() {
        DPoint3 delta = new DPoint3();
        getPlacementOrigin(delta);
        delta.x += xCoordinate;
        delta.y += yCoordinate;
        return delta;
    }

    /**
     * Computes the origin the data coordinates are relative to: zero for
     * absolute placement, otherwise the middle of the atoms or, if there
     * are none, a point next to the related Sgroup's first bracket.
     * @param result the returned 3d point
     */
    public void getPlacementOrigin(DPoint3 result) {
        // The point is reset first, so callers can reuse a DPoint3 and get a zero origin on every
        // early return.
        result.z = result.y = result.x = 0.0;
        if (isAbsolutePlacement()) {
            return; // ok, no offset!
        }
        // relative placement
        if (getAtomCount() != 0) {
            getObjectsMiddle(result);
        } else {
            // find related object
            Sgroup objSG = getParentSgroup();
            if (objSG == null) {
                objSG = this;
            }
            // With no atoms and no bracket, the origin stays at zero.
            if (objSG.getBracketCount() == 0) {
                return;
            }
            DPoint3 b = ((MBracket) objSG.getBrackets().get(0)).getPoint(1).
                    getLocation();
            // The origin is offset from bracket point 1 by +0.154 in x and -0.308 in y.
            result.x = b.x + 0.154;
            result.y = b.y - 0.308; // a little bit upper right
            result.z = b.z;
        }
    }

    /**
     * This returns the coordinates of the objects middle.
     * @param result the returned 3d point
     */
    public void getObjectsMiddle(DPoint3 result) {
        // Only x and y are averaged; z stays 0. With no atoms the result is (0, 0, 0) and no
        // division happens.
        result.z = result.y = result.x = 0.0;
        int count = getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = getAtom(i);
            result.x += atom.getX();
            result.y += atom.getY();
        }
        if (count != 0) {
            result.x /= count;
            result.y /= count;
        }
    }

    /**
     * Indicates whether the data is displayed detached.
     * @return the decision
     * @see #setDataDetached(boolean)
     */
    public boolean isDataDetached() {
        return dataDetached;
    }

    /**
     * Sets the detached property.
     * @param detached true = detached
     * @see #isDataDetached
     */
    public void setDataDetached(boolean detached) {
        dataDetached = detached;
    }

    /**
     * Indicates that the unit should be displayed.
     * @return  boolean
     * @see #setUnitDisplayed(boolean)
     */
    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    /**
     * Sets the unit displayed property.
     * @param displ   the display decision
     * @see #isUnitDisplayed
     */
    public void setUnitDisplayed(boolean displ) {
        unitDisplayed = displ;
    }

    /**
     * Returns the placement flag. On import this property indicates if the
     * data is positioned absolutely (relatively to the origin) or relatively
     * (relatively to the object's middle point or if unbound then to the
     * coordinates of the related Sgroup's bracket)
     * @see #setX(double)
     * @see #setY(double)
     * @see #setAbsolutePlacement(boolean)
     * @return        true if the data is positioned relatively to the origin
     */
    public boolean isAbsolutePlacement() {
        return absolutePlacement;
    }

    /**
     * Sets the placement flag whether the data positioned relatively to origin.
     * @see #isAbsolutePlacement
     * @param relocate true if the data is positioned relatively to the origin
     */
    public void setAbsolutePlacement(boolean relocate) {
        absolutePlacement = relocate;
    }

    /**
     * Returns the length of the displayed data (in chars)
     * or 0 for unlimited, the data substring longer then
     * the specified limit will be replaced with "...".
     * @see #setDisplayedChars(int)
     * @return   the line length limit
     */
    public int getDisplayedChars() {
        return displayedChars;
    }

    /**
     * Sets the length of the data to be displayed.
     * @param chars 0 = unlimited
     * @see #getDisplayedChars
     */
    public void setDisplayedChars(int chars) {
        displayedChars = chars;
    }

    /**
     * Returns the number of lines to be displayed,
     * 0 for unlimited, or HIDDEN.
     * @return   the number of displayed lines.
     * @see #setDisplayedLines(int)
     */
    public int getDisplayedLines() {
        return displayedLines;
    }

    /**
     * Sets the number of lines to be displayed in subscript form.
     * If HIDDEN, then the {@link beldetia.struc.graphics.MBracket}s will
     * be hidden as well.
     * @param lines the number of lines, 0 = unlimited, or HIDDEN
     * @see #getDisplayedLines
     */
    public void setDisplayedLines(int lines) {
        displayedLines = lines;
    }

    /**
     * Returns the field tag.
     * @return  the tag
     * @see #setTag(char)
     */
    public char getTag() {
        return tag;
    }

    /**
     * Sets the field tag (a character to be displayed as prefix)
     * @param aTag the tag
     * @see #getTag
     */
    public void setTag(char aTag) {
        tag = aTag;
    }

    /**
     * Gets the position in the MOLfile of the attached data.
     */
    public int getPos() {
        return pos;
    }

    /**
     * Sets the position in the MOLfile of the attached data.
     */
    public void setPos(int position) {
        pos = position;
    }

    /**
     * Returns the data in one string separated by linefeed (\n).
     * @return   the data
     * @see #setData(String)
     */
    public String getData() {
        return glueData(dataLines);
    }

    /**
     * Lines are joined with '\n' and the trailing separator is removed, so ["a", "b"] becomes
     * "a\nb". An empty list yields "".
     */
    private String glueData(Vector vLines) {
        if (vLines.size() == 0) {
            return "";
        }
        if (vLines.size() == 1) {
            return (String) vLines.elementAt(0);
        }
        StringBuffer sb = new StringBuffer(vLines.size() * 50);
        for (int i = 0; i < vLines.size(); i++) {
            sb.append((String) vLines.elementAt(i));
            sb.append('\n');
        }
        sb.setLength(sb.length() - 1); // Remove last \n
        return sb.toString();
    }

    /**
     * Sets the data.
     * @param data the data as a single string. Multiple lines are
     * separated by linefeed (\n).
     * @see #getData
     */
    public void setData(String data) {
        parseLines(data);
    }

    // Utility: breaks input into lines at \n chars
    // and stores them in dataLines
    private void parseLines(String data) {
        // The field can be null after deserialization, because it is transient and no field
        // initializer runs in readObject, which calls setData.
        if (dataLines == null) {
            dataLines = new Vector();
        }
        dataLines.removeAllElements();
        int endPos = 0;
        int startPos = 0;
        endPos = data.indexOf('\n', startPos);
        while (endPos != -1) {
            dataLines.addElement(data.substring(startPos, endPos));
            startPos = endPos + 1;
            endPos = data.indexOf('\n', startPos);
        }
        // Add last (or only) line
        endPos = data.length();
        dataLines.addElement(data.substring(startPos, endPos));
    }

    /**
     * Returns the number of data lines.
     * @return  the number of data lines
     * @see #getData()
     * @see #getDataLine(int)
     */
    public int getDataLineCount() {
        return dataLines.size();
    }

    /**
     * Returns the particular data lines.
     * @param line the line number (starting by 0)
     * @return   the string of the particular data line.
     * @see #getData()
     * @see #getDataLineCount()
     * @see #setDataLine(int, String)
     */
    public String getDataLine(int line) {
        return (String) dataLines.elementAt(line);
    }

    /**
     * Replaces the data line.
     * @param line the line number (starting by 0)
     * @param val  the new content of the line
     * @see #getDataLine(int)
     * @see #addDataLine(String)
     */
    public void setDataLine(int line, String val) {
        dataLines.setElementAt(val, line);
    }

    /**
     * Adds a data line.
     * @param val the new content of the line
     * @see #setDataLine(int, String)
     */
    public void addDataLine(String val) {
        dataLines.addElement(val);
    }

    /**
     * This buffer is reused across calls, so getLineOnScreen is not reentrant for a single
     * instance.
     */
    private StringBuffer sb;

    /**
     * Returns a displayable representation of a particular data line.
     * Takes into account the truncation parameter and value.
     * @param line the line number (starting with 0)
     * @return   the string as it would be on the screen
     * @see #getDataLine(int)
     */
    public String getLineOnScreen(int line) {
        if (sb == null) {
            sb = new StringBuffer(300);
        }
        int nLines = getDataLineCount();
        int nTruncatedLines = getDisplayedLines();
        boolean truncated = false; //shows if the number of lines is truncated
        sb.setLength(0);
        // An out-of-range line index yields "" instead of an exception.
        if (getDataLineCount() <= line) {
            return sb.toString();
        }
        sb.append(getDataLine(line));
        // nLines is lowered to the display limit so that the trailing "..." lands on the last line
        // actually shown.
        if ((nTruncatedLines != 0) && (nLines > nTruncatedLines)) {
            nLines = nTruncatedLines; // !
            truncated = true;
        }
        boolean marked = false; // Was the data marked as truncated?
        // A line is cut to displayedChars and "..." is appended. For example, a limit of 5 turns
        // "abcdefgh" into "abcde...". Math.max keeps a negative limit from reaching setLength.
        if ((getDisplayedChars() != 0) && (sb.length() > getDisplayedChars())) {
            sb.setLength(Math.max(0, getDisplayedChars()));
            sb.append("...");
            marked = true;
        }
        // The prefixes are inserted in reverse order, so the line reads "op tag=data units".
        if (line == 0) { // add tag, query and unit to first line
            char c = getTag();
            if (c != ' ') {
                sb.insert(0, '=');
                sb.insert(0, c);
            }
            String op = getQueryOp();
            if (op != null) {
                sb.insert(0, ' ');
                sb.insert(0, op);
            }
            String dataUnits = getUnits();
            if (isUnitDisplayed() && (dataUnits != null)) {
                sb.append(' ');
                sb.append(dataUnits);
            }
        }
        // Add "..." to designate the fact that data is truncated
        if ((line == (nLines - 1)) && truncated && !marked) {
            sb.append("...");
        }
        return sb.toString();
    }

    /**
     * Indicates whether the Sgroup's bracket should be displayed.
     * @return the decision
     */
    public boolean hasBrackets() {
        return displayedLines != HIDDEN;
    }

    /**
     * Indicates whether an entire selection is within the Sgroup.
     * @param selection the selection
     * @return the answer
     */
    public boolean isTotalSelected(MoleculeGraph selection) {
        if (selection == null) {
            return false;
        }
        // The loop stops at the first atom not in the selection; an Sgroup with no atoms counts as
        // totally selected.
        int count = getAtomCount();
        int i = 0;
        while (i < count) {
            if (selection.indexOf(getAtom(i)) != -1) {
                i++;
            } else {
                break;
            }
        }
        return i == count;
    }

    /**
     * Returns the subscript of the data Sgroup: the field name, the query
     * operator (or "=") and the first data line.
     * @return   the string version
     */
    public String getSubscript() {
        String res;
        if (dataLines.size() == 0) {
            res = "n/a";
        } else if (dataLines.size() == 1) {
            res = (String) dataLines.elementAt(0);
        } else {
            // Only the first line is shown, with "..." added when more lines exist.
            res = dataLines.elementAt(0) + "...";
        }
        if (queryOp != null) {
            return fieldName + " " + queryOp + " " + res;
        } else {
            return fieldName + " = " + res;
        }
    }

    /**
     * Transforms the data coordinates of the DataSgroup accordingly to the
     * specified <code>transform</code>.
     *
     * @param transform the transformation to apply.
     * @param copyTogep not used.
     */
    protected void transformByParent(final CTransform3D transform,
            final boolean copyTogep) {
        final DPoint3 pnt = new DPoint3();
        pnt.x = getX();
        pnt.y = getY();
        // Only the stored x and y values are transformed. In relative placement these are offsets,
        // so the transform is applied to the offset rather than to an absolute point.
        pnt.z = 0;
        transform.transform(pnt);
        setX(pnt.x);
        setY(pnt.y);
    }

    /*****************  Java Serialization **********************/
    private final static byte version = 0;

    private void writeObject(ObjectOutputStream s) throws IOException {
        // This version byte is read first by readObject, which rejects any newer version. New
        // fields must be appended in this order, together with a version increase.
        s.writeByte(version);
        s.writeBoolean(absolutePlacement);
        // The lines are written as one joined string and split again by setData on read.
        s.writeObject(getData());
        s.writeBoolean(dataDetached);
        s.writeInt(displayedChars);
        s.writeInt(displayedLines);
        s.writeObject(fieldName);
        s.writeInt(fieldType);
        s.writeInt(pos);
        s.writeObject(queryCode);
        s.writeObject(queryOp);
        s.writeChar(tag);
        s.writeBoolean(unitDisplayed);
        s.writeObject(units);
        s.writeDouble(xCoordinate);
        s.writeDouble(yCoordinate);
    }

    private void readObject(ObjectInputStream s)
            throws ClassNotFoundException, IOException {
        // Field reads must follow the exact order used in writeObject.
        byte readversion = s.readByte();
        if (readversion > version) {
            throw new IOException("Cannot deserialize data Sgroup " +
                    "with future version (" + readversion + ")");
        }
        absolutePlacement = s.readBoolean();
        setData((String)s.readObject());
        dataDetached = s.readBoolean();
        displayedChars = s.readInt();
        displayedLines = s.readInt();
        fieldName = (String)s.readObject();
        fieldType = s.readInt();
        pos = s.readInt();
        queryCode = (String)s.readObject();
        queryOp = (String)s.readObject();
        tag = s.readChar();
        unitDisplayed = s.readBoolean();
        units = (String)s.readObject();
        xCoordinate = s.readDouble();
        yCoordinate = s.readDouble();
    }

}
