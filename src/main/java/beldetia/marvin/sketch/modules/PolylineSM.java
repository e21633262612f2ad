/*
 * Polyline drawing is LineSM preset with the POLYLINE flag, so each click chains a segment until a
 * double click ends the polyline.
 */
package beldetia.marvin.sketch.modules;

import beldetia.struc.graphics.MPolyline;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Sketcher module of polyline drawing.
 */
public class PolylineSM extends LineSM {

    private static final long serialVersionUID = 4787981184558760404L;

    public PolylineSM() {
        super(new MPolyline(), POLYLINE);
    }

    public PolylineSM(PolylineSM m) {
        super(m);
    }

    public Object clone() {
        return new PolylineSM(this);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes only a version byte, and readObject rejects any version above 0.
        out.writeByte(0);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
	byte version = in.readByte();
	if (version > 0) {
	    throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
	}
    }
}
