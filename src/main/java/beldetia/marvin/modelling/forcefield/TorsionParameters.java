/*
 * Holds one torsion record (atom types i to l, torsion type TT, V1 to V3 and a source) and builds
 * TorsionComponent objects from it. When the object holds several records, getComponent classifies
 * the actual torsion with getTorsionType and copies V1 to V3 from the record whose TT matches.
 * getTorsionType reads atom types, bond types and smallest ring sizes through the shared
 * FFProviderTools. The input molecule and bond map must therefore be available there before a
 * component is requested.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

public class TorsionParameters extends MultipleFFComponentProvider implements FFComponentProvider{

	private int tt;
	private int i;
	private int j;
	private int k;
	private int l;

	private double V1;
	private double V2;
	private double V3;

	private String source;



	private FFProvider.FFProviderTools ffpt;

	public int getTt() {
		return tt;
	}

	public void setTt(int tt) {
		this.tt = tt;
	}

	public int getI() {
		return i;
	}

	public void setI(int i) {
		this.i = i;
	}

	public int getJ() {
		return j;
	}

	public void setJ(int j) {
		this.j = j;
	}

	public int getK() {
		return k;
	}

	public void setK(int k) {
		this.k = k;
	}

	public int getL() {
		return l;
	}

	public void setL(int l) {
		this.l = l;
	}

	public double getV1() {
		return V1;
	}

	public void setV1(double v1) {
		V1 = v1;
	}

	public double getV2() {
		return V2;
	}

	public void setV2(double v2) {
		V2 = v2;
	}

	public double getV3() {
		return V3;
	}

	public void setV3(double v3) {
		V3 = v3;
	}


	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * In the several-record case the loop keeps scanning after a match, so the last record whose
	 * TT matches supplies V1 to V3.
	 */
	public MMFFComponent getComponent(int[] atomIndexes, double[] values){

		TorsionComponent comp = new TorsionComponent();

		if(!isMultipleFFComponentProvider()){
			comp.setV1(V1);
			comp.setV2(V2);
			comp.setV3(V3);

			comp.setInternalCoordinates(new Internals.InternalDihedralAngle(values,atomIndexes));

			return comp;
		}else{
			for(int i=0;i<this.size();i++)
				if(getTorsionType(atomIndexes) == ((TorsionParameters) this.getFFComponentProvider(i)).getTt()){
					comp.setV1(((TorsionParameters) this.getFFComponentProvider(i)).getV1());
					comp.setV2(((TorsionParameters) this.getFFComponentProvider(i)).getV2());
					comp.setV3(((TorsionParameters) this.getFFComponentProvider(i)).getV3());

					comp.setInternalCoordinates(new Internals.InternalDihedralAngle(values,atomIndexes));
				}

		return comp;
		}
	}

	/**
	 * Unlike the array overload, this one returns the first match and returns null when no
	 * contained record matches.
	 */
	public MMFFComponent getComponent(InternalCoordinate internal){

		TorsionComponent comp = new TorsionComponent();

		if(!isMultipleFFComponentProvider()){
			comp.setV1(V1);
			comp.setV2(V2);
			comp.setV3(V3);

			comp.setInternalCoordinates(internal);

			return comp;

		}else{
			for(int i=0;i<this.size();i++){
				if(getTorsionType(internal.getAtomIndeces()) == ((TorsionParameters) this.getFFComponentProvider(i)).getTt()){
					comp.setV1(((TorsionParameters) this.getFFComponentProvider(i)).getV1());
					comp.setV2(((TorsionParameters) this.getFFComponentProvider(i)).getV2());
					comp.setV3(((TorsionParameters) this.getFFComponentProvider(i)).getV3());

					comp.setInternalCoordinates(internal);

					return comp;
				}
			}
		}
		return null;
	}


	/**
	 * The result is 0 by default, or 1 when the middle bond type is 1. It is 2 when the middle
	 * bond type is 0 and an outer bond type is 1. It is 4 or 5 when all four atoms share that
	 * smallest ring size. The ring checks come last, so they win: a torsion whose atoms all sit in
	 * a 4-ring gives 4 whatever the bond types are.
	 */
	public int getTorsionType(int[] ind){
    	int atype1 = ffpt.getAtomType(ind[0]);
    	int atype2 = ffpt.getAtomType(ind[1]);
    	int atype3 = ffpt.getAtomType(ind[2]);
    	int atype4 = ffpt.getAtomType(ind[3]);


    	int[] subind1 = {ind[0],ind[1]};
    	int[] subind2 = {ind[1],ind[2]};
    	int[] subind3 = {ind[2],ind[3]};

    	// Each consecutive pair of atom types must have a bond record, because getBondType is
    	// called on the result.
    	int bt1 = ((BondParameters)ffpt.getBondHashMap().getParams(atype1, atype2)).getBondType(subind1);
    	int bt2 = ((BondParameters)ffpt.getBondHashMap().getParams(atype2, atype3)).getBondType(subind2);
    	int bt3 = ((BondParameters)ffpt.getBondHashMap().getParams(atype3, atype4)).getBondType(subind3);

    	int rs1 = ffpt.getInputMolecule().getSmallestRingSizeForIdx()[ind[0]];
    	int rs2 = ffpt.getInputMolecule().getSmallestRingSizeForIdx()[ind[1]];
    	int rs3 = ffpt.getInputMolecule().getSmallestRingSizeForIdx()[ind[2]];
    	int rs4 = ffpt.getInputMolecule().getSmallestRingSizeForIdx()[ind[3]];

    	// rs stays 0 unless all four atoms report the same smallest ring size; for example, sizes
    	// 5,5,5,6 give 0.
    	int rs = 0;
    	if( (rs1==rs2) && (rs2==rs3) && (rs3==rs4))
    		rs = rs1;

    	int tt = 0;

    	if(bt2 == 1)
    		tt = 1;

    	if( (bt2==0) && ( (bt1==1) || (bt3==1)))
    		tt=2;

    	if(rs == 4)
    		tt = 4;

    	if(rs == 5)
    		tt = 5;

    	return tt;
    }

	/**
	 * A torsion record supplies no optimal values, so callers get null.
	 */
	public double[] getOptimalValues() {
		return null;
	}


    public TorsionParameters(FFProvider.FFProviderTools ffpt){
    	this.ffpt = ffpt;
    }

}
