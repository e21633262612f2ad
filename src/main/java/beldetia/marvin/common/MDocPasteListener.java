package beldetia.marvin.common;

import beldetia.struc.MDocument;

/**
 * Listener of a molecule panel that is told when a document was pasted into it (from the
 * clipboard or by drag and drop).
 */
public interface MDocPasteListener {

    /**
     * Called after a document was pasted.
     *
     * @param doc the pasted document
     */
    void documentPasted(MDocument doc);
}
