package beldetia.jchem.regsys.search;

import beldetia.formats.MolFormatException;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Regisztracios keresesek kozos kodjait tartalmazza.  
 *
 */
public abstract class RegistrationSearchBase {
	protected ConnectionHandler ch;

	/**
	 * Keresest vegez a <i>mol</i> molekulara a <i>table</i> nevu strukturatablaban.<br>
	 * Ha az <i>addFilter</i> parameter nem <i>null</i> erteku, akkor szurot epit a keresesre, az alapjan, hogy
	 * melyik tablaban nezzen. Ez a filter utan irja (WHERE SOME_EXP).
	 *  
	 * @param mol        a molekula
	 * @param table       a tabla
	 * @param addFilter   a query kiegeszitese 
	 * @return           az illeszkedo molekulak tablabeli id-jei
	 * @throws MolFormatException
	 * @throws DatabaseSearchException
	 * @throws SQLException
	 * @throws IOException
	 * @throws PropertyNotSetException 
	 */
	protected int[] idsInDatabase(Molecule mol, String table, String addFilter)
	throws MolFormatException, DatabaseSearchException, SQLException, 
	IOException, PropertyNotSetException {
		// The connection handler must be set on this object before calling; it is passed to the
		// searcher as is.
		JChemSearch searcher = new JChemSearch();
		searcher.setQueryStructure(mol);
		searcher.setConnectionHandler(ch);
		searcher.setStructureTable(table);

		JChemSearchOptions searchOption = new JChemSearchOptions();
		searchOption.setSearchType(SearchConstants.DUPLICATE);
		if (addFilter != null) {
			// The filter is appended verbatim after the table name, so addFilter has to start with
			// its own WHERE clause (or be a complete SQL tail).
			searchOption.setFilterQuery("SELECT CD_ID FROM " + table + " " + addFilter);
		}
		searcher.setSearchOptions(searchOption);

		searcher.setRunMode(JChemSearch.RUN_MODE_SYNCH_COMPLETE);
		searcher.run();
		return searcher.getResults();
	}
	
	protected void insertIntoComponents(int id, int structureID, String ra, String moltype, float abu, String COMPONENTS_TABLE_NAME)
	throws SQLException 
	{
		// The id column comes from the sequence named after the table plus "_SEQ", so that
		// sequence must exist for every components table used.
		String query = "INSERT INTO " + COMPONENTS_TABLE_NAME + " VALUES(" +
				COMPONENTS_TABLE_NAME + "_SEQ.NEXTVAL, ?, ?, ";
		// With ra null the statement has one column fewer, so the table's column order must fit
		// the shorter VALUES list too.
		if (ra != null) {
			query += "?, ";
		}
		query += "?, ?)";
		PreparedStatement st = ch.getConnection().prepareStatement(query);
		// Parameter positions shift by one when ra is absent; p keeps them in step with the
		// placeholders built above.
		int p = 1;
		st.setInt(p++, id);
		st.setInt(p++, structureID);
		if (ra != null) {
			st.setString(p++, ra);
		}
		st.setString(p++, moltype);
		st.setFloat(p++, abu);
		st.executeQuery();
		st.close();
	}
}
