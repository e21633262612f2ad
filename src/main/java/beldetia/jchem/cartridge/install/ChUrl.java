/*
 * Copies an SQL script to an output file line by line, and any line that contains a placeholder is
 * replaced as a whole by a return statement carrying the schema name, the JChem version or the
 * table version. Output lines end with CRLF where the file separator is a backslash and with LF
 * otherwise.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.version.VersionInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.logging.Logger;

public class ChUrl {
	static Logger logger = Logger.getLogger( ChUrl.class.getName());
	
	public static final String INSTALL_SCHEMA_PLACE_HOLDER = "&1";
	public static final String JCHEM_VERSION_PLACE_HOLDER = "&2";
	public static final String TABLE_VERSION_PLACE_HOLDER = "&3";
	
	public static void prepareSqlScript(String schemaName, File inputFile, File outputFile) throws Exception{
		String eol = "\n";
		if(File.separatorChar=='\\'){
			eol = "\r\n";
		}
		BufferedReader in = new BufferedReader(new FileReader(inputFile));
		BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
		String line = in.readLine();
		while(line != null){
			line = convertPlaceHolder(line,INSTALL_SCHEMA_PLACE_HOLDER,"return '"  + schemaName + "';");
			line = convertPlaceHolder(line,JCHEM_VERSION_PLACE_HOLDER,"return '" + VersionInfo.JCHEM_VERSION+ "';");
			line = convertPlaceHolder(line,TABLE_VERSION_PLACE_HOLDER,"return " + VersionInfo.JCHEM_TABLE_VERSION + ";");
			out.write(line);
			out.write(eol); // line terminator
			line = in.readLine();
		}
		in.close();
		out.close();
	}
	
	/**
	 * The whole line is swapped, not just the token: "  x := &1" becomes "return 'SCHEMA';" when
	 * the schema name is SCHEMA.
	 */
	private static String convertPlaceHolder(String lineIn, String placeHolder, String lineOut) {
		int idx = lineIn.indexOf(placeHolder);
		if(idx!=-1){
			return lineOut;
		}
		return lineIn;
	}

}
