/*
 * Prepares the inherited update handler for one row: it takes the next shared id when a counter is
 * present, sets the row id, and fills the row data either with the fingerprint of the empty
 * structure or from the generator applied to the structure text.
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.jchem.cartridge.extfp.ExtFpRowDataGenerator;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;

import java.util.concurrent.atomic.AtomicInteger;

public class ExtFpColumnHandler extends CalculateInsertHandler {

	private ExtFpRowDataGenerator rowDataGenerator = new ExtFpRowDataGenerator();
	private int fpLength;

	public ExtFpColumnHandler(IndexingInfo ii, AtomicInteger cdIdCounter) throws Exception {
		super(ii, cdIdCounter);
	}

	@Override
	protected void prepare() throws Exception {
		if (cdIdCounter != null) {
			uh.setID(cdIdCounter.incrementAndGet());
		}
		uh.setROWID(rowid);
		// A null structure still produces a row, carrying only the empty structure's fingerprint
		// in a fresh RowData.
		if (structure == null) {
			UpdateHandler.RowData rd = new UpdateHandler.RowData();
			rd.fingerprint = uh.createRowData(TableInfo.EMPTY_STRUCTURE_AS_BYTES).fingerprint;
			uh.setRowData(rd);
		} else {
			uh.setRowData(rowDataGenerator.getRowData(new String(structure)));
		}
	}
}
