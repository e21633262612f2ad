/*
 * Aligns one molecule onto another by atom pairs and a single quaternion fit. The constructor's
 * molecule gets ID 0 and stays fixed, while the molecule at ID 1 is the one moved. Set the
 * molecule to align before adding pairs, because pairs read its coordinates when they are created.
 */
package beldetia.marvin.alignment;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

public class RigidAlignment implements PairedAlign {

	RigidMolMolQ r;
    private String licenseEnvironment = "";

	public RigidAlignment(Molecule mol) throws AlignmentException {
		r = new RigidMolMolQ();
		r.addMol(mol);
	}

	@Override
	public void setMoleculeToAlign(Molecule mol) throws AlignmentException {
		// Removing molecule 1 also drops every pair that refers to it. The replacement then takes
		// ID 1, since one molecule remains.
		r.removeMolcule(1);
		r.addMol(mol);
	}

	@Override
	public void addPair(int atomIDmol1, int atomIDmol2, double weight) throws AlignmentException {
		r.addConstraint(0, atomIDmol1, 1, atomIDmol2, weight, 1.0, PotentialType.QUADRATIC_POT);
	}

	@Override
	public void addPair(int atomIDmol1, int atomIDmol2) throws AlignmentException {
		r.addConstraint(0, atomIDmol1, 1, atomIDmol2, 1.0, 1.0, PotentialType.QUADRATIC_POT);
	}

	@Override
	public void align() throws AlignmentException {
		r.align();
	}

	/**
	 * The alignment stores a mean square deviation; its square root is the RMSD.
	 */
	public double getRmsd() {
		return Math.sqrt(r.usr.getMSD());
	}

	public double[][] getAlignedCoordinates() {
		// After align() these coordinates are the moved ones, and getAlignedMolecule writes them
		// into the molecule.
		return r.molecules.get(1).getCrd();
	}

	public Molecule getAlignedMolecule() {
		Molecule m = r.molecules.get(1).getM();
		MolGeom.putCoordinates(m, getAlignedCoordinates());
		return m;
	}

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Conformation Plugin Group", licenseEnvironment);
    }

    public void setLicenseEnvironment(String env) {
		licenseEnvironment = env;
    }

	private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Conformation Plugin Group", licenseEnvironment);
	}
}
