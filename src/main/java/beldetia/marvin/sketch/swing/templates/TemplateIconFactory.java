/*
 * Renders template molecules into square icons through one shared MolPrinter, which is reached
 * through a lazily created singleton. getIcon configures the printer for a template and a set of
 * display options: scale, Sgroup expansion, atom size and background. createIcon then paints the
 * molecule into a transparent image and adds a blue group mark when the template has a left
 * abbreviation. The printer and the fitScale flag are shared state that getIcon sets and
 * createIcon reads, and getIcon is synchronized so concurrent calls cannot mix their settings.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.MolPrinter;
import beldetia.marvin.sketch.templates.Template;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class TemplateIconFactory {
    private MolPrinter painter = null;
    private boolean fitScale = false;

    private TemplateIconFactory() {
        painter = new MolPrinter();
        painter.setTransparent(true);
        painter.setImplicitH("off");
    }

    public synchronized Icon getIcon(Template template,
                                     TemplateDisplayOption options) {
        // Only a molecule whose getDim() is 0 is cloned and cleaned with 2; any other molecule is
        // the template's own instance.
        Molecule mol = fixMolecule(template.getMolecule());

        double scale = getSimpleMoleculeScale(options, mol);
        // The painter keeps only positive scales, so "fit to the icon" is remembered here.
        fitScale = scale == -1.0;
        painter.setScale(scale);
        // Mode 1 expands Sgroups and mode 2 contracts them; any other mode leaves the Sgroup state
        // as it is.
        if (options.getDisplayMode() == 1) {
            mol.setProperty("sgroupState", "expand");
            mol.expandSgroups();
        } else if (options.getDisplayMode() == 2) {
            mol.setProperty("sgroupState", "contract");
            mol.contractSgroups();
        }

        // Icons smaller than 30 pixels are passed through setMolTemplate, larger ones through
        // setMol.
        if (options.getSize() < 30) {
            painter.setMolTemplate(mol);
        } else {
            painter.setMol(mol);
        }

        painter.setAtomSize(options.getAtomSize());
        painter.setBackgroundColor(options.getBackground());
        return createIcon(options.getSize(), template.getLeftAbbreviation() != null);
    }

    private Molecule fixMolecule(Molecule mol) {
        if (mol != null && mol.getDim() == 0) {
            mol = mol.cloneMolecule();
            mol.clean(2, null);
        }
        return mol;
    }

    private double getSimpleMoleculeScale(TemplateDisplayOption options,
                                          Molecule mol) {
        // A single atom or a single bond gets the fixed scale from the options; anything else gets
        // -1, which asks createIcon to fit the drawing to the icon.
        return (mol.isAtom() || mol.isBond()) ?
                options.getSimpleMoleculeScale() : -1.0;

    }

    private Icon createIcon(int size, boolean grouped) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR);

        Graphics2D g2d = image.createGraphics();
        g2d.setClip(0, 0, size, size);

        Dimension bmpsize = new Dimension(size, size);

        // Fitting uses the printer's largest scale for the square, capped at 28; for example, a
        // 24-pixel icon whose maximum scale is 40 is drawn at 28.
        if (fitScale) {
            double s = painter.maxScale(bmpsize);
            if (s > 28.0) {
                s = 28.0;
            }
            painter.setScale(s);
        }

        painter.paint(g2d, bmpsize);

        if (grouped) {
            markAsGroup(g2d, size);
        }
        g2d.dispose();
        return new ImageIcon(image);
    }

    private void markAsGroup(Graphics2D gr, int size) {
        // Draws a pair of brackets over the bottom eight rows: an opening one at x 0 to 1 and a
        // closing one at x 4 to 5.
        gr.setColor(Color.blue);
        gr.drawLine(1, size - 8, 0, size - 8);
        gr.drawLine(0, size - 8, 0, size - 1);
        gr.drawLine(0, size - 1, 1, size - 1);

        gr.drawLine(4, size - 1, 5, size - 1);
        gr.drawLine(5, size - 1, 5, size - 8);
        gr.drawLine(5, size - 8, 4, size - 8);
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization guarantees it is created once.
     */
    private static class SingletonHolder {
        private static final TemplateIconFactory INSTANCE = new TemplateIconFactory();
    }

    public static TemplateIconFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
