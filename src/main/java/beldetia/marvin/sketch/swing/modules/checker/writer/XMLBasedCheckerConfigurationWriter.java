/*
 * Writes checker items to the stream as UTF-8 XML. writeConfiguration emits the header and root
 * element, then one empty element per item whose tag is the item id and whose attributes come from
 * options, which picks them by the item's concrete class. attr formats one boolean attribute. The
 * output stream is closed whether or not writing succeeds.
 */
package beldetia.marvin.sketch.swing.modules.checker.writer;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.writer.CheckerConfigurationWriter;
import beldetia.marvin.sketch.swing.modules.checker.items.AbbreviatedGroupCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AromaticityErrorCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.ExplicitHydrogenCheckerItem;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Writes the checker configuration in the format the checker runner and
 * {@link beldetia.marvin.sketch.swing.modules.checker.reader.XMLBasedCheckerConfigurationReader}
 * read: <code>&lt;checkers&gt;</code> with one element per item, named by its id, with
 * the options the checker takes as attributes. The stream is closed.
 */
public class XMLBasedCheckerConfigurationWriter implements CheckerConfigurationWriter {

	public void writeConfiguration(List<CheckerConfigurationItem> items, OutputStream output) {
		try {
			Writer w = new OutputStreamWriter(output, StandardCharsets.UTF_8);
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<checkers>\n");
			for (CheckerConfigurationItem item : items) {
				w.write("    <" + item.getId() + options(item) + "/>\n");
			}
			w.write("</checkers>\n");
			// The OutputStreamWriter buffers encoded text and is never closed itself; without this
			// flush, closing only the underlying stream in finally would drop the buffered output.
			w.flush();
		} catch (IOException e) {
			// The failure is only printed; the caller gets no signal, and the stream may hold a
			// partial document.
			System.err.println("Cannot write checker configuration: " + e.getMessage());
		} finally {
			try {
				output.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * The attributes under the names the checkers read them.
	 */
	private static String options(CheckerConfigurationItem item) {
		StringBuilder sb = new StringBuilder();
		if (item instanceof ExplicitHydrogenCheckerItem) {
			ExplicitHydrogenCheckerItem h = (ExplicitHydrogenCheckerItem) item;
			// Written as "lonley" because the reader checks that spelling first, so saved files
			// read back with the same value.
			attr(sb, "lonley", h.isLonely());
			attr(sb, "charged", h.isCharged());
			attr(sb, "mapped", h.isMapped());
			attr(sb, "isotopic", h.isIsotopic());
			attr(sb, "radical", h.isRadical());
			attr(sb, "wedged", h.isWedged());
		} else if (item instanceof AbbreviatedGroupCheckerItem) {
			AbbreviatedGroupCheckerItem a = (AbbreviatedGroupCheckerItem) item;
			attr(sb, "contracted", a.isContracted());
			attr(sb, "expanded", a.isExpanded());
		} else if (item instanceof AromaticityErrorCheckerItem) {
			// Lowercased with Locale.ENGLISH so the text does not depend on the default locale;
			// the reader matches the enum name ignoring case.
			sb.append(" type=\"").append(((AromaticityErrorCheckerItem) item).getType()
				.name().toLowerCase(Locale.ENGLISH)).append('"');
		}
		// Items of any other class get an empty string, so only the bare id tag is written.
		return sb.toString();
	}

	private static void attr(StringBuilder sb, String name, boolean value) {
		// For example, attr(sb, "charged", true) appends ` charged="true"`; the leading space
		// separates it from the tag name or the previous attribute.
		sb.append(' ').append(name).append("=\"").append(value).append('"');
	}
}
