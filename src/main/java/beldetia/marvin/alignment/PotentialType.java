/*
 * Lists the potential shapes; ProximityConstraint builds potentials only for PROX_POT_SIMPLE,
 * PROX_POT_COMPLICATED and PROX_GAUSS.
 */
package beldetia.marvin.alignment;

enum PotentialType {PROX_POT_SIMPLE,
                       PROX_POT_COMPLICATED, 
                       QUADRATIC_POT, 
                       BOWL_POT, 
                       GAUSSIAN_POT, 
                       GAUSSIAN_D_POT, 
                       EXP_POT, 
                       PROX_GAUSS
                       };
