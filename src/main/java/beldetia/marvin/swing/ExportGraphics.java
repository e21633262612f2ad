/*
 * Gets a Graphics2D by invoking the callback's "getGraphics" with the byte buffer, size and
 * background color, and caches it so later calls return the same object. close hands that
 * Graphics2D to the "close" callback. If close runs before any getGraphics2D call, it triggers
 * "getGraphics" first.
 */
package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;

/**
 * Helper class to export graphics through a callback interface.
 *
 */
public class ExportGraphics {

    private Graphics2D graphics2D = null;
    private ByteArrayOutputStream output = new ByteArrayOutputStream();

    private Dimension size;
    private Color bgColor;

    public ExportGraphics(Dimension size, Color bgColor) {
        this.size = size;
        this.bgColor = bgColor;
    }

    public ByteArrayOutputStream getOutputStream() {
        return output;
    }

    public Graphics2D getGraphics2D(CallbackIface cbi) {
        if (graphics2D == null && cbi != null) {
            graphics2D = (Graphics2D) cbi.callback("getGraphics", new Object[] {
                output, size, bgColor
            });
        }
        return graphics2D;
    }

    public void close(CallbackIface cbi) {
        if (cbi != null) {
            cbi.callback("close", getGraphics2D(cbi));
        }
    }
}
