/*
 * Fills a list owned by the caller while a SAX parse runs. Each start element other than the root
 * becomes a checker named after the element, with the element's attributes as its parameters.
 * Elements that the factory cannot build into a checker are skipped.
 */
package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Handler for CheckerConfiguration.
 */
class XMLBasedConfigurationReaderSAXHandler extends DefaultHandler {
    private List<StructureChecker> checkerList;
    private StructureCheckerFactory factory = new StructureCheckerFactory();

    /**
     * Default Constructor
     * @param checkerList list of configured StructureChecker to be filled while reading the xml configuration
     */
    public XMLBasedConfigurationReaderSAXHandler(List<StructureChecker> checkerList) {
        super();

        // The handler adds to this same list in place, so the caller reads the checkers through
        // its own reference after parse returns.
        this.checkerList = checkerList;
    }

    /**
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startDocument()
     */
    @Override
    public void startDocument() throws SAXException {
        // Clearing at the start of the document drops any earlier contents, so the list holds only
        // checkers from this document.
        checkerList.clear();
    }

    /**
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String qname, Attributes attributes) throws SAXException {
        // The root name is compared ignoring case, so "Checkers" is skipped as well. Every other
        // element, at any depth, is taken as a checker name.
        if (!"checkers".equalsIgnoreCase(qname)) {
            StructureChecker checker = factory.getChecker(qname, getParams(attributes));
            if (checker != null) {
                checkerList.add(checker);
            }
        }
    }

    private Map<String, String> getParams(Attributes attributes) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < attributes.getLength(); i++)  {
            // For example, an element with the attribute x="1" yields the map {x=1}.
            params.put(attributes.getQName(i), attributes.getValue(i));
        }
        return params;
    }
}
