/*
 * Base class for a sum of Gaussian functions over 3D space. It is generic over its own concrete
 * type, so the overlap methods take the same kind of sum. Subclasses supply the values, integrals
 * and coordinate bounds. volData samples the function on a regular cubic grid that covers the
 * extreme centres plus margin on each side, and wraps the samples in VolumetricData.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.mprop.VolumetricData;

abstract class GaussianSum<T extends GaussianSum> {
    private int type;
    /**
     * Padding added around the extreme centres in volData; the factories raise it to a van der
     * Waals radius plus 0.1 when that is larger.
     */
    float margin = 2.5f;
    /**
     * Grid spacing used by volData on all three axes.
     */
    private float bin = 0.3f;

    public GaussianSum(int type){
        this.type = type;
    }

    public int  getType(){
        return type;
    }

    public void setBin(float d){
        this.bin = d;
    }

    public void setMargin(float margin){
        this.margin = margin;
    }

    public float getMargin() {
        return margin;
    }

    public float getBin() {
        return bin;
    }

    abstract void addOverlapOf(T g1, T g2);
    abstract void calcOverlapWith(T g2);
    abstract public double getIntegral();
    abstract public double getIntegralSQ();
    abstract double getFunctionValue(double[] location);
    abstract public int size();
    abstract double getMinMax(int coord, boolean max);

    public VolumetricData volData(){
        double crd[] = new double[3];
        float bin[] = new float[]{this.bin,this.bin,this.bin};
        float dim[][] = {{this.bin,0,0},{0,this.bin,0},{0,0,this.bin}};
        float org[] =new float[3];
        org[0] = (float) (getMinMax(0,false)-margin);
        double max  =  getMinMax(0,true)+margin;
        org[1] = (float) (getMinMax(1,false)-margin);
        double maxy = getMinMax(1,true)+margin;
        org[2] = (float) (getMinMax(2,false)-margin);
        double maxz = getMinMax(2,true)+margin;

        // Point counts are truncated, so the grid can stop short of max; centres spanning 0 to 5
        // with margin 2.5 and bin 0.3 give (7.5 - (-2.5)) / 0.3 = 33.3, so 33 points.
        int  xDim = (int) ((max-org[0])/this.bin);
        int   yDim = ((int) ((maxy-org[1])/this.bin));
        int   zDim = ((int) ((maxz-org[2])/this.bin));

        int total = zDim*yDim*xDim;
        System.err.println("total gridpoint : "+total);
        int n = 0;
        // The array is indexed [z][y][x] while the loops run with x outermost.
        float data[][][] = new float[zDim][yDim][xDim];
        for(int x=0; x < xDim; x++) {
            crd[0] = org[0]+x*this.bin;
            for(int y=0; y < yDim; y++) {
                crd[1] = org[1]+y*this.bin;
                for(int z=0; z < zDim; z++) {
                    crd[2] = org[2]+z*this.bin;
                    data[z][y][x] = (float) getFunctionValue(crd);
                     n++;
                    double perc = (n/(double) total)*100.0;
                    if (perc%10.0==0) System.err.println(perc+"%");
                }
            }
        }
        VolumetricData vda = null;
        // org is the low corner and dim holds the step vector for each of the three axes.
        return new VolumetricData(dim, bin, org, data);
    }
}
