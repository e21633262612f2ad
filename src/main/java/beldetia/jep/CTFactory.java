/*
 * Static helpers that create an Evaluator or a MolContext, and compile an expression into a
 * ChemJEP through a given evaluator.
 */
package beldetia.jep;

import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;

public class CTFactory{

    public static Evaluator createEvaluator() throws ParseException{
        return new Evaluator();
    }

    public static MolContext createMolContext(){
        return new MolContext();
    }

    public static ChemJEP createChemJEP(Evaluator evaluator, String expression, Class contextClass) throws ParseException{
        return evaluator.compile(expression, contextClass);
    }
}
