/*
 * Carries the details of a user defined predicate call on top of the scan data in TableScanInfo:
 * the class name, its parameter string and the delimiter that separates parameters, each
 * replaceable through a setter.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Contains information for an user defined predicate related procedure.
 *
 */
public class UserDefFuncInfo extends TableScanInfo {
    private String userDefClassName;
    private String parameters;
    private String paramDelimiter;

    public UserDefFuncInfo(JCartIndexDescriptor idxDesc, UserInfo userInfo,
                           String predicateInfo, String userDefClassName,
                           String parameters, String paramDelimiter) {
        // The thread count is fixed at 0 and the options at null; TableScanInfo offers no setter
        // for options, so getOptions always returns null for this type.
        super(idxDesc, userInfo, 0, predicateInfo, null);
        this.userDefClassName = userDefClassName;
        this.parameters = parameters;
        this.paramDelimiter = paramDelimiter;
    }

    /* Start - Getters and setters */
    public String getUserDefClassName() {
        return userDefClassName;
    }

    public void setUserDefClassName(String userDefClassName) {
        this.userDefClassName = userDefClassName;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getParamDelimiter() {
        return paramDelimiter;
    }

    public void setParamDelimiter(String paramDelimiter) {
        this.paramDelimiter = paramDelimiter;
    }
    /* End - Getters and setters */
}
