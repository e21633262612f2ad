package beldetia.marvin.io.formats.vectgraphics;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.image.ImageExport;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Document;

/**
 * Exports molecules as SVG drawings: the painter draws onto an SVG generator
 * graphics, whose drawing is written as an SVG document (gzip compressed,
 * "svgz", when {@link #compressionEnabled} is set). Takes the options of the
 * image export (size, scale, colors, labels).
 */
public class SvgExport extends ImageExport {

    /** Write the SVG gzip compressed. */
    public boolean compressionEnabled = false;

    /**
     * Creates an SVG generator graphics on a new DOM document; text is kept as
     * text.
     */
    public static SVGGraphics2D createSvgGenerator() {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("No XML document builder", e);
        }
        SVGGeneratorContext ctx = SVGGeneratorContext.createDefault(doc);
        // A null comment keeps the generator comment out of the output.
        ctx.setComment(null);
        // false: text is written as text elements, not turned into shapes.
        return new SVGGraphics2D(ctx, false);
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        mol = preconvert(mol);
        MolPainter painter = new MolPainter(new MolPainterCommon());
        Dimension dim = initPainter(painter, mol);
        SVGGraphics2D svg = createSvgGenerator();
        // The canvas size becomes the width and height of the written document.
        svg.setSVGCanvasSize(dim);
        Color bg = painter.getBackground();
        // With the alpha channel enabled no background is painted, so the drawing stays
        // transparent.
        if (bg != null && !isAlphaChannelEnabled()) {
            svg.setColor(bg);
            svg.fillRect(0, 0, dim.width, dim.height);
        }
        paint(mol, painter, svg, dim);
        return svg;
    }

    /**
     * Writes the drawing of {@link #convert} as an SVG document.
     */
    @Override
    public byte[] doExportImage(Object img, MProgressMonitor monitor) throws MolExportException {
        if (!(img instanceof SVGGraphics2D)) {
            throw new MolExportException("Not an SVG drawing: " + img);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            OutputStream out = compressionEnabled ? new GZIPOutputStream(bytes) : bytes;
            Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            ((SVGGraphics2D) img).stream(w, true);
            // Closing the writer finishes the gzip stream and writes its trailer, so it must
            // happen before the bytes are taken.
            w.close();
        } catch (IOException e) {
            throw new MolExportException(e.getMessage(), e);
        }
        return bytes.toByteArray();
    }
}
