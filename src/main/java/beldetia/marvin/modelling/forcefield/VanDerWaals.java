/*
 * Reads per-atom-type van der Waals parameters (alpha, N, A, G and a one-character DA flag) into
 * arrays indexed by atom type. Pair energy and its derivative are computed by looking up both
 * atoms' types and passing their distance and both parameter sets to FFFunctions. readParameters
 * must run before getEnergy or getDerivative, which index these arrays.
 */
package beldetia.marvin.modelling.forcefield;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VanDerWaals extends NonBondedComponent {
	private double[] alpha;
	private double[] N;
	private double[] A;
	private double[] G;
	private char[] DA;

	@Override
	public void readParameters(String filename) throws ParserConfigurationException, SAXException, IOException{
		XML2FF ff = new XML2FF(filename);
	    NodeList defs = ff.readParameters("van-der-waals");
	    // The arrays have a fixed size of 100, so atom types must be 0 to 99. A type not present
	    // in the file keeps zero parameters and a '\0' DA.
	    alpha = new double[100];
	    N = new double[100];
	    A = new double[100];
	    G = new double[100];
	    DA = new char[100];
	    for(int i=0; i<defs.getLength(); i++){
	    	int i0 = Integer.parseInt(((Element)defs.item(i)).getAttribute("atomtype"));
	    	alpha[i0]=Double.parseDouble(((Element)defs.item(i)).getAttribute("alpha"));
	    	N[i0]=Double.parseDouble(((Element)defs.item(i)).getAttribute("N"));
	    	A[i0]=Double.parseDouble(((Element)defs.item(i)).getAttribute("A"));
	    	G[i0]=Double.parseDouble(((Element)defs.item(i)).getAttribute("G"));
	    	// The DA attribute must be non-empty, or charAt(0) throws.
	    	DA[i0]=((Element)defs.item(i)).getAttribute("DA").charAt(0);
	    }
	}

	@Override
	public double getEnergy(int atomIndex1, int atomIndex2){
		int ti = ffpt.getAtomType(atomIndex1);
		int tj = ffpt.getAtomType(atomIndex2);
		return FFFunctions.vanDerWaals(getDist(atomIndex1,atomIndex2),
				alpha[ti],A[ti],G[ti],N[ti],DA[ti],alpha[tj],A[tj],G[tj],N[tj],DA[tj]);
	}

	@Override
	public double getDerivative(int atomIndex1, int atomIndex2){
		int ti = ffpt.getAtomType(atomIndex1);
		int tj = ffpt.getAtomType(atomIndex2);
		return FFFunctions.vanDerWaalsDer(getDist(atomIndex1,atomIndex2),
				alpha[ti],A[ti],G[ti],N[ti],DA[ti],alpha[tj],A[tj],G[tj],N[tj],DA[tj]);
	}

	public VanDerWaals(FFProvider.FFProviderTools ffpt) {
		super(ffpt);
	}
}
