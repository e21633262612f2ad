/*
 * Holds a component ratio as two integers, where any negative second value is written as '?'. The
 * token name keeps the parentheses, so 1 and -1 give (1:?), while getValue leaves them out and
 * gives 1:?.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A ratio of components such as "(1:2)"; a second value of -1 stands for '?'.
 */
public class RatioToken extends Token {

    private final int first;
    private final int second;

    public RatioToken(int first, int second) {
        this.first = first;
        this.second = second;
        name = "(" + first + ":" + (second < 0 ? "?" : Integer.toString(second)) + ")";
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    public String getValue() {
        return first + ":" + (second < 0 ? "?" : Integer.toString(second));
    }

    public String getTypeInString() {
        return "RATIO";
    }
}
