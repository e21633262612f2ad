package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.StructureFixer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Reads a checker configuration XML and gives back a list of StructureChecker configured.
 *
 * The configuration is validated against the schema at DEFAULT_CONFIGURATION_SCHEMA if it is available.
 * The root element is named checkers.
 * Every other element creates a checker named after the element,
 * and the attributes of the element are passed to the checker as parameters.
 */
public class XMLBasedConfigurationReader implements ConfigurationReader {

    /**
     * Classpath location of the schema. If it is not on the classpath, the XML is parsed without
     * validation.
     */
    public static final String DEFAULT_CONFIGURATION_SCHEMA = "/beldetia/checkers/runner/configuration/reader/resource/checkerconfiguration.xsd";
    /**
     * The stream is consumed by the first getCheckerList call and is not closed here.
     */
    private InputStream inputStream;

    public XMLBasedConfigurationReader (InputStream inputStream) {
        this.inputStream = inputStream;
    }


    /**
     * Parses the XML into checkers. Any parse, configuration or I/O failure returns an empty list
     * instead of a partial one.
     */
    @Override
    public List<StructureChecker> getCheckerList() {
        List<StructureChecker> checkerList = new ArrayList<StructureChecker>();
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // External entities are not resolved
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            URL schemaURL =  getClass().getResource(DEFAULT_CONFIGURATION_SCHEMA);
            if (schemaURL != null) {
                SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                Schema schema = schemaFactory.newSchema(schemaURL);
                // With a schema set, a document that fails validation raises SAXException, which
                // leads to the empty result below.
                parserFactory.setSchema(schema);
            }
            SAXParser parser = parserFactory.newSAXParser();
            parser.parse(inputStream, new XMLBasedConfigurationReaderSAXHandler(checkerList));
        } catch (SAXException e) {
            // Clearing drops any checkers the handler had already added before the failure.
            checkerList.clear();
        } catch (ParserConfigurationException e) {
            checkerList.clear();
        } catch (IOException e) {
            checkerList.clear();
        }

        return checkerList;
    }


    @Override
    public Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap() {
        // A new empty map on every call, because this format carries no default fixers.
        return new HashMap<StructureCheckerErrorType, StructureFixer>();
    }
}
