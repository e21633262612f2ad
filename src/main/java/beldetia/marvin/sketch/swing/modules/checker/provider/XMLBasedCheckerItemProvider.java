package beldetia.marvin.sketch.swing.modules.checker.provider;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.provider.CheckerItemProvider;
import beldetia.marvin.sketch.swing.modules.checker.editors.AbbreviatedGroupCheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.editors.AromaticityErrorCheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.editors.ExplicitHydrogenCheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.items.AbbreviatedGroupCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AromaticityErrorCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.DefaultCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.ExplicitHydrogenCheckerItem;
import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Provides the available checkers from checker definition files in the format the
 * structure checker factory reads:
 * <pre>
 * &lt;checkerconfig&gt;
 *   &lt;bundle base="/path/of/texts.properties"/&gt;
 *   &lt;checker id="IsotopeChecker" class="beldetia.checkers.IsotopeChecker"/&gt;
 * &lt;/checkerconfig&gt;
 * </pre>
 * The texts of checker <i>id</i> are the bundle keys <i>id</i><code>.name</code>,
 * <code>.description</code> (defaults to the help), <code>.help</code> and
 * <code>.icon</code> (a resource path). A checker element may name its editor class with
 * an <code>editor</code> attribute. The built-in definitions come from a class path
 * resource; definitions of the user's own checkers from a file in the dot directory,
 * whose bundles are dot files too.
 */
public class XMLBasedCheckerItemProvider implements CheckerItemProvider {

	/**
	 * Keeps the order in which ids first appear. An id defined again keeps its place, so a user
	 * definition replaces a built-in one where it stands, and new ids come last.
	 */
	private final Map<String, CheckerConfigurationItem> items =
		new LinkedHashMap<String, CheckerConfigurationItem>();

	/**
	 * @param src        class path resource of the built-in checker definitions
	 * @param configFile name of the user's checker definition file in the dot directory,
	 *                   may be <code>null</code>
	 */
	public XMLBasedCheckerItemProvider(String src, String configFile) {
		if (src != null) {
			// A missing resource gives null, which read skips.
			read(XMLBasedCheckerItemProvider.class.getResourceAsStream(src), false);
		}
		// Read after the built-in definitions, so its ids replace theirs.
		if (configFile != null && !Environment.UNTRUSTED) {
			try {
				File f = DotfileUtil.getDotFile(configFile);
				if (f.isFile()) {
					// read closes the stream itself.
					read(new FileInputStream(f), true);
				}
			} catch (IOException e) {
				System.err.println("Cannot read checker definitions: " + e.getMessage());
			} catch (SecurityException e) {
				// no access to the user's files
			}
		}
	}

	public List<CheckerConfigurationItem> getConfigurationItemList() {
		// A copy, so a list handed out does not change when items are replaced.
		return Collections.unmodifiableList(new ArrayList<CheckerConfigurationItem>(items.values()));
	}

	public CheckerConfigurationItem getConfigurationItem(String id) {
		return items.get(id);
	}

	/**
	 * Reads one definition file; later definitions of an id replace earlier ones.
	 */
	private void read(InputStream in, boolean external) {
		if (in == null) {
			return;
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			Properties texts = new Properties();
			// All bundles of a file go into one set of texts; a key in a later bundle replaces an
			// earlier one. Each file starts with no texts of its own.
			NodeList bundles = doc.getElementsByTagName("bundle");
			for (int i = 0; i < bundles.getLength(); i++) {
				loadBundle(((Element) bundles.item(i)).getAttribute("base"), external, texts);
			}
			// Checker elements are found at any depth, in document order.
			NodeList checkers = doc.getElementsByTagName("checker");
			for (int i = 0; i < checkers.getLength(); i++) {
				Element e = (Element) checkers.item(i);
				String id = e.getAttribute("id");
				String cls = e.getAttribute("class");
				// A missing attribute reads as "", so elements without an id or class are skipped.
				if (id.length() == 0 || cls.length() == 0) {
					continue;
				}
				String editor = e.getAttribute("editor");
				// An empty editor attribute counts as none, so createItem picks the default
				// editor.
				items.put(id, createItem(id, cls, editor.length() == 0 ? null : editor, texts));
			}
		} catch (Exception e) {
			System.err.println("Cannot read checker definitions: " + e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private static void loadBundle(String base, boolean external, Properties texts) {
		if (base == null || base.length() == 0) {
			return;
		}
		InputStream in = null;
		try {
			in = external ? DotfileUtil.open(base)
				: XMLBasedCheckerItemProvider.class.getResourceAsStream(base);
			if (in != null) {
				texts.load(in);
			}
		} catch (IOException e) {
			// texts of this bundle stay missing, the ids are shown instead
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Makes the item of a checker: the checkers with options get the items that hold
	 * them and the editors that set them.
	 */
	private static CheckerConfigurationItem createItem(String id, String cls, String editor,
							   Properties texts) {
		// Missing texts fall back, e.g. an id "X" with only "X.help=H" gets the name "X" and the
		// description "H". With no texts at all, help and description are both "".
		String name = texts.getProperty(id + ".name", id);
		String help = texts.getProperty(id + ".help", "");
		String description = texts.getProperty(id + ".description", help);
		Icon icon = null;
		String iconPath = texts.getProperty(id + ".icon");
		if (iconPath != null) {
			// Icons are always class path resources, for user checkers too. A path that is not
			// found leaves the checker without an icon.
			URL url = XMLBasedCheckerItemProvider.class.getResource(iconPath);
			if (url != null) {
				icon = new ImageIcon(url);
			}
		}
		// These three checkers get items that hold their options. An editor attribute replaces
		// their own editor.
		if ("ExplicitHydrogenChecker".equals(id)) {
			return new ExplicitHydrogenCheckerItem(name, description, help, icon, cls,
				editor != null ? editor : ExplicitHydrogenCheckerEditor.class.getName());
		} else if ("AbbreviatedGroupChecker".equals(id)) {
			return new AbbreviatedGroupCheckerItem(name, description, help, icon, cls,
				editor != null ? editor : AbbreviatedGroupCheckerEditor.class.getName());
		} else if ("AromaticityErrorChecker".equals(id)) {
			return new AromaticityErrorCheckerItem(name, description, help, icon, cls,
				editor != null ? editor : AromaticityErrorCheckerEditor.class.getName());
		}
		// Other checkers have no options; without an editor attribute their editor is null.
		return new DefaultCheckerItem(id, name, description, help, icon, cls, editor);
	}
}
