/*
 * SVG version of the export options dialog. It adds a compression checkbox and an alpha panel on
 * separate grid rows, always reports alpha support, and creates one Batik SVG generator per
 * background layer. Each generator is sized to the export area and cleared to the dialog's
 * background colour. The export module it builds takes over the dialog's compressionEnabled
 * setting.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.io.formats.vectgraphics.SvgExport;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JDialog;

import org.apache.batik.svggen.SVGGraphics2D;

public

class SvgExportOptsDialog
   extends ImageExportOptsDialog {

    /**
     *  Adds alpha and compression panels.
     */
    protected void addPanels(GridBagLayout gridbag,
                             GridBagConstraints gridbagCons,
                             JDialog dlg) {
        // Each control goes on the next grid row, anchored at the top left in a single column.
        gridbagCons.gridy++;
        gridbagCons.anchor = GridBagConstraints.NORTHWEST;
        gridbagCons.gridwidth = 1;
        gridbag.setConstraints(addCompressionCheckBox(dlg), gridbagCons);
        gridbagCons.gridy++;
        gridbagCons.anchor = GridBagConstraints.NORTHWEST;
        gridbagCons.gridwidth = 1;
        gridbag.setConstraints(addAlphaPanel(dlg), gridbagCons);
    }

    /**
     *  Creates background objects.
     */
    protected Object[] createBackgrounds(Dimension size, int bdepth) {
        // The array has bdepth generators, one per background layer; with a bdepth of zero it is
        // empty.
        SVGGraphics2D svg[] = new SVGGraphics2D[bdepth];
        for (int i = 0; i < bdepth; i++) {
            svg[i] = SvgExport.createSvgGenerator();
            svg[i].setSVGCanvasSize(size);
            svg[i].setBackground(getBackground());
            // The canvas is cleared so the background colour set just above is painted over the
            // whole canvas.
            svg[i].clearRect(0, 0, size.width, size.height);
        }
        return svg;
    }

    /**
     *  Supports alpha.
     */
    protected boolean isAlphaSupported() {
        return true;
    }

    /**
     *  Export module factory method.
     */
    protected Object createExportModule() {
        SvgExport module = new SvgExport();
        module.compressionEnabled = this.compressionEnabled;
        return module;
    }
}
