/*
 * Parses a force-field XML file in the constructor, with external entities and external DTD
 * loading switched off, and then serves sections of the parsed document. readParameters returns
 * the "def" elements of the named section inside the first "parameters" element. readAtomtypes
 * fills the public smiles, type and fcharge arrays from the "def" elements under "atomtypes". Both
 * methods store their list in the shared defs field, which therefore reflects whichever call ran
 * last.
 */
package beldetia.marvin.modelling.forcefield;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reading and parsing xml file
 */
public class XML2FF {
	private Element atomtypes;
	private Element parameters;
	private Element section;
    private NodeList defs;
    private Document doc;

    /** info for atomtypes */
	public String[] smiles;
	public int[] type;
	public double[] fcharge;

    public void readAtomtypes(){
    	// The file must contain an "atomtypes" element; otherwise item(0) is null and the next
    	// call fails.
    	atomtypes = (Element)doc.getDocumentElement().getElementsByTagName("atomtypes").item(0);
		defs = atomtypes.getElementsByTagName("def");
		smiles = new String[defs.getLength()];
		type = new int[defs.getLength()];
		fcharge = new double[defs.getLength()];
        for(int i=0; i<defs.getLength(); i++){
        	smiles[i]=((Element)defs.item(i)).getAttribute("smiles");
        	type[i]=Integer.parseInt(((Element)defs.item(i)).getAttribute("type"));
        	String s= ((Element)defs.item(i)).getAttribute("fcharge");
        	// DOM getAttribute returns "" for a missing attribute, so a def without fcharge gets a
        	// charge of 0.0.
        	if(s.length()==0)
        		fcharge[i]=0.0;
        	else{
        		fcharge[i]=Double.parseDouble(s);
        	}
        }
    }

    public NodeList readParameters(String param){
    	parameters = (Element)doc.getDocumentElement().getElementsByTagName("parameters").item(0);
		section = (Element)parameters.getElementsByTagName(param).item(0);
		// getElementsByTagName searches all descendants, so "def" elements nested deeper inside
		// the section are returned as well.
		defs = section.getElementsByTagName("def");
		return defs;
    }

    public XML2FF(String filename) throws ParserConfigurationException, SAXException, IOException{
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	// do not resolve external entities or DTDs
    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        doc = db.parse(new File(filename));
    }
}
