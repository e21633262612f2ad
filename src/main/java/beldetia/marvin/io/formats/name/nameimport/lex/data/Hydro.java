/*
 * Represents an indicated or added hydrogen, or a hydro/dehydro prefix, as a token with an
 * optional position. The type field tells addition (HYDRO) from removal (DEHYDRO), and toString
 * prints the position before the name.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.marvin.io.formats.name.nameimport.lex.LocantLexer;

public class Hydro extends Token {

    public final static int HYDRO   = 0,
                            DEHYDRO = 1;
    private int type;
    private SimpleLocant locant;

    public Hydro(int val) {
        this(val, 0);
    }

    public Hydro(int val, int par) {
        locant = new SimpleLocant(val, par);
        name = "H";
    }
    
    /**
     * The word prefixes hydro and dehydro get no locant. Otherwise a locant text ending in h or H,
     * such as 2H, has that letter cut off and the rest parsed. If neither case holds, type keeps
     * its default 0 (HYDRO) and locant stays null.
     */
    public Hydro(String name, String locant) {
        if (name.equalsIgnoreCase("hydro")) {
            this.name = name;
            type = HYDRO;
            this.locant = null;
        } else if (name.equalsIgnoreCase("dehydro")) {
            this.name = name;
            type = DEHYDRO;
            this.locant = null;
        } else if (locant.endsWith("h") || locant.endsWith("H")) {
            this.name = "H";
            type = HYDRO;
            this.locant = LocantLexer.parseSimpleLocant(
                                                locant.substring(0, locant.length() - 1)
                                        );
        }
    }

    public SimpleLocant getLocant() {
        return locant;
    }

    public void setLocant(SimpleLocant locant) {
        this.locant = locant;
    }

    public int getType() {
        return type;
    }

    public void setType(boolean addition) {
        if (addition) {
            type = HYDRO;
        } else {
            type = DEHYDRO;
        }
    }

    @Override
    public String toString() {
        if (locant == null) return name;
        // A locant that prints as 0 is left out, so Hydro(0) gives H and Hydro(2) gives 2H.
        return (locant.toString().equals("0")?name:locant.toString() + name);
    }

    public String getValue() {
        return toString();
    }

    public String getTypeInString() {
        switch (type) {
            case HYDRO:   return "HYDRO";
            case DEHYDRO: return "DEHYDRO";
            default:
                return "ERROR " + type;
        }
    }

    /**
     * The constructor call only decides the name and type branch. Locant and type are then copied
     * over, so the copy shares the same locant object.
     */
    public Hydro cloneToken() {
        Hydro h = new Hydro(name, "H");
        h.locant = locant;
        h.type = type;
        return h;
    }
        
}
