package beldetia.fragmenter;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Cuts a molecule with every cutting reaction as long as any of them has a hit, so the fragments
 * have no cuttable bond left. The reactions may be read from an XML configuration: each element
 * with a <code>Reaction</code> (or <code>Structure</code>) attribute holds a mapped reaction
 * SMILES, e.g. <code>&lt;Rule Reaction="[C:1](=[O:2])[O:3][C:4]&gt;&gt;[C:1](=[O:2])[O:3].[C:4]"/&gt;</code>.
 */
public class ExhaustiveFragmenter extends Fragmenter {

    /**
     * @param file the XML configuration
     * @throws SearchException if it cannot be read
     */
    public ExhaustiveFragmenter(File file) throws SearchException {
        // A file that cannot be opened fails with a SearchException before any parsing.
        this(open(file));
    }

    /**
     * @param xmlstr the XML configuration
     * @throws SearchException if it cannot be read
     */
    public ExhaustiveFragmenter(String xmlstr) throws SearchException {
        setReactions(read(new InputSource(new StringReader(xmlstr))));
    }

    /**
     * @param is the XML configuration
     * @throws SearchException if it cannot be read
     */
    public ExhaustiveFragmenter(InputStream is) throws SearchException {
        setReactions(read(new InputSource(is)));
    }

    public ExhaustiveFragmenter(RxnMolecule[] reactions, Standardizer standardizer) throws SearchException {
        super(reactions, standardizer);
    }

    private static InputStream open(File f) throws SearchException {
        try {
            return new FileInputStream(f);
        } catch (IOException e) {
            throw new SearchException("Cannot read " + f + ": " + e.getMessage(), e);
        }
    }

    private static RxnMolecule[] read(InputSource in) throws SearchException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Entity references stay nodes in the tree instead of being replaced by their text.
            f.setExpandEntityReferences(false);
            doc = f.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new SearchException("Invalid fragmenter configuration: " + e.getMessage(), e);
        }
        List<RxnMolecule> l = new ArrayList<RxnMolecule>();
        // "*" gives every element at any depth, the root included, in document order.
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            // Reaction wins over Structure. A missing attribute gives "", so elements with neither
            // are skipped.
            String s = e.hasAttribute("Reaction") ? e.getAttribute("Reaction") : e.getAttribute("Structure");
            if (s.length() == 0) {
                continue;
            }
            RxnMolecule r = new RxnMolecule();
            try {
                new SmilesImport().readMol(s, r);
            } catch (IOException ex) {
                throw new SearchException("Invalid fragmenting reaction \"" + s + "\": " + ex.getMessage(), ex);
            }
            l.add(r);
        }
        // Document order is kept. It matters, because each pass applies the reactions in this
        // order.
        return l.toArray(new RxnMolecule[l.size()]);
    }

    protected Molecule[] fragments(Molecule m) throws SearchException {
        boolean cut = true;
        // Passes repeat while any reaction hit in the last pass, with at most getBondCount()+1
        // passes. For example, 10 bonds allow 11 passes, so a pattern that keeps matching cannot
        // loop forever.
        for (int guard = m.getBondCount() + 1; cut && guard > 0; guard--) {
            cut = false;
            for (RxnMolecule r : reactions) {
                // |= rather than ||, so every reaction runs in each pass even after an earlier one
                // has cut.
                cut |= cutOnce(m, r);
            }
        }
        // The pieces left after all cuts become separate fragment molecules.
        return m.convertToFrags();
    }
}
