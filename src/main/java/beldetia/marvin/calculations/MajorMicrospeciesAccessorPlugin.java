package beldetia.marvin.calculations;

/**
 * Gives the major microspecies at a pH to expressions that use it as a molecule (for example as
 * the input of a further calculation); the calculation is the one of
 * {@link MajorMicrospeciesPlugin}. Result type "majorMicrospecies" (the molecule).
 */
public class MajorMicrospeciesAccessorPlugin extends MajorMicrospeciesPlugin {
}
