package beldetia.jep;

/**
 * A structure standardizer as the evaluator passes it to its match
 * functions, which hand it on to the structure search. The standardizer of
 * the reaction package implements it; the match function casts it back.
 */
public interface Standardizer {
}
