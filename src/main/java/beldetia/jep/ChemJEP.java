package beldetia.jep;

import beldetia.marvin.util.CallbackIface;
import beldetia.nfunk.jep.JEP;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.SymbolTable;
import beldetia.nfunk.jep.function.PostfixMathCommandI;

/**
 * JEP extension with the possibility of
 * using certain helper functions and the
 * ability to get information via callback
 * from the enclosing object.
 */
public class ChemJEP extends JEP implements CallbackIface{

	public static final int FALSE = 0;
	public static final int TRUE = 1;
    public static final int UNDECIDED = 2;

    private Class contextClass = null;
    private ChemContext context = null;

	public ChemJEP() throws ParseException{
		this(null);
	}

    /**
     * @param contextClass The context class should be a <code>ChemContext</code>
     * subclass and JEP functions are added for each context function returned by
     * <code>contextClass.getContextFunctionNames()</code>.
     */
    public ChemJEP(Class contextClass) throws ParseException{
        super();
        // Undeclared variables are accepted at parse time instead of failing the parse.
        setAllowUndeclared(true);
        if (contextClass != null){
            this.contextClass = contextClass;
            ChemContext dummy = null;
            try{
                // A throwaway instance is made only to read the function names, so the context
                // class needs a public no-argument constructor.
                dummy = (ChemContext)contextClass.newInstance();
            }catch (InstantiationException e){
                throw new ParseException(e);
            }catch (IllegalAccessException e){
                throw new ParseException(e);
            }
            String[] contextFunctions = dummy.getContextFunctionNames();
            if (contextFunctions != null){
                for (int i = 0; i < contextFunctions.length; i++){
                    // Each context function shares this parser, so its callback reaches whatever
                    // context is set during evaluation.
                    addFunction(contextFunctions[i], new ContextFunction(contextFunctions[i], this));
                }
            }
        }
    }

	/**
	 * Checks for function collisions.
	 */
    public void addFunction(String name, PostfixMathCommandI pmc) throws ParseException{
        // Duplicate names are rejected, so a context function cannot silently replace a built-in
        // or an earlier function.
        if (getFunction(name) != null){
            throw new ParseException("Function with name '" + name + "' already exists: " + getFunction(name).getClass() + "; new function: " + pmc.getClass() + " cannot be added with the same name.");
        }
		super.addFunction(name, pmc);
	}

    protected void setSymbolTable(SymbolTable symTab){
        this.symTab = symTab;
    }

	public void compile(String expr) throws ParseException{
        parseExpression(expr);
	}

	/**
	 * Implements <code>CallbackIface</code>.
	 */
	public Object callback(String name, Object obj){
        // Outside an evaluate call no context is set and callbacks yield null.
        return context == null ? null : context.callback(name, obj);
	}

	private void setContext(ChemContext ms){
        context = ms;
	}

    /**
     * Returns the result depending on the actual <code>context</code>.
     */
	public Object evaluate(ChemContext context) throws ParseException{
		// The context is set only for the length of this call and cleared in finally even on
		// failure, so later callbacks never see a stale context; concurrent evaluations on one
		// instance would overwrite each other's context.
		setContext(context);
		try{
            return getValueAsObject();
        }finally{
			setContext(null);
		}
	}

    /** Returns the result as a <code>double</code>. */
	public double evaluate_double(ChemContext context) throws ParseException{
		setContext(context);
		try{
            return getValue();
        }finally{
			setContext(null);
		}
	}

    /**
     * Returns the result as a <code>double[]</code>.
     * @throws ParseException If there is a parse error or the
     * result cannot be converted to a <code>double[]</code>
     */
	public double[] evaluate_doubles(ChemContext context) throws ParseException{
        Object obj = evaluate(context);
		if (obj instanceof double[]){
			return (double[])obj;
		}else if (obj instanceof Number){
			// A single number becomes a one-element array, so 3 gives {3.0}.
			return new double[]{((Number)obj).doubleValue()};
		}else if (obj instanceof Object[]){
            Object[] objs = (Object[])obj;
            double[] d = new double[objs.length];
			for (int i = 0; i < objs.length; i++){
				if (objs[i] instanceof Number){
					d[i] = ((Number)objs[i]).doubleValue();
				}else{
                    // One non-numeric element fails the whole conversion rather than being
                    // skipped.
                    throw new ParseException("could not convert to double: " + objs[i]);
                }
			}
			return d;
		}else{
            throw new ParseException("could not convert to double[]: " + obj);
        }
	}

    /**
     * Returns the value of the associated expression as a boolean.
     */
	public boolean evaluate_boolean(ChemContext context) throws ParseException{
        double dr = evaluate_double(context);
        // NaN marks an undecided result and is reported as an error instead of being read as
        // false.
        if (Double.isNaN(dr)){
            throw new ParseException("Undecided result.");
        }
        // 0.5 splits values, so 1.0 is true and 0.0 or 0.4 is false.
        return dr > 0.5;
    }

    /**
     * Evaluate the expression which evaluates into an array of booleans.
     * Values greater than 0.5 are <code>true</code>, the others <code>false</code>.
     * @exception ParseException If a <code>Double.NaN</code> was encountered during evaluation.
     * @return result The boolean values of the evaluated array.
     */
    public boolean[] evaluate_booleans(ChemContext context) throws ParseException{
        double[] result = evaluate_doubles(context);
        boolean[] res = new boolean[result.length];
        for (int i = 0; i < result.length; i++){
            if (Double.isNaN(result[i])){
                throw new ParseException("Undecided result.");
            }
            res[i] = result[i] > 0.5;
        }
        return res;
    }

    public static int getLogicalValue(Object result){
        // Results are compared by identity with the ChemFunction constants, so only those exact
        // objects match.
        if (result == ChemFunction.TRUE) return TRUE;
        if (result == ChemFunction.FALSE) return FALSE;
        if (result == ChemFunction.UNDECIDED) return UNDECIDED;
        if (result instanceof Double){
            double rD = ((Double)result).doubleValue();
            if (!Double.isNaN(rD)){
                return rD > 0.5 ? TRUE : FALSE;
            }
        }
        // Null, NaN and non-Double values count as undecided.
        return UNDECIDED;
    }

    public static boolean isUndecided(Object result){
        // Only the identical UNDECIDED object counts; a NaN Double does not.
        return result == ChemFunction.UNDECIDED;
    }
}
