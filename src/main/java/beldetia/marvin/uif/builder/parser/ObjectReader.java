/*
 * Serializes CustomizationInfo, Configuration and ShortcutsInfo into the XML form that
 * ObjectParser reads. write() builds a DOM, using writeConfiguration and the recursive writeItems
 * for configuration subtrees, then sends it through an identity Transformer as indented UTF-8. The
 * set() helper skips null values, so absent fields stay absent when the file is read again instead
 * of becoming empty strings. Any other object type, and null, is rejected with a
 * TransformerException.
 */
package beldetia.marvin.uif.builder.parser;

import beldetia.marvin.uif.builder.impl.action.ShortcutsInfo;
import beldetia.marvin.uif.builder.impl.config.Configuration;
import beldetia.marvin.uif.builder.impl.config.CustomizationInfo;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes customizations ({@link CustomizationInfo}), single configurations and shortcut
 * schemes ({@link ShortcutsInfo}) as the XML that {@link ObjectParser} reads.
 */
public final class ObjectReader {

    private ObjectReader() {
    }

    public static void write(Object o, OutputStream out) throws TransformerException {
        Document doc;
        try {
            // Builder setup failures are rethrown as TransformerException, so callers handle a
            // single exception type.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            throw new TransformerException(ex);
        }
        if (o instanceof CustomizationInfo) {
            CustomizationInfo ci = (CustomizationInfo)o;
            Element root = doc.createElement("customization");
            set(root, "active", ci.getActive());
            // Configurations are written in the order CustomizationInfo stores them.
            Configuration[] confs = ci.getConfigurations();
            for (int i = 0; i < confs.length; i++) {
                root.appendChild(writeConfiguration(doc, confs[i]));
            }
            doc.appendChild(root);
        } else if (o instanceof Configuration) {
            doc.appendChild(writeConfiguration(doc, (Configuration)o));
        } else if (o instanceof ShortcutsInfo) {
            ShortcutsInfo si = (ShortcutsInfo)o;
            Element root = doc.createElement("shortcuts");
            set(root, "active", si.getActive());
            for (int i = 0; i < si.getSchemeCount(); i++) {
                ShortcutsInfo.SchemeInfo s = si.getScheme(i);
                Element e = doc.createElement("scheme");
                set(e, "id", s.id);
                set(e, "name", s.name);
                set(e, "parent", s.parent);
                // editable is written only when false, which matches the parser's default of true.
                if (!s.editable) {
                    e.setAttribute("editable", "false");
                }
                for (int j = 0; j < s.bindings.size(); j++) {
                    // Each binding is {action, key}, mirroring the arrays that
                    // ObjectParser.readShortcuts builds.
                    String[] b = (String[])s.bindings.get(j);
                    Element k = doc.createElement("shortcut");
                    k.setAttribute("action", b[0]);
                    k.setAttribute("key", b[1]);
                    e.appendChild(k);
                }
                root.appendChild(e);
            }
            doc.appendChild(root);
        } else {
            // A null argument is reported by name instead of failing on getClass().
            throw new TransformerException("Cannot write " + (o == null ? "null" : o.getClass().getName()));
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // Indentation adds whitespace text nodes; the parser skips them because it looks only at
        // element children.
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(doc), new StreamResult(out));
    }

    private static Element writeConfiguration(Document doc, Configuration c) {
        Element e = doc.createElement("configuration");
        set(e, "id", c.getID());
        set(e, "parent", c.getParent());
        set(e, "name", c.getDisplayName());
        // Only the menu bar's items are written, with no id or display attributes; on reading, the
        // parser gives a menubar without an id the ID "menubar".
        if (c.getMenuBar() != null) {
            Element mb = doc.createElement("menubar");
            writeItems(doc, mb, c.getMenuBar());
            e.appendChild(mb);
        }
        for (int i = 0; i < c.getPopups().size(); i++) {
            ItemGroup g = (ItemGroup)c.getPopups().get(i);
            Element p = doc.createElement("popup");
            set(p, "id", g.getID());
            writeDisplay(p, g.getDisplayProperties());
            writeItems(doc, p, g);
            e.appendChild(p);
        }
        for (int i = 0; i < c.getToolBars().size(); i++) {
            ToolBarGroup g = (ToolBarGroup)c.getToolBars().get(i);
            Element p = doc.createElement("toolbar");
            set(p, "id", g.getID());
            writeDisplay(p, g.getDisplayProperties());
            int style = g.getButtonStyle();
            // A style is always written. Any value other than text or icon-and-text is written as
            // "icon", which the parser maps back to STYLE_ICON.
            p.setAttribute("style", style == ToolBarGroup.STYLE_TEXT ? "text"
                    : style == ToolBarGroup.STYLE_ICON_AND_TEXT ? "both" : "icon");
            // Visibility is written only when false, since the parser treats a missing attribute
            // as visible.
            if (!g.isVisible()) {
                p.setAttribute("visible", "false");
            }
            writeItems(doc, p, g);
            e.appendChild(p);
        }
        // Removals are written after the groups; the parser accepts the children of a
        // configuration in any order.
        for (int i = 0; i < c.getRemovedPopups().size(); i++) {
            Element r = doc.createElement("remove-popup");
            r.setAttribute("id", (String)c.getRemovedPopups().get(i));
            e.appendChild(r);
        }
        for (int i = 0; i < c.getRemovedToolBars().size(); i++) {
            Element r = doc.createElement("remove-toolbar");
            r.setAttribute("id", (String)c.getRemovedToolBars().get(i));
            e.appendChild(r);
        }
        return e;
    }

    /**
     * Writes each child of g in order, recursing into nested groups as menu elements, so the XML
     * nesting matches the item tree.
     */
    private static void writeItems(Document doc, Element parent, ItemGroup g) {
        for (int i = 0; i < g.getItemCount(); i++) {
            Item item = g.getItem(i);
            Element e;
            // Separators are checked first, so any item that reports isSeparator() becomes a bare
            // separator element without an id, even if it is a group.
            if (item.isSeparator()) {
                e = doc.createElement("separator");
            } else if (item instanceof ItemGroup) {
                e = doc.createElement("menu");
                e.setAttribute("id", item.getID());
                writeItems(doc, e, (ItemGroup)item);
            } else {
                e = doc.createElement("item");
                e.setAttribute("id", item.getID());
            }
            // Separators get no display attributes; other items get name, icon and helpID when
            // those are set.
            if (!item.isSeparator()) {
                writeDisplay(e, item.getDisplayProperties());
            }
            // visible="false" is written for any hidden item, separators included, and the parser
            // reads it back for every item kind.
            if (!item.isVisible()) {
                e.setAttribute("visible", "false");
            }
            parent.appendChild(e);
        }
    }

    private static void writeDisplay(Element e, DisplayProperties p) {
        // A null DisplayProperties adds no attributes.
        if (p == null) {
            return;
        }
        set(e, "name", p.getDisplayName());
        set(e, "icon", p.getIconPath());
        set(e, "helpID", p.getHelpID());
    }

    private static void set(Element e, String name, String value) {
        // Null values are skipped instead of being written as empty attributes, which required()
        // on the parser side would reject.
        if (value != null) {
            e.setAttribute(name, value);
        }
    }
}
