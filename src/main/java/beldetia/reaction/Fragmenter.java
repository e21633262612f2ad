package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.RxnMolecule;

/**
 * Base class for fragmentation classes, available in this package as a subclass of
 * <code>beldetia.fragmenter.Fragmenter</code>.
 */
public abstract class Fragmenter extends beldetia.fragmenter.Fragmenter {
    public Fragmenter() {
    }
    
    public Fragmenter(RxnMolecule[] reactions) throws SearchException {
        super(reactions);
    }
    
    public Fragmenter(RxnMolecule[] reactions, Standardizer standardizer) throws SearchException {
        super(reactions, standardizer);
    }
}
