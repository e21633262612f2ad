package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;

/**
 * Creates the suffixes of the parse tree from a suffix value (the dictionary's structure string)
 * and name.
 */
public class SuffixFactory {

    /**
     * Only static factory methods; never instantiated.
     */
    private SuffixFactory() {}

    /**
     * Creates a suffix whose bond count follows its value: "=" and "|=" two bonds, "#" three,
     * "&" a spiro (shared) atom, otherwise one.
     */
    public static Suffix createSuffix(String value, String name, LocantList locants, int mult, int type) {
        return createSuffix(value, name, locants, mult, type, radicalOf(value));
    }

    /**
     * Creates a suffix with an explicit bond count. A salt type or a "[SALT]" value with a
     * structure gives a {@link SaltEnding}.
     */
    public static Suffix createSuffix(String value, String name, LocantList locants, int mult, int type,
                                      int radical) {
        Suffix s;
        // An empty value or the "[SALT]" placeholder gives a plain Suffix even with the salt type.
        if (type == Suffix.SALT && value.length() > 0 && !value.equals("[SALT]")) {
            // A null name gives false here.
            boolean hydro = name != null && name.startsWith("hydrogen");
            s = new SaltEnding(value, name, locants, mult, hydro);
            s.setRadical(radical);
        } else {
            s = new Suffix(value, locants, mult, type, 1, radical);
            s.setName(name);
        }
        return s;
    }

    private static int radicalOf(String value) {
        // A leading "|" is dropped, so "|=" counts two bonds just like "=".
        String v = value.startsWith("|") ? value.substring(1) : value;
        if (v.startsWith("=")) {
            return 2;
        }
        if (v.startsWith("#")) {
            return 3;
        }
        if (v.startsWith("&")) {
            // "&" marks a spiro atom, so it gets no bond count of its own.
            return 0;
        }
        return 1;
    }
}
