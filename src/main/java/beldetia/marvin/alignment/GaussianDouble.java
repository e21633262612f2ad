/*
 * Potential built from two Gaussian wells: one with the given weight and tolerance, and one with
 * both scaled by magic (0.2), which gives a narrower, shallower well on top. Value, derivative and
 * density are sums of the two. Weight and tolerance come from the first well, but isMatch uses the
 * second, so a match needs r below 0.2 times tol.
 */
package beldetia.marvin.alignment;

class GaussianDouble implements PotentialFunction{
	GaussianPotentialOld g1,g2;
	double magic=0.2;
	
	public GaussianDouble(double weight,double tol){
		g1 = new GaussianPotentialOld(weight,tol);
		g2 = new GaussianPotentialOld(weight*magic,tol*magic);
	}
	
	public double getFunctionValue(double r){
		return g1.getFunctionValue(r)+g2.getFunctionValue(r);
	}
	
	public double getFunctionDerivate(double r){
		return g1.getFunctionDerivate(r)+g2.getFunctionDerivate(r);
	}

	public double getWeight() {
		return g1.getWeight();
	}

	public double getTolerance() {
		return g1.getTolerance();
	}

	public boolean isMatch(double r) {
		return g2.isMatch(r);
	}

	public double getDensityValue(double r2,double r){
		return g1.getDensityValue(r2,r)+g2.getDensityValue(r2,r);
	}


}
