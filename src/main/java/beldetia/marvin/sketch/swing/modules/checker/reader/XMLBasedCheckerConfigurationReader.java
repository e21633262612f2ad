package beldetia.marvin.sketch.swing.modules.checker.reader;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.provider.CheckerItemProvider;
import beldetia.marvin.sketch.swing.checker.reader.CheckerConfigurationReader;
import beldetia.marvin.sketch.swing.modules.checker.items.AbbreviatedGroupCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AromaticityErrorCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.ExplicitHydrogenCheckerItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a checker configuration in the format the checker runner reads: a root element
 * with one element per active checker, named by the checker id, its options as
 * attributes, e.g.
 * <pre>
 * &lt;checkers&gt;
 *   &lt;ExplicitHydrogenChecker lonley="true" charged="false" .../&gt;
 *   &lt;AromaticityErrorChecker type="basic"/&gt;
 * &lt;/checkers&gt;
 * </pre>
 * Each element becomes a copy of the provider's item of that id with the options set;
 * ids the provider does not know are left out. The stream is closed.
 */
public class XMLBasedCheckerConfigurationReader implements CheckerConfigurationReader {

	private final CheckerItemProvider provider;

	public XMLBasedCheckerConfigurationReader(CheckerItemProvider provider) {
		this.provider = provider;
	}

	public List<CheckerConfigurationItem> readConfiguration(InputStream input) {
		List<CheckerConfigurationItem> list = new ArrayList<CheckerConfigurationItem>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			Document doc = dbf.newDocumentBuilder().parse(input);
			// Only direct children of the root are checkers. Text and comment nodes between them
			// are skipped.
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element e = (Element) nodes.item(i);
				CheckerConfigurationItem known = provider.getConfigurationItem(e.getTagName());
				// An unknown id is reported and skipped; the rest of the file is still read.
				if (known == null) {
					System.err.println("Unknown checker in configuration: " + e.getTagName());
					continue;
				}
				// A copy, so the options set here do not change the provider's shared item.
				CheckerConfigurationItem item = known.cloneItem();
				setOptions(item, e);
				list.add(item);
			}
		} catch (Exception e) {
			// A file that cannot be parsed gives an empty list. A failure part way keeps the items
			// read before it. The list is never null.
			System.err.println("Cannot read checker configuration: " + e);
		} finally {
			try {
				// The stream is closed on every path, failure included.
				input.close();
			} catch (IOException e) {
				// ignore
			}
		}
		return list;
	}

	/**
	 * Options not given keep the item's defaults. The lonely hydrogen option is read
	 * under the name the checker reads ("lonley") and as "lonely".
	 */
	private static void setOptions(CheckerConfigurationItem item, Element e) {
		if (item instanceof ExplicitHydrogenCheckerItem) {
			ExplicitHydrogenCheckerItem h = (ExplicitHydrogenCheckerItem) item;
			// "lonley" wins when both are given. With neither, the item's value stays.
			h.setLonely(flag(e, "lonley", flag(e, "lonely", h.isLonely())));
			h.setCharged(flag(e, "charged", h.isCharged()));
			h.setMapped(flag(e, "mapped", h.isMapped()));
			h.setIsotopic(flag(e, "isotopic", h.isIsotopic()));
			h.setRadical(flag(e, "radical", h.isRadical()));
			h.setWedged(flag(e, "wedged", h.isWedged()));
		} else if (item instanceof AbbreviatedGroupCheckerItem) {
			AbbreviatedGroupCheckerItem a = (AbbreviatedGroupCheckerItem) item;
			a.setContracted(flag(e, "contracted", a.isContracted()));
			a.setExpanded(flag(e, "expanded", a.isExpanded()));
		} else if (item instanceof AromaticityErrorCheckerItem) {
			// Compared to the option names ignoring case. A missing or unknown type leaves the
			// item's type as it was.
			String type = e.getAttribute("type");
			for (AromaticityErrorCheckerItem.AromaticityOption o
				     : AromaticityErrorCheckerItem.AromaticityOption.values()) {
				if (o.name().equalsIgnoreCase(type)) {
					((AromaticityErrorCheckerItem) item).setType(o);
				}
			}
		}
	}

	private static boolean flag(Element e, String name, boolean def) {
		// An attribute that is present but not "true" in any case, e.g. "yes" or "1", reads as
		// false rather than as the default.
		return e.hasAttribute(name) ? Boolean.parseBoolean(e.getAttribute(name)) : def;
	}
}
