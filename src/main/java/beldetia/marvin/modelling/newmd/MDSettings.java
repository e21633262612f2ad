/*
 * Holds the parameters of one molecular dynamics run: force field, integrator, thermostat, step
 * size, cooling switches, output file names, resistance and temperature. Force field, integrator
 * and thermostat are stored as small int codes, and each code is also the position of its display
 * name in the matching name array. Fields start at the same values that setDefaults restores, so a
 * new instance needs no reset call. Every accessor reads or writes a field directly, with no range
 * check and no copying.
 */
package beldetia.marvin.modelling.newmd;

public class MDSettings {


    /**
     * Each int code below is an index into the name array declared with it, so a code and its name
     * must stay at the same position.
     */
    public static final int FF_DREIDING = 0;
    private static final String[] DEFAULT_FF_NAMES = {"Dreiding"};
    public static final int INTEGRATOR_POSITIONVERLET = 0;
    public static final int INTEGRATOR_VELOCITYVERLET = 1;
    public static final int INTEGRATOR_LEAPFROG = 2;
    /**
     * Position matches code: index 1 is "Velocity Verlet", which is INTEGRATOR_VELOCITYVERLET.
     */
    public static final String[] DEFAULT_INTEGRATOR_NAMES = {"Position Verlet", "Velocity Verlet", "LeapFrog"};
    public static final int THERMOSTAT_NONE = 0;
    public static final int THERMOSTAT_FORCED = 1;
    public static final int THERMOSTAT_NOSE_HOOVER = 2;
    /**
     * The settings panel builds its thermostat combo box from this array, so
     * THERMOSTAT_NOSE_HOOVER (2) shows as the third entry.
     */
    public static final String[] DEFAULT_THERMOSTAT_NAMES = {"None", "Forced", "Nose-Hoover"};

    public static final int DEFAULT_FF = 0;
    /**
     * Equal to INTEGRATOR_VELOCITYVERLET, the integrator that both the field initializer and
     * setDefaults choose.
     */
    public static final int DEFAULT_INTEGRATOR = 1;
    public static final int DEFAULT_THERMOSTAT = THERMOSTAT_NONE;
    public static final double DEFAULT_THERMOSTAT_TIME_CONSTANT = 1000;
    public static final double DEFAULT_STEPSIZE = 2.0;
    public static final boolean DEFAULT_COOLINTERNALS = false;
    public static final boolean DEFAULT_COOLSTRETCH = true;
    public static final boolean DEFAULT_COOLANGLE = true;
    public static final boolean DEFAULT_ANGLESELECETION = true;
    public static final boolean DEFAULT_COOLTRANSLATIONROTATION = true;
    public static final boolean DEFAULT_COLLECTCONFORMATIONS = false;
    public static final boolean DEFAULT_RESISTANCE = false;
    public static final double DEFAULT_RESISTANCECOEFFICIENT = 100.0;
    public static final double DEFAULT_MD_TEMPERATURE = 300.0;
    public static final double DEFAULT_MD_TEMPERATUREGRADIENT = 1.0;

    private int forceFieldType = FF_DREIDING;
    /**
     * Holds a reference to the static array itself, so every instance left at defaults shares one
     * array object.
     */
    private String[] forceFieldNames = DEFAULT_FF_NAMES;

    private int integratorType = INTEGRATOR_VELOCITYVERLET;
    private String[] integratorNames = DEFAULT_INTEGRATOR_NAMES;


    private int thermostat = THERMOSTAT_NONE;
    private double thermostatTimeConstant = DEFAULT_THERMOSTAT_TIME_CONSTANT;
    private String[] thermostatNames = DEFAULT_THERMOSTAT_NAMES;

    /**
     * The panel's step spinner only accepts values from 0 to 3, so a value outside that range
     * makes the panel fail to build; the default 2.0 lies inside it.
     */
    private double stepSize = DEFAULT_STEPSIZE;

    /**
     * The literal initial values here match the DEFAULT_COOL* and DEFAULT_ANGLESELECETION
     * constants.
     */
    private boolean coolInternals = false;
    private boolean coolStrech = true;
    private boolean coolAngle = true;
    private boolean coolTranslationRotation = true;
    private boolean angleSelection = true;

    /**
     * Null means no file name has been given; the default leaves both file names unset.
     */
    private String trajectoryFileName = null;
    private boolean collectConformations = false;
    private String conformationsFileName = null;

    private boolean resistance = false;
    private double resistanceCoefficient = DEFAULT_RESISTANCECOEFFICIENT;
    /**
     * The panel's temperature spinner accepts 0 to 5000 K, which the default 300.0 satisfies.
     */
    private double temperature = DEFAULT_MD_TEMPERATURE;

    /**
     * Field initializers already give every field its default value, so nothing else is set up
     * here.
     */
    public MDSettings() {
        super();
    }

    /**
     * Restores the values the field initializers give, reassigning the name arrays to the shared
     * static defaults, so arrays passed to the name setters are dropped.
     */
    public void setDefaults() {
        this.forceFieldType = FF_DREIDING;
        this.forceFieldNames = DEFAULT_FF_NAMES;
        this.integratorType = INTEGRATOR_VELOCITYVERLET;
        this.integratorNames = DEFAULT_INTEGRATOR_NAMES;
        this.thermostat = THERMOSTAT_NONE;
        this.thermostatNames = DEFAULT_THERMOSTAT_NAMES;
        this.stepSize = DEFAULT_STEPSIZE;
        this.coolInternals = false;
        this.coolStrech = true;
        this.coolAngle = true;
        this.coolTranslationRotation = true;
        this.angleSelection = true;
        this.trajectoryFileName = null;
        this.collectConformations = false;
        this.conformationsFileName = null;
        this.resistance = false;
        this.resistanceCoefficient = DEFAULT_RESISTANCECOEFFICIENT;
        this.temperature = DEFAULT_MD_TEMPERATURE;
    }


    public int getForceFieldType() {
        return forceFieldType;
    }

    public void setForceFieldType(int forceFieldType) {
        this.forceFieldType = forceFieldType;
    }

    /**
     * Returns the stored array itself, not a copy; writing its elements changes the names seen by
     * every instance that shares the array.
     */
    public String[] getForceFieldNames() {
        return forceFieldNames;
    }

    /**
     * Stores the reference as given, with no copy and no null check.
     */
    public void setForceFieldNames(String[] forceFieldNames) {
        this.forceFieldNames = forceFieldNames;
    }

    public int getThermostat() {
        return thermostat;
    }

    /**
     * Any int is accepted; the panel passes this value to setSelectedIndex, so it must lie within
     * the thermostat name array, 0 to 2 with the default names.
     */
    public void setThermostat(int thermostat) {
        this.thermostat = thermostat;
    }

    public String[] getThermostatNames() {
        return thermostatNames;
    }

    public void setThermostatNames(String[] thermostatNames) {
        this.thermostatNames = thermostatNames;
    }

    public double getStepSize() {
        return stepSize;
    }

    /**
     * Accepts any value; the panel's spinner range is 0 to 3 fs in steps of 0.5.
     */
    public void setStepSize(double stepSize) {
        this.stepSize = stepSize;
    }

    public boolean isCoolInternals() {
        return coolInternals;
    }

    public void setCoolInternals(boolean coolInternals) {
        this.coolInternals = coolInternals;
    }

    public boolean isCoolStrech() {
        return coolStrech;
    }

    public void setCoolStrech(boolean coolStrech) {
        this.coolStrech = coolStrech;
    }

    public boolean isCoolAngle() {
        return coolAngle;
    }

    public void setCoolAngle(boolean coolAngle) {
        this.coolAngle = coolAngle;
    }

    public boolean isCoolTranslationRotation() {
        return coolTranslationRotation;
    }

    public void setCoolTranslationRotation(boolean coolTranslationRotation) {
        this.coolTranslationRotation = coolTranslationRotation;
    }

    public boolean isAngleSelection() {
        return angleSelection;
    }

    public void setAngleSelection(boolean angleSelection) {
        this.angleSelection = angleSelection;
    }

    public String getTrajectoryFileName() {
        return trajectoryFileName;
    }

    public void setTrajectoryFileName(String trajectoryFileName) {
        this.trajectoryFileName = trajectoryFileName;
    }

    public boolean isCollectConformations() {
        return collectConformations;
    }

    public void setCollectConformations(boolean collectConformations) {
        this.collectConformations = collectConformations;
    }

    public String getConformationsFileName() {
        return conformationsFileName;
    }

    public void setConformationsFileName(String conformationsFileName) {
        this.conformationsFileName = conformationsFileName;
    }

    public boolean isResistance() {
        return resistance;
    }

    public void setResistance(boolean resistance) {
        this.resistance = resistance;
    }

    public double getResistanceCoefficient() {
        return resistanceCoefficient;
    }

    public void setResistanceCoefficient(double resistanceCoefficient) {
        this.resistanceCoefficient = resistanceCoefficient;
    }

    public double getTemperature() {
        return temperature;
    }

    /**
     * Accepts any value, but the panel builds its spinner over 0 to 5000 K, so a value above 5000
     * would make the panel fail to build.
     */
    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public int getIntegratorType() {
        return integratorType;
    }

    /**
     * Any int is accepted; it should index the integrator name array, 0 to 2 with the default
     * names.
     */
    public void setIntegratorType(int integratorType) {
        this.integratorType = integratorType;
    }

    public String[] getIntegratorNames() {
        return integratorNames;
    }

    public void setIntegratorNames(String[] integratorNames) {
        this.integratorNames = integratorNames;
    }

    public double getThermostatTimeConstant() {
        return thermostatTimeConstant;
    }

    public void setThermostatTimeConstant(double thermostatTimeConstant) {
        this.thermostatTimeConstant = thermostatTimeConstant;
    }
}
