package beldetia.marvin.util.text;

import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Tools for parsing color strings and converting colors to strings
 */
public class ColorParser {
	
	/**
	 * Whitespace-separated name/hex pairs, read two tokens at a time, so every name must be
	 * followed by its hex value.
	 */
	private static final String COLORSTR =
		"black 000000 white FFFFFF red FF0000 yellow FFFF00 lime 00FF00 aqua 00FFFF "+
		"blue 0000FF fuchsia FF00FF gray 808080 silver C0C0C0 maroon 800000 olive 808000 "+
		"green 008000 teal 008080 navy 000080 purple 800080 " +
		"brown 5c3317 darkgreen 006400";
	
	private static final Hashtable COLORHASH = new Hashtable();

	static {
		StringTokenizer st = new StringTokenizer(COLORSTR);

		while ( st.hasMoreTokens() ) {
			String name = st.nextToken();
			// new Color(int) reads 0xRRGGBB and sets alpha to 255.
			int hex = Integer.parseInt(st.nextToken(), 16);
			COLORHASH.put( name, new Color(hex) );
		}

		// in addition to HTML color strings (and "brown")
		// a few ordinary names will be accepted, too:
		COLORHASH.put( "cyan" ,     Color.cyan );
		// Names must be lower case because parseColor lower-cases its input before the lookup.
		COLORHASH.put( "darkgray" , Color.darkGray );
		COLORHASH.put( "lightgray", Color.lightGray );
		COLORHASH.put( "magenta"  , Color.magenta );
		COLORHASH.put( "orange"   , Color.orange );
		COLORHASH.put( "pink"     , Color.pink );
	}
	
	/**
	 * Parses a color string that contains either a color-name (see above),
	 * or a RRGGBB hex value (6 digits, optionally preceded by a hashmark)
	 * to a java.awt.Color object.
	 * In case of wrong input an IllegalArgumentException is thrown.
	 */
	public static Color parseColor(String cstr) throws IllegalArgumentException {
		// A null cstr throws NullPointerException here, not IllegalArgumentException.
		String colstr = cstr.trim().toLowerCase() ;
		Color color = null;
		
		if ( colstr.startsWith("#") ) {
			String hexstr = colstr.substring(1);
            // Only exactly six digits are accepted, so short forms like #fff are rejected.
            // "#1a2b3c" gives red 0x1A, green 0x2B, blue 0x3C.
            if (hexstr.length() != 6 )
                throw new IllegalArgumentException("color #"+hexstr+" is not a 6-digit hexadecimal value");
            try {
                int i = Integer.parseInt(hexstr, 16);
                color = new Color(i);
            } catch ( NumberFormatException nfe ) {
                throw new IllegalArgumentException("color #"+hexstr+" is not a valid hexadecimal value");
            }
		} else {
			// The name lookup comes before the attempt to read a bare hex value.
			Color lookedup = (Color) COLORHASH.get(colstr);
			if (lookedup != null) {
				color = lookedup;
			} else {
				// finally, try to parse the potential remaining possibility of
				// a hex value without hashmark:
				if (colstr.length() != 6 )
					throw new IllegalArgumentException("color "+colstr+" is neither a known color name" +
														" nor a 6-digit hexadecimal value");
				try {
					int i = Integer.parseInt(colstr, 16);
					color = new Color(i);
				} catch ( NumberFormatException nfe ) {
					throw new IllegalArgumentException("color #"+colstr+" is not a valid hexadecimal value");
				}
			}
		}
		
		return color; // end of parsing
	}

	/**
	 * Converts an integer value to a 6-digit hex value preceded with
	 * a hashmark (#).
	 * If the value is larger than 0xFFFFFF, only the least significant
	 * 6 digits are taken into account.
	 */
	public static String toString( int i ) {
		// first phase of the conversion:
		String x = Integer.toString(i & 0xFFFFFF, 16); // truncate the most significant 8 bits
		// Padding and then keeping the last six characters zero-fills the value. 0xFF gives "ff",
		// then "000000ff", then "#0000ff" in lower case.
		x = "000000" + x; // add 6 dummy 0s beforehand...
		
		// second phase:
		return "#"+x.substring( x.length()-6, x.length() );
	}

	/**
	 * Converts a Color object to a ColorParser- compatible hexadecimal
	 * color string representation with a preceding '#' mark. Red, green,
	 * and blue component values of the original Color should be between
	 * 0 and 255.
	 */
	public static String toString( Color c ) {
		// getRGB carries alpha in the top byte, which the int overload drops, so transparency is
		// lost.
		return (c==null) ? null : toString(c.getRGB());
		
	}

}
