/*
 * Builds a GaussianSumArray term by term. Each new single-atom Gaussian is multiplied with every
 * acceptable earlier term that holds fewer than evalLimit atoms, and the products are appended,
 * followed by the new Gaussian.
 */
package beldetia.marvin.alignment;

class GaussianSumArrayFactory extends GaussianSumFactory<GaussianSumArray> {
    public GaussianSumArrayFactory(int type,int acceptablePairs[][],int evalLimit){
        super(type,acceptablePairs,evalLimit);
        toCreate = new GaussianSumArray(type);
    }

    @Override
    void addGaussianSimple(GaussianSimple gauss) {
        int i=0;
        // size is read once, so products appended in this loop are not combined with gauss again;
        // three existing terms give at most three products plus gauss.
        int size = toCreate.sum.size();
        while(i<size){
            GaussianSimple c = toCreate.sum.get(i++);
            if(c.getMemberCount()<evalLimit && isAcceptable(c,gauss)){
                GaussianSimple newGauss = c.multBasic(gauss,true);
                if(newGauss!=null)
                    toCreate.sum.add(
                        newGauss);
            }
        }
        toCreate.sum.add(gauss);
     }
}
