/*
 * Holds one editable double property of a graphic object: its action command, editor command
 * number, current value and allowed range. A null value stands for the default. setValue parses
 * text, enforces the range and updates the value only when it actually changes; setDefault clears
 * the value back to null.
 */
package beldetia.marvin.sketch.modules;

public class MObjectDoubleProp {

    /**
     * Range codes for allowedValues; REAL adds no check.
     */
    public static final int REAL = 0;
    public static final int NONNEGATIVE = 1;
    public static final int POSITIVE = 2;
    
    private String actionCommand;
    private int meditCommand;
    private Double value;
    private double defaultValue;
    private double defaultValueToSet;
    private int allowedValues; // REAL, NONNEGATIVE or POSITIVE
    /**
     * Set by setDefault or by a setValue call that changes the value; the constructor leaves it
     * false.
     */
    private boolean valueSet;

    public MObjectDoubleProp(String actionCommand, int meditCommand, 
            Double value, double defaultValue, double defaultValueToSet,
            int allowedValues) {
        this.actionCommand = actionCommand;
        this.meditCommand = meditCommand;
        this.value = value;
        this.defaultValue = defaultValue;
        this.defaultValueToSet = defaultValueToSet;
        this.allowedValues = allowedValues;
        this.valueSet = false; 
    }
    
    public String getActionCommand() {
        return actionCommand;
    }
    
    public int getMolEditorCommand() {
        return meditCommand;
    }
    
    public double getDefaultValue() {
        return defaultValue;
    }

    public Double getValue() {
        return value;
    }
    
    public boolean isSet() {
        return valueSet;
    }

    public double getDefaultValueToSet() {
        return defaultValueToSet;
    }

    public void setDefault() {
        value = null;
        valueSet = true;
    }

    /**
     * Example: with POSITIVE, "0" throws. With value null and defaultValue 1.0, "1.0" changes
     * nothing and valueSet stays as it was, while "2" stores 2.0 and sets valueSet.
     */
    public void setValue(String tt) throws IllegalArgumentException {
        double d;
        try {
            d = Double.valueOf(tt).doubleValue();
        } catch(NumberFormatException ex) {
            throw new IllegalArgumentException("\"" + tt + "\" is not a real number");
        }
        if(allowedValues == NONNEGATIVE && d < 0) {
            throw new IllegalArgumentException("\"" + tt + "\" is not a nonnegative number");
        }
        if(allowedValues == POSITIVE && d <= 0) {
            throw new IllegalArgumentException("\"" + tt + "\" is not a positive number");
        }
        if(value == null && d != defaultValue
	        || value != null && value.doubleValue() != d) {
            valueSet = true;
	    value = new Double(d);
	}
    }
}
