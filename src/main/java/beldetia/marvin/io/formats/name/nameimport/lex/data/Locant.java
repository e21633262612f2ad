package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * Abstract class for different types of locants
 *
 */
public abstract class Locant {

    /**
     * locant value. Used for numbered locants such as SimpleLocant and
     * AtomLocants.
     */
    protected int value = 0;
    /**
     * level of primes for locants.
     */
    protected int parent = 0;

    public int getValue() {
        return value;
    }

    public void setValue(int v) {
        value = v;
    }

    public int getParent() {
        return parent;
    }

    /** for locants with multiple parents (e.g., ring atom locants), returns
     * the highest such value.  In the case of single parent locant types, should
     * be equivalent to getParent()
     */
    public int getMaxParent() {
        return parent;
    }

    public void setParent(int i) {
        parent = i;
    }

    /**
     * should be overridden as necessary
     *
     * @return true for alpha/beta/omega, false otherwise
     */
    public boolean isGreekLetter() {
        return false;
    }

    /**
     * converts number strings to int
     *
     * @param loc letter or number string
     * @return 100 times the decimal value of the numeric prefix plus
     * alphabetical value (a=1, etc.) for the letter suffix
     */
    protected static int stringToInt(String loc) {
        int val = 0;
        char[] ary = loc.toCharArray();
        for (int i = 0; i < ary.length; i++) {
            if (Character.isDigit(ary[i])) {
                val *= 10;
                val += Character.getNumericValue(ary[i]);
            } else if (Character.isLowerCase(ary[i])) {
                val *= 100;
                // 'a' is 97, so 'a' maps to 1 and 'z' maps to 26.
                val += (int) ary[i] - 97 + 1;
                return val;
            }
        }
        return val;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj.getClass() != this.getClass())
            return false;
        Locant l = (Locant) obj;
        return getValue() == l.getValue() && 
               getParent() == l.getParent();
    }

    public int hashCode() {
        // This agrees with equals as long as parent stays below 100.
        return 100*value+parent; 
    }
    
    boolean isCis() {
        return false;
    }
    
    boolean isTrans() {
        return false;
    }

}
