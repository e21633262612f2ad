/*
 * Turns a molecule into a float vector of distance statistics. For each atom picked by the
 * distance-range selection, MinMaxDistance gives the minimum and maximum distance to every other
 * atom. The mean, standard deviation, skewness and kurtosis of both sets are then appended. An
 * error status from the setup or from any single distance calculation ends the run with
 * AlignmentException.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

public class MomentFingerprint extends DistanceRangeFingerprint<float[]> {
	
	public MomentFingerprint() {
		setAtomSelection(DistanceRangeSetFactory.AtomSelection.MAX_DISTANCE_ON_GRAPH_WITH_CENTER);
	}

	@Override
	public float[] generate(Molecule mol) throws AlignmentException {
		int[] atomSelection = drf.getSelectedAtoms(mol);
		// One slot per atom other than the selected one; both arrays are reused for each selected
		// atom and overwritten on each pass.
		double[] moments = new double[mol.getAtomCount() - 1];
		double[] momentsMax = new double[mol.getAtomCount() - 1];
		//moments for minimum and for maximum distances
		float[] fv = new float[atomSelection.length * 8];
		MinMaxDistance mm = new MinMaxDistance();
		StatusMol status = mm.setMolecule(mol);
		int j = 0;
		// An error status is thrown rather than returning an all-zero vector.
		if (!status.isError()) {
			// Each selected atom fills 8 consecutive slots, minimum statistics first, then
			// maximum; 3 selected atoms give 24 floats, the second atom using slots 8-15.
			for (int ai = 0; ai < atomSelection.length; ai++) {				
				int actMomentNum = 0;
				for (int i = 0; i < mol.getAtomCount(); i++) {
					if (i != atomSelection[ai]) {
						mm.resetMap();
						mm.setVisualizer(vis);
						mm.setAtom1(atomSelection[ai]);
						mm.setAtom2(i);
						double maxDist = mm.calcMaxDist();
						if (mm.getStatusOpt().isError()) {
							throw new AlignmentException(mm.getStatusOpt().toString());
						}
						double minDist = mm.calcMinDist();
						if (mm.getStatusOpt().isError()) {
							throw new AlignmentException(mm.getStatusOpt().toString());
						}
						// The swap keeps each pair ordered, so momentsMax never holds the smaller
						// value.
						if (minDist > maxDist) {
							double temp = maxDist;
							maxDist = minDist;
							minDist = temp;
						}
						moments[actMomentNum] = minDist;
						momentsMax[actMomentNum] = maxDist;
						actMomentNum++;
					}
				}
				double n = MolGeom.average(moments);
				double s = MolGeom.stDev(n, moments);
				// Mean
				fv[j++] = (float) n; 
				// Standard Deviation
				fv[j++] = (float) s; 
				//Skewness
				fv[j++] = (float) MolGeom.skewness(n, s, moments); 
				//Kurtosis
				fv[j++] = (float) MolGeom.kurtosis(n, s, moments);
				// Mean of maximum distances
				double mean = MolGeom.average(momentsMax);
				double st = MolGeom.stDev(mean, momentsMax);
				fv[j++] = (float) mean; 
				// Standard Deviation of maximum distances
				fv[j++] = (float) st; 
				//Skewness of maximum distances
				fv[j++] = (float) MolGeom.skewness(mean, st, momentsMax); 
				//Kurtosis of maximum distances
				fv[j++] = (float) MolGeom.kurtosis(mean, st, momentsMax);
			}
		} else {
			throw new AlignmentException(status.toString());
		}
		return fv;
	}

}
