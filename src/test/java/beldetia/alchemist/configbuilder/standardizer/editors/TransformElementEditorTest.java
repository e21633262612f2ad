/*
 * Drives TransformElementEditor on the event thread against a TransformElement that holds a nitro
 * transform, and is skipped when headless. The first test edits the name and match type through
 * the editor's widgets. It then builds a Standardizer from the element's XML and checks that the
 * edited transform neutralizes nitromethane. The second test checks that the template list passes
 * through an AlchemistProfile unchanged, and that it is saved as an empty list when none was
 * loaded. The third checks that loading templates leaves the element's search type alone and that
 * later edits still reach the element.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.configbuilder.standardizer.configelements.TransformElement;
import beldetia.alchemist.utils.SimpleAlchemistMoleculeView;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class TransformElementEditorTest {
    /**
     * Maps the charged nitro group to its neutral pentavalent form; atom maps 1 and 2 pair the
     * nitrogen and the charged oxygen across the arrow.
     */
    private static final String NITRO = "[N+:1](=O)[O-:2]>>[N:1](=O)=[O:2]";

    /**
     * Collects matching components depth-first in tree order and returns the same list, so get(0)
     * in the tests means the first match found.
     */
    private static <T> List<T> all(Container c, Class<T> type, List<T> out) {
        for (Component ch : c.getComponents()) {
            if (type.isInstance(ch)) {
                out.add(type.cast(ch));
            }
            if (ch instanceof Container) {
                all((Container) ch, type, out);
            }
        }
        return out;
    }

    @Test
    void editorEditsTheTransformThatTheStandardizerApplies() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        TransformElement el = new TransformElement();
        el.setName("Nitro");
        el.setStructure(NITRO);
        TransformElementEditor ed = new TransformElementEditor();
        SwingUtilities.invokeAndWait(() -> ed.setElement(el));
        SwingUtilities.invokeAndWait(() -> {
            // the structure is loaded into the view
            SimpleAlchemistMoleculeView view = all(ed.getMainPanel(), SimpleAlchemistMoleculeView.class, new ArrayList<>()).get(0);
            // The transform has three atoms on each side of the arrow, six in all, which is the
            // lower bound checked here.
            assertTrue(view.getMolecule(0, 0).getAtomCount() >= 6);
            List<JComboBox> combos = all(ed.getMainPanel(), JComboBox.class, new ArrayList<>());
            // The name combo is taken to be the first combo box in tree order, so reordering the
            // panel would break this lookup.
            JComboBox name = combos.get(0);
            assertEquals("Nitro", name.getSelectedItem());
            ((JTextField) name.getEditor().getEditorComponent()).setText("Nitro to pentavalent");
            // match type combo: "Full" gives search type 4
            for (JComboBox c : combos) {
                // The match type combo is recognized by its first item being Substructure, not by
                // its position.
                if (c.getItemCount() > 0 && "Substructure".equals(c.getItemAt(0).toString())) {
                    c.setSelectedItem(TransformElementEditor.SEARCH_TYPE.Full);
                }
            }
        });
        // Read after invokeAndWait returns: the edits made on the event thread have reached the
        // element without any explicit save call.
        assertEquals("Nitro to pentavalent", el.getName());
        assertEquals(4, el.getSearchOptions().getSearchType());

        // Wraps the element's XML as the only action of a standardizer configuration.
        Standardizer st = new Standardizer("<StandardizerConfiguration><Actions>" + el.toXML()
                + "</Actions></StandardizerConfiguration>");
        Molecule m = new Molecule();
        new SmilesImport().readMol("C[N+](=O)[O-]", m);
        Molecule r = st.standardize(m);
        for (int i = 0; i < r.getAtomCount(); i++) {
            // Nitromethane carries N+ and O-, and after the transform every atom must have charge
            // 0.
            assertEquals(0, r.getAtom(i).getCharge());
        }
    }

    @Test
    void templatesGoThroughTheProfile() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        TransformElement el = new TransformElement();
        el.setName("Nitro");
        el.setStructure(NITRO);
        TransformElementEditor ed = new TransformElementEditor();
        AlchemistProfile profile = new AlchemistProfile();
        SwingUtilities.invokeAndWait(() -> {
            ed.setElement(el);
            // Saving right after setElement, with no templates loaded, must store an empty list
            // under the templates key.
            ed.saveToProfile(profile);
        });
        assertTrue(((List<?>) profile.get("alchemist.configbuilder.standardizer.editor.transform.templates")).isEmpty());
        List<TransformElementEditor.Info> templates = new ArrayList<>();
        // Each Info holds a name, a transform and an options text whose searchType entry sets the
        // match type.
        templates.add(new TransformElementEditor.Info("Amide", "[C:1](=O)[NH2:2]>>[C:1](=O)[N:2]", "searchType:2"));
        templates.add(new TransformElementEditor.Info("Azide", "[N-:1]=[N+:2]=[N:3]>>[N:1]=[N+:2]=[N-:3]", "searchType:4"));
        profile.put("alchemist.configbuilder.standardizer.editor.transform.templates", templates);
        TransformElementEditor ed2 = new TransformElementEditor();
        AlchemistProfile saved = new AlchemistProfile();
        SwingUtilities.invokeAndWait(() -> {
            ed2.setElement(new TransformElement());
            ed2.loadFromProfile(profile);
            // The name combo offers one item per template, so two here.
            assertEquals(2, all(ed2.getMainPanel(), JComboBox.class, new ArrayList<>()).get(0).getItemCount());
            ed2.saveToProfile(saved);
        });
        // Equality with the original list shows that the templates passed through load and save
        // unchanged.
        assertEquals(templates, saved.get("alchemist.configbuilder.standardizer.editor.transform.templates"));
    }

    @Test
    void editsAfterLoadingTemplatesReachTheElement() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        TransformElement el = new TransformElement();
        el.setName("Nitro");
        el.setStructure(NITRO);
        AlchemistProfile profile = new AlchemistProfile();
        List<TransformElementEditor.Info> templates = new ArrayList<>();
        templates.add(new TransformElementEditor.Info("Amide", "[C:1](=O)[NH2:2]>>[C:1](=O)[N:2]", "searchType:4"));
        profile.put("alchemist.configbuilder.standardizer.editor.transform.templates", templates);
        TransformElementEditor ed = new TransformElementEditor();
        SwingUtilities.invokeAndWait(() -> {
            ed.setElement(el);
            // The type is read before loading, so the next assertion shows that the template's
            // searchType:4 was not applied to the element.
            int type = el.getSearchOptions().getSearchType();
            ed.loadFromProfile(profile);
            assertEquals(type, el.getSearchOptions().getSearchType());
            JComboBox name = all(ed.getMainPanel(), JComboBox.class, new ArrayList<>()).get(0);
            ((JTextField) name.getEditor().getEditorComponent()).setText("Renamed");
        });
        // A rename typed after the templates were loaded must still be written to the element.
        assertEquals("Renamed", el.getName());
    }
}
