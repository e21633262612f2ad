package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerFactory;
import beldetia.fixers.StructureFixer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads action strings containing settings for StructureChecker creation.
 * The configuration string contains checker specification and settings. The format of the configuration string:<br>
 * 'configuration ::= "check_action_part..check_action_part..check_action_part...."'<br>
 * 'check_action_part ::= check_action{->fix_action}'<br>
 * 'check_action ::= error_type{:parameter1_key=parameter1_value:parameter2_key=parameter2_value:...}'<br>
 *
 * The error types are represented with an identifier. The mapping between the identifiers and the error types:<br>
 * <ul>
 *     <li>isotope: IsotopeChecker</li>
 *     <li>pseudoAtom: PseudoAtomChecker</li>
 *     <li>alias: AliasChecker</li>
 *     <li>abbrevGroup: AbbreviatedGroupChecker</li>
 *     <li>attachedData: AttachedDataChecker</li>
 *     <li>moleculeCharge: MoleculeChargeChecker</li>
 *     <li>aromaticity: AromaticityErrorChecker</li>
 *     <li>doubleBondStereo: DoubleBondStereoErrorChecker</li>
 *     <li>coordSystem: CoordinationSystemErrorChecker</li>
 *     <li>chiralFlag: ChiralFlagErrorChecker</li>
 *     <li>overlappingAtoms: OverlappingAtomsChecker</li>
 *     <li>overlappingBonds: OverlappingBondsChecker</li>
 *     <li>wigglyDoubleBond: WigglyDoubleBondChecker</li>
 *     <li>bondAngle: BondAngleChecker</li>
 *     <li>bondLength: BondLengthChecker</li>
 *     <li>explicitH: ExplicitHydrogenChecker</li>
 * </ul>
 *
 * The configuration string does not support default Fixers currently.
 */
public class ActionStringBasedConfigurationReader implements ConfigurationReader {

    /**
     * Maps each action-string identifier to the checker name handed to StructureCheckerFactory.
     * Identifiers are matched case-sensitively, and one not listed here is skipped without any
     * error.
     */
    private static Map<String, String> actionStringCheckerNameMap = new HashMap<String, String>();

    static {
        actionStringCheckerNameMap.put("abbrevGroup", "AbbreviatedGroupChecker");
        actionStringCheckerNameMap.put("alias", "AliasChecker");
        actionStringCheckerNameMap.put("aromaticity", "AromaticityErrorChecker");
        actionStringCheckerNameMap.put("attachedData", "AttachedDataChecker");
        actionStringCheckerNameMap.put("bondAngle", "BondAngleChecker");
        actionStringCheckerNameMap.put("bondLength", "BondLengthChecker");
        actionStringCheckerNameMap.put("chiralFlag", "ChiralFlagErrorChecker");
        actionStringCheckerNameMap.put("coordSystem", "CoordinationSystemErrorChecker");
        actionStringCheckerNameMap.put("explicitH", "ExplicitHydrogenChecker");
        actionStringCheckerNameMap.put("doubleBondStereo", "DoubleBondStereoErrorChecker");
        actionStringCheckerNameMap.put("isotope", "IsotopeChecker");
        actionStringCheckerNameMap.put("moleculeCharge", "MoleculeChargeChecker");
        actionStringCheckerNameMap.put("overlappingAtoms", "OverlappingAtomsChecker");
        actionStringCheckerNameMap.put("overlappingBonds", "OverlappingBondsChecker");
        actionStringCheckerNameMap.put("pseudoAtom", "PseudoAtomChecker");
        actionStringCheckerNameMap.put("wigglyDoubleBond", "WigglyDoubleBondChecker");
    }

    /**
     * The raw configuration string. It is parsed again on every getCheckerList call and never
     * cached.
     */
    private final String configString;
    /**
     * Nothing ever adds to this map, so it always stays empty.
     */
    private final Map<StructureCheckerErrorType, StructureFixer> errorTypeDefaultFixerMap = new HashMap<StructureCheckerErrorType, StructureFixer>();

    /**
     * Constructor.
     * @param configString the configuration string
     */
    public ActionStringBasedConfigurationReader(String configString) {
        this.configString = configString;
    }

    /**
     * Builds one checker for each ".."-separated part whose identifier is known, keeping the order
     * of the string. For example, "isotope..explicitH:lonley=true" yields an IsotopeChecker with no
     * parameters, then an ExplicitHydrogenChecker with the parameter lonley=true.
     */
    @Override
    public List<StructureChecker> getCheckerList() {
        List<StructureChecker> checkersList = new ArrayList<StructureChecker>();
        StructureCheckerFactory checkerFactory = new StructureCheckerFactory();
        // Splitting on the literal ".." yields empty parts for a leading or doubled separator. An
        // empty part matches no identifier and adds nothing.
        for (String configPart : configString.split("\\.\\.")) {
            String checkerString;
            String fixerString;
            // Getting the main error types to check for
            int arrowPos = configPart.indexOf("->");
            // Everything from "->" onward is the fix action. It is cut off here so it cannot reach
            // the checker name or parameters.
            if (arrowPos == -1) {
                checkerString = configPart;
            } else {
                checkerString = configPart.substring(0, arrowPos);
                fixerString = configPart.substring(arrowPos);
            }
            // The position of the first ":" marks where the checker name ends and its parameters
            // begin.
            arrowPos = checkerString.indexOf(":");
            if (arrowPos == -1) {
                // No parameters
                if (actionStringCheckerNameMap.containsKey(checkerString)) {
                    // A checker listed without parameters still gets an empty parameter map rather
                    // than null.
                    checkersList.add(checkerFactory.getChecker(actionStringCheckerNameMap.get(checkerString), new HashMap<String, String>()));
                }
            } else {
                // The CheckOption has parameters
                String checkerName = checkerString.substring(0, arrowPos);
                if (actionStringCheckerNameMap.containsKey(checkerName)) {
                    // Each ":"-separated piece after the name is taken as one key=value pair.
                    String[] checkerParts = checkerString.substring(arrowPos + 1).split(":");
                    Map<String, String> parameterMap = new HashMap<String, String>();
                    for (String checkerStringPart : checkerParts) {
                        int equalPos = checkerStringPart.indexOf("=");
                        // The key ends at the first "=", so a value may itself contain "=". A
                        // repeated key keeps its last value.
                        parameterMap.put(checkerStringPart.substring(0, equalPos), checkerStringPart.substring(equalPos + 1));
                    }
                    checkersList.add(checkerFactory.getChecker(actionStringCheckerNameMap.get(checkerName), parameterMap));
                }
            }
        }
        // As in the XML reader, a checker the factory cannot create (e.g. parameters given to a
        // checker without a Map constructor gives null) is skipped.
        checkersList.removeAll(Collections.singleton(null));
        return checkersList;
    }

    /**
     * Nothing by now.
     * @return gives an empty map
     */
    @Override
    public Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap() {
        return errorTypeDefaultFixerMap;
    }
}
