/*
 * Declares a structure source that is both an Iterator and a Runnable and can be shown, hidden,
 * exited, given a canceller, a molecule and settings, and labelled.
 */
package beldetia.marvin.modelling.gui;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.Molecule;

import java.util.Iterator;

public interface StructureStream extends Iterator, Runnable {
	public void setVisible(boolean visible);

	public boolean isVisible();

	public void exit();

	public void setCanceller(Canceller canceller);

	public void setMolecule(Molecule mol);

	public void setUserSettings(UserSettings u);

	public String getLabel();
}
