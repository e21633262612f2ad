/*
 * Declares an empty public class CutBondReviser with no members.
 */
package beldetia.reaction;

public class CutBondReviser {
    
    
}
