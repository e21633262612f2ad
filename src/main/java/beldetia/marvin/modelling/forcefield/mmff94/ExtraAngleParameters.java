/*
 * Builds an angle-bending component from estimated values. A reference angle comes from the
 * central atom's properties, and a force constant comes from Zi, Cj, Zk, the two bond reference
 * lengths and the ring size. Zi, Cj and Zk are set by ExtraAngleHashMap. Bond lengths come from
 * the bond map taken from the tools object at construction, so that map must be filled first.
 * getTheta caches its result in theta0, which getOptimalValues reports.
 */
package beldetia.marvin.modelling.forcefield.mmff94;

import beldetia.marvin.modelling.forcefield.AngleComponent;
import beldetia.marvin.modelling.forcefield.BondHashMap;
import beldetia.marvin.modelling.forcefield.FFComponentProvider;
import beldetia.marvin.modelling.forcefield.FFProvider;
import beldetia.marvin.modelling.forcefield.MMFFComponent;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

import java.io.IOException;

public class ExtraAngleParameters implements FFComponentProvider{
	FFProvider.FFProviderTools ffpt;
	BondHashMap bhm;

	private double Zi;
	private double Cj;
	private double Zk;

	//MMFF optimal angle value
	private double theta0;




	public void setTheta0(double theta0) {
		this.theta0 = theta0;
	}

	public void setZi(double Zi) {
		this.Zi = Zi;
	}

	public void setCj(double Cj) {
		this.Cj = Cj;
	}

	public void setZk(double Zk) {
		this.Zk = Zk;
	}

	/**
	 * The array overload builds nothing and returns null; only the InternalCoordinate overload
	 * produces a component.
	 */
	public MMFFComponent getComponent(int[] indexes, double[] currentInternals)  throws IOException{
		return null;
	}

	public MMFFComponent getComponent(InternalCoordinate internal){
		int[] ind = internal.getAtomIndeces();

        double th = getTheta(ind);

        // The ring factor is 1.75 by default, 1.6625 for a 3-ring and 0.2625 for a 4-ring.
        int smallestRing = ffpt.getRingSize(ind);
		double ringFactor = 1.75;
		if(smallestRing==3)
			ringFactor = 1.6625;
		if(smallestRing==4)
			ringFactor = 0.2625;

        int[] temp1 = {ind[0],ind[1]};
		int[] temp2 = {ind[1],ind[2]};

        double r0 = bhm.getOptimalValues(temp1)+bhm.getOptimalValues(temp2);

		// betaij is ((r1-r2)/(r1+r2))^2; with r1=1.5 and r2=1.0 it is (0.5/2.5)^2=0.04, so
		// exp(-2*betaij) is about 0.923.
		double betaij = Math.pow(bhm.getOptimalValues(temp1)-bhm.getOptimalValues(temp2),2)
						/Math.pow(bhm.getOptimalValues(temp1)+bhm.getOptimalValues(temp2),2);

		// The angle is turned from degrees into radians before squaring; th=120 gives (2.094)^2,
		// about 4.386, in the denominator.
		double ka = ringFactor * Zi * Cj * Zk * Math.exp(-2*betaij)
		/ ( r0 * Math.pow(Math.PI*th/180,2) );

		AngleComponent comp = new AngleComponent();
		comp.setTheta0(th);
		comp.setKa(ka);
		comp.setInternalCoordinate(internal);

		return comp;
	}

    @Deprecated
    public MMFFComponent getComponent(InternalCoordinate internal, double theta){
		int[] ind = internal.getAtomIndeces();

		double th = theta;
		int smallestRing = ffpt.getRingSize(ind);
		double ringFactor = 1.75;
		if(smallestRing==3)
			ringFactor = 1.6625;
		if(smallestRing==4)
			ringFactor = 0.2625;

        int[] temp1 = {ind[0],ind[1]};
		int[] temp2 = {ind[1],ind[2]};

        double r0 = bhm.getParams(temp1).getOptimalValues()[0]
					+bhm.getParams(temp2).getOptimalValues()[0];

		double betaij = Math.pow(bhm.getParams(temp1).getOptimalValues()[0]-bhm.getParams(temp2).getOptimalValues()[0],2)
						/Math.pow(bhm.getParams(temp1).getOptimalValues()[0]+bhm.getParams(temp2).getOptimalValues()[0],2);

		double ka = ringFactor * Zi * Cj * Zk * Math.exp(-2*betaij)
		/ ( r0 * Math.pow(th,2) );

		AngleComponent comp = new AngleComponent();
		comp.setTheta0(th);
		comp.setKa(ka);
		comp.setInternalCoordinate(internal);

		return comp;
	}


	public double[] getOptimalValues() {
		return new double[]{theta0};
	}

	public double getTheta(int[] ind){
    	// A value of 0.0 means not yet computed; after the first call the cached value is returned
    	// whatever indexes are passed.
    	if(theta0 == 0.0){
        	int atype = ffpt.getAtomType(ind[1]);
        	int atno = ffpt.getInputMolecule().getAtom(ind[1]).getAtno();

        	int crd = ffpt.getAtomTypeProp().getCrd(atype);
        	int lin = ffpt.getAtomTypeProp().getLin(atype);
        	int val = ffpt.getAtomTypeProp().getVal(atype);
        	int mltb = ffpt.getAtomTypeProp().getMltb(atype);

        	// Later rules override earlier ones. crd=3, val=3, mltb=0 on nitrogen gives 92 and
        	// then 107. crd=2, atno=16, lin=1 gives 95 and then 180. A 3-ring or 4-ring finally
        	// forces 60 or 90.
        	theta0 = 120.0;

        	if(crd==4)
        		theta0 = 109.45;

        	if( (crd==2) && (atno == 8))
        		theta0 = 109.45;

        	if( (crd==2) && (atno>10))
        		theta0 = 95.0;

        	if( (crd==2) && (lin==1))
        		theta0 = 180.0;

        	if( (crd==3) && (val==3) && (mltb==0))
        		theta0 = 92.0;

        	if( (crd==3) && (val==3) && (mltb==0) && (atno == 7))
        		theta0 = 107.0;



        	int smallestRing = ffpt.getRingSize(ind);
    		if(smallestRing==3)
    			theta0 = 60.0;

    		if(smallestRing==4)
    			theta0 = 90.0;
    	}
    	return theta0;
    }

	public ExtraAngleParameters(FFProvider.FFProviderTools ffpt){
		this.ffpt = ffpt;
		bhm = ffpt.getBondHashMap();
	}
}
