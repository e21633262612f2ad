/*
 * Expands each parsed License into entries in two caller-supplied maps: validLicenses maps a
 * product, plugin or feature name to an expiration time, and internalLicenseUsages maps such a
 * name to the user classes allowed to use it, each with its own expiration time. convert picks a
 * per-product routine from the license's software name, and that routine grants one or more names
 * through addTechnicalLicense. addTechnicalLicense files a grant as general when the "Integrated
 * With" restriction is empty, and otherwise only for the named class. addBuiltInLicenses seeds
 * never-expiring internal usages. Both entry points store their maps in static fields that every
 * helper writes to, and a repeated name always keeps the later expiration time.
 */
package beldetia.license;

import java.util.HashMap;

public class LicenseConverter {

    static String[] products = new String[]{
        LicenseGlobals.MARVIN_APPLETS /*Applets*/ ,
        LicenseGlobals.MARVIN_BEANS /*Beans*/ ,   
        LicenseGlobals.INSTANT_JCHEM, /*IJC*/
        LicenseGlobals.JCHEM, /*JChem*/
        LicenseGlobals.CARTRIDGE, /*Cartridge*/
        LicenseGlobals.STANDARDIZER, /*Standardizer*/
        LicenseGlobals.SCREEN, /*Screen*/
        LicenseGlobals.REACTOR, /*Reactor*/
        LicenseGlobals.FRAGMENTER, /*Fragmenter*/
        LicenseGlobals.JKLUSTOR, /*Jklustor*/
        LicenseGlobals.METABOLIZER, /*Metabolizer*/
        LicenseGlobals.MARKUSH_SEARCH, /*Markush*/
        LicenseGlobals.NAME_TO_STRUCTURE, /*Name2Struct*/ 
        LicenseGlobals.JCHEM_FOR_EXCEL, /*JCXL*/            
        LicenseGlobals.CALCULATIONS_PACK, /*CalcPack*/
        LicenseGlobals.SOAP,
        LicenseGlobals.SHAREPOINT,
        LicenseGlobals.STRUCTURE_CHECKER
    };

    /**
     * Both addCalculatorPlugins overloads loop over this array, so a name added here is granted to
     * every user class those loops run for: the sketch and view panels, the Reactor and
     * Metabolizer classes, and the Instant JChem and Excel environment labels.
     */
    static String[] plugins = new String[]{
        LicenseGlobals.PROTONATION_PLUGIN_GROUP, /*Protonation*/
        LicenseGlobals.PARTITIONING_PLUGIN_GROUP, /*Partitioning*/
        LicenseGlobals.CHARGE_PLUGIN_GROUP, /*Charges*/
        LicenseGlobals.ISOMERS_PLUGIN_GROUP, /*Isomer*/
        LicenseGlobals.CONFORMATION_PLUGIN_GROUP, /*Conformation*/
        LicenseGlobals.GEOMETRY_PLUGIN_GROUP, /*Geometry*/
        LicenseGlobals.HUCKEL_ANALYSIS_PLUGIN, /*Huckel*/
        LicenseGlobals.REFRACTIVITY_PLUGIN, /*Refractivity*/
        LicenseGlobals.HBDA_PLUGIN, /*HBA/D*/
        LicenseGlobals.MARKUSH_ENUM_PLUGIN, /*MarkushEnum*/
        LicenseGlobals.STRUCTURE_TO_NAME_PLUGIN, /*Struct2Name*/
        LicenseGlobals.STRUCTURAL_FRAMEWORKS_PLUGIN, //StructuralFrameworks
        LicenseGlobals.FREE_PLUGIN //Free
    };

    /**
     * Holds the map passed to the latest convert or addBuiltInLicenses call; the helpers use it
     * without a null check, so one of those two methods must run before any helper.
     */
    private static HashMap<String, Long> validLicenses = null;    
    /**
     * Outer key is a licensed name; the inner map goes from a user class name or environment label
     * to the expiration time, with Long.MAX_VALUE used for built-in grants that never expire.
     */
    private static HashMap<String, HashMap<String, Long>> internalLicenseUsages = null;

    /**
     * User classes are given as fully qualified name strings, not Class objects, and are stored as
     * plain inner-map keys.
     */
    private static final String REACTOR_CLASS = "beldetia.reaction.Reactor";
    private static final String CARTRIDGE_CLASS = "beldetia.jchem.cartridge.servlets.react.InteropReactor";
    private static final String STANDARDIZER_CLASS = "beldetia.reaction.Standardizer";

    private static final String METABOLIZER_CLASS = "beldetia.metabolizer.Metabolizer";
    private static final String SKETCH_PANEL_CLASS = "beldetia.marvin.sketch.swing.SketchPanel";
    private static final String VIEW_PANEL_CLASS = "beldetia.marvin.view.swing.ViewPanel";
    
    private static final String SKETCH_CANVAS_CLASS = "beldetia.marvin.sketch.swing.SketchCanvas";
    private static final String EDIT_MOLFILE_FRAME_CLASS = "beldetia.marvin.common.swing.modules.EditMolfileFrame";
    private static final String FREE_LOAD_SAVE_CLASS = "beldetia.marvin.common.swing.modules.FreeLoadSave";
    private static final String DND_HANDLER_CLASS = "beldetia.marvin.common.swing.DnD";    
    private static final String MSPACE_PLUGIN_ALIGNMENT_CLASS = "beldetia.marvin.space.MSpacePluginAlignment";
    private static final String ALIGNMENT_PLUGIN_DISPLAY_CLASS = "beldetia.marvin.calculations.AlignmentPluginDisplay";
    private static final String RECENT_PIECES_ACTION_CLASS = "beldetia.marvin.sketch.swing.actions.RecentPiecesAction";
    private static final String LOGP_PLUGIN_CLASS = "beldetia.marvin.calculations.logPPlugin";
    
    private static final String MOLECULE_VIEWER_CLASS = "beldetia.marvin.common.swing.MoleculeViewer";
    private static final String PASTE_ACTION_CLASS = "beldetia.marvin.swing.action.PasteAction";

    private static final String GRAPHIC_SCENE_CLASS = "beldetia.marvin.space.GraphicScene";
    private static final String CHECKER_STATUSBAR_CLASS = "beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent";


    /**
     * Rebinds the static maps, then dispatches on the exact software name. A null "Integrated
     * With" restriction becomes "", which addTechnicalLicense treats as an unrestricted grant.
     * Example: a Fragmenter license integrated with class X adds Fragmenter and Structure search
     * under X in internalLicenseUsages and leaves validLicenses unchanged. Being synchronized
     * keeps the static-field swap and the writes of one convert call from interleaving with
     * another convert call.
     */
    public synchronized static void convert(License l, HashMap<String, Long> validLicenses, HashMap<String, HashMap<String, Long>> internalLicenseUsages) {
        LicenseConverter.validLicenses = validLicenses;
        LicenseConverter.internalLicenseUsages = internalLicenseUsages;
        String recestr = l.getRestriction("Integrated With");
        String userClass = recestr == null ? "" : recestr;
        if (l.getSoftware().equals(LicenseGlobals.SCREEN)) {
            convertScreenLicense(l, userClass);
        } else if (l.getSoftware().equals(LicenseGlobals.REACTOR)) {
            convertReactorLicense(l, userClass);
        } else if (l.getSoftware().equals(LicenseGlobals.JKLUSTOR)) {
            convertJKlustorLicense(l, userClass);
        } else if (l.getSoftware().equals(LicenseGlobals.STANDARDIZER)) {
            convertStandardizerLicense(l, userClass);
        } else if (l.getSoftware().equals(LicenseGlobals.FRAGMENTER)) {
            convertFragmenterLicense(l, userClass);
        } else if (l.getSoftware().equals(LicenseGlobals.METABOLIZER)) {
            convertMetabolizerLicense(l, userClass);
        } else if (l.getSoftware().equals(LicenseGlobals.JCHEM)) {
            convertJChemBaseLicense(l, userClass);
        } else if (l.getSoftware().equals(LicenseGlobals.CARTRIDGE)) {
            convertJChemCartridgeLicense(l, userClass);
        } else if (l.getSoftware().equals(LicenseGlobals.INSTANT_JCHEM)) {
            convertIJCLicense(l, userClass);
        } else if (l.getSoftware().equals(LicenseGlobals.JCHEM_FOR_EXCEL)) {
            convertJChemForExcelLicense(l, userClass);
        } else if (l.getSoftware().equals(LicenseGlobals.MARKUSH_SEARCH)) {
            convertMarkushSearchLicense(l, userClass);
        } else if (l.getSoftware().equals(LicenseGlobals.CALCULATIONS_PACK)) {
            convertCalculationsPackLicense(l, userClass);
        } else if (l.getSoftware().equals(LicenseGlobals.SHAREPOINT)) {
            convertSharePointLicense(l, userClass);
        } else {
            // Any other software, for example Marvin Beans or Structure Checker, becomes a single
            // grant under its own name.
            addTechnicalLicense(l, l.getSoftware(), userClass);
        }
    }

    /**
     * Never-expiring grants built into the library. Here the maps are rebound without
     * synchronization. Each entry is merged by addInternalLicenseUsage, so running this after
     * convert never shortens a longer grant, because Long.MAX_VALUE is the largest possible time.
     */
    static void addBuiltInLicenses(boolean withTestLicenses, HashMap<String, Long> validLicenses, HashMap<String, HashMap<String, Long>> internalLicenseUsages) {
        LicenseConverter.validLicenses = validLicenses;
        LicenseConverter.internalLicenseUsages = internalLicenseUsages;

        addCalculatorPlugins(SKETCH_PANEL_CLASS);
        addCalculatorPlugins(VIEW_PANEL_CLASS);
        // This must run after the view panel line above: that call has just created the Structure
        // to Name entry, so get cannot return null. Running it earlier would let the loop put the
        // view panel back.
        internalLicenseUsages.get(LicenseGlobals.STRUCTURE_TO_NAME_PLUGIN).remove(VIEW_PANEL_CLASS);

        addInternalLicenseUsage(LicenseGlobals.MARKUSH_ENUM_PLUGIN, SKETCH_PANEL_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage(LicenseGlobals.MARKUSH_ENUM_PLUGIN, VIEW_PANEL_CLASS, Long.MAX_VALUE);

        addInternalLicenseUsage(LicenseGlobals.STRUCTURE_TO_NAME_PLUGIN, SKETCH_PANEL_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage(LicenseGlobals.STRUCTURE_TO_NAME_PLUGIN, SKETCH_CANVAS_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage(LicenseGlobals.STRUCTURE_TO_NAME_PLUGIN, EDIT_MOLFILE_FRAME_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage(LicenseGlobals.STRUCTURE_TO_NAME_PLUGIN, FREE_LOAD_SAVE_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage(LicenseGlobals.STRUCTURE_TO_NAME_PLUGIN, RECENT_PIECES_ACTION_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage(LicenseGlobals.STRUCTURE_TO_NAME_PLUGIN, ALIGNMENT_PLUGIN_DISPLAY_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage(LicenseGlobals.STRUCTURE_TO_NAME_PLUGIN, MSPACE_PLUGIN_ALIGNMENT_CLASS, Long.MAX_VALUE);

        addInternalLicenseUsage(LicenseGlobals.NAME_TO_STRUCTURE, SKETCH_PANEL_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage(LicenseGlobals.NAME_TO_STRUCTURE, PASTE_ACTION_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage(LicenseGlobals.NAME_TO_STRUCTURE, EDIT_MOLFILE_FRAME_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage(LicenseGlobals.NAME_TO_STRUCTURE, MOLECULE_VIEWER_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage(LicenseGlobals.NAME_TO_STRUCTURE, FREE_LOAD_SAVE_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage(LicenseGlobals.NAME_TO_STRUCTURE, DND_HANDLER_CLASS, Long.MAX_VALUE);

        addInternalLicenseUsage(LicenseGlobals.ISOMERS_PLUGIN_GROUP, LOGP_PLUGIN_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage(LicenseGlobals.CHARGE_PLUGIN_GROUP, GRAPHIC_SCENE_CLASS, Long.MAX_VALUE);

        addInternalLicenseUsage(LicenseGlobals.STRUCTURE_CHECKER, CHECKER_STATUSBAR_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage(LicenseGlobals.STRUCTURE_CHECKER, STANDARDIZER_CLASS, Long.MAX_VALUE);

        // Inner keys need not be class names; these labels are matched as plain strings like any
        // other user class.
        addInternalLicenseUsage(LicenseGlobals.ISOMERS_PLUGIN_GROUP, "LicenseEnvironmentForFreeIsomersInternalUsage", Long.MAX_VALUE);
        addInternalLicenseUsage(LicenseGlobals.MARKUSH_ENUM_PLUGIN, "FreeMarkushEnumerationForInternalUseLicenseEnvironment", Long.MAX_VALUE);
        addInternalLicenseUsage(LicenseGlobals.MOLSEARCH, "StructureSearchForInternalMolSearchLicenseEnvironment", Long.MAX_VALUE);

        // Extra never-expiring grants for the test classes, added only when the caller asks for
        // them.
        if (withTestLicenses) {
            addInternalLicenseUsage(LicenseGlobals.REACTOR, "beldetia.license.LicenseEnvironmentAcceptanceTest", Long.MAX_VALUE);
            addInternalLicenseUsage(LicenseGlobals.STRUCTURE_TO_NAME_PLUGIN, "beldetia.license.NameLicenserTest", Long.MAX_VALUE);            
        }
        // This literal equals LicenseGlobals.FREE_PLUGIN, so the free plugin is valid for every
        // caller with no user-class restriction.
        addValidLicense("Free Plugin", Long.MAX_VALUE);
    }

    /**
     * Builds a new array on each call, so a caller that changes it leaves the constants unchanged;
     * environment labels such as "InstantJChemLicenseEnvironment" and the test class names are not
     * in it.
     */
    public static String[] getInternalProductUserClasses() {
        return new String[] {
            REACTOR_CLASS,
            CARTRIDGE_CLASS,
            STANDARDIZER_CLASS,
            METABOLIZER_CLASS,
            SKETCH_PANEL_CLASS,
            SKETCH_CANVAS_CLASS,
            VIEW_PANEL_CLASS,
            EDIT_MOLFILE_FRAME_CLASS,
            FREE_LOAD_SAVE_CLASS,
            RECENT_PIECES_ACTION_CLASS,
            ALIGNMENT_PLUGIN_DISPLAY_CLASS,
            MSPACE_PLUGIN_ALIGNMENT_CLASS,
            LOGP_PLUGIN_CLASS,
            MOLECULE_VIEWER_CLASS,
            PASTE_ACTION_CLASS,
            GRAPHIC_SCENE_CLASS,
            CHECKER_STATUSBAR_CLASS
        };
    }

    /**
     * Keeps the maximum expiration per name: with 100 stored, 50 is ignored and 200 replaces it;
     * an equal time also leaves the entry as it was.
     */
    private static void addValidLicense(String validLicense, long expirationTime) {
        Long oldTime = validLicenses.get(validLicense);
        if (oldTime == null || expirationTime > oldTime) {
            validLicenses.put(validLicense, expirationTime);
        }
    }

    /**
     * A freshly created inner map has no old time, so it is always put into internalLicenseUsages;
     * an existing inner map is changed in place and then put back under the same key.
     */
    private static void addInternalLicenseUsage(String plugin, String userClass, long expirationTime) {
        HashMap<String, Long> userClasses = internalLicenseUsages.get(plugin);
        if (userClasses == null) {
            userClasses = new HashMap<String, Long>();
        }

        Long oldTime = userClasses.get(userClass);
        if (oldTime == null || expirationTime > oldTime) {
            userClasses.put(userClass, expirationTime);
            internalLicenseUsages.put(plugin, userClasses);
        }
    }

    /**
     * An empty userClass means an unrestricted grant in validLicenses; any other value restricts
     * the grant to that class in internalLicenseUsages. Each call asks LicenseStateChecker for the
     * license's expiration time again.
     */
    private static void addTechnicalLicense(License license, String product, String userClass) {

        long expirationTime = LicenseStateChecker.setExpirationTime(license);
        if ("".equals(userClass)) {
            addValidLicense(product, expirationTime);
        } else {
            addInternalLicenseUsage(product, userClass, expirationTime);
        }
    }

    /**
     * Screen always grants four names. Optimize Metrics is added only for the exact edition
     * "Professional", read from "B/S/P/E" with "B/S/P" as fallback; if both are missing, the
     * edition is treated as not Professional.
     */
    private static void convertScreenLicense(License l, String userClass) {
        addTechnicalLicense(l, LicenseGlobals.SCREEN, userClass);
        addTechnicalLicense(l, LicenseGlobals.MOLECULAR_DESCRIPTORS, userClass);
        addTechnicalLicense(l, LicenseGlobals.PHARMACOPHORE_RECOGNITION, userClass);
        addTechnicalLicense(l, LicenseGlobals.MOLSEARCH, userClass);
        String edition = l.getRestriction("B/S/P/E");
        if (edition == null) edition = l.getRestriction("B/S/P");
        if (edition != null && edition.equals("Professional")) {
            addTechnicalLicense(l, LicenseGlobals.OPTIMIZE_METRICS, userClass);
        }
    }

    /**
     * Unlike the Screen routine, a license with neither edition restriction counts as Professional
     * here, so it gets Synthesizer and the internal grants below.
     */
    private static void convertReactorLicense(License l, String userClass) {
        addTechnicalLicense(l, LicenseGlobals.REACTOR, userClass);
        String edition = l.getRestriction("B/S/P/E");
        if (edition == null) {
            edition = l.getRestriction("B/S/P");
            if (edition == null) {
                edition = "Professional";
            }
        }
        if (edition.equals("Professional")) {
            addTechnicalLicense(l, LicenseGlobals.SYNTHESIZER, userClass);
            // These grants use the license's expiration time but fixed user classes, so they are
            // added even when userClass is empty.
            long expirationTime = LicenseStateChecker.setExpirationTime(l);
            addInternalLicenseUsage(LicenseGlobals.STANDARDIZER, REACTOR_CLASS, expirationTime);
            addInternalLicenseUsage(LicenseGlobals.MOLSEARCH, REACTOR_CLASS, expirationTime);
            addInternalLicenseUsage(LicenseGlobals.REACTOR, CARTRIDGE_CLASS, expirationTime);
            // A null exception grants all 13 plugins from the plugins array to the Reactor class.
            addCalculatorPlugins(l, REACTOR_CLASS, null);

            // The test stubs are granted only while the LicenseHandler singleton's addTestLicenses
            // flag is set, and they never expire, whatever the license's own expiration time.
            if (LicenseHandler.getInstance().addTestLicenses) {
                addInternalLicenseUsage(LicenseGlobals.REACTOR, "beldetia.license.util.CartridgeStub", Long.MAX_VALUE);
                addInternalLicenseUsage(LicenseGlobals.MOLSEARCH, "beldetia.license.util.ReactorStub", Long.MAX_VALUE);
            }
        }
    }

    /**
     * Only the exact edition "Standard" adds the three extra names; any other edition, or a
     * missing one, grants only JKlustor and Molecular Descriptors.
     */
    private static void convertJKlustorLicense(License l, String userClass) {
        addTechnicalLicense(l, LicenseGlobals.JKLUSTOR, userClass);
        addTechnicalLicense(l, LicenseGlobals.MOLECULAR_DESCRIPTORS, userClass);
        String edition = l.getRestriction("B/S/P/E");
        if (edition == null) {
            edition = l.getRestriction("B/S/P");
        }
        if (edition != null && edition.equals("Standard")) {
            addTechnicalLicense(l, LicenseGlobals.PHARMACOPHORE_RECOGNITION, userClass);
            addTechnicalLicense(l, LicenseGlobals.LIBRARY_MCS, userClass);
            addTechnicalLicense(l, LicenseGlobals.MOLSEARCH, userClass);
        }
    }

    /**
     * The Standardizer class gets the Isomers group for every edition. Structure Checker depends
     * only on "B/S/P/E", with no "B/S/P" fallback, so a license carrying only "B/S/P" never gets
     * it.
     */
    private static void convertStandardizerLicense(License l, String userClass) {
        addTechnicalLicense(l, LicenseGlobals.STANDARDIZER, userClass);
        addInternalLicenseUsage(LicenseGlobals.ISOMERS_PLUGIN_GROUP, STANDARDIZER_CLASS, LicenseStateChecker.setExpirationTime(l));
        String edition = l.getRestriction("B/S/P/E");
        if (edition != null && edition.equals("Professional")) {
            addTechnicalLicense(l, LicenseGlobals.STRUCTURE_CHECKER, userClass);
        }
    }

    private static void convertFragmenterLicense(License l, String userClass) {
        addTechnicalLicense(l, LicenseGlobals.FRAGMENTER, userClass);
        addTechnicalLicense(l, LicenseGlobals.MOLSEARCH, userClass);
    }

    private static void convertJChemBaseLicense(License l, String userClass) {
        // The raw restriction string is passed on as is, and may be null when the license has no
        // "Search/Min" restriction.
        LicenseReader.getInstance().setJChemSearchPerMin(l.getRestriction("Search/Min"));
        // convert routes only JChem Base licenses here, so l.getSoftware() always equals
        // LicenseGlobals.JCHEM at this point.
        addTechnicalLicense(l, l.getSoftware(), userClass);
        addTechnicalLicense(l, LicenseGlobals.MOLSEARCH, userClass);
    }


    private static void convertJChemCartridgeLicense(License l, String userClass) {
        addTechnicalLicense(l, LicenseGlobals.CARTRIDGE, userClass);
        addTechnicalLicense(l, LicenseGlobals.MOLSEARCH, userClass);
    }

    private static void convertJChemForExcelLicense(License l, String userClass) {            
        addTechnicalLicense(l, LicenseGlobals.JCHEM_FOR_EXCEL, userClass);
        addTechnicalLicense(l, LicenseGlobals.MOLSEARCH, userClass);
        // JChem Base is always bound to the Excel environment label, even when the license itself
        // is unrestricted.
        addTechnicalLicense(l, LicenseGlobals.JCHEM, "JChemForExcelLicenseEnvironment");
    }

    private static void convertIJCLicense(License l, String userClass) {
        addTechnicalLicense(l, LicenseGlobals.INSTANT_JCHEM, userClass);
        // JChem Base is always bound to the Instant JChem environment label, whatever userClass
        // is.
        addTechnicalLicense(l, LicenseGlobals.JCHEM, "InstantJChemLicenseEnvironment");
        addTechnicalLicense(l, LicenseGlobals.MOLSEARCH, userClass);

        String edition = l.getRestriction("B/S/P/E");
        // A Professional Instant JChem license also runs the full Calculations Pack conversion
        // with the same license and user class.
        if (edition != null && edition.equals("Professional")) {
            convertCalculationsPackLicense(l, userClass);
        }
    }
    
    private static void convertMarkushSearchLicense(License l, String userClass) {            
        addTechnicalLicense(l, LicenseGlobals.MARKUSH_SEARCH, userClass);
        addTechnicalLicense(l, LicenseGlobals.MOLSEARCH, userClass);
    }

    private static void convertCalculationsPackLicense(License l, String userClass) {
        // Side effect on the LicenseHandler singleton; this method only ever sets the flag to
        // true.
        LicenseHandler.getInstance().allowIJCRegistration = true;
        addTechnicalLicense(l, LicenseGlobals.CALCULATIONS_PACK, userClass);
        addTechnicalLicense(l, LicenseGlobals.STANDARDIZER, "InstantJChemLicenseEnvironment");

        // The Instant JChem environment gets 12 of the 13 plugins, with only the Conformation
        // group left out, while the Excel environment on the next line gets all 13.
        addCalculatorPlugins(l, "InstantJChemLicenseEnvironment", LicenseGlobals.CONFORMATION_PLUGIN_GROUP);
        addCalculatorPlugins(l, "JChemForExcelLicenseEnvironment", null);
    }

    private static void convertMetabolizerLicense(License l, String userClass) {
        addTechnicalLicense(l, LicenseGlobals.METABOLIZER, userClass);
        // Standardizer, Structure search, Reactor and the calculator plugins go to the Metabolizer
        // class with the license's expiration time, whatever userClass is.
        long expirationTime = LicenseStateChecker.setExpirationTime(l);
        addInternalLicenseUsage(LicenseGlobals.STANDARDIZER, METABOLIZER_CLASS, expirationTime);
        addInternalLicenseUsage(LicenseGlobals.MOLSEARCH, METABOLIZER_CLASS, expirationTime);
        addInternalLicenseUsage(LicenseGlobals.REACTOR, METABOLIZER_CLASS, expirationTime);
        addCalculatorPlugins(l, METABOLIZER_CLASS, null);

        if (LicenseHandler.getInstance().addTestLicenses) {
            // Unlike the Reactor test stubs, these test grants go through addTechnicalLicense, so
            // they expire with the license.
            addTechnicalLicense(l, LicenseGlobals.REACTOR, "beldetia.license.util.MetabolizerStub");
            addTechnicalLicense(l, LicenseGlobals.CHARGE_PLUGIN_GROUP, "beldetia.license.util.MetabolizerStub");            
        }
    }

    private static void convertSharePointLicense(License l, String userClass) {
        addTechnicalLicense(l, LicenseGlobals.SHAREPOINT, userClass);
        addTechnicalLicense(l, LicenseGlobals.JCHEM, userClass);
        addTechnicalLicense(l, LicenseGlobals.MOLSEARCH, userClass);
    }

    /**
     * A null exception grants every plugin. Otherwise only the plugin equal to exception is
     * skipped; for example, CONFORMATION_PLUGIN_GROUP leaves 12 grants. Each grant uses the
     * license's expiration time and the given userClass.
     */
    private static void addCalculatorPlugins(License l, String userClass, String exception) {
        for (int i = 0; i < plugins.length; i++) {
            if (exception == null || (!plugins[i].equals(exception))) {
                addTechnicalLicense(l, plugins[i], userClass);
            }
        }
    }


    /**
     * Used only for the built-in licenses: it grants every plugin to userClass with no expiration.
     */
    private static void addCalculatorPlugins(String userClass) {
        for (int i = 0; i < plugins.length; i++) {
            addInternalLicenseUsage(plugins[i], userClass, Long.MAX_VALUE);
        }        
    }

}
