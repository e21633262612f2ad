package beldetia.jep;

/**
 * This class represents a user defined parameter with name, type, mandatory
 * and multiple attributes and casual default values. A user variable list is
 * a list of UserParam objects.
 *
 */
public class UserParam implements Cloneable {

    /**
     * Fields are package-visible, so classes in the same package can set them directly.
     */
    String name = null;
    String type = null;
    Object defval = null;
    boolean mandatory = false;
    boolean multiple = false;
    
    public UserParam(String name, String type) {
        this(name, type, false, false);
    }

    public UserParam(String name, String type, boolean mandatory) {
        this(name, type, mandatory, false);
    }

    public UserParam(String name, String type, boolean mandatory, boolean multiple) {
        this(name, type, mandatory, multiple, null);
    }

    /**
     * All other constructors delegate here with mandatory and multiple set to false and no default
     * value.
     */
    public UserParam(String name, String type, boolean mandatory, boolean multiple, Object defval) {
        this.name = name;
        this.type = type;
        this.mandatory = mandatory;
        this.multiple = multiple;
        this.defval = defval;
    }

    /**
     * Return the parameter name.
     * @return the parameter name.
     */
    public String getName() {
        return name;
    }

    /**
     * Return the parameter data type.
     * @return the parameter data type.
     */
    public String getType() {
        return type;
    }

    /**
     * Return true if the parameter is mandatory.
     * @return true if the parameter is mandatory.
     */
    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * Return true if the parameter is a group of variables
     * @return true if the parameter is a group of variables
     */
    public boolean isMultiple() {
        return multiple;
    }

    /**
     * Return the parameter default value.
     * @return the parameter default value.
     */
    public Object getDefaultValue() {
        return defval;
    }

    /**
     * Return the string representation of the parameter.
     * @return the string representation of the parameter.
     */
    public String toString() {
        // The text always contains name and type, for example "Name=x; Type=int;  Multiple " when
        // the parameter is multiple but not mandatory.
        return ("Name=" + name + "; Type=" + type + "; " +
                ( mandatory ? "Mandatory " : " ") +
                ( multiple ? "Multiple " : " ") +
                ( defval != null ? "Default=" + defval : ""));
    }

    /**
     * Return a copy of the parameter.
     * @return a copy of the parameter.
     */
    public Object clone() {
        // The copy shares the same default value object.
        return new UserParam(name, type, mandatory, multiple, defval);
    }
}
