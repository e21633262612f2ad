package beldetia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Command line query: looks up options of a command line by their short or
 * long name ("-t 0.3", "--threshold 0.3"), with defaults from a settings
 * table, and tells the arguments no lookup has used.
 */
public class CLQ {

    private final String[] args;
    private final boolean[] used;
    private final Properties props;

    /**
     * One option found: its name and values.
     */
    public static class Parameter {

	private final String name;
	private final String[] values;

	Parameter(String name, String[] values) {
	    this.name = name;
	    this.values = values;
	}

	/**
	 * @return the option name as given
	 */
	public String getName() {
	    return name;
	}

	/**
	 * @return the number of values
	 */
	public int getValueCount() {
	    return values.length;
	}

	/**
	 * @return the first value
	 * @exception IllegalArgumentException if the option has no value
	 */
	public String getString() {
	    return getString(0);
	}

	/**
	 * @param i a value index
	 * @return the i-th value
	 * @exception IllegalArgumentException if there is no such value
	 */
	public String getString(int i) {
	    if (i >= values.length) {
		throw new IllegalArgumentException("Missing value for " + name);
	    }
	    return values[i];
	}

	/**
	 * @return the first value as an int
	 * @exception NumberFormatException if it is not an integer
	 */
	public int getInt() {
	    // Trimmed so surrounding spaces, e.g. from a settings value, do not make parsing fail.
	    return Integer.parseInt(getString(0).trim());
	}

	/**
	 * @return the first value as a number
	 * @exception NumberFormatException if it is not a number
	 */
	public double getDouble() {
	    return getDouble(0);
	}

	/**
	 * @param i a value index
	 * @return the i-th value as a number
	 * @exception NumberFormatException if it is not a number
	 */
	public double getDouble(int i) {
	    return Double.parseDouble(getString(i).trim());
	}
    }

    /**
     * @param args  the command line arguments
     * @param props the settings giving defaults (and taking the values given
     *              on the command line, see {@link #lookup}); may be <code>null</code>
     */
    public CLQ(String[] args, Properties props) {
	this.args = args;
	this.used = new boolean[args.length];
	this.props = props;
    }

    /**
     * Looks up an option. On the command line the option is followed by at
     * most <code>count - 1</code> values (fewer if the next argument is
     * another option, i.e. starts with '-' and is not a number); the option
     * and its values are marked used. If the option is not on the command
     * line and <code>fromProps</code> is set, the setting
     * <code>propKey</code> gives its values (space separated).
     *
     * @param shortName the short option name, e.g. "-t"
     * @param longName  the long option name, e.g. "--threshold"
     * @param propKey   the settings key, "" for none
     * @param count     1 for a flag, 1 + the number of values otherwise
     * @param fromProps take the value from the settings if not given
     * @param toProps   store a value given on the command line into the settings
     * @return the option, <code>null</code> if it is neither given nor set
     */
    public Parameter lookup(String shortName, String longName, String propKey,
			    int count, boolean fromProps, boolean toProps)
    {
	for (int i = 0; i < args.length; i++) {
	    // Skipping used arguments lets a second lookup of a repeated option find the next
	    // occurrence, and keeps a value of one option from matching as another's name.
	    if (used[i] || !(args[i].equals(shortName) || args[i].equals(longName))) {
		continue;
	    }
	    used[i] = true;
	    List<String> vals = new ArrayList<String>();
	    // At most count - 1 values are taken, so count 1 takes none, as for a flag.
	    for (int j = i + 1; j < args.length && vals.size() < count - 1; j++) {
		// Stops at an argument already taken by another lookup, so no argument is given out twice.
		if (used[j] || isOption(args[j])) {
		    break;
		}
		used[j] = true;
		vals.add(args[j]);
	    }
	    // Only a lookup that took at least one value stores it; a flag never changes a setting.
	    if (toProps && props != null && propKey != null
		&& propKey.length() > 0 && !vals.isEmpty()) {
		props.setProperty(propKey, String.join(" ", vals));
	    }
	    // Only the first unused occurrence is returned; later ones stay unused.
	    return new Parameter(args[i], vals.toArray(new String[vals.size()]));
	}
	if (fromProps && props != null && propKey != null && propKey.length() > 0) {
	    String v = props.getProperty(propKey);
	    if (v != null && v.trim().length() > 0) {
		// Here count is not enforced, and the name is the settings key; e.g. "0.3 0.5" gives two
		// values.
		return new Parameter(propKey, v.trim().split("\\s+"));
	    }
	}
	return null;
    }

    /**
     * Returns the first argument no lookup has used and marks it used, so
     * that repeated calls give the remaining arguments one by one.
     *
     * @return the argument, <code>null</code> if all are used
     */
    public String notUsed() {
	for (int i = 0; i < args.length; i++) {
	    if (!used[i]) {
		used[i] = true;
		return args[i];
	    }
	}
	return null;
    }

    private static boolean isOption(String s) {
	// A lone "-" is not an option; "-5" or "-1e3" parse as numbers, so they count as values.
	if (s.length() < 2 || s.charAt(0) != '-') {
	    return false;
	}
	try {
	    Double.parseDouble(s);
	    return false;
	} catch (NumberFormatException e) {
	    return true;
	}
    }
}
