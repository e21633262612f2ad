package beldetia.marvin.alignment;

/**
 * Defines the way and time of using the Proximity potential.
 */
public enum ProximityScheme {
    /** Does not include the Proximity potential at all. */
    NO_PROXIMITY, 
    /** The Proximity potential plays a role during the whole course of the search. */
    PROXIMITY_FROM_THE_BEGINNING, 
    /** 
     * The Proximity potential is started off only if needed.
     */
    PROXIMITY_IF_NEEDED,
    /** 
     * The Proximity potential is started off only when the rest of the procedure 
     * seems to fail otherwise.
     */
    PROXIMITY_FORCED_AFTER
}
