/*
 * Checks that checker configurations survive a save and load. The panel reads the default XML
 * resource and writes it to a byte buffer. Those bytes are then read back two ways: by the item
 * reader, through a provider built from the runner's default config resource, and by the checker
 * runner's own reader. A second test writes hand-configured items, adds an unknown element, and
 * reads them back to check the options and the skipped entry.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.checkers.ExplicitHydrogenChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AromaticityErrorCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.ExplicitHydrogenCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.provider.XMLBasedCheckerItemProvider;
import beldetia.marvin.sketch.swing.modules.checker.reader.XMLBasedCheckerConfigurationReader;
import beldetia.marvin.sketch.swing.modules.checker.writer.XMLBasedCheckerConfigurationWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class CheckerConfigurationPanelTest {

    /**
     * Classpath resource opened with getResourceAsStream; both tests in this method read it
     * separately, because each stream is consumed once.
     */
    static final String DEFAULT = "/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml";

    /** The panel loads the default configuration and saves it so that the checker runner reads the same checkers. */
    @Test
    void panelSavesWhatItLoaded() throws Exception {
	CheckerConfigurationPanel panel = CheckerConfigurationPanelFactory.createDefaultCheckerConfigPanel();
	// readCheckers must run before writeCheckers, otherwise the panel has nothing of the default
	// configuration to save.
	panel.readCheckers(getClass().getResourceAsStream(DEFAULT));
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	panel.writeCheckers(out);

	// The provider maps checker ids to item prototypes taken from the runner's default config
	// resource; the same provider serves both readers below.
	XMLBasedCheckerItemProvider provider = new XMLBasedCheckerItemProvider(
		"/beldetia/checkers/resource/defaultcheckerconfig.xml", null);
	// The original XML and the saved bytes are each parsed by their own reader, so any difference
	// comes from what the panel wrote.
	List<CheckerConfigurationItem> expected = new XMLBasedCheckerConfigurationReader(provider)
		.readConfiguration(getClass().getResourceAsStream(DEFAULT));
	List<CheckerConfigurationItem> saved = new XMLBasedCheckerConfigurationReader(provider)
		.readConfiguration(new ByteArrayInputStream(out.toByteArray()));
	// Pins the count first, so two empty lists could not make the equality below pass.
	assertEquals(9, expected.size());
	// Lists are compared through toString, so only what toString shows is checked, such as the
	// name and bracketed part seen on the next line.
	assertEquals(expected.toString(), saved.toString());
	assertEquals("Aromaticity Error [ general]", saved.get(0).toString());

	// The runner reads the same bytes and must keep the order: index 0 is the aromaticity checker
	// and index 1 the explicit hydrogen checker.
	List<StructureChecker> run = new XMLBasedConfigurationReader(
		new ByteArrayInputStream(out.toByteArray())).getCheckerList();
	assertEquals(9, run.size());
	assertTrue(run.get(1) instanceof ExplicitHydrogenChecker);
	assertEquals("Aromaticity Error", run.get(0).getName());
    }

    /** Options set on the items survive a write and read; unknown checker ids are dropped. */
    @Test
    void optionsRoundTrip() {
	XMLBasedCheckerItemProvider provider = new XMLBasedCheckerItemProvider(
		"/beldetia/checkers/resource/defaultcheckerconfig.xml", null);
	// Options are set on a copy from cloneItem, not on the item the provider hands out.
	ExplicitHydrogenCheckerItem h = (ExplicitHydrogenCheckerItem)
		provider.getConfigurationItem("ExplicitHydrogenChecker").cloneItem();
	h.setLonely(false);
	h.setWedged(false);
	AromaticityErrorCheckerItem a = (AromaticityErrorCheckerItem)
		provider.getConfigurationItem("AromaticityErrorChecker").cloneItem();
	a.setType(AromaticityErrorCheckerItem.AromaticityOption.LOOSE);
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	new XMLBasedCheckerConfigurationWriter().writeConfiguration(List.of(h, a), out);
	// Inserts an element with an unknown checker id just before the closing tag, so the reader
	// must skip it; that is why only 2 items come back.
	String xml = out.toString(StandardCharsets.UTF_8).replace("</checkers>", "<NoSuchChecker/></checkers>");

	List<CheckerConfigurationItem> back = new XMLBasedCheckerConfigurationReader(provider)
		.readConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	assertEquals(2, back.size());
	ExplicitHydrogenCheckerItem h2 = (ExplicitHydrogenCheckerItem) back.get(0);
	assertFalse(h2.isLonely());
	assertFalse(h2.isWedged());
	// Charged was never set, so it keeps its default of true through the write and read.
	assertTrue(h2.isCharged());
	assertEquals(AromaticityErrorCheckerItem.AromaticityOption.LOOSE,
		((AromaticityErrorCheckerItem) back.get(1)).getType());
	// A provider lookup by id gives a display name different from the id, the runner class name
	// and a non-empty help text.
	CheckerConfigurationItem iso = provider.getConfigurationItem("IsotopeChecker");
	assertEquals("beldetia.checkers.IsotopeChecker", iso.getCheckerClassName());
	assertNotEquals("IsotopeChecker", iso.getName());
	assertFalse(iso.getHelpText().isEmpty());
    }
}
