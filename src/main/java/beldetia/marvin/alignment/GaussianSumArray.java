/*
 * Gaussian sum stored as a flat list of GaussianSimple terms; its value and integral are sums over
 * the terms. The overlap of two sums is the list of all pairwise products, so the term count is
 * the product of the two counts. calcOverlapWith replaces this sum's terms with their overlap with
 * another sum.
 */
package beldetia.marvin.alignment;

import java.util.Vector;

class GaussianSumArray extends GaussianSum<GaussianSumArray>{

    Vector<GaussianSimple> sum = new Vector<GaussianSimple>();

    public GaussianSumArray(int type) {
        super(type);
    }

    /**
     * Returns the smallest or largest centre coordinate on the given axis; with no terms it
     * returns negative infinity in both cases.
     */
    double getMinMax(int dim,boolean max){
        double ret = Double.NEGATIVE_INFINITY;
        boolean first  = true;
        for(GaussianSimple g:sum){
            double check = g.getCrd()[dim];
            // The first term seeds the result, so the starting value never takes part in a
            // comparison.
            if(first)ret = check;
            first = false;
            if(max){
                if(check>ret) ret = check;
            }else{
                if(check<ret) ret = check;
            }
        }
        return ret;
    }

    void addOverlapOf(GaussianSumArray g1, GaussianSumArray g2){
        addOverlapOf(g1.sum,g2.sum);
    }

    private void addOverlapOf(Vector<GaussianSimple> g1, Vector<GaussianSimple> g2) {
        for(GaussianSimple i1:g1){
            for(GaussianSimple i2:g2){
                // checkOverlap is false, so multBasic always returns a product and terms that
                // share an atom are kept.
                GaussianSimple overlap = i1.multBasic(
                        i2,
                        false);
                if(overlap!=null)
                    sum.add(overlap);
            }
        }
    }
    @Override
    void calcOverlapWith(GaussianSumArray g2) {
        // The old list is kept in me before sum is replaced, because addOverlapOf appends to sum.
        Vector me = sum;
        sum = new Vector<GaussianSimple>();
        addOverlapOf(g2.sum,me);
    }

    public double getIntegral() {
        double ret = 0;
        for(GaussianSimple g:sum)
            ret+=g.getIntegral();
        return ret;
    }

    @Override
    double getFunctionValue(double[] location) {
        double ret = 0.0;
        for(GaussianSimple g:sum){
            ret+=g.getValue(location);
        }
        return ret;
    }

    @Override
    public double getIntegralSQ() {
        double ret = 0;
        // Integral of the square of the sum: every ordered pair (i,j) is multiplied, so each cross
        // term counts twice; two terms give four products.
        for(int i=0;i<sum.size();i++){
            for(int j=0;j<sum.size();j++){
                ret+=sum.get(i).multBasic(
                    sum.get(j),
                    false).getIntegral();
            }
        }
        return ret;
    }

    @Override
    public int size() {
        return sum.size();
    }

}
