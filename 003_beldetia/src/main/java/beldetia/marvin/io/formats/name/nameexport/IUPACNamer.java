package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.util.concurrent.TimeoutException;

/**
 * Entry point of the structure to name conversion.
 */
public class IUPACNamer {

    /** The licence the namer needs. */
    static final String LICENSE = "Structure to Name Plugin";

    /** Naming failed. */
    public static class Error extends Exception {
        private static final long serialVersionUID = 1L;

        public Error(String msg, Throwable cause) {
            super(msg + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
        }
    }

    /** The structure has features the namer does not name. */
    public static class UnsupportedError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public UnsupportedError(String msg) {
            super(msg);
        }
    }

    private IUPACNamer() {}

    /**
     * Generates the systematic name of the molecule.
     *
     * @param mol the molecule (not changed)
     * @param timeout the time limit in milliseconds, 0 or less for none
     * @param checkLicense whether the "Structure to Name Plugin" licence is checked first
     * @param licenseEnvironment the licence environment of the caller, may be null
     * @throws Error if the molecule cannot be named (unsupported structure, time out)
     * @throws beldetia.license.LicenseException if the licence is checked and missing
     */
    public static String generateName(final Molecule mol, int timeout, boolean checkLicense,
                                      String licenseEnvironment) throws Error {
        if (checkLicense) {
            LicenseHandler.getInstance().checkLicense(LICENSE,
                    licenseEnvironment == null || licenseEnvironment.length() == 0 ? null : licenseEnvironment);
        }
        if (mol.getAtomCount() == 0) {
            return "";
        }
        try {
            if (timeout <= 0) {
                return new SubstitutiveNamer(mol).getName();
            }
            return new TimeLimitedTask<String>(timeout, new TimeLimitedTask.Function<String>() {
                public String run() {
                    return new SubstitutiveNamer(mol).getName();
                }
            }).getResult();
        } catch (TimeoutException e) {
            throw new Error("Name generation timed out", e);
        } catch (Error e) {
            throw e;
        } catch (Exception e) {
            throw new Error("Name generation failed", e);
        }
    }
}
