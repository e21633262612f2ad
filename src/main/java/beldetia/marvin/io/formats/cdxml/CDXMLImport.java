/*
 * Reads a CDXML stream: processFile parses it into a DOM, buildStruct copies that DOM into a tree
 * of CDXObject nodes under a root typed CDXML, and CDXObjectReader turns the tree into a Molecule
 * or an MDocument. initMolImport must store the stream before either read method runs. The root
 * field doubles as a done flag, so each instance parses its input once, through whichever of
 * readMol or readDocument is called first; later calls to either return false or null.
 */
package beldetia.marvin.io.formats.cdxml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.cdx.CDXConstants;
import beldetia.marvin.io.formats.cdx.CDXObject;
import beldetia.marvin.io.formats.cdx.CDXObjectReader;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CDXMLImport extends MolImportModule implements CDXConstants {

    MolInputStream mis;
    /**
     * Root of the parsed tree; null until processFile has run.
     */
    CDXObject CDXMLRoot;

    /**
     * Per-instance factory; processFile sets its features again on every call before creating a
     * builder.
     */
    private DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

    // Copies the node's attributes into prev and links its known child
    // elements as a sibling list of typed child objects.
    private void buildStruct(Node parent, CDXObject prev) {
        NamedNodeMap attr = parent.getAttributes();
        for (int i=0; i<attr.getLength(); i++) {
            Node attrVal = attr.item(i);
            prev.setProperty(attrVal.getNodeName(), attrVal.getNodeValue());
            // The id attribute is matched ignoring case but must parse as a decimal int, or
            // NumberFormatException escapes; the property key keeps the attribute's own spelling.
            if (attrVal.getNodeName().toLowerCase().equals("id"))
                prev.ID(Integer.parseInt(attrVal.getNodeValue()));
        }

        NodeList childs = parent.getChildNodes();
        CDXObject curr, next;
        // curr is the slot the next recognised element will fill. Every child node, whitespace
        // text and comments included, links a fresh next object after curr, but only a recognised
        // element advances curr, so after an ignored node the same curr gets its next replaced on
        // the following pass.
        curr = new CDXObject();
        for (int i=0; i<childs.getLength(); i++) {
            Node child = childs.item(i);
            String childName = child.getNodeName();
            curr.setParent(prev);
            next = new CDXObject();
            curr.setNext(next);
            next.setPrev(curr);
            // Runs on the first child node of any kind, so a parent whose children are all ignored
            // still gets a type-0 first child, while one with no child nodes keeps hasChild false.
            if (!prev.hasChild())
                prev.setFirstChild(curr);

            // Element names match case-sensitively and only against this chain; any other name,
            // such as arrow or tlcspot, is skipped with its whole subtree. Example: a fragment
            // with children n, whitespace, b gives A typed n, then the text reuses B and links C,
            // then b types B and links D, so the list reads A, B, D, with D of type 0 and no
            // parent, and C unreachable.
            if (childName.equals("b")) {
                curr.setType(b);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("altgroup")) {
                curr.setType(altgroup);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("border")) {
                curr.setType(border);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("bracketedgroup")) {
                curr.setType(bracketedgroup);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("bracketattachment")) {
                curr.setType(bracketattachment);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("chemicalproperty")) {
                curr.setType(chemicalproperty);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("constraint")) {
                curr.setType(constraint);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("color")) {
                curr.setType(color);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("colortable")) {
                curr.setType(colortable);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("curve")) {
                curr.setType(curve);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("crossreference")) {
                curr.setType(crossreference);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("fragment")) {
                curr.setType(fragment);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("fonttable")) {
                curr.setType(fonttable);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("font")) {
                curr.setType(font);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("geometry")) {
                curr.setType(geometry);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("graphic")) {
                curr.setType(graphic);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("group")) {
                curr.setType(group);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("n")) {
                curr.setType(n);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("objecttag")) {
                curr.setType(objecttag);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("page")) {
                curr.setType(page);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("s")) {
                // Text is set before buildStruct copies attributes, so an attribute named Text
                // overwrites it.
                curr.setType(style);
                curr.setProperty("Text", child.getTextContent());
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("scheme")) {
                curr.setType(scheme);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("sequence")) {
                curr.setType(sequence);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("spectrum")) {
                curr.setType(spectrum);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("splitter")) {
                curr.setType(splitter);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("step")) {
                curr.setType(step);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("t")) {
                curr.setType(t);
                // getTextContent joins the text of every descendant, nested s elements too; curr
                // has no properties yet here, so the append acts as a plain set.
                curr.appendProperty("Text", child.getTextContent());
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("table")) {
                curr.setType(table);
                buildStruct(child, curr);
                curr = next;
            } else
            if (childName.equals("tlcplate")) {
                curr.setType(tlcplate);
                buildStruct(child, curr);
                curr = next;
            } else 
            if (childName.equals("templategrid")) {
                curr.setType(templategrid);
                buildStruct(child, curr);
                curr = next;
            }
        }
    }

    public void processFile() throws MolFormatException, IOException {

        Document doc = null;
        try {
            // no external entities or external DTD loading
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
            doc = builder.parse(mis);
        } catch (ParserConfigurationException ex) {
            throw new MolFormatException(ex);
        } catch (SAXException ex) {
            throw new MolFormatException(ex);
        }

        // The root element's name is not checked; its attributes go on the CDXML-typed root and
        // its children are walked by buildStruct.
        Element root = doc.getDocumentElement();
        CDXMLRoot = new CDXObject(CDXML);
        buildStruct(root, CDXMLRoot);
    }

    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        this.mis = mis;
    }

    /**
     * The second argument is ignored.
     */
    public void initMolImport(MolInputStream mis, String mis2) {
        this.mis = mis;
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        if (CDXMLRoot != null) {
            return false; // the file holds one document, read already
        }
        // The start position is taken before parsing and the end position after the reader
        // returns, so the two bracket the whole parse and conversion.
        mol.clearForImport("cdx");
        mol.setStartPosition(mis.getFilePointer());
        processFile();
        // Only the first call parses the input; later calls return false above.
        boolean ret = new CDXObjectReader().readMol(CDXMLRoot, mol);
        mol.setEndPosition(mis.getFilePointer());
        return ret;
    }

    /**
     * Creates a new empty molecule.
     *
     * @return an empty molecule
     */
    public Molecule createMol() {
        return new RgMolecule();
    }

    public boolean isDocumentReader() {
        return true;
    }

    public MDocument readDocument(MDocument doc) throws IOException {
        if (CDXMLRoot != null) {
            return null; // the file holds one document, read already
        }
        // CDXMLRoot is shared with readMol, so after either method has run once the other also
        // returns without reading.
        processFile();
        return new CDXObjectReader().readDocument(CDXMLRoot, doc);
    }
}
