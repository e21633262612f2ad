/*
 * Turns GUI description XML into model objects. parse() builds a non-validating DOM and hands its
 * root element to a new parser instance, whose read() dispatches on the root tag to readModule,
 * readConfiguration, a customization loop or readShortcuts. The instance keeps only the optional
 * resource bundle, which text() uses to resolve attributes of the form "%key". Configurations
 * become trees of DefaultItem, DefaultItemGroup and DefaultToolBarGroup through the recursive
 * readItems. An unknown element or a missing required attribute ends the whole parse with a
 * SAXException.
 */
package beldetia.marvin.uif.builder.parser;

import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.builder.impl.action.ActionDefinition;
import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.builder.impl.action.Module;
import beldetia.marvin.uif.builder.impl.action.ShortcutsInfo;
import beldetia.marvin.uif.builder.impl.config.Configuration;
import beldetia.marvin.uif.builder.impl.config.CustomizationInfo;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.model.support.DefaultItem;
import beldetia.marvin.uif.model.support.DefaultItemGroup;
import beldetia.marvin.uif.model.support.DefaultToolBarGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the XML of GUI modules into objects. The root element decides the result:
 * <pre>
 * &lt;module&gt;                                  -&gt; {@link Module}
 *   &lt;actions&gt;
 *     &lt;category id="file" name="File"/&gt;
 *     &lt;action id="open" class="a.b.OpenAction" category="file" shared="false" lazy="false"
 *             name="&amp;amp;Open..." icon="/a/b/open16.png" largeIcon="/a/b/open24.png"
 *             tooltip="Open a file" description="..." accelerator="ctrl O" helpID="open"/&gt;
 *   &lt;/actions&gt;
 *   &lt;shortcuts active="default"&gt; &lt;scheme&gt;... (as below) &lt;/shortcuts&gt;
 *   &lt;configuration id="default" name="Default" parent="..." include="other.xml"&gt;
 *     &lt;menubar&gt;
 *       &lt;menu id="file" name="&amp;amp;File"&gt;
 *         &lt;item id="open"/&gt; &lt;separator/&gt; &lt;menu id="recent" name="Recent"&gt;...&lt;/menu&gt;
 *       &lt;/menu&gt;
 *     &lt;/menubar&gt;
 *     &lt;popup id="edit"&gt; items &lt;/popup&gt;
 *     &lt;toolbar id="general" name="General" style="icon|text|both"&gt; items &lt;/toolbar&gt;
 *     &lt;remove-popup id="..."/&gt; &lt;remove-toolbar id="..."/&gt;
 *   &lt;/configuration&gt;
 * &lt;/module&gt;
 * &lt;configuration ...&gt;                        -&gt; {@link Configuration} (an included file)
 * &lt;customization active="id"&gt; configurations &lt;/customization&gt;  -&gt; {@link CustomizationInfo}
 * &lt;shortcuts active="id"&gt;                     -&gt; {@link ShortcutsInfo}
 *   &lt;scheme id="default" name="Default" parent="..." editable="false"&gt;
 *     &lt;shortcut action="open" key="ctrl O"/&gt;
 *   &lt;/scheme&gt;
 * &lt;/shortcuts&gt;
 * </pre>
 * Items may carry name, icon, helpID and visible="false". A text attribute starting with
 * '%' is a key looked up in the resource bundle (when one is given).
 */
public final class ObjectParser {

    /**
     * May be null; text() then returns attribute values unchanged, including any leading '%'.
     */
    private final ResourceBundle bundle;

    private ObjectParser(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The result is a Module, Configuration, CustomizationInfo or ShortcutsInfo, chosen by the
     * root tag, so callers must cast it. Parser setup failures are wrapped in SAXException, so
     * callers deal only with SAX and I/O errors.
     */
    public static Object parse(InputStream in, ResourceBundle res) throws SAXException, IOException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Without namespace awareness getTagName returns the full qualified name, so a
            // prefixed root such as ui:module is reported as unknown.
            f.setNamespaceAware(false);
            f.setValidating(false);
            DocumentBuilder b = f.newDocumentBuilder();
            doc = b.parse(in);
        } catch (ParserConfigurationException ex) {
            throw new SAXException(ex);
        }
        // A fresh instance is created for each document, binding the bundle for text() lookups.
        return new ObjectParser(res).read(doc.getDocumentElement());
    }

    private Object read(Element root) throws SAXException {
        String tag = root.getTagName();
        if ("module".equals(tag)) {
            return readModule(root);
        } else if ("configuration".equals(tag)) {
            return readConfiguration(root);
        } else if ("customization".equals(tag)) {
            // The active attribute may be absent, which leaves the active ID null; configurations
            // are kept in document order.
            CustomizationInfo ci = new CustomizationInfo(attr(root, "active"));
            Element[] confs = children(root, "configuration");
            for (int i = 0; i < confs.length; i++) {
                ci.addConfiguration(readConfiguration(confs[i]));
            }
            return ci;
        } else if ("shortcuts".equals(tag)) {
            return readShortcuts(root);
        }
        throw new SAXException("Unknown root element: " + tag);
    }

    private Module readModule(Element root) throws SAXException {
        Module module = new Module();
        ActionSet set = module.getActionSet();
        // Several actions blocks are allowed; within each block all categories are added before
        // its actions.
        Element[] actionLists = children(root, "actions");
        for (int a = 0; a < actionLists.length; a++) {
            Element[] cats = children(actionLists[a], "category");
            for (int i = 0; i < cats.length; i++) {
                // The category id is required, while its name may be missing or resolved through
                // the bundle.
                set.addCategory(new Category(required(cats[i], "id"), text(cats[i], "name")));
            }
            Element[] actions = children(actionLists[a], "action");
            for (int i = 0; i < actions.length; i++) {
                set.addAction(readAction(actions[i]));
            }
        }
        Element[] shortcuts = children(root, "shortcuts");
        for (int i = 0; i < shortcuts.length; i++) {
            ShortcutsInfo si = readShortcuts(shortcuts[i]);
            // Schemes from each shortcuts element are merged into the action set. A later active
            // attribute overrides an earlier one, and a block without one leaves the current value
            // in place.
            for (int j = 0; j < si.getSchemeCount(); j++) {
                set.getShortcuts().addScheme(si.getScheme(j));
            }
            if (si.getActive() != null) {
                set.getShortcuts().setActive(si.getActive());
            }
        }
        // Configurations are read last, after the actions and the shortcut schemes.
        Element[] confs = children(root, "configuration");
        for (int i = 0; i < confs.length; i++) {
            module.addConfiguration(readConfiguration(confs[i]));
        }
        return module;
    }

    private ActionDefinition readAction(Element e) throws SAXException {
        // Only id is required; the class attribute may be absent, giving null.
        ActionDefinition d = new ActionDefinition(required(e, "id"), attr(e, "class"));
        d.setCategory(attr(e, "category"));
        // Any value other than exactly "true", including a missing attribute or "TRUE", gives
        // false.
        d.setShared("true".equals(attr(e, "shared")));
        d.setLazy("true".equals(attr(e, "lazy")));
        // The index is optional, but a non-numeric value such as "2a" fails the whole parse
        // instead of being ignored.
        if (attr(e, "index") != null) {
            try {
                d.setIndex(Integer.parseInt(attr(e, "index")));
            } catch (NumberFormatException ex) {
                throw new SAXException("Invalid index of action " + d.getID());
            }
        }
        // name, namePattern, tooltip and description go through text() for bundle lookup; icons,
        // accelerator and helpID are taken literally.
        d.setName(text(e, "name"));
        d.setNamePattern(text(e, "namePattern"));
        d.setIcon(attr(e, "icon"));
        d.setLargeIcon(attr(e, "largeIcon"));
        d.setTooltip(text(e, "tooltip"));
        d.setDescription(text(e, "description"));
        d.setAccelerator(attr(e, "accelerator"));
        d.setHelpID(attr(e, "helpID"));
        return d;
    }

    private ShortcutsInfo readShortcuts(Element e) throws SAXException {
        ShortcutsInfo si = new ShortcutsInfo();
        si.setActive(attr(e, "active"));
        Element[] schemes = children(e, "scheme");
        for (int i = 0; i < schemes.length; i++) {
            ShortcutsInfo.SchemeInfo s = new ShortcutsInfo.SchemeInfo();
            s.id = required(schemes[i], "id");
            s.name = text(schemes[i], "name");
            // A scheme without a name uses its ID as its display name, so id="emacs" gets the name
            // "emacs".
            if (s.name == null) {
                s.name = s.id;
            }
            s.parent = attr(schemes[i], "parent");
            // A scheme is editable unless the attribute is exactly "false".
            s.editable = !"false".equals(attr(schemes[i], "editable"));
            Element[] keys = children(schemes[i], "shortcut");
            for (int j = 0; j < keys.length; j++) {
                // Each binding is stored as a two-element array {action ID, key text}, which
                // ObjectReader reads back by index 0 and 1.
                s.bindings.add(new String[] {required(keys[j], "action"), required(keys[j], "key")});
            }
            si.addScheme(s);
        }
        return si;
    }

    private Configuration readConfiguration(Element e) throws SAXException {
        // The configuration ID is optional here, unlike the IDs of popups and toolbars.
        Configuration c = new Configuration(attr(e, "id"));
        c.setParent(attr(e, "parent"));
        c.setDisplayName(text(e, "name"));
        c.setIncludePath(attr(e, "include"));
        // Children are handled in document order. A repeated popup or toolbar ID replaces the
        // earlier group in place through Configuration's replace, so the first occurrence's
        // position is kept.
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (!(nl.item(i) instanceof Element)) {
                continue;
            }
            Element child = (Element)nl.item(i);
            String tag = child.getTagName();
            if ("menubar".equals(tag)) {
                // A menubar without an id is given the ID "menubar"; unlike popups and toolbars,
                // its name, icon and helpID are not read.
                DefaultItemGroup g = new DefaultItemGroup(attr(child, "id") != null ? attr(child, "id") : "menubar");
                readItems(child, g);
                c.setMenuBar(g);
            } else if ("popup".equals(tag)) {
                DefaultItemGroup g = new DefaultItemGroup(required(child, "id"));
                readDisplay(child, g.getDisplayProperties());
                readItems(child, g);
                c.addPopup(g);
            } else if ("toolbar".equals(tag)) {
                DefaultToolBarGroup g = new DefaultToolBarGroup(required(child, "id"));
                readDisplay(child, g.getDisplayProperties());
                g.setButtonStyle(style(attr(child, "style")));
                // Toolbars are visible by default; only "false" hides them.
                g.setVisible(!"false".equals(attr(child, "visible")));
                readItems(child, g);
                c.addToolBar(g);
            } else if ("remove-popup".equals(tag)) {
                c.removePopup(required(child, "id"));
            } else if ("remove-toolbar".equals(tag)) {
                c.removeToolBar(required(child, "id"));
            } else {
                // Any other child element aborts the parse; non-element nodes such as whitespace
                // and comments were skipped above.
                throw new SAXException("Unknown element in configuration: " + tag);
            }
        }
        return c;
    }

    /**
     * Appends the element children of parent to group in document order, recursing into menu
     * elements, so the depth of the item tree follows the XML nesting.
     */
    private void readItems(Element parent, ItemGroup group) throws SAXException {
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (!(nl.item(i) instanceof Element)) {
                continue;
            }
            Element e = (Element)nl.item(i);
            String tag = e.getTagName();
            DefaultItem item;
            if ("separator".equals(tag)) {
                // Separators need no id; display and visibility attributes are still read for them
                // below.
                item = DefaultItem.createSeparator();
            } else if ("item".equals(tag)) {
                item = new DefaultItem(required(e, "id"));
            } else if ("menu".equals(tag)) {
                // Nested menus recurse before the group is added, so a failure deep inside aborts
                // the whole parse.
                DefaultItemGroup g = new DefaultItemGroup(required(e, "id"));
                readItems(e, g);
                item = g;
            } else {
                throw new SAXException("Unknown item element: " + tag);
            }
            // Display attributes are read for every item kind, separators included, although
            // ObjectReader never writes them on separators.
            readDisplay(e, item.getDisplayProperties());
            // Items stay as constructed unless visible is exactly "false".
            if ("false".equals(attr(e, "visible"))) {
                item.setVisible(false);
            }
            group.add(item);
        }
    }

    /**
     * Only attributes that are present overwrite p, so values already in p are kept when an
     * attribute is missing.
     */
    private void readDisplay(Element e, DisplayProperties p) {
        if (text(e, "name") != null) {
            p.setDisplayName(text(e, "name"));
        }
        if (attr(e, "icon") != null) {
            p.setIconPath(attr(e, "icon"));
        }
        if (attr(e, "helpID") != null) {
            p.setHelpID(attr(e, "helpID"));
        }
    }

    /**
     * Unknown or missing styles fall back to icon-only: both null and "icons" give STYLE_ICON.
     */
    static int style(String s) {
        if ("text".equals(s)) {
            return ToolBarGroup.STYLE_TEXT;
        } else if ("both".equals(s)) {
            return ToolBarGroup.STYLE_ICON_AND_TEXT;
        }
        return ToolBarGroup.STYLE_ICON;
    }

    private static String attr(Element e, String name) {
        // Separates absent from empty: DOM getAttribute returns "" for a missing attribute, and
        // this returns null instead.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static String required(Element e, String name) throws SAXException {
        String s = attr(e, name);
        // An empty value counts as missing, so id="" is rejected.
        if (s == null || s.length() == 0) {
            throw new SAXException("Missing attribute '" + name + "' of <" + e.getTagName() + ">");
        }
        return s;
    }

    /** A text attribute; "%key" is looked up in the bundle. */
    private String text(Element e, String name) {
        String s = attr(e, name);
        // For example name="%menu.file" returns the bundle's value for the key menu.file. If that
        // key is missing, "menu.file" itself is returned, and without a bundle the value stays
        // "%menu.file".
        if (s != null && s.startsWith("%") && bundle != null) {
            try {
                return bundle.getString(s.substring(1));
            } catch (MissingResourceException ex) {
                return s.substring(1);
            }
        }
        return s;
    }

    private static Element[] children(Element parent, String tag) {
        java.util.List list = new java.util.ArrayList();
        // Only direct children are returned, in document order; matching elements nested deeper
        // are not included.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(((Element)n).getTagName())) {
                list.add(n);
            }
        }
        return (Element[])list.toArray(new Element[list.size()]);
    }
}
