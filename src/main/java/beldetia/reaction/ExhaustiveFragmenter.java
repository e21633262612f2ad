/*
 * Exposes the exhaustive fragmenter in this package as a subclass. Each constructor passes its
 * argument unchanged to the matching superclass constructor: a file, an XML string, an input
 * stream, or reactions with a standardizer. A SearchException from the superclass propagates to
 * the caller.
 */
package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.io.InputStream;

/**
 * Exhaustive fragmenter, available in this package as a subclass of
 * <code>beldetia.fragmenter.ExhaustiveFragmenter</code>.
 */
public class ExhaustiveFragmenter extends beldetia.fragmenter.ExhaustiveFragmenter {
    
    public ExhaustiveFragmenter(File file) throws SearchException {
        super(file);
    }
    
    public ExhaustiveFragmenter(String xmlstr) throws SearchException {
        super(xmlstr);
    }
    
    public ExhaustiveFragmenter(InputStream is) throws SearchException {
        super(is);
    }
    
    public ExhaustiveFragmenter(RxnMolecule[] reactions, Standardizer standardizer) throws SearchException {
        super(reactions, standardizer);
    }
}
