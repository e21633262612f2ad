package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.BitSet;

/**
 * Gaussian p·exp(-alpha·d²) centred at crd. members records which atoms contributed, so products
 * can be kept out of double counting.
 */
class GaussianSimple {

	//f(r_in)= p*exp(-alpha*(r-r_in)**2)
	BitSet members;
	private double p;
	private double alpha;
	double[] crd;
	
	public GaussianSimple(double p,double alpha,double[] crd,int atmidx){
		this.p=p;			//prefix
		this.alpha=alpha;
		this.crd=crd;
		members = new BitSet();
		members.set(atmidx);
		
	}
	
	/**
	 * Used only by multBasic, which sets alpha, crd and p itself.
	 */
	private GaussianSimple(){
	}
	
	public double getValue(double dst2){
		return p*Math.exp(-alpha*dst2);			
	}

	public double getValue(double[] location){
		return getValue(MolGeom.getDistSq(crd,location));			
	}
	
	public double getIntegral() {
		  // The integral over 3D space is p·(π/alpha)^(3/2).
		  double gf = Math.PI / alpha;
		  return p * Math.sqrt(gf * gf * gf);
	}	

	/**
	 * Multiple two gaussian functions to produce
	 * a new third, p3=p1p2/exp(alpha1*alpha2/(alpha1+alpha2)*(R1-R2)^2)
	 * alpha3 =alpha1+alpha2;
	 * r3=alpha1/alpha3*r1+alpha2/alpha3*r2
	 * 
	 * @param g2 the other gaussian
	 * @param checkOverlap if true, null is returned when both contain the same atom
	 * @return the product gaussian
	 */
	public GaussianSimple multBasic(GaussianSimple g2,boolean checkOverlap) {
		GaussianSimple g3 = new GaussianSimple();
		if(checkOverlap){
			g3.members = new BitSet();
			g3.members.or(members);
			g3.members.and(g2.members);
			// A product that would reuse an atom is dropped.
			if(g3.members.cardinality()>0){//If both contain concentrations from the same atom, we neglect
				return null;
			} 
			g3.members.clear();
			g3.members.or(members);
			g3.members.or(g2.members);
		}
		double dX = g2.crd[0]-crd[0];
		double dY = g2.crd[1]-crd[1];
		double dZ = g2.crd[2]-crd[2];
		double distSq = dX*dX+dY*dY+dZ*dZ;
		g3.alpha=g2.alpha+alpha;
		// The product centre lies on the line between the two centres, weighted by alpha. With
		// equal alphas it is the midpoint.
		double ratio=g2.alpha/g3.alpha;
		g3.crd = new double[3];
		g3.crd[0] = crd[0]+dX*ratio;
		g3.crd[1] = crd[1]+dY*ratio;
		g3.crd[2] = crd[2]+dZ*ratio;
		g3.p = p*g2.p/Math.exp(alpha*ratio*distSq);
		// The prefix is multiplied by the sign from the member parity once it is set; the factors
		// already carry their own parity signs, so those are divided out.
		if(checkOverlap)
			g3.p = g3.p * g3.sign() * sign() * g2.sign();
		return g3;
	}

	int getMemberCount(){
		return  members.cardinality();
	}

	double sign() {
		if(getMemberCount()%2==0)
			return -1;
		else return 1;
	}

	
	public double[] getCrd(){
		return crd;
	}

}
