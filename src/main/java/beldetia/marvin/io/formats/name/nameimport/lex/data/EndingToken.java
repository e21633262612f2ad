/*
 * Pairs a name ending with the ending text it maps to, and sorts that text into one of the ending
 * type codes. The two-argument constructor works out the type and the structural flag from leading
 * bond or radical marks, a charge pattern, a salt marker and the name itself. The three-argument
 * constructor stores the type it is given, and equalsName tolerates one trailing e.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

public class EndingToken extends Token {

    public final static int NOT_SET       = 0,
                            SALT_ENDING   = 1,
                            ACID_ENDING   = 2,
                            ION_ENDING    = 3,
                            AMINE_ENDING  = 4,
                            RADICAL_ENDING= 5,
                            BOND_ENDING   = 6;
    private final static int MAXTYPE      = BOND_ENDING;
    private String ending;
    private int type = NOT_SET;
    /**
     * Starts true, and only the no-argument constructor and setTypes clear it, so a token built
     * with an explicit type stays structural.
     */
    private boolean structural = true;

    public EndingToken() {
        name = "";
        ending = "";
        type = NOT_SET;
        structural = false;
    }

    public EndingToken(String name, String ending) {
        this.name = name;
        while(ending.endsWith("."))
            ending = ending.substring(0, ending.length() - 1);
        this.ending = ending;
        setTypes(ending);
    }

    public EndingToken(String name, String ending, int type) {
        this.name = name;
        if (ending.endsWith("."))
            ending = ending.substring(0, ending.length() - 1);
        this.ending = ending;
        this.type = type;
    }

    public String getData() {
        return ending;
    }
    
    public void setData(String value) {
        ending = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        // Codes outside NOT_SET..BOND_ENDING are stored as NOT_SET, so 9 becomes 0.
        if (type < 0 || type > MAXTYPE) {
            type = NOT_SET;
        }
        this.type = type;
    }

    public String getValue() {
        return ending;
    }

    public String getTypeInString() {
        switch (type) {
            case NOT_SET      : return "NOT_SET";
            case SALT_ENDING  : return "SALT_ENDING";
            case ACID_ENDING  : return "ACID_ENDING";
            case ION_ENDING   : return "ION_ENDING";
            case AMINE_ENDING : return "AMINE_ENDING";
            case RADICAL_ENDING : return "RADICAL_ENDING";
            case BOND_ENDING : return "BOND_ENDING";
            default:
                return "ERROR " + type;
        }
    }

    /**
     * Later checks override earlier ones, so a name ending in acid is ACID_ENDING whatever its
     * ending text. An empty ending returns at once, leaving type NOT_SET and structural true.
     */
    private void setTypes(String ending) {
        if (ending.length() < 1) return;
        type = NOT_SET;
        if (ending.startsWith("|")) type = RADICAL_ENDING;
        // Strips every leading =, # or | mark, and any bar among them makes the ending a radical.
        while(ending.startsWith("=") || ending.startsWith("#") || ending.startsWith("|")) {
            if (ending.startsWith("|"))
                type = RADICAL_ENDING;
            ending = ending.substring(1);
        }
        // Only marks were present, so "=" gives BOND_ENDING and "|" gives RADICAL_ENDING, both
        // non-structural.
        if (ending.length() == 0)  {
            structural = false;
            if (type != RADICAL_ENDING)
                type = BOND_ENDING;
        }
        // The character classes also accept a bar, so three-character texts such as +h- or -h+
        // mark a non-structural ion ending.
        if (ending.matches("[+|-]h[+|-]")) {
            structural = false;
            type = ION_ENDING;
        }
        if (ending.equals("[SALT]")) {
            type = SALT_ENDING;
        }
        if (name.endsWith("acid")) {
            type = ACID_ENDING;
        }
    }
    
    public boolean isStructural() {
        return structural;
    }

    /**
     * Compares case-insensitively while tolerating one missing trailing e. Name amine with str
     * amin goes to equalsName("amine", "amin"), which appends e to amin and matches.
     */
    public boolean equalsName(String str) {
        if (name.endsWith("e")) return equalsName(name, str);
        if (str.endsWith("e")) return equalsName(str, name);
        return name.equalsIgnoreCase(str);
    }

    private boolean equalsName(String arg1, String arg2) {
        if (arg2.endsWith("e")) return arg1.equalsIgnoreCase(arg2);
        return arg1.equalsIgnoreCase(arg2 + "e");
    }
}
