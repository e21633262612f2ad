package beldetia.nfunk.jep.function;

/**
 * A function of the parser. Thin layer over
 * {@link org.nfunk.jep.function.PostfixMathCommandI}.
 */
public interface PostfixMathCommandI extends org.nfunk.jep.function.PostfixMathCommandI {
}
