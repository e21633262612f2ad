package beldetia.jep;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;

import java.util.Properties;

public class ChemFunction extends PostfixMathCommand{

    /**
     * Logical results pushed on the stack. They are Numbers, so that the
     * evaluator reads them as 1, 0 and NaN; <code>ChemJEP</code> tells them
     * apart by identity, so <code>UNDECIDED</code> and <code>NAN</code> are
     * distinct objects.
     */
    public static final Double TRUE = new Double(1);
    public static final Double FALSE = new Double(0);
    public static final Double UNDECIDED = new Double(Double.NaN);
    public static final Double NAN = new Double(Double.NaN);

    /** Converts the parameter value to an integer or throws a <code>ParseException</code>. */
    public static int getInt(Object obj) throws ParseException{
        // Non-integral numbers are truncated by intValue rather than rejected, so 2.7 gives 2.
        if (obj instanceof Number){
            try{
                return ((Number)obj).intValue();
            }catch (NumberFormatException e){
                throw new ParseException("not an integer: " + obj);
            }
        }else if (obj instanceof String){
            try{
                return Integer.parseInt((String)obj);
            }catch (NumberFormatException e){
                throw new ParseException("not an integer: " + obj);
            }
        }
        // Null and any type other than Number or String end up here.
        throw new ParseException("not an integer: " + obj);
    }

    private ChemJEP jep = null;
    private boolean cached = false;

    public ChemFunction(int noParams){
        numberOfParameters = noParams;
        curNumberOfParameters = noParams;
    }

    protected void setParameters(Properties params) throws ParseException{
    }

    protected boolean isCached(){
        return cached;
    }

    protected void setCached(boolean c){
        cached = c;
    }

    protected void setJEP(ChemJEP jep){
        this.jep = jep;
    }

    protected ChemJEP getJEP(){
        return jep;
    }

    /**
     * Fails with a NullPointerException if setJEP was never called.
     */
    public Object callback(String name, Object obj){
        return jep.callback(name, obj);
    }
}
