package beldetia.struc.graphics;

import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Electron flow arrow: a curved arrow from a source to a target, with a half head
 * (fishhook) for one electron and a full head for an electron pair.
 */
public class MEFlow extends MPolyline
{
    private static final long serialVersionUID = -2371187521734302118L;

    /** Arc angle of a new electron flow arrow, in degrees. */
    public static final double DEFAULT_ARC_ANGLE = 90.0;

    /**
     * Though transient, the value is still stored: writeObject writes it by hand after a version
     * byte.
     */
    private transient int electrons;

    /**
     * Creates an electron flow arrow.
     *
     * @param source    tail of the arrow
     * @param target    head of the arrow
     * @param electrons number of electrons moved: 1 or 2
     */
    public MEFlow(MPoint source, MPoint target, int electrons)
    {
	super(source, target);
	setArcAngle(DEFAULT_ARC_ANGLE);
	// The head is half the default length and half the default width.
	setArrowLength(HEAD, DEFAULT_ARROW_HEAD_LENGTH / 2);
	setArrowWidth(HEAD, DEFAULT_ARROW_HEAD_WIDTH / 2);
	setElectrons(electrons);
    }

    /**
     * Copy constructor.
     */
    public MEFlow(MEFlow f)
    {
	super(f);
	electrons = f.electrons;
    }

    public Object clone()
    {
	return new MEFlow(this);
    }

    public int getElectrons()
    {
	return electrons;
    }

    /**
     * Sets the number of electrons: 1 gives a half arrow head, anything else a full one.
     */
    public void setElectrons(int n)
    {
	// Any value other than 1, including 0 or a negative number, becomes 2.
	electrons = n == 1 ? 1 : 2;
	// The half-head bits are cleared first, so going from 1 back to 2 restores a full head.
	int fl = getArrowFlags(HEAD) & ~ARROW_HALF_MASK;
	setArrowFlags(HEAD, electrons == 1 ? fl | ARROW_HALF_LEFT : fl);
    }

    public void addAttributeKeys(List<String> keys)
    {
	super.addAttributeKeys(keys);
	keys.add("electrons");
    }

    public String getAttribute(String key)
    {
	if (key.equalsIgnoreCase("electrons")) {
	    return String.valueOf(electrons);
	}
	return super.getAttribute(key);
    }

    public void setAttribute(String key, String value)
    {
	if (key.equalsIgnoreCase("electrons")) {
	    // A non-numeric value throws NumberFormatException before anything changes.
	    setElectrons(Integer.parseInt(value));
	} else {
	    super.setAttribute(key, value);
	}
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
	out.writeByte(0);
	out.writeInt(electrons);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
	byte version = in.readByte();
	// Only version 0 is known; a newer stream is rejected.
	if (version > 0) {
	    throw new IOException("Cannot deserialize electron flow with future version ("
				  + version + ")");
	}
	electrons = in.readInt();
    }
}
