/*
 * Provides the Swing editor for a TransformElement: a preview of its query structure, a tab of
 * match-option controls, and an editable name combo that also lists saved templates (Info objects)
 * kept in an AlchemistProfile. Each option control's listener reads the element's
 * MolSearchOptions, changes one setting, stores it back with setSearchOptions, then calls
 * updateSearchOptions to re-sync every control; the updatingSearchOptions flag keeps that re-sync
 * from re-entering the listeners. Choosing a template copies its options and cxsmarts structure
 * into the element and the preview. Double-clicking the preview switches the element to "external"
 * editing, and editorListener reloads the structure once "Editormode" returns to "default".
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.AlchemistProfileSupport;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ExternalEditorSupport;
import beldetia.alchemist.configbuilder.standardizer.configelements.TransformElement;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.alchemist.utils.SimpleAlchemistMoleculeView;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Implements AlchemistProfileSupport so the template list is read from and written to an
 * AlchemistProfile through loadFromProfile and saveToProfile.
 */
public class TransformElementEditor extends AbstractConfigElementEditor
		implements AlchemistProfileSupport {
	

	/**
	 * Profile key under which saveToProfile stores the List of Info templates and from which
	 * loadFromProfile reads it back.
	 */
	private static final String PROFILE_KEY_TEMPLATELIST = "alchemist.configbuilder.standardizer.editor.transform.templates";

	/**
	 * One saved transform template. toString returns only the name, so the combo displays names
	 * and the autocomplete compares typed text against them.
	 */
	public static class Info {
		/**
		 * name is the label shown in the combo, molecule is structure text from
		 * toFormat("cxsmarts:+c"), and searchOptions is MolSearchOptions.toString(), parsed back
		 * with setOptions when the template is applied.
		 */
		private String name = null;
		private String molecule = null;
		private String searchOptions = null;

		/**
		 * Goes through the deprecated boolean constructor, so searchOptions ends up as the string
		 * of a fresh MolSearchOptions with subgraph search off rather than null.
		 */
		public Info() {
			this(null, null, false);
		}

		public Info(String name, String molecule) {
			this(name, molecule, null);
		}

		public Info(String name, String molecule, String searchOptions) {
			this.name = name;
			this.molecule = molecule;
			this.searchOptions = searchOptions;
		}

		/**
		 * Starts from a fresh MolSearchOptions, sets only the subgraph flag from exact, and stores
		 * its string form.
		 */
		@Deprecated
		public Info(String name, String molecule, boolean exact) {
			this(name, molecule, null);
			MolSearchOptions options =new MolSearchOptions();
			options.setSubgraphSearch(exact);
			searchOptions = options.toString();
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getMolecule() {
			return molecule;
		}

		public void setMolecule(String molecule) {
			this.molecule = molecule;
		}

		/**
		 * @deprecated use {@link MolSearchOptions#isSubgraphSearch()}
		 */
		@Deprecated
		public boolean isExact() {
			// Parses the stored option string into a new MolSearchOptions on each call and reads
			// its subgraph flag; nothing is cached.
			MolSearchOptions options = new MolSearchOptions();
			options.setOptions(searchOptions);
			return options.isSubgraphSearch();
		}

		/**
		 * @deprecated use {@link MolSearchOptions#setSubgraphSearch(boolean)}
		 */
		@Deprecated
		public void setExact(boolean exact) {
			// Round-trips through MolSearchOptions so the other stored settings are kept and only
			// the subgraph flag changes.
			MolSearchOptions options = new MolSearchOptions();
			options.setOptions(searchOptions);
			options.setSubgraphSearch(exact);
			searchOptions = options.toString();
		}

		public String getSearchOptions() {
			return searchOptions;
		}

		public void setSearchOptions(String searchOptions) {
			this.searchOptions = searchOptions;
		}

		@Override
		public boolean equals(Object obj) {
			// Two templates are equal only when name, structure text and option string all match.
			// REMOVE_TEMPLATE_ACTION depends on this, so it removes an entry only if the editor's
			// current structure and options are unchanged from the template.
			if (obj instanceof Info) {
				Info info = (Info) obj;
				return this.searchOptions.equals(info.searchOptions.toString()) && this.name.equals(info.name)
						&& this.molecule.equals(info.molecule) && this.searchOptions.equals(info.searchOptions);
			}
			// Non-Info arguments fall back to Object identity.
			return super.equals(obj);
		}

		public String toString() {
			return name;
		}

		/**
		 * Uses the same three fields that equals compares, so equal templates produce the same
		 * hash.
		 */
		@Override
		public int hashCode() {
			return name.hashCode() * searchOptions.hashCode() + molecule.hashCode();
		}
	}

	/**
	 * Editable combo whose model holds Info templates; its editor text is mirrored into the
	 * element's name.
	 */
	private JComboBox transformNameCombo = null;
	private JLabel transformNameLabel = null;

	/**
	 * True while updateSearchOptions pushes option values into the controls. Each control listener
	 * returns at once while it is set, so the combo selection changes it makes neither write back
	 * to the element nor recurse.
	 */
	private boolean updatingSearchOptions = false;

	/**
	 * Combo indexes are these ordinals. updateSearchOptions and the listeners map SearchConstants
	 * values to and from them by ordinal, so reordering constants changes which option an index
	 * selects.
	 */
	enum SEARCH_TYPE {
		Substructure,
		Duplicate,
		Full,
		/**
		 * Overrides toString only for the combo label; the mapping uses the constant, not the
		 * text.
		 */
		Full_fragment {
			@Override
			public String toString() {
				return "Full Fragment";
			};
		};
	};

	/**
	 * Index order in the stereo combo: Specific 0, Exact 1, Ignore 2, Diastereomer 3.
	 */
	enum STEREO_SEARCH_TYPE {
		Specific, Exact, Ignore, Diastereomer
	};

	/**
	 * Shared by the charge, isotope and radical combos, so in each of them index 0 is
	 * MATCH_DEFAULT, 1 MATCH_EXACT and 2 MATCH_IGNORE.
	 */
	enum MATCHING_TYPE {
		Default, Exact,	Ignore
	};

	/**
	 * Used by the double-bond combo. Marked comes first, so index 0 maps to DBS_MARKED and DBS_ALL
	 * selects index 1.
	 */
	enum MATCHING_MODE {
		Marked,	All, None;
	};

	/**
	 * Choices for undefined R-atom matching. The toString overrides set labels only;
	 * updateComponents decides from the options whether the bridging-R and R-ligand checkboxes are
	 * enabled.
	 */
	enum R_MATCHING {
		Group,
		GroupH {
			@Override
			public String toString() {
				return "Group/H";
			};
		},
		GroupHEmpty {
			@Override
			public String toString() {
				return "Group/H/Empty";
			};
		},
		Undefined_R {
			@Override
			public String toString() {
				return "Undefined R";
			};
		},
		All {
			@Override
			public String toString() {
				return "All (any atom)";
			};
		};
	};

	private JButton removeTemplateButton = null;
	private JButton saveTemplateButton = null;
	private SimpleAlchemistMoleculeView moleculeView = null;
	private JLabel moleculeViewLabel = null;
	/**
	 * True while initialize or loadFromProfile change the name combo or preview. The document and
	 * item listeners then skip writing the name, options and structure to the element.
	 */
	private boolean transformTemplatesLoading = false;
	private JTabbedPane tabbedPane = null;
	private JPanel structurePanel = null;
	private JPanel searchOptionsPanel = null;
	private JComboBox searchTypeCombo = null;
	private JComboBox stereoSearchCombo = null;
	private JCheckBox tautomerSearchCheck = null;
	private JCheckBox orderSensitiveSearch = null;
	private JCheckBox bondCheck = null;
	private JCheckBox queryAtomCheck = null;
	private JComboBox chargeCombo = null;
	private JComboBox isotopeCombo = null;
	private JComboBox radicalCombo = null;
	private JComboBox doubleBondCombo = null;
	private JCheckBox queryAbsoluteStereoCheck = null;
	private JCheckBox targetAbsoluteStereoCheck = null;
	private JComboBox matchingCombo = null;
	private JCheckBox bridgingRAllowedCheck = null;
	private JCheckBox rLigandEqualityCheck = null;

	/**
	 * Saves the current name, the preview structure as cxsmarts and the element's search options
	 * as an Info in the combo model. A new name is inserted; a name already present
	 * (case-insensitive) is replaced only after the user confirms the overwrite.
	 */
	private Action SAVE_TEMPLATE_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 3581577743658787153L;

		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent e) {
			// The unchecked cast holds because getTransformNameCombo installs a
			// DefaultComboBoxModel and loadFromProfile replaces it only with another
			// DefaultComboBoxModel.
			DefaultComboBoxModel<Info> model = (DefaultComboBoxModel<Info>) TransformElementEditor.this.getTransformNameCombo()
					.getModel();
			// The selected item is either a String typed into the editable combo or an Info;
			// toString gives the name in both cases.
			String name = TransformElementEditor.this.getTransformNameCombo().getSelectedItem().toString();

			// The snapshot takes the molecule shown in the preview, not the element's stored
			// structure text.
			Info info = new Info(
					name,
					TransformElementEditor.this.getMoleculeView().getMolecule(
							0, 0)
							.toFormat("cxsmarts:+c"),
					((TransformElement) TransformElementEditor.this.element).getSearchOptions()
							.toString());
			// An empty model takes the addElement branch, because the insertion loop compares
			// against an existing element.
			if (model.getSize() > 0) {
				if (!isNameExists(name)) {
					// entered name is not in list
					int insertPos;
					// The index advances while another element follows and name sorts before the
					// element at insertPos, and the entry goes in one past where the loop stopped.
					// With model [c, b], name "a" passes at 0, stops at 1 because 2 < 2 fails, and
					// lands at index 2; name "d" fails the comparison at 0 and lands at index 1.
					for (insertPos = 0; insertPos + 1 < model.getSize()
							&& name.compareTo(model.getElementAt(insertPos)
									.toString()) < 0; insertPos++) {
					}
					model.insertElementAt(info, insertPos + 1);
				} else if (JOptionPane.YES_OPTION == JOptionPane
						.showConfirmDialog(
								TransformElementEditor.this.getMainPanel()
										.getRootPane(),
								"Do you want to overwrite this transform template?",
								"Overwrite confirmation", JOptionPane.YES_NO_OPTION)) {
					// Each entry whose name equals the typed one, ignoring case, is swapped in
					// place for the new Info and selected. Selecting fires the combo's item
					// listener, which applies the same options and structure to the element again.
					for (int i = 0; i < model.getSize(); i++) {
						if (model.getElementAt(i).getName().equalsIgnoreCase(name)) {
							model.removeElementAt(i);
							model.insertElementAt(info, i);
							model.setSelectedItem(info);
						}
					}

				}
			} else {
				model.addElement(info);
			}
		}

	};

	/**
	 * Builds an Info from the current name, preview structure and element options, and removes the
	 * model entries that equal it under Info.equals. If the structure or options were edited after
	 * the template was chosen, no entry matches and nothing is removed.
	 */
	private Action REMOVE_TEMPLATE_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -2863495397405418796L;

		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent e) {
			DefaultComboBoxModel<Info> model = (DefaultComboBoxModel<Info>) TransformElementEditor.this.getTransformNameCombo()
					.getModel();
			// The index is -1 when the editor holds typed text that is not a model entry, so only
			// a listed template can be removed.
			if (TransformElementEditor.this.getTransformNameCombo().getSelectedIndex() != -1) {
				String name = TransformElementEditor.this.getTransformNameCombo().getSelectedItem().toString();
				Info info = new Info(
						name,
						TransformElementEditor.this.getMoleculeView().getMolecule(
								0, 0)
								.toFormat("cxsmarts:+c"),
						((TransformElement) TransformElementEditor.this.element).getSearchOptions()
								.toString());
				for (int i = 0; i < model.getSize(); i++) {
					if (model.getElementAt(i)
							.equals(info)) {
						model.removeElementAt(i);
					}
				}
			}

		}

	};

	/**
	 * Registered on "Editormode" only by the preview's double-click handler. When the element
	 * reports the mode back as "default", it unregisters itself, parses the element's cxsmarts
	 * structure and shows it. An empty structure or a parse failure leaves an empty Molecule in
	 * the view.
	 */
	private PropertyChangeListener editorListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			Molecule mol;
			MolImporter molImporter;
			// Acts only on events from this editor's element whose new value is "default"; the
			// earlier switch to "external" also reaches this listener and is ignored.
			if ((evt.getSource() == element)
					&& (evt.getNewValue().equals("default"))) {
				
				// Removing the listener here keeps one registration per double-click; the next
				// double-click adds it again.
				element.removePropertyChangeListener("Editormode",editorListener);
				mol = new Molecule();
				String cxs = ((TransformElement) element).getStructure();
				if (!cxs.equals("")) {
					molImporter = null;
					try {
						molImporter = new MolImporter(new ByteArrayInputStream(cxs.getBytes()));
						molImporter.setQueryMode(true);
						mol = molImporter.nextDoc().getPrimaryMolecule();
					} catch (Exception e) {
						
					} finally {
						try {
							if (molImporter != null) molImporter.close();
						} catch (IOException e1) {
							
						}
					}
				}
				TransformElementEditor.this.getMoleculeView().setMolecule(0, 0, mol);
				// Puts focus back on the editor panel after the external edit ends.
				getMainPanel().requestFocus();
			}
		}
	};

	/**
	 * Lays out the title, the name row (label, template combo, save and remove buttons) and the
	 * tabbed pane on the getMainLayout grid. Components sit in columns 2, 4, 6 and 8, and the
	 * title and tabs span nine columns, from 2 through 10.
	 */
	protected void addComponents() {
		SAVE_TEMPLATE_ACTION.putValue(Action.SMALL_ICON,
				AlchemistIconFactory
						.getIcon("/beldetia/alchemist/images/toolbar/savedocument.gif"));
		REMOVE_TEMPLATE_ACTION.putValue(Action.SMALL_ICON,
				AlchemistIconFactory
						.getIcon("/beldetia/alchemist/images/toolbar/clear.gif"));

		CellConstraints cc = new CellConstraints();

		mainPanel.add(getTitle(element.getTooltip()), cc.xyw(2, 2, 9));
		mainPanel.add(getTransformNameLabel(), cc.xy(2, 4));
		mainPanel.add(getTransformNameCombo(), cc.xy(4, 4));
		mainPanel.add(getSaveTemplateButton(), cc.xy(6, 4));
		mainPanel.add(getRemoveTemplateButton(), cc.xy(8, 4));
		mainPanel.add(getTabbedPane(), cc.xyw(2, 6, 9));

	}

	/**
	 * Column 4 grows so the name combo takes spare width, and row 6 grows so the tabbed pane takes
	 * spare height.
	 */
	protected LayoutManager getMainLayout() {
		return new FormLayout(
				"4dlu, default, 2dlu, fill:default:grow, 2dlu, default, 2dlu, default, 2dlu, default, 4dlu",
				"4dlu, min, 2dlu, default, 2dlu, fill:default:grow, 4dlu");
	}

	/**
	 * Shows the element's stored structure in the preview, puts its name in the combo and pushes
	 * its search options into the controls. The loading flag is set around the view and combo
	 * updates so the listeners do not write these values back.
	 */
	@Override
	protected void initialize() {
		super.initialize();
		Molecule mol;
		mol = new Molecule();
		String cxs = ((TransformElement) element).getStructure();
		// An empty structure string skips parsing and shows an empty Molecule; a parse exception
		// is swallowed and gives the same result.
		if (!cxs.equals("")) {
			MolImporter molImporter = null;
			try {
				molImporter = new MolImporter(new ByteArrayInputStream(cxs.getBytes()));
				molImporter.setQueryMode(true);
				mol = molImporter.nextDoc().getPrimaryMolecule();
				molImporter.close();
			} catch (Exception e) {
				
			} finally {
				try {
					if (molImporter != null) molImporter.close();
				} catch (IOException e) {
					
				}
			}
		}
		transformTemplatesLoading = true;
		getMoleculeView().setMolecule(0, 0, mol);
		// The name is a String, which never equals an Info, so this sets the editor text and
		// leaves the selected index at -1 instead of applying a template.
		getTransformNameCombo().setSelectedItem(
				((TransformElement) element).getName());
		updateSearchOptions();
		transformTemplatesLoading = false;

	}

	/**
	 * Builds the two tabs lazily: the structure preview and the match options.
	 */
	private JTabbedPane getTabbedPane() {
		if (tabbedPane == null) {
			tabbedPane = new JTabbedPane();
			tabbedPane.add("Scheme", getStructurePanel());
			tabbedPane.add("Match Options", getSearchOptionsPanel());
		}
		return tabbedPane;
	}

	private JPanel getStructurePanel() {
		if (structurePanel == null) {
			structurePanel = new JPanel();
			structurePanel.setLayout(new FormLayout("4dlu, fill:pref:grow, 4dlu", "4dlu, fill:pref:grow, 2dlu, min, 4dlu"));
			CellConstraints cc = new CellConstraints();
			structurePanel.add(getMoleculeView(), cc.xy(2, 2));
			// The hint label sits centered below the growing preview cell.
			structurePanel.add(getMoleculeViewLabel(), cc.xy(2, 4, "center, center"));
		}
		return structurePanel;
	}
	/**
	 * Copies each setting of the element's MolSearchOptions into its control, mapping
	 * SearchConstants values to enum ordinals used as combo indexes; a value with no case leaves
	 * that combo as it was. Every option listener calls this after writing, so the panel reflects
	 * the element's options after each change, and it finishes by refreshing enabled states.
	 */
	private void updateSearchOptions() {
		updatingSearchOptions = true;
		MolSearchOptions options = ((TransformElement) element).getSearchOptions();
		switch (options.getSearchType()) {
		case SearchConstants.SUBSTRUCTURE:
			// For example SUBSTRUCTURE selects index 0, FULL index 2, DUPLICATE index 1 and
			// FULL_FRAGMENT index 3, following SEARCH_TYPE declaration order.
			getSearchTypeCombo().setSelectedIndex(SEARCH_TYPE.Substructure.ordinal());
			break;
		case SearchConstants.FULL:
			getSearchTypeCombo().setSelectedIndex(SEARCH_TYPE.Full.ordinal());
			break;
		case SearchConstants.DUPLICATE:
			getSearchTypeCombo().setSelectedIndex(SEARCH_TYPE.Duplicate.ordinal());
			break;
		case SearchConstants.FULL_FRAGMENT:
			getSearchTypeCombo().setSelectedIndex(SEARCH_TYPE.Full_fragment.ordinal());
			break;
		}
		switch (options.getStereoSearchType()) {
		case SearchConstants.STEREO_SPECIFIC:
			getStereoSearchCombo().setSelectedIndex(STEREO_SEARCH_TYPE.Specific.ordinal());
			break;
		case SearchConstants.STEREO_IGNORE:
			getStereoSearchCombo().setSelectedIndex(STEREO_SEARCH_TYPE.Ignore.ordinal());
			break;
		case SearchConstants.STEREO_EXACT:
			getStereoSearchCombo().setSelectedIndex(STEREO_SEARCH_TYPE.Exact.ordinal());
			break;
		case SearchConstants.STEREO_DIASTEREOMER:
			getStereoSearchCombo().setSelectedIndex(STEREO_SEARCH_TYPE.Diastereomer.ordinal());
			break;
		}
		switch (options.getChargeMatching()) {
		case SearchConstants.MATCH_DEFAULT:
			getChargeCombo().setSelectedIndex(MATCHING_TYPE.Default.ordinal());
			break;
		case SearchConstants.MATCH_EXACT:
			getChargeCombo().setSelectedIndex(MATCHING_TYPE.Exact.ordinal());
			break;
		case SearchConstants.MATCH_IGNORE:
			getChargeCombo().setSelectedIndex(MATCHING_TYPE.Ignore.ordinal());
			break;
		}
		switch (options.getIsotopeMatching()) {
		case SearchConstants.MATCH_DEFAULT:
			getIsotopeCombo().setSelectedIndex(MATCHING_TYPE.Default.ordinal());
			break;
		case SearchConstants.MATCH_EXACT:
			getIsotopeCombo().setSelectedIndex(MATCHING_TYPE.Exact.ordinal());
			break;
		case SearchConstants.MATCH_IGNORE:
			getIsotopeCombo().setSelectedIndex(MATCHING_TYPE.Ignore.ordinal());
			break;
		}
		switch (options.getRadicalMatching()) {
		case SearchConstants.MATCH_DEFAULT:
			getRadicalCombo().setSelectedIndex(MATCHING_TYPE.Default.ordinal());
			break;
		case SearchConstants.MATCH_EXACT:
			getRadicalCombo().setSelectedIndex(MATCHING_TYPE.Exact.ordinal());
			break;
		case SearchConstants.MATCH_IGNORE:
			getRadicalCombo().setSelectedIndex(MATCHING_TYPE.Ignore.ordinal());
			break;
		}
		switch (options.getDoubleBondStereoMatchingMode()) {
		case SearchConstants.DBS_ALL:
			getDoubleBondCombo().setSelectedIndex(MATCHING_MODE.All.ordinal());
			break;
		case SearchConstants.DBS_MARKED:
			getDoubleBondCombo().setSelectedIndex(MATCHING_MODE.Marked.ordinal());
			break;
		case SearchConstants.DBS_NONE:
			getDoubleBondCombo().setSelectedIndex(MATCHING_MODE.None.ordinal());
			break;
		}
		switch (options.getUndefinedRAtom()) {
		// R_MATCHING order puts Group at 0 and All at 4, so UNDEF_R_MATCHING_ALL selects the last
		// entry.
		case SearchConstants.UNDEF_R_MATCHING_ALL:
			getMatchingCombo().setSelectedIndex(R_MATCHING.All.ordinal());
			break;
		case SearchConstants.UNDEF_R_MATCHING_UNDEF_R:
			getMatchingCombo().setSelectedIndex(R_MATCHING.Undefined_R.ordinal());
			break;
		case SearchConstants.UNDEF_R_MATCHING_GROUP:
			getMatchingCombo().setSelectedIndex(R_MATCHING.Group.ordinal());
			break;
		case SearchConstants.UNDEF_R_MATCHING_GROUP_H:
			getMatchingCombo().setSelectedIndex(R_MATCHING.GroupH.ordinal());
			break;
		case SearchConstants.UNDEF_R_MATCHING_GROUP_H_EMPTY:
			getMatchingCombo().setSelectedIndex(R_MATCHING.GroupHEmpty.ordinal());
			break;
		}
		// Checkboxes are set straight from the boolean getters; this runs while the flag is still
		// set, so their listeners return without writing.
		getOrderSensitiveSearchCheck().setSelected(options.isOrderSensitiveSearch());
		getTautomerSearchCheck().setSelected(options.isTautomerSearch());
		getBondCheck().setSelected(options.isExactBondMatching());
		getQueryAtomCheck().setSelected(options.isExactQueryAtomMatching());
		getQueryAbsoluteStereoCheck().setSelected(options.isQueryAbsoluteStereo());
		getTargetAbsoluteStereoCheck().setSelected(options.isTargetAbsoluteStereo());
		getBridgingRAllowedCheck().setSelected(options.isBridgingRAllowed());
		getRLigandEqualityCheck().setSelected(options.getRLigandEqualityCheck());
		// Runs before the flag is cleared so enabled states follow the options just shown.
		updateComponents();
		updatingSearchOptions =false;
	}
	/**
	 * Enables the bridging-R and R-ligand checkboxes only when the options report undefined-R
	 * group matching. updateSearchOptions still sets their checked state when they are disabled.
	 */
	private void updateComponents() {
		MolSearchOptions options = ((TransformElement) element).getSearchOptions();
		getBridgingRAllowedCheck().setEnabled(options.isUndefinedRAtomMatchingGroup());
		getRLigandEqualityCheck().setEnabled(options.isUndefinedRAtomMatchingGroup());
	}
	/**
	 * Four groups of controls divided by vertical separators that span rows 2 to 10: search type
	 * and stereo, atom property matching, absolute stereo and double bonds, and R-atom matching.
	 * Each group puts labels in its first column (2, 8, 14, 20) and combos two columns right (4,
	 * 10, 16, 22); checkboxes span those three columns.
	 */
	private JPanel getSearchOptionsPanel() {
		if (searchOptionsPanel == null) {
			searchOptionsPanel = new JPanel();
			searchOptionsPanel
					.setLayout(new FormLayout(
							"4dlu, pref, 2dlu, pref:grow, 4dlu, min, 4dlu, pref, 2dlu, pref:grow, 4dlu, min, 4dlu, pref, 2dlu, pref:grow, 4dlu, min, 4dlu, pref, 2dlu, pref:grow, 4dlu",
							"4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu"));
			CellConstraints cc = new CellConstraints();

			searchOptionsPanel.add(new JLabel("Match type:"), cc.xy(2, 2));
			searchOptionsPanel.add(getSearchTypeCombo(), cc.xy(4, 2));
			searchOptionsPanel.add(new JLabel("Stereo match:"), cc.xy(2, 4));
			searchOptionsPanel.add(getStereoSearchCombo(), cc.xy(4, 4));
			searchOptionsPanel.add(getTautomerSearchCheck(), cc.xyw(2, 6, 3));
			searchOptionsPanel.add(getOrderSensitiveSearchCheck(), cc.xyw(2,8,3));
			searchOptionsPanel.add(new JSeparator(SwingConstants.VERTICAL),
					cc.xywh(6, 2, 1, 9));
			searchOptionsPanel.add(new JLabel("Charge:"), cc.xy(8, 2));
			searchOptionsPanel.add(getChargeCombo(), cc.xy(10, 2));
			searchOptionsPanel.add(new JLabel("Isotope:"), cc.xy(8, 4));
			searchOptionsPanel.add(getIsotopeCombo(), cc.xy(10, 4));
			searchOptionsPanel.add(new JLabel("Radical:"), cc.xy(8, 6));
			searchOptionsPanel.add(getRadicalCombo(), cc.xy(10, 6));
			searchOptionsPanel.add(getBondCheck(), cc.xyw(8, 8, 3));
			searchOptionsPanel.add(getQueryAtomCheck(), cc.xyw(8, 10, 3));
			searchOptionsPanel.add(new JSeparator(SwingConstants.VERTICAL),
					cc.xywh(12, 2, 1, 9));

			searchOptionsPanel.add(new JLabel("Double bond:"), cc.xy(14, 2));
			searchOptionsPanel.add(getDoubleBondCombo(), cc.xy(16, 2));
			searchOptionsPanel.add(getQueryAbsoluteStereoCheck(),
					cc.xyw(14, 4, 3));
			searchOptionsPanel.add(getTargetAbsoluteStereoCheck(), cc.xyw(14,
					6, 3));
			searchOptionsPanel.add(new JSeparator(SwingConstants.VERTICAL),
					cc.xywh(18, 2, 1, 9));

			searchOptionsPanel.add(new JLabel("Matching:"), cc.xy(20, 2));
			searchOptionsPanel.add(getMatchingCombo(), cc.xy(22, 2));
			searchOptionsPanel.add(getBridgingRAllowedCheck(), cc.xyw(20, 4, 3));
			searchOptionsPanel.add(getRLigandEqualityCheck(), cc.xyw(20, 6, 3));
		}
		return searchOptionsPanel;
	}

	/**
	 * Same read, modify, write and re-sync pattern as every option control below: the selected
	 * index is turned back into a SEARCH_TYPE and then into the matching SearchConstants value.
	 */
	private JComboBox getSearchTypeCombo() {
		if (searchTypeCombo == null) {
			searchTypeCombo = new JComboBox<SEARCH_TYPE>(SEARCH_TYPE.values());
			searchTypeCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (updatingSearchOptions) return;
					MolSearchOptions options = ((TransformElement) element).getSearchOptions();
					SEARCH_TYPE[] values = SEARCH_TYPE.values();
					// The selected index equals the ordinal because the combo was built from
					// values() in declaration order.
					switch (values[getSearchTypeCombo().getSelectedIndex()]) {
					case Substructure:
						options.setSearchType(SearchConstants.SUBSTRUCTURE);
						break;
					case Duplicate:
						options.setSearchType(SearchConstants.DUPLICATE);
						break;
					case Full:
						options.setSearchType(SearchConstants.FULL);
						break;
					case Full_fragment:
						options.setSearchType(SearchConstants.FULL_FRAGMENT);
						break;
					}
					((TransformElement) element).setSearchOptions(options);
					updateSearchOptions();
				}
				
			});
		}
		return searchTypeCombo;
	}

	/**
	 * Maps the stereo combo index through STEREO_SEARCH_TYPE to the SearchConstants stereo value.
	 */
	private JComboBox getStereoSearchCombo() {
		if (stereoSearchCombo == null) {
			stereoSearchCombo = new JComboBox<STEREO_SEARCH_TYPE>(STEREO_SEARCH_TYPE.values());
			stereoSearchCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (updatingSearchOptions) return;
					MolSearchOptions options = ((TransformElement) element).getSearchOptions();
					STEREO_SEARCH_TYPE[] values = STEREO_SEARCH_TYPE.values();
					switch (values[getStereoSearchCombo().getSelectedIndex()]) {
					case Specific:
						options.setStereoSearchType(SearchConstants.STEREO_SPECIFIC);
						break;
					case Exact:
						options.setStereoSearchType(SearchConstants.STEREO_EXACT);
						break;
					case Ignore:
						options.setStereoSearchType(SearchConstants.STEREO_IGNORE);
						break;
					case Diastereomer:
						options.setStereoSearchType(SearchConstants.STEREO_DIASTEREOMER);
						break;
					}
					((TransformElement) element).setSearchOptions(options);
					updateSearchOptions();
				}
				
			});
		}
		return stereoSearchCombo;
	}

	/**
	 * Checkbox listeners copy isSelected straight into the option, store the options on the
	 * element, then re-sync the panel.
	 */
	private JCheckBox getTautomerSearchCheck() {
		if (tautomerSearchCheck == null) {
			tautomerSearchCheck = new JCheckBox();
			tautomerSearchCheck.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (updatingSearchOptions) return;
					MolSearchOptions options = ((TransformElement) element).getSearchOptions();
					options.setTautomerSearch(getTautomerSearchCheck().isSelected());
					((TransformElement) element).setSearchOptions(options);
					updateSearchOptions();
				}
				
			});
			tautomerSearchCheck.setText("Tautomer match");
		}
		return tautomerSearchCheck;
	}

	/**
	 * Writes the order-sensitive flag into the element's options.
	 */
	private JCheckBox getOrderSensitiveSearchCheck() {
		if (orderSensitiveSearch == null) {
			orderSensitiveSearch = new JCheckBox();
			orderSensitiveSearch.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (updatingSearchOptions) return;
					MolSearchOptions options = ((TransformElement) element).getSearchOptions();
					options.setOrderSensitiveSearch(getOrderSensitiveSearchCheck().isSelected());
					((TransformElement) element).setSearchOptions(options);
					updateSearchOptions();
				}
				
			});
			orderSensitiveSearch.setText("Order sensitive match");
		}
		return orderSensitiveSearch;
	}

	/**
	 * Toggles exact bond matching in the element's options.
	 */
	private JCheckBox getBondCheck() {
		if (bondCheck == null) {
			bondCheck = new JCheckBox();
			bondCheck.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (updatingSearchOptions) return;
					MolSearchOptions options = ((TransformElement) element).getSearchOptions();
					options.setExactBondMatching(getBondCheck().isSelected());
					((TransformElement) element).setSearchOptions(options);
					updateSearchOptions();
				}
				
			});
			bondCheck.setText("Bond");
		}
		return bondCheck;
	}

	/**
	 * Toggles exact query-atom matching in the element's options.
	 */
	private JCheckBox getQueryAtomCheck() {
		if (queryAtomCheck == null) {
			queryAtomCheck = new JCheckBox();
			queryAtomCheck.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (updatingSearchOptions) return;
					MolSearchOptions options = ((TransformElement) element).getSearchOptions();
					options.setExactQueryAtomMatching(getQueryAtomCheck().isSelected());
					((TransformElement) element).setSearchOptions(options);
					updateSearchOptions();
				}
				
			});
			queryAtomCheck.setText("Query atom");
		}
		return queryAtomCheck;
	}

	/**
	 * Charge matching uses the MATCHING_TYPE indexes; the isotope and radical combos below follow
	 * the same mapping.
	 */
	private JComboBox getChargeCombo() {
		if (chargeCombo == null) {
			chargeCombo = new JComboBox<MATCHING_TYPE>(MATCHING_TYPE.values());
			chargeCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (updatingSearchOptions) return;
					MolSearchOptions options = ((TransformElement) element).getSearchOptions();
					MATCHING_TYPE[] values = MATCHING_TYPE.values();
					switch (values[getChargeCombo().getSelectedIndex()]) {
					case Default:
						options.setChargeMatching(SearchConstants.MATCH_DEFAULT);
						break;
					case Exact:
						options.setChargeMatching(SearchConstants.MATCH_EXACT);
						break;
					case Ignore:
						options.setChargeMatching(SearchConstants.MATCH_IGNORE);
						break;
					}
					((TransformElement) element).setSearchOptions(options);
					updateSearchOptions();
				}
				
			});
		}
		return chargeCombo;
	}

	private JComboBox getIsotopeCombo() {
		if (isotopeCombo == null) {
			isotopeCombo = new JComboBox<MATCHING_TYPE>(MATCHING_TYPE.values());
			isotopeCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (updatingSearchOptions) return;
					MolSearchOptions options = ((TransformElement) element).getSearchOptions();
					MATCHING_TYPE[] values = MATCHING_TYPE.values();
					switch (values[getIsotopeCombo().getSelectedIndex()]) {
					case Default:
						options.setIsotopeMatching(SearchConstants.MATCH_DEFAULT);
						break;
					case Exact:
						options.setIsotopeMatching(SearchConstants.MATCH_EXACT);
						break;
					case Ignore:
						options.setIsotopeMatching(SearchConstants.MATCH_IGNORE);
						break;
					}
					((TransformElement) element).setSearchOptions(options);
					updateSearchOptions();
				}
				
			});
		}
		return isotopeCombo;
	}

	private JComboBox getRadicalCombo() {
		if (radicalCombo == null) {
			radicalCombo = new JComboBox<MATCHING_TYPE>(MATCHING_TYPE.values());
			radicalCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (updatingSearchOptions) return;
					MolSearchOptions options = ((TransformElement) element).getSearchOptions();
					MATCHING_TYPE[] values = MATCHING_TYPE.values();
					switch (values[getRadicalCombo().getSelectedIndex()]) {
					case Default:
						options.setRadicalMatching(SearchConstants.MATCH_DEFAULT);
						break;
					case Exact:
						options.setRadicalMatching(SearchConstants.MATCH_EXACT);
						break;
					case Ignore:
						options.setRadicalMatching(SearchConstants.MATCH_IGNORE);
						break;
					}
					((TransformElement) element).setSearchOptions(options);
					updateSearchOptions();
				}
				
			});
		}
		return radicalCombo;
	}

	/**
	 * The selected index maps through MATCHING_MODE: 0 to DBS_MARKED, 1 to DBS_ALL, 2 to DBS_NONE.
	 */
	private JComboBox getDoubleBondCombo() {
		if (doubleBondCombo == null) {
			doubleBondCombo = new JComboBox<MATCHING_MODE>(MATCHING_MODE.values());
			doubleBondCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (updatingSearchOptions) return;
					MolSearchOptions options = ((TransformElement) element).getSearchOptions();
					MATCHING_MODE[] values = MATCHING_MODE.values();
					switch (values[getDoubleBondCombo().getSelectedIndex()]) {
					case All:
						options.setDoubleBondStereoMatchingMode(SearchConstants.DBS_ALL);
						break;
					case Marked:
						options.setDoubleBondStereoMatchingMode(SearchConstants.DBS_MARKED);
						break;
					case None:
						options.setDoubleBondStereoMatchingMode(SearchConstants.DBS_NONE);
						break;
					}
					((TransformElement) element).setSearchOptions(options);
					updateSearchOptions();
				}
				
			});
		}
		return doubleBondCombo;
	}

	/**
	 * Sets the query absolute-stereo flag on the element's options.
	 */
	private JCheckBox getQueryAbsoluteStereoCheck() {
		if (queryAbsoluteStereoCheck == null) {
			queryAbsoluteStereoCheck = new JCheckBox();
			queryAbsoluteStereoCheck.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (updatingSearchOptions) return;
					MolSearchOptions options = ((TransformElement) element).getSearchOptions();
					options.setQueryAbsoluteStereo(getQueryAbsoluteStereoCheck().isSelected());
					((TransformElement) element).setSearchOptions(options);
					updateSearchOptions();
				}
				
			});
			queryAbsoluteStereoCheck.setText("Query absolute stereo");
		}
		return queryAbsoluteStereoCheck;
	}

	/**
	 * Sets the target absolute-stereo flag on the element's options.
	 */
	private JCheckBox getTargetAbsoluteStereoCheck() {
		if (targetAbsoluteStereoCheck == null) {
			targetAbsoluteStereoCheck = new JCheckBox();
			targetAbsoluteStereoCheck.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (updatingSearchOptions) return;
					MolSearchOptions options = ((TransformElement) element).getSearchOptions();
					options.setTargetAbsoluteStereo(getTargetAbsoluteStereoCheck().isSelected());
					((TransformElement) element).setSearchOptions(options);
					updateSearchOptions();
				}
				
			});
			targetAbsoluteStereoCheck.setText("Target absolute stereo");
		}
		return targetAbsoluteStereoCheck;
	}

	/**
	 * After the R-atom mode is stored, updateSearchOptions also runs updateComponents, which
	 * enables or disables the bridging and R-ligand checkboxes for the new mode.
	 */
	private JComboBox getMatchingCombo() {
		if (matchingCombo == null) {
			matchingCombo = new JComboBox<R_MATCHING>(R_MATCHING.values());
			matchingCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (updatingSearchOptions) return;
					MolSearchOptions options = ((TransformElement) element).getSearchOptions();
					R_MATCHING[] values = R_MATCHING.values();
					switch (values[getMatchingCombo().getSelectedIndex()]) {
					case Group:
						options.setUndefinedRAtom(SearchConstants.UNDEF_R_MATCHING_GROUP);
						break;
					case GroupH:
						options.setUndefinedRAtom(SearchConstants.UNDEF_R_MATCHING_GROUP_H);
						break;
					case GroupHEmpty:
						options.setUndefinedRAtom(SearchConstants.UNDEF_R_MATCHING_GROUP_H_EMPTY);
						break;
					case Undefined_R:
						options.setUndefinedRAtom(SearchConstants.UNDEF_R_MATCHING_UNDEF_R);
						break;
					case All:
						options.setUndefinedRAtom(SearchConstants.UNDEF_R_MATCHING_ALL);
						break;
					}
					((TransformElement) element).setSearchOptions(options);
					updateSearchOptions();
				}
				
			});
		}
		return matchingCombo;
	}

	/**
	 * Enabled only under undefined-R group matching (see updateComponents).
	 */
	private JCheckBox getBridgingRAllowedCheck() {
		if (bridgingRAllowedCheck == null) {
			bridgingRAllowedCheck = new JCheckBox();
			bridgingRAllowedCheck.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (updatingSearchOptions) return;
					MolSearchOptions options = ((TransformElement) element).getSearchOptions();
					options.setBridgingRAllowed(getBridgingRAllowedCheck().isSelected());
					((TransformElement) element).setSearchOptions(options);
					updateSearchOptions();
				}
				
			});
			bridgingRAllowedCheck.setText("Bridging R allowed");
		}
		return bridgingRAllowedCheck;
	}

	/**
	 * Enabled under the same condition as the bridging-R checkbox.
	 */
	private JCheckBox getRLigandEqualityCheck() {
		if (rLigandEqualityCheck == null) {
			rLigandEqualityCheck = new JCheckBox();
			rLigandEqualityCheck.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (updatingSearchOptions) return;
					MolSearchOptions options = ((TransformElement) element).getSearchOptions();
					options.setRLigandEqualityCheck(getRLigandEqualityCheck().isSelected());
					((TransformElement) element).setSearchOptions(options);
					updateSearchOptions();
				}
				
			});
			rLigandEqualityCheck.setText("R-ligand equality check");
		}
		return rLigandEqualityCheck;
	}

	/**
	 * Builds the editable template combo with three listeners: a document listener that mirrors
	 * each text edit into the element's name, an item listener that applies a chosen template, and
	 * a key listener that autocompletes typed text against template names.
	 */
	private JComboBox getTransformNameCombo() {
		if (transformNameCombo == null) {
			transformNameCombo = new JComboBox();
			transformNameCombo.setEditable(true);
			transformNameCombo.setModel(new DefaultComboBoxModel());
			// The initial "Transform" is a String, not an Info, so it shows as text with no
			// template selected.
			transformNameCombo.setSelectedItem("Transform");
			transformNameCombo
					.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
			transformNameCombo.setAlignmentY(JComboBox.CENTER_ALIGNMENT);
			// The cast to JTextField relies on the combo's default editor; the key listener below
			// casts its component the same way.
			JTextField field = (JTextField) transformNameCombo.getEditor()
					.getEditorComponent();
			field.getDocument().addDocumentListener(new DocumentListener() {

				// Reads the whole editor text on every insert, remove or attribute change and
				// stores it as the element's name, except while templates load. If getText throws
				// BadLocationException, the name is set to an empty string.
				private void handleChanges(DocumentEvent e) {
					String newValue = "";
					try {
						newValue = e.getDocument().getText(0, e.getDocument().getLength());
					} catch (BadLocationException e1) {
					}
					if (!transformTemplatesLoading) ((TransformElement) element).setName(newValue);
				}

				public void changedUpdate(DocumentEvent e) {
					handleChanges(e);
				}

				public void insertUpdate(DocumentEvent e) {
					handleChanges(e);
				}

				public void removeUpdate(DocumentEvent e) {
					handleChanges(e);
				}

			});
			// Runs for both deselect and select events. When the selection is a model entry, it
			// applies that Info's options and structure to the element and preview. Then, unless
			// loading, it writes the current name, the preview as cxsmarts and the preview
			// molecule to the element.
			transformNameCombo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e)
				{
					Molecule mol;
					// Index -1 means the selection is typed text, not an Info, so the cast below
					// happens only for real model entries.
					if (transformNameCombo.getSelectedIndex() != -1 && !transformTemplatesLoading) {
						Info info = (Info) transformNameCombo.getSelectedItem();
						MolSearchOptions options = new MolSearchOptions();
						options.setOptions(info.getSearchOptions());
						((TransformElement) element).setSearchOptions(options);
						updateSearchOptions();
						mol = new Molecule();
						MolImporter molImporter = null;
						try {
							// An unparsable template structure leaves an empty Molecule in the
							// preview, and that empty molecule is then written to the element as
							// its structure.
							molImporter = new MolImporter(new ByteArrayInputStream(info.getMolecule().getBytes()));
							molImporter.setQueryMode(true);
							mol = molImporter.nextDoc().getPrimaryMolecule();
						} catch (Exception e1) {
							
						} finally {
							try {
								if (molImporter != null) molImporter.close();
							} catch (IOException e1) {
								
							}
						}
						getMoleculeView().setMolecule(0, 0, mol);
					}
					if (!transformTemplatesLoading) 
					{
						// A null selection stores an empty name.
						Object item = transformNameCombo.getSelectedItem();
						((TransformElement) element).setName((item==null)?"":item.toString() ); 
						((TransformElement) element).setStructure(getMoleculeView().getMolecule(0, 0).toFormat("cxsmarts:+c"));
						((TransformElement) element).setMolecule(getMoleculeView().getMolecule(
								0, 0));
					}
				}
			});
			transformNameCombo.getEditor().getEditorComponent().addKeyListener(
					new KeyAdapter() {

						// Deferred with invokeLater so the editor text already includes the typed
						// character. The first entry whose name starts with the text (ignoring
						// case) is used: Enter selects it, DEL (127) or Backspace leave the text,
						// and other keys fill in the full name with the added tail selected, so
						// typing more overwrites it. Typing "al" with an entry "Alpha" sets
						// "Alpha" and selects positions 2 to 5.
						public void keyTyped(final KeyEvent e) {
							super.keyTyped(e);
							SwingUtilities.invokeLater(new Runnable() {
								
								public void run() {
									String current = transformNameCombo.getEditor().getItem().toString();
									DefaultComboBoxModel model = (DefaultComboBoxModel) transformNameCombo.getModel();
									for (int i = 0; i < model.getSize(); i++) {
										// The length check keeps substring within the entry's
										// name.
										if (current.length() <= model.getElementAt(i).toString().length()) {
											int len = current.length();
											if (current.equalsIgnoreCase(model.getElementAt(i).toString().substring(
													0, len))) {
												if (e.getKeyChar() == '\n') {
													transformNameCombo.setSelectedIndex(i);
												} else if (e.getKeyChar() == 127 || e.getKeyChar() == '\b') {
													// delete do nothing
												} else {
													((JTextField) transformNameCombo.getEditor()
															.getEditorComponent()).setText(model.getElementAt(i)
															.toString());
													((JTextField) transformNameCombo.getEditor()
															.getEditorComponent()).setSelectionStart(current.length());
													((JTextField) transformNameCombo.getEditor()
															.getEditorComponent()).setSelectionEnd(model.getElementAt(
															i).toString().length());
												}
												// Stops at the first match, so earlier model entries
												// take precedence.
												break;
											}
										}
									}
								}
							});

						}
					});

		}
		return transformNameCombo;
	}

	/**
	 * A 1×1 view whose cell (0, 0) holds the transform structure that the actions and listeners
	 * read and write. Its table gets a double-click handler when getView first builds it.
	 */
	private SimpleAlchemistMoleculeView getMoleculeView() {
		if (moleculeView == null) {
			moleculeView = new SimpleAlchemistMoleculeView(1, 1) {
				private static final long serialVersionUID = 7404632231400676190L;

				@Override
				protected JTable getView() {
					// view is created by super.getView(); the null check means the mouse listener
					// is added only on that first build.
					if (view == null) {
						super.getView();
						view.addMouseListener(new MouseAdapter() {
							public void mouseClicked(MouseEvent e) {
								// A double-click first parses the element's structure text into
								// its molecule, ignoring a MolFormatException. It then registers
								// editorListener and switches the element to "external", so the
								// later return to "default" reloads the preview.
								if (e.getClickCount() == 2) {
									try {
										((TransformElement) element).setMolecule(MolImporter.importMol(((TransformElement) element)
												.getStructure()));
									} catch (MolFormatException e1) {
										
									}
									element
											.addPropertyChangeListener(
													"Editormode",
													editorListener);
									((ExternalEditorSupport) element)
											.setEditorMode("external");
								}
							}
						});
					}
					return view;
				}
			};
			moleculeView.setMoleculeLabelVisible(false);
			moleculeView.setBorder(BorderFactory
					.createLineBorder(Color.LIGHT_GRAY));
			
			moleculeView.setDispOpts(AlchemistMoleculePainter.HIDE_IMPLICIT_HYDROGENS);
		}
		return moleculeView;
	}

	private JButton getSaveTemplateButton() {
		if (saveTemplateButton == null) {
			saveTemplateButton = new JButton(SAVE_TEMPLATE_ACTION);
		}
		return saveTemplateButton;
	}

	private JButton getRemoveTemplateButton() {
		if (removeTemplateButton == null) {
			removeTemplateButton = new JButton(REMOVE_TEMPLATE_ACTION);
		}
		return removeTemplateButton;
	}

	private JLabel getTransformNameLabel() {
		if (transformNameLabel == null) {
			transformNameLabel = new JLabel("Name:");
		}
		return transformNameLabel;
	}

	private JLabel getMoleculeViewLabel() {
		if (moleculeViewLabel == null) {
			moleculeViewLabel = new JLabel("(Double-click to edit structure)");
		}
		return moleculeViewLabel;
	}

	/**
	 * Case-insensitive scan of every template name; it returns false for an empty model. The save
	 * action uses it to choose between inserting and overwriting.
	 */
	@SuppressWarnings("unchecked")
	private boolean isNameExists(String name) {
		
		DefaultComboBoxModel<Info> transformTemplatesModel = (DefaultComboBoxModel<Info>) getTransformNameCombo().getModel();
		boolean exists = false;
		for (int i = 0; i < transformTemplatesModel.getSize(); i++) {
			if (transformTemplatesModel.getElementAt(i).getName().equalsIgnoreCase(name)) {
				exists = true;
			}
		}
		return exists;
	}

	@SuppressWarnings("unchecked")
	public void loadFromProfile(AlchemistProfile profile) {
		// Installing a new model fires selection events on the name combo, and the item listener
		// would then overwrite the element's search options and molecule. The flag keeps the item
		// listener from loading the template and from writing the name and structure back
		// meanwhile.
		transformTemplatesLoading = true;
				
		// The profile value is cast unchecked to a List of Info; a missing key leaves the current
		// model and its entries in place.
		List<Info> templateList = (List<Info>) profile.get(PROFILE_KEY_TEMPLATELIST);
		if (templateList != null) getTransformNameCombo().setModel(new DefaultComboBoxModel<>(templateList.toArray()));
		
		transformTemplatesLoading = false;
	}

	/**
	 * Copies each combo entry, in model order, into a new list and stores it under the template
	 * key. The cast to Info holds because the actions and loadFromProfile put only Info objects
	 * into the model; typed text is never added to it.
	 */
	public void saveToProfile(AlchemistProfile profile) {
		List<Info> templateList = new ArrayList<Info>(getTransformNameCombo().getItemCount());
		for (int i = 0; i < getTransformNameCombo().getItemCount(); i++) {
			templateList.add((Info) getTransformNameCombo().getItemAt(i));
		}
		profile.put(PROFILE_KEY_TEMPLATELIST, templateList);
		
	}

	
}
