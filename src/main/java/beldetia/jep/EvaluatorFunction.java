package beldetia.jep;

import beldetia.nfunk.jep.ParseException;

/**
 * A function that compiles inner expressions with the {@link Evaluator} that
 * registered it, so the inner expression sees the same functions.
 */
public class EvaluatorFunction extends ChemFunction {

    /**
     * Stays null until setEvaluator is called or compile creates one; subclasses copy it into each
     * new instance.
     */
    private Evaluator evaluator = null;

    public EvaluatorFunction(int noParams) {
        super(noParams);
    }

    public Evaluator getEvaluator() {
        return evaluator;
    }

    public void setEvaluator(Evaluator evaluator) {
        this.evaluator = evaluator;
    }

    /**
     * Compiles an inner expression. Without an evaluator a default one is
     * made first.
     * @param expr the expression
     * @param contextClass the context class of the evaluation
     * @return the compiled expression
     * @throws ParseException on a syntax error
     */
    public ChemJEP compile(String expr, Class contextClass) throws ParseException {
        if (evaluator == null) {
            // The created evaluator is stored in the field, so later compiles on this instance
            // reuse it.
            evaluator = new Evaluator();
        }
        return evaluator.compile(expr, contextClass);
    }
}
