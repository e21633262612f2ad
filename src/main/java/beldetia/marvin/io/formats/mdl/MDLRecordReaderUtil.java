/*
 * Turns a raw property text into a typed property and stores it under the given name. Text of the
 * form "MProp:scalar:type:value" becomes a scalar, and text of the form
 * "MProp:array:arrayType:type:" followed by a delimiter character and the values becomes an array.
 * Anything else falls back to a string property.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;

public class MDLRecordReaderUtil {

	public static void setMProp(MPropertyContainer props, String propName, String rawPropValue)
	throws MolFormatException {
		MProp mprop = null;
		if (rawPropValue.startsWith("MProp:")) {
			rawPropValue = rawPropValue.substring(6);
			
			if (rawPropValue.startsWith("scalar:")) {
				rawPropValue = rawPropValue.substring(7);
				int col = rawPropValue.indexOf(':');
				if (col >= 0) {
					mprop = MPropFactory.createScalar(rawPropValue.substring(0, col),
							EncodingUtil.unescape(rawPropValue.substring(col+1)));
				}
			} else if (rawPropValue.startsWith("array:")) {
				rawPropValue = rawPropValue.substring(6);
				int col = rawPropValue.indexOf(':');
				if (col >= 0) {
					// If the array type is not an integer, parseInt throws a
					// NumberFormatException.
					int arrayType = Integer.parseInt(rawPropValue.substring(0, col));
					rawPropValue = rawPropValue.substring(col+1);
					
					col = rawPropValue.indexOf(':');
					// A separator at the end of the text leaves no delimiter, so the value
					// is kept as a string property.
					if (col >= 0 && col + 1 < rawPropValue.length()) {
						// the character right after the type separator is the element delimiter
						char delim = rawPropValue.charAt(col+1);
						
						// For example, "3:int:,1,2" gives arrayType 3, type "int", delimiter ','
						// and values "1,2".
						mprop = MPropFactory.createArray(rawPropValue.substring(0, col),
								EncodingUtil.unescape(rawPropValue.substring(col+2)),
								arrayType, delim);
					}
				}
			}
		}
		
		// The fallback keeps the text with its matched prefixes already removed, so
		// "MProp:scalar:abc" stores "abc".
		if (mprop == null) {
			mprop = new MStringProp(rawPropValue);
		}
		props.set(propName, mprop);
	}

}
