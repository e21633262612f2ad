package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * A record reader of a document format with a header before the records (XML declaration, root
 * element, document properties).
 */
public interface MHeaderReader {

    /** Gets the XML declaration of the document, or null. */
    String getXmlDeclarationHeader();

    /** Gets the start tag of the root element, or null. */
    String getRootElement();

    /** Gets the document properties read from the header, or null. */
    MPropertyContainer getMarvinProperties();
}
