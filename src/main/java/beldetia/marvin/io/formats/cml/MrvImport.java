/*
 * Reads MRV and CML records into molecules, reactions, R-group structures and MDocuments. A record
 * comes either from the record field set by the importer or from a CMLRecordReader made on first
 * use, is parsed with the JDK DOM parser, and readRoot picks the structure element and whether the
 * input counts as mrv or cml. Molecules are built in a fixed order: atoms, then bonds, then 0D
 * stereo, S-groups and properties, and they share one map from atom id to atom. readRoot leaves
 * the MDocument element in lastDocElement, which readDocument reads right after it for the
 * graphics. readMol moves results that do not fit the caller's molecule into it with copyInto.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Imports MRV (the document format) and CML. The input is cut into records by
 * {@link CMLRecordReader}: an {@code MDocument} element or a top-level {@code molecule} or
 * {@code reaction}. A record is read with the JDK DOM parser. The element layout is the one
 * {@link MrvExport} writes:
 * <pre>
 * &lt;MDocument&gt;&lt;MChemicalStruct&gt;
 *   &lt;molecule molID="m1" title="name"&gt;
 *     &lt;propertyList&gt;&lt;property dictRef="key"&gt;&lt;scalar dataType="xsd:string"&gt;v&lt;/scalar&gt;...
 *     &lt;atomArray&gt;&lt;atom id="a1" elementType="C" x2="0" y2="0" formalCharge="1" .../&gt;...
 *     &lt;bondArray&gt;&lt;bond atomRefs2="a1 a2" order="1"&gt;&lt;bondStereo&gt;W&lt;/bondStereo&gt;...
 *     &lt;molecule id="sg1" role="SuperatomSgroup" atomRefs="a1 a2" title="Ph"/&gt;
 *   &lt;/molecule&gt;
 *   &lt;Rgroup rgroupID="1"&gt;&lt;molecule&gt;...&lt;/molecule&gt;&lt;/Rgroup&gt;
 * &lt;/MChemicalStruct&gt;&lt;/MDocument&gt;
 * </pre>
 * Reactions are {@code reaction} elements with {@code reactantList}, {@code agentList} and
 * {@code productList} of molecules. Atoms and bonds may also be given in the CML array form
 * ({@code atomArray atomID="a1 a2" elementType="C O" x2="..." y2="..."},
 * {@code bondArray atomRef1="a1" atomRef2="a2" order="1"}). A molecule without
 * coordinates keeps its stereo in {@code atomParity} and C/T {@code bondStereo} with atomRefs4.
 */
public class MrvImport extends MolImportModule {
    /**
     * Created on the first nextRecord and cleared by initMolImport, so each new input stream gets
     * a reader of its own.
     */
    private CMLRecordReader streamReader = null;
    /** The MDocument element of the record read last, or null. */
    private Element lastDocElement = null;

    /**
     * Dropping the old record reader makes the next read start on the new stream.
     */
    public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
        super.initMolImport(is);
        streamReader = null;
    }

    /**
     * Molecules made by the importer are R-group molecules, so a record with Rgroup elements fits
     * into them through copyInto.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }

    public boolean isDocumentReader() {
        return true;
    }

    /**
     * Gets the next record: the one set by the importer, or the next one of the stream.
     */
    private MRecord nextRecord() throws MolFormatException, IOException {
        // A record that the importer has set is used once and cleared, so the next call goes to
        // the stream.
        if (record != null) {
            MRecord r = record;
            record = null;
            return r;
        }
        if (molInputStream == null) {
            return null;
        }
        try {
            if (streamReader == null) {
                // Made here rather than in initMolImport, so the reader is built with the options
                // in force at the first read.
                streamReader = new CMLRecordReader(molInputStream, options);
            }
            return streamReader.nextRecord();
        } catch (MRecordParseException e) {
            // Record-splitting errors reach the caller as MolFormatException, like parse errors.
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        MRecord rec = nextRecord();
        // A null record marks the end of the input, and readMol reports it by returning false.
        if (rec == null) {
            return false;
        }
        // An RgMolecule is never filled directly: the record is read into a new structure and then
        // moved in with copyInto. Other targets are filled in place when the record holds a plain
        // molecule without R-groups.
        Molecule read = readRecord(rec, mol instanceof RgMolecule ? null : mol);
        // A result other than the caller's molecule means a reaction or an R-group structure was
        // read and still has to be moved in.
        if (read != mol) {
            copyInto(read, mol);
        }
        return true;
    }

    /**
     * Moves a read reaction or R-group structure into the molecule given by the caller.
     */
    private static void copyInto(Molecule read, Molecule mol) throws MolFormatException {
        // An R-group target takes either the root and groups of an R-group result or the whole
        // result as its root; a reaction target takes the components of a reaction result. Any
        // other pair throws, for example "A reaction cannot be read into a Molecule".
        String fmt = read.getInputFormat();
        if (mol instanceof RgMolecule) {
            RgMolecule target = (RgMolecule) mol;
            target.clearForImport(fmt);
            if (read instanceof RgMolecule) {
                RgMolecule src = (RgMolecule) read;
                target.setRoot(src.getRoot());
                for (int i = 0; i < src.getRgroupCount(); i++) {
                    for (int j = 0; j < src.getRgroupMemberCount(i); j++) {
                        target.addRgroup(src.getRgroupId(i), src.getRgroupMember(i, j));
                    }
                }
            } else {
                target.setRoot(read);
            }
            target.setName(read.getName());
            copyProperties(read, target);
            return;
        }
        if (read instanceof RxnMolecule && mol instanceof RxnMolecule) {
            mol.clearForImport(fmt);
            RxnMolecule from = (RxnMolecule) read;
            // Each component keeps its type: reactants, products and agents are moved type by
            // type.
            int[] types = {RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS};
            for (int t : types) {
                List<Molecule> l = new ArrayList<Molecule>();
                for (int i = 0; i < from.getComponentCount(t); i++) {
                    l.add(from.getComponent(t, i));
                }
                for (Molecule m : l) {
                    ((RxnMolecule) mol).addComponent(m, t);
                }
            }
            mol.setName(read.getName());
            copyProperties(read, mol);
            return;
        }
        throw new MolFormatException((read instanceof RxnMolecule ? "A reaction"
                : "An R-group molecule") + " cannot be read into a "
                + mol.getClass().getSimpleName());
    }

    /**
     * Each property is set under the same key, replacing any value the target already has under
     * that key.
     */
    private static void copyProperties(Molecule from, Molecule to) {
        MPropertyContainer pc = from.properties();
        String[] keys = pc.getKeys();
        for (int i = 0; i < keys.length; i++) {
            to.properties().set(keys[i], pc.get(keys[i]));
        }
    }

    /**
     * Returns null at the end of the input. Otherwise the structure becomes the main molecule of
     * the given document, or of a new one when doc is null.
     */
    public MDocument readDocument(MDocument doc) throws MolFormatException, IOException {
        MRecord rec = nextRecord();
        if (rec == null) {
            return null;
        }
        Molecule m = readRecord(rec, null);
        if (doc == null) {
            doc = new MDocument(m);
        } else {
            doc.setMainMoleculeGraph(m);
        }
        // Set only when readRoot met an MDocument, so a plain CML record adds no graphics.
        if (lastDocElement != null) {
            readGraphics(lastDocElement, doc, m);
        }
        // The settings come from the stream reader, not from the record, and are set on every
        // document read from that stream.
        if (streamReader != null && streamReader.getMarvinProperties() != null) {
            doc.setGUIPropertyContainer(streamReader.getMarvinProperties());
        }
        return doc;
    }

    /**
     * Reads a record.
     * @param target a plain molecule to fill if the record holds a plain molecule, or null
     * @return the structure read (target, or a new molecule, reaction or R-group molecule)
     */
    private Molecule readRecord(MRecord rec, Molecule target) throws MolFormatException {
        // A blank record is rejected before parsing so that the message names the cause.
        String text = rec.getString();
        if (text == null || text.trim().length() == 0) {
            throw new MolFormatException("Empty MRV record");
        }
        Molecule m = readRoot(parse(text), target);
        // Properties that the record reader took out of the text are set after the structure is
        // read, so they replace values from a propertyList under the same keys.
        MPropertyContainer pc = rec.getPropertyContainer();
        if (pc != null) {
            String[] keys = pc.getKeys();
            for (int i = 0; i < keys.length; i++) {
                m.properties().set(keys[i], pc.get(keys[i]));
            }
        }
        return m;
    }

    /**
     * Used for records and for the MHead header. Namespaces are off, so prefixed names reach
     * name() whole. External general and parameter entities and external DTD loading are turned
     * off, and entity references are not expanded.
     */
    static Element parse(String text) throws MolFormatException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            f.setExpandEntityReferences(false);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder b = f.newDocumentBuilder();
            Document d = b.parse(new InputSource(new StringReader(text)));
            return d.getDocumentElement();
        } catch (SAXException e) {
            throw new MolFormatException("Invalid MRV: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new MolFormatException(e);
        } catch (IOException e) {
            throw new MolFormatException(e);
        }
    }

    /** Local name of an element, without a namespace prefix. */
    private static String name(Node n) {
        // Strips a prefix before the first colon: "cml:molecule" gives "molecule".
        String s = n.getNodeName();
        int i = s.indexOf(':');
        return i >= 0 ? s.substring(i + 1) : s;
    }

    /**
     * Only direct element children are returned, in document order; a null name matches every
     * element.
     */
    private static List<Element> children(Element e, String nm) {
        List<Element> l = new ArrayList<Element>();
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && (nm == null || name(n).equals(nm))) {
                l.add((Element) n);
            }
        }
        return l;
    }

    private static Element child(Element e, String nm) {
        List<Element> l = children(e, nm);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * DOM returns "" for a missing attribute, so a missing attribute and an empty one both give
     * null.
     */
    private static String attr(Element e, String a) {
        String s = e.getAttribute(a);
        return s.length() == 0 ? null : s;
    }

    /**
     * Reads the structure of a record root (MDocument, cml, molecule or reaction).
     */
    private Molecule readRoot(Element root, Molecule target) throws MolFormatException {
        // Four cases: cml wrapping an MDocument is read as that MDocument (mrv); cml without one
        // is read from its first molecule or reaction child (cml); an MDocument root is mrv; any
        // other root is read as the structure itself (cml).
        String nm = name(root);
        String fmt = "mrv";
        // Cleared first so that readDocument never draws the graphics of an earlier record onto
        // this one.
        lastDocElement = null;
        Element struct = root;
        if (nm.equals("cml")) {
            Element d = child(root, "MDocument");
            if (d != null) {
                root = d;
                nm = "MDocument";
            } else {
                fmt = "cml";
                for (Element c : children(root, null)) {
                    if (name(c).equals("molecule") || name(c).equals("reaction")) {
                        struct = c;
                        break;
                    }
                }
                // struct still equal to root means no molecule or reaction child was found.
                if (struct == root) {
                    throw new MolFormatException("No molecule in CML");
                }
            }
        } else if (!nm.equals("MDocument")) {
            fmt = "cml";
        }
        List<Element> rgroups = new ArrayList<Element>();
        if (nm.equals("MDocument")) {
            lastDocElement = root;
            Element cs = child(root, "MChemicalStruct");
            if (cs == null) {
                // An MDocument with no MChemicalStruct yields an empty molecule, and a given
                // target is cleared and returned.
                return emptyMol(fmt, target);
            }
            // Only the first molecule or reaction becomes the structure; later ones are skipped,
            // while every Rgroup element in the block is collected.
            struct = null;
            for (Element c : children(cs, null)) {
                if (struct == null && (name(c).equals("molecule") || name(c).equals("reaction"))) {
                    struct = c;
                } else if (name(c).equals("Rgroup")) {
                    rgroups.add(c);
                }
            }
            if (struct == null) {
                return emptyMol(fmt, target);
            }
        }
        Molecule main;
        if (name(struct).equals("reaction")) {
            main = readReaction(struct, fmt);
        } else {
            // The target is filled only when there are no R-groups; otherwise the new molecule
            // becomes the root of an RgMolecule.
            main = readMolecule(struct, fmt, rgroups.isEmpty() ? target : null);
        }
        if (rgroups.isEmpty()) {
            return main;
        }
        RgMolecule rg = new RgMolecule();
        rg.clearForImport(fmt);
        rg.setRoot(main);
        rg.setName(main.getName());
        for (Element r : rgroups) {
            // rgroupID is required: when it is missing, parseInt gets null and throws "Invalid
            // rgroupID: null".
            int id = parseInt(attr(r, "rgroupID"), "rgroupID");
            for (Element m : children(r, "molecule")) {
                rg.addRgroup(id, readMolecule(m, fmt, null));
            }
        }
        return rg;
    }

    /**
     * Reads the graphics objects (MPolyline, MRArrow, MRectangle, MEllipse, MTextBox) of an
     * MDocument element into the document. An arrow of a reaction becomes its reaction arrow.
     */
    private static void readGraphics(Element d, MDocument doc, Molecule m)
            throws MolFormatException {
        // Only direct children of the MDocument with one of the five graphics names are read; any
        // other element is skipped.
        for (Element e : children(d, null)) {
            String nm = name(e);
            MPolyline o;
            if (nm.equals("MPolyline")) {
                o = new MPolyline();
            } else if (nm.equals("MRArrow")) {
                o = new MRArrow();
            } else if (nm.equals("MRectangle")) {
                o = new MRectangle();
            } else if (nm.equals("MEllipse")) {
                o = new MEllipse();
            } else if (nm.equals("MTextBox")) {
                o = new MTextBox();
            } else {
                continue;
            }
            // Points come from the MPoint children in order, and a missing z is taken as 0.
            List<Element> pts = children(e, "MPoint");
            MPoint[] p = new MPoint[pts.size()];
            for (int i = 0; i < p.length; i++) {
                Element pe = pts.get(i);
                String z = attr(pe, "z");
                p[i] = new MPoint(parseDouble(attr(pe, "x")), parseDouble(attr(pe, "y")),
                        z != null ? parseDouble(z) : 0);
            }
            // Checked after the points are parsed, so an object with fewer than two points stops
            // the read.
            if (p.length < 2) {
                throw new MolFormatException(nm + " needs at least two points");
            }
            o.setPoints(p);
            if (o instanceof MTextBox) {
                Element t = child(e, "text");
                ((MTextBox) o).setText(t != null ? t.getTextContent() : "");
            }
            String s;
            if ((s = attr(e, "headFlags")) != null) {
                // Head flags go to the last point and tail flags to the first, the same positions
                // the exporter reads them from.
                o.setArrowFlags(p.length - 1, parseInt(s, "headFlags"));
            }
            if ((s = attr(e, "tailFlags")) != null) {
                o.setArrowFlags(0, parseInt(s, "tailFlags"));
            }
            // In a reaction an MRArrow becomes the reaction arrow and is not added to the document
            // objects; the exporter writes it back from the reaction.
            if (o instanceof MRArrow && m instanceof RxnMolecule) {
                ((RxnMolecule) m).setReactionArrow((MRArrow) o);
            } else {
                doc.addObject(o);
            }
        }
    }

    /**
     * A target is cleared and reused, so the caller's molecule ends up empty rather than keeping
     * its old atoms.
     */
    private static Molecule emptyMol(String fmt, Molecule target) {
        if (target == null) {
            return newMol(fmt);
        }
        target.clearForImport(fmt);
        return target;
    }

    private static Molecule newMol(String fmt) {
        Molecule m = new Molecule();
        m.clearForImport(fmt);
        return m;
    }

    /**
     * List elements are found by name, so their order in the file does not matter, and each list
     * element of a name is read. Components are always new molecules, and the reaction's title and
     * properties are read after them.
     */
    private RxnMolecule readReaction(Element e, String fmt) throws MolFormatException {
        RxnMolecule rxn = new RxnMolecule();
        rxn.clearForImport(fmt);
        String[] lists = {"reactantList", "productList", "agentList"};
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS};
        for (int i = 0; i < lists.length; i++) {
            for (Element l : children(e, lists[i])) {
                for (Element m : children(l, "molecule")) {
                    rxn.addComponent(readMolecule(m, fmt, null), types[i]);
                }
            }
        }
        String t = attr(e, "title");
        if (t != null) {
            rxn.setName(t);
        }
        readPropertyList(e, rxn);
        return rxn;
    }

    /**
     * Reads a molecule element with its atoms, bonds, S-groups and properties.
     */
    private Molecule readMolecule(Element e, String fmt, Molecule target)
            throws MolFormatException {
        // A reused target is cleared first, so nothing from its earlier content stays.
        Molecule mol = target;
        if (mol == null) {
            mol = newMol(fmt);
        } else {
            mol.clearForImport(fmt);
        }
        String t = attr(e, "title");
        if (t != null) {
            mol.setName(t);
        }
        // Maps atom ids to atoms for the bonds, the 0D stereo and the S-groups, so it is complete
        // before any of them is read.
        Map<String, MolAtom> ids = new HashMap<String, MolAtom>();
        int dim = 0;
        Element aa = child(e, "atomArray");
        if (aa != null) {
            List<Element> atoms = children(aa, "atom");
            // The array form is used only when there are no atom children and elementType is set
            // on atomArray itself.
            if (atoms.isEmpty() && attr(aa, "elementType") != null) {
                dim = readAtomArrayForm(aa, mol, ids);
            }
            for (Element a : atoms) {
                // The dimension is the largest one seen: atoms with x2 and one atom with x3 give
                // 3, and atoms without coordinates count as 0.
                dim = Math.max(dim, readAtom(a, mol, ids));
            }
        }
        Element ba = child(e, "bondArray");
        if (ba != null) {
            for (Element b : children(ba, "bond")) {
                readBond(b, mol, ids);
            }
            // Bonds in array form need both atomRef1 and atomRef2; order is optional and missing
            // means single.
            String[] r1 = split(attr(ba, "atomRef1"));
            String[] r2 = split(attr(ba, "atomRef2"));
            String[] o = split(attr(ba, "order"));
            for (int i = 0; r1 != null && r2 != null && i < r1.length; i++) {
                // the array form, read as the bond element it stands for
                Element b = e.getOwnerDocument().createElement("bond");
                b.setAttribute("atomRefs2", r1[i] + " " + r2[i]);
                if (o != null) {
                    b.setAttribute("order", o[i]);
                }
                readBond(b, mol, ids);
            }
        }
        // Set only after all atoms are read, since dim is the largest value over them.
        mol.setDim(dim);
        // Stereo from atomParity and C/T bondStereo is applied only without coordinates.
        if (dim == 0) {
            readStereo0D(aa, ba, mol, ids);
        }
        // Child molecule elements are S-groups; they are read after the atoms so their atomRefs
        // resolve through ids.
        for (Element sg : children(e, "molecule")) {
            readSgroup(sg, mol, ids);
        }
        readPropertyList(e, mol);
        return mol;
    }

    private static int readAtom(Element a, Molecule mol, Map<String, MolAtom> ids)
            throws MolFormatException {
        // A missing elementType makes atno throw "Atom without elementType".
        String el = attr(a, "elementType");
        MolAtom atom = new MolAtom(atno(el));
        int dim = 0;
        // x3 wins over x2. A missing y or z coordinate makes parseDouble throw "Invalid
        // coordinate: null".
        if (attr(a, "x3") != null) {
            atom.setXYZ(parseDouble(attr(a, "x3")), parseDouble(attr(a, "y3")),
                    parseDouble(attr(a, "z3")));
            dim = 3;
        } else if (attr(a, "x2") != null) {
            atom.setXY(parseDouble(attr(a, "x2")), parseDouble(attr(a, "y2")));
            dim = 2;
        }
        String s;
        if ((s = attr(a, "formalCharge")) != null) {
            atom.setCharge(parseInt(s, "formalCharge"));
        }
        if ((s = attr(a, "isotope")) != null) {
            atom.setMassno(parseInt(s, "isotope"));
        }
        if ((s = attr(a, "radical")) != null) {
            atom.setRadical(radical(s));
        }
        if ((s = attr(a, "hydrogenCount")) != null) {
            atom.setImplicitHcount(parseInt(s, "hydrogenCount"));
        }
        if ((s = attr(a, "mrvAlias")) != null) {
            atom.setAliasstr(s);
        }
        if ((s = attr(a, "mrvMap")) != null) {
            atom.setAtomMap(parseInt(s, "mrvMap"));
        }
        // rgroupRef makes the atom an R-group atom whatever its elementType was.
        if ((s = attr(a, "rgroupRef")) != null) {
            atom.setAtno(MolAtom.RGROUP);
            atom.setRgroup(parseInt(s, "rgroupRef"));
        }
        if ((s = attr(a, "mrvSetSeq")) != null) {
            atom.setSetSeq(parseInt(s, "mrvSetSeq"));
        }
        // Read after the other attributes, so a list or pseudo label sets the final atom type.
        readQueryFeatures(a, atom);
        mol.add(atom);
        String id = attr(a, "id");
        // The fallback uses the count after adding, so the third atom without an id is "a3",
        // matching the export. A repeated id replaces the earlier atom in the map.
        ids.put(id != null ? id : "a" + mol.getAtomCount(), atom);
        return dim;
    }

    /** Reads the atom list, pseudo label, query string and query properties of an atom. */
    private static void readQueryFeatures(Element a, MolAtom atom) throws MolFormatException {
        String s;
        if ((s = attr(a, "mrvQueryList")) != null) {
            String[] el = split(s);
            int[] l = new int[el.length];
            for (int i = 0; i < el.length; i++) {
                l[i] = atno(el[i]);
            }
            // Any mrvNotList value other than "true" gives a plain list.
            atom.setAtno("true".equals(attr(a, "mrvNotList")) ? MolAtom.NOTLIST : MolAtom.LIST);
            atom.setList(l);
        } else if ("L".equals(attr(a, "elementType"))) {
            throw new MolFormatException("Atom list without mrvQueryList");
        }
        // elementType "*" first gives an any-atom; mrvPseudo makes it pseudo and sets its label.
        if ((s = attr(a, "mrvPseudo")) != null) {
            atom.setAtno(MolAtom.PSEUDO);
            atom.setAliasstr(s);
        }
        if ((s = attr(a, "mrvQuery")) != null) {
            atom.setQuerystr(s);
        }
        if ((s = attr(a, "mrvQueryProps")) != null) {
            // Pairs are split at ';' and then at the first ':', so "H:1;R:2" sets H to 1 and R to
            // 2. A pair without a colon or with an empty name throws.
            StringTokenizer st = new StringTokenizer(s, ";");
            while (st.hasMoreTokens()) {
                String t = st.nextToken();
                int i = t.indexOf(':');
                if (i <= 0) {
                    throw new MolFormatException("Invalid query property: " + t);
                }
                atom.setQProp(t.substring(0, i), parseInt(t.substring(i + 1), "query property"));
            }
        }
    }

    /** Reads the CML array form of an atom list. */
    private static int readAtomArrayForm(Element aa, Molecule mol, Map<String, MolAtom> ids)
            throws MolFormatException {
        // Every list is indexed by atom position, and elementType fixes the atom count.
        // Coordinates, charges and isotopes apply when their lists are present.
        String[] el = split(attr(aa, "elementType"));
        String[] id = split(attr(aa, "atomID"));
        String[] x2 = split(attr(aa, "x2"));
        String[] y2 = split(attr(aa, "y2"));
        String[] x3 = split(attr(aa, "x3"));
        String[] y3 = split(attr(aa, "y3"));
        String[] z3 = split(attr(aa, "z3"));
        String[] ch = split(attr(aa, "formalCharge"));
        String[] iso = split(attr(aa, "isotope"));
        // x3 wins over x2, as it does for atom elements.
        int dim = x3 != null ? 3 : x2 != null ? 2 : 0;
        for (int i = 0; i < el.length; i++) {
            MolAtom atom = new MolAtom(atno(el[i]));
            if (dim == 3) {
                atom.setXYZ(parseDouble(x3[i]), parseDouble(y3[i]), parseDouble(z3[i]));
            } else if (dim == 2) {
                atom.setXY(parseDouble(x2[i]), parseDouble(y2[i]));
            }
            if (ch != null) {
                atom.setCharge(parseInt(ch[i], "formalCharge"));
            }
            // An isotope of "0" is skipped, since the exporter writes 0 for an atom without a mass
            // number.
            if (iso != null && !iso[i].equals("0")) {
                atom.setMassno(parseInt(iso[i], "isotope"));
            }
            mol.add(atom);
            // Without atomID the atoms get the one-based ids a1, a2, ...
            ids.put(id != null ? id[i] : "a" + (i + 1), atom);
        }
        return dim;
    }

    /**
     * Splits on whitespace; a missing attribute gives null rather than an empty array, and callers
     * test for null to tell the attribute is absent.
     */
    private static String[] split(String s) {
        if (s == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(s);
        String[] r = new String[st.countTokens()];
        for (int i = 0; i < r.length; i++) {
            r[i] = st.nextToken();
        }
        return r;
    }

    /**
     * Both "*" and "A" give an any-atom. Other codes are looked up in PeriodicSystem, and a result
     * of zero or less is rejected.
     */
    private static int atno(String el) throws MolFormatException {
        if (el == null) {
            throw new MolFormatException("Atom without elementType");
        }
        if (el.equals("R")) {
            return MolAtom.RGROUP;
        }
        if (el.equals("*") || el.equals("A")) {
            return MolAtom.ANY;
        }
        if (el.equals("Q")) {
            return MolAtom.HETERO;
        }
        if (el.equals("L")) {
            return MolAtom.LIST;
        }
        int n = PeriodicSystem.getAtomicNumber(el);
        if (n <= 0) {
            throw new MolFormatException("Unknown element: " + el);
        }
        return n;
    }

    /**
     * A name's position in the table is the radical code that radical returns and radicalName
     * takes.
     */
    private static final String[] RADICALS = {"", "monovalent", "divalent1", "divalent3",
            "trivalent2", "trivalent4"};

    private static int radical(String s) throws MolFormatException {
        for (int i = 0; i < RADICALS.length; i++) {
            if (RADICALS[i].equals(s)) {
                return i;
            }
        }
        // "divalent" and "trivalent" are taken as singlet and doublet; "none" and "0" mean no
        // radical.
        if (s.equals("divalent")) {
            return MolAtom.RAD2_SINGLET;
        }
        if (s.equals("trivalent")) {
            return MolAtom.RAD3_DOUBLET;
        }
        if (s.equals("none") || s.equals("0")) {
            return MolAtom.RAD_OFF;
        }
        throw new MolFormatException("Unknown radical: " + s);
    }

    /**
     * Code 0 and codes out of range give null, so the exporter leaves the attribute out.
     */
    static String radicalName(int r) {
        return r > 0 && r < RADICALS.length ? RADICALS[r] : null;
    }

    private static void readBond(Element b, Molecule mol, Map<String, MolAtom> ids)
            throws MolFormatException {
        // Exactly two references are needed, and both must already be in ids.
        String[] refs = split(attr(b, "atomRefs2"));
        if (refs == null || refs.length != 2) {
            throw new MolFormatException("Bond without atomRefs2");
        }
        MolAtom a1 = atom(ids, refs[0]);
        MolAtom a2 = atom(ids, refs[1]);
        String o = attr(b, "order");
        int flags;
        // A missing order means single; digits and the letters S, D, T and A are accepted.
        if (o == null || o.equals("1") || o.equals("S")) {
            flags = MolBond.SINGLE;
        } else if (o.equals("2") || o.equals("D")) {
            flags = MolBond.DOUBLE;
        } else if (o.equals("3") || o.equals("T")) {
            flags = MolBond.TRIPLE;
        } else if (o.equals("A")) {
            flags = MolBond.AROMATIC;
        } else {
            throw new MolFormatException("Unknown bond order: " + o);
        }
        String q = attr(b, "queryType");
        if (q != null) {
            // A known query type replaces the bond type taken from order; an unknown one leaves it
            // as it is.
            flags = q.equals("SD") ? MolBond.SINGLE_OR_DOUBLE
                    : q.equals("SA") ? MolBond.SINGLE_OR_AROMATIC
                    : q.equals("DA") ? MolBond.DOUBLE_OR_AROMATIC
                    : q.equals("Any") ? MolBond.ANY : flags;
        }
        Element st = child(b, "bondStereo");
        if (st != null) {
            String v = st.getTextContent().trim();
            String cv = attr(st, "conventionValue");
            // W and H text mean wedge up and down, and convention values 4 and 3 mean wavy and
            // crossed. C or T text sets nothing here, since readStereo0D handles it.
            if (v.equals("W")) {
                flags |= MolBond.UP;
            } else if (v.equals("H")) {
                flags |= MolBond.DOWN;
            } else if ("4".equals(cv)) {
                flags |= MolBond.WAVY;
            } else if ("3".equals(cv)) {
                flags |= MolBond.CT_CROSSED;
            }
        }
        // Bonds are added in element order, the order readStereo0D relies on when it matches bond
        // element i to bond i.
        mol.add(new MolBond(a1, a2, flags));
    }

    /**
     * Reads the stereo of a 0D molecule in CML's form: {@code atomParity}, the sign of the chiral
     * volume of its atomRefs4 (the centre standing for its implicit H), and the C/T
     * {@code bondStereo} of a double bond seen from the two outer atoms of its atomRefs4.
     */
    private static void readStereo0D(Element aa, Element ba, Molecule mol,
                                     Map<String, MolAtom> ids) throws MolFormatException {
        // Atom element i is atom i here, since readAtom added them in that order.
        List<Element> atoms = aa != null ? children(aa, "atom") : new ArrayList<Element>();
        for (int i = 0; i < atoms.size(); i++) {
            Element p = child(atoms.get(i), "atomParity");
            String[] r = p != null ? split(attr(p, "atomRefs4")) : null;
            if (r == null || r.length != 4) {
                continue;
            }
            MolAtom c = mol.getAtom(i);
            int[] idx = new int[4];
            for (int k = 0; k < 4; k++) {
                MolAtom l = atom(ids, r[k]);
                // The centre gets the largest key so it sorts last, where the exporter puts it.
                idx[k] = l == c ? Integer.MAX_VALUE : mol.indexOf(l);
            }
            // A positive sign starts as odd, and each out-of-order pair flips it. Example: keys 2,
            // 0, 7, centre with value 1 have one inversion, giving even. The sorted refs the
            // exporter writes have none, so its "1" reads back as odd.
            boolean odd = parseDouble(p.getTextContent().trim()) > 0;
            for (int k = 0; k < 4; k++) {
                for (int j = k + 1; j < 4; j++) {
                    odd ^= idx[j] < idx[k];
                }
            }
            mol.setParity(i, odd ? MolAtom.PARITY_ODD : MolAtom.PARITY_EVEN);
        }
        List<Element> bonds = ba != null ? children(ba, "bond") : new ArrayList<Element>();
        for (int i = 0; i < bonds.size(); i++) {
            Element st = child(bonds.get(i), "bondStereo");
            String[] r = st != null ? split(attr(st, "atomRefs4")) : null;
            // Without four valid refs, v is empty and the bond is skipped.
            String v = r != null && r.length == 4 ? st.getTextContent().trim() : "";
            if (v.equals("C") || v.equals("T")) {
                MolBond b = mol.getBond(i);
                // The first and last refs and the read relation go to transformCT, and its result
                // is stored in the bond's cis/trans bits.
                int ct = b.transformCT(atom(ids, r[0]), atom(ids, r[3]),
                        v.equals("C") ? MolBond.CIS : MolBond.TRANS);
                b.setFlags(ct, MolBond.CTUMASK);
            }
        }
    }

    /**
     * An id that no atom has makes the record fail instead of producing a partial bond or S-group.
     */
    private static MolAtom atom(Map<String, MolAtom> ids, String id) throws MolFormatException {
        MolAtom a = ids.get(id);
        if (a == null) {
            throw new MolFormatException("Unknown atom reference: " + id);
        }
        return a;
    }

    /** S-group roles in the order of the Sgroup.ST_ constants. */
    static final String[] SGROUP_ROLES = {"SuperatomSgroup", "MultipleSgroup", "SruSgroup",
            "MonomerSgroup", "MerSgroup", "CopolymerSgroup", "CrosslinkSgroup",
            "ModificationSgroup", "MixtureSgroup", "FormulationSgroup", "DataSgroup",
            "AnyPolymerSgroup", "GenericSgroup", "ComponentSgroup", "MulticenterSgroup",
            "GraftSgroup"};

    /**
     * The role is looked up in SGROUP_ROLES; an unknown or missing role throws. GenericSgroup,
     * written by the exporter for types outside that table, reads back as the type at its
     * position.
     */
    private static void readSgroup(Element e, Molecule mol, Map<String, MolAtom> ids)
            throws MolFormatException {
        String role = attr(e, "role");
        int type = -1;
        for (int i = 0; i < SGROUP_ROLES.length; i++) {
            if (SGROUP_ROLES[i].equals(role)) {
                type = i;
            }
        }
        if (type < 0) {
            throw new MolFormatException("Unknown S-group role: " + role);
        }
        Sgroup sg;
        String s;
        switch (type) {
        case Sgroup.ST_SUPERATOM:
            sg = new SuperatomSgroup(mol);
            break;
        case Sgroup.ST_MULTIPLE:
            MultipleSgroup ms = new MultipleSgroup(mol, true);
            if ((s = attr(e, "mult")) != null) {
                ms.setMultiplier(parseInt(s, "mult"));
            }
            sg = ms;
            break;
        case Sgroup.ST_SRU:
        case Sgroup.ST_MONOMER:
        case Sgroup.ST_MER:
        case Sgroup.ST_COPOLYMER:
        case Sgroup.ST_CROSSLINK:
        case Sgroup.ST_MODIFICATION:
        case Sgroup.ST_ANY:
        case Sgroup.ST_GRAFT:
            s = attr(e, "connect");
            // A missing connect attribute is taken as head-to-tail, "ht".
            sg = new RepeatingUnitSgroup(mol, s != null ? s : "ht", type);
            break;
        case Sgroup.ST_DATA:
            DataSgroup ds = new DataSgroup(mol);
            if ((s = attr(e, "fieldName")) != null) {
                ds.setFieldName(s);
            }
            if ((s = attr(e, "fieldData")) != null) {
                ds.setData(s);
            }
            sg = ds;
            break;
        default:
            sg = new Sgroup(mol, type);
        }
        // Every atomRef must be known, or the record fails.
        String[] refs = split(attr(e, "atomRefs"));
        if (refs != null) {
            for (String r : refs) {
                sg.add(atom(ids, r));
            }
        }
        // The title becomes the subscript for every type except data S-groups.
        if ((s = attr(e, "title")) != null && type != Sgroup.ST_DATA) {
            sg.setSubscript(s);
        }
        if ((s = attr(e, "superscript")) != null) {
            sg.setSuperscript(s);
        }
    }

    /**
     * Reads the properties of a propertyList child (when the record reader has not cut it out).
     */
    private static void readPropertyList(Element e, Molecule mol) throws MolFormatException {
        readPropertyList(e, mol.properties());
    }

    /**
     * Reads the properties of a propertyList child of an element into a container.
     */
    static void readPropertyList(Element e, MPropertyContainer pc) throws MolFormatException {
        // Only the first propertyList child is read.
        Element pl = child(e, "propertyList");
        if (pl == null) {
            return;
        }
        for (Element p : children(pl, "property")) {
            // dictRef wins over title; a property with neither is skipped.
            String key = attr(p, "dictRef");
            if (key == null) {
                key = attr(p, "title");
            }
            if (key == null) {
                continue;
            }
            // A property with a scalar is read as a scalar; the array is used only when there is
            // no scalar.
            Element sc = child(p, "scalar");
            Element ar = child(p, "array");
            if (sc != null) {
                String type = xsd(attr(sc, "dataType"));
                String v = sc.getTextContent();
                // A missing dataType gives a string property.
                if (type == null) {
                    pc.setString(key, v);
                } else if (type.equals("ENTITY")) {
                    // The type ends at the first colon after the "MProp:" prefix and the value is
                    // everything after it: "MProp:T:a:b" gives type T and value "a:b". Without the
                    // prefix or that colon the read fails.
                    int i = v.startsWith("MProp:") ? v.indexOf(':', 6) : -1;
                    if (i < 0) {
                        throw new MolFormatException("Cannot read ENTITY type property " + key);
                    }
                    pc.set(key,
                            MPropFactory.createScalar(v.substring(6, i), v.substring(i + 1)));
                } else {
                    pc.set(key, MPropFactory.createScalarXSD(type, v));
                }
            } else if (ar != null) {
                // The first character of delimiter is used, and -1 stands for no delimiter and for
                // no size.
                String d = attr(ar, "delimiter");
                String sz = attr(ar, "size");
                pc.set(key, MPropFactory.createArrayXSD(xsd(attr(ar, "dataType")),
                        ar.getTextContent().trim(), sz != null ? parseInt(sz, "size") : -1,
                        d != null ? d.charAt(0) : -1));
            }
        }
    }

    /**
     * "xsd:double" gives "double"; other strings, and null, are returned unchanged.
     */
    private static String xsd(String t) {
        return t != null && t.startsWith("xsd:") ? t.substring(4) : t;
    }

    /**
     * Trims first. Catching RuntimeException turns both a bad number and a missing value into
     * "Invalid <what>: <value>".
     */
    private static int parseInt(String s, String what) throws MolFormatException {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            throw new MolFormatException("Invalid " + what + ": " + s);
        }
    }

    /**
     * Also used for the atomParity sign, but its message always says coordinate.
     */
    private static double parseDouble(String s) throws MolFormatException {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            throw new MolFormatException("Invalid coordinate: " + s);
        }
    }
}
