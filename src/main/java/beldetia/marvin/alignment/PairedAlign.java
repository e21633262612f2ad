/*
 * Declares a licensable aligner with methods to set a molecule, add atom pairs with or without a
 * distance, run align, and read the RMSD and the aligned coordinates or molecule.
 */
package beldetia.marvin.alignment;

import beldetia.license.Licensable;
import beldetia.struc.Molecule;

public interface PairedAlign extends Licensable {

	public void setMoleculeToAlign(Molecule mol) throws AlignmentException;
	
	public void addPair(int atom1, int atom2, double distance) throws AlignmentException;
	
	public void addPair(int atom1, int atom2) throws AlignmentException;
	
	public void align() throws AlignmentException;
	
	public double getRmsd();
	
	public double[][] getAlignedCoordinates();
	
	public Molecule getAlignedMolecule();
}
