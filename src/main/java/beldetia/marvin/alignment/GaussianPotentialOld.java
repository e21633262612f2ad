/*
 * Gaussian well potential -prefix·exp(-r²/denom), where prefix = weight/(sqrt(2π)·tol) and denom =
 * 2·tol², both precomputed in the constructor.
 */
package beldetia.marvin.alignment;

class GaussianPotentialOld implements PotentialFunction{
	double prefix,denom,weight,tolerance;
	
	public GaussianPotentialOld(double weight,double tol){
        prefix = weight/Math.sqrt(2*Math.PI)/tol;
        denom = 2*tol*tol;
        this.weight = weight;
        this.tolerance = tol;
	}

	public double getFunctionValue(double r){
		return -prefix*Math.exp(-r*r/denom);
	}
	
	/**
	 * Derivative of -prefix·exp(-r²/denom) with respect to r, which is positive for r > 0.
	 */
	public double getFunctionDerivate(double r){
		return  2*r/denom*prefix*Math.exp(-r*r/denom);
	}

	/**
	 * Only the stored weight changes; prefix keeps its constructor value, so the function value
	 * does not follow.
	 */
	public void setWeight(double weight) {
		this.weight = weight;
		
	}

	public double getWeight() {
		return weight;
	}

	public double getTolerance() {
		return tolerance;
	}

	/**
	 * Strict comparison: r equal to the tolerance is not a match.
	 */
	public boolean isMatch(double r) {
		return r<tolerance;
	}

	public double getDensityValue(double r2,double r){
		double a = 2/denom;
		double c = Math.PI/2/a;
		double g0 = prefix/Math.sqrt(c*c*c);
		double G0 = Math.sqrt(g0);
		return G0*G0*Math.exp(-a*a/2/a*r*r-2*a*r2*r2);
	}
}
