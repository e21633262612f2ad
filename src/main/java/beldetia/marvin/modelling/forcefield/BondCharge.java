/*
 * Holds one bond charge increment: a bond type, two atom types, the charge and a source label.
 * getKey joins bond type and atom types with spaces, e.g. "1 3 5", in the same order Charges uses
 * for lookup; "1 5 3" is a different key.
 */
package beldetia.marvin.modelling.forcefield;

public class BondCharge {
    private int BT;
    private int iType;
    private int jType;
    private double charge;
    private String source;

    public int getBT() {
        return BT;
    }

    public void setBT(int BT) {
        this.BT = BT;
    }

    public int getIType() {
        return iType;
    }

    public void setIType(int iType) {
        this.iType = iType;
    }

    public int getJType() {
        return jType;
    }

    public void setJType(int jType) {
        this.jType = jType;
    }

    public double getCharge() {
        return charge;
    }

    public void setCharge(double charge) {
        this.charge = charge;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getKey() {
        return BT + " " + iType + " " + jType;
    }
}
