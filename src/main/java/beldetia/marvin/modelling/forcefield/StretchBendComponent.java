package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * This class handles the Stretch-Bend(SB) components.
 */
public class StretchBendComponent implements MMFFComponent {

    private double kbaIJK;
    private double kbaKJI;
    private double rij0;
    private double rkj0;
    private double theta0;

    /**
     * The order is fixed: [0] is bond i-j, [1] is bond k-j, [2] is angle i-j-k. FFFunctions
     * receives them in this order.
     */
    private InternalCoordinate[] intcoord = new InternalCoordinate[3];


    /**
     * Gets the poisson ratio-like constant.
     * @return kbaIJK
     */
    public double getKbaIJK() {
        return kbaIJK;
    }

    /**
     * Sets the poisson ratio-like constant.
     * @param kbaIJK kbaIJK
     */
    public void setKbaIJK(double kbaIJK) {
        this.kbaIJK = kbaIJK;
    }



    /**
     * Gets the poisson ratio-like constant.
     * @return kbaKJI
     */
    public double getKbaKJI() {
        return kbaKJI;
    }

    /**
     * Sets the poisson ratio-like constant.
     * @param kbaKJI kbaKJI
     */
    public void setKbaKJI(double kbaKJI) {
        this.kbaKJI = kbaKJI;
    }




    /**
     * Gets the reference internuclear distance
     * @return rij0
     */
    public double getRij0() {
        return rij0;
    }


    /**
     * Sets the reference internuclear distance
     * @param rij0 rij0
     */
    public void setRij0(double rij0) {
        this.rij0 = rij0;
    }



    /**
     * Gets the reference internuclear distance
     * @return rkj0
     */
    public double getRkj0() {
        return rkj0;
    }


    /**
     * Sets the reference internuclear distance
     * @param rkj0 rkj0
     */
    public void setRkj0(double rkj0) {
        this.rkj0 = rkj0;
    }



    /**
     * Gets the reference angle.
     * @return theta0
     */
    public double getTheta0() {
        return theta0;
    }


    /**
     * Sets the reference angle.
     * @param theta0 theta0
     */
    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }



    /**
     * Returns the contributing internal coordinates.
     * @return internal coordinates
     */
    public InternalCoordinate[] getInternalCoordinates(){
        return this.intcoord;
    }


    /**
     * Sets the contributing internal coordinates.
     * @param ich internal coordinates
     */
    public void setInternalCoordinates(InternalCoordinate[] ich){
        this.intcoord = ich;
    }


    /**
     * Gets the derivative of the energy with respect to the internal coordinates.
     * @return vector of derivatives
     */
    public double[] getDerivative(){
        double theta = this.intcoord[2].getValue();
        return FFFunctions.stretchBendDer(this.kbaIJK,
                                            this.kbaKJI,
                                            this.intcoord[0].getValue(),
                                            this.rij0,
                                            this.intcoord[1].getValue(),
                                            this.rkj0,
                                            theta,
                                            this.theta0);
    }


    /**
     * Returns the energy.
     * @return energy
     */
    public double getEnergy(){
        double theta = this.intcoord[2].getValue();
        return FFFunctions.stretchBend(this.kbaIJK,
                                        this.kbaKJI,
                                        this.intcoord[0].getValue(),
                                        this.rij0,
                                        this.intcoord[1].getValue(),
                                        this.rkj0,
                                        theta,
                                        this.theta0);
    }


    /**
     * Returns the type of the component.
     * @return 4
     */
    public int getType(){
        return 4;
    }
}
