/*
 * Decides whether a structure string is a hit by running a calculation module and a matching
 * evaluation module, both loaded reflectively from one configured class name, the second with an
 * "_eval" suffix. The constructor splits the parameter string once into an array whose first slot
 * is left for the structure. yieldsHit writes each structure into that slot, runs the calculation
 * on the whole array and checks the result against the predicate string, so one array is reused
 * for every call.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.JChemCartEvalModule;
import beldetia.jchem.cartridge.JChemCartModule;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;
import beldetia.util.hitfinder.HitFinder;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HitFinder implementation for user defined functions. 
 */
public class UserDefFuncHitFinder implements HitFinder<String> {

    private static final Log log = LogFactory.getLog(UserDefFuncHitFinder.class);


    private JChemCartModule userDefinedCalc;
    
    
    private JChemCartEvalModule userDefinedEval;
    
    
    private String[] parameters;
    
    
    private String predInfo;

    
    public UserDefFuncHitFinder(UserDefFuncInfo userDefFuncInfo)
                                            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Both classes are created through newInstance, so each needs a no-argument constructor; a
        // missing class ends the constructor with ClassNotFoundException.
        Class clazz = Class.forName(userDefFuncInfo.getUserDefClassName());
        userDefinedCalc = (JChemCartModule) clazz.newInstance();
        clazz = Class.forName(userDefFuncInfo.getUserDefClassName() + "_eval");
        userDefinedEval = (JChemCartEvalModule) clazz.newInstance();
        // A null parameter string leaves only the first slot, reserved for the structure.
        parameters = parseParamStr(userDefFuncInfo.getParamDelimiter(), userDefFuncInfo.getParameters());
        if (parameters == null) {
            parameters = new String[1];
        }
        predInfo = userDefFuncInfo.getPredicateInfo();
    }
    
    
    public boolean yieldsHit(String struct) throws Exception {
        // A null structure never reaches either module and counts as no hit.
        if (struct == null) {
            return false;
        }
        // Overwrites only the reserved slot, so the parsed parameters stay in place between calls.
        parameters[0] = struct;
        Object o = userDefinedCalc.doFunc(parameters);
        return userDefinedEval.eval(o, predInfo);
    }
    
    
    /**
     * Splits <code>param</code> at the <code>{PARAM}</code> markers.
     * 
     * <code>delim</code> is only logged.
     * 
     * @param delim the delimiter
     * @param param parameter string
     * @return parameters, the first item reserved for the structure, or <code>null</code> if <code>param</code> is <code>null</code>
     */
    private static String[] parseParamStr(String delim, String param) {
        if (log.isDebugEnabled()) 
            log.debug("delim=" + delim + ", param=" + param);
        ArrayList valueList = null;
        if (param != null) {
            valueList = new ArrayList();
            valueList.add(null); // first item is the mol
            int paramStart = 0;
            // For "a{PARAM}b{PARAM}" the loop yields [null, "a", "b"]; text after the last marker
            // is not kept, and a string with no marker gives [null].
            int paramEnd = param.indexOf("{PARAM}");
            while (paramEnd > -1) {
                String paramValue = param.substring(paramStart, paramEnd);
                if (log.isDebugEnabled()) log.debug("paramValue=" + paramValue);
                valueList.add(paramValue);
                paramStart = paramEnd + "{PARAM}".length();
                paramEnd = param.indexOf("{PARAM}", paramStart);
            }
            return (String[]) valueList.toArray(new String[valueList.size()]); 
        }
        return null;
    }            
    
    
}
