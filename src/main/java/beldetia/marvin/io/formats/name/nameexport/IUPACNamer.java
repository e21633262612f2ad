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
            // The cause's message is appended only when there is a cause with a message.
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
     * The name by the part-based engine ({@link NamingCentral}); a structure it does not
     * support is tried with the {@link SubstitutiveNamer}, and if that fails too, the engine's
     * error is thrown.
     */
    static String name(Molecule mol) throws Error {
        // Only IUPACNamer.Error from NamingCentral triggers the second namer. Runtime exceptions
        // are not caught here.
        try {
            return new NamingCentral().getName(mol);
        } catch (Error e) {
            try {
                return new SubstitutiveNamer(mol).getName();
            } catch (RuntimeException e2) {
                // A failure of the second namer is dropped and the first error is reported.
                throw e;
            }
        }
    }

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
            // An empty environment string is passed as null.
            LicenseHandler.getInstance().checkLicense(LICENSE,
                    licenseEnvironment == null || licenseEnvironment.length() == 0 ? null : licenseEnvironment);
        }
        // An empty molecule gives "" without naming, but only after the licence check.
        if (mol.getAtomCount() == 0) {
            return "";
        }
        try {
            // Without a limit, naming runs on the calling thread.
            if (timeout <= 0) {
                return name(mol);
            }
            return new TimeLimitedTask<String>(timeout, new TimeLimitedTask.Function<String>() {
                public String run() {
                    try {
                        return name(mol);
                    } catch (Error e) {
                        // run() cannot throw the checked Error, so it travels inside an
                        // IllegalStateException and is unwrapped below.
                        throw new IllegalStateException(e);
                    }
                }
            }).getResult();
        } catch (IllegalStateException e) {
            // Only a wrapped IUPACNamer.Error is rethrown as is. Other IllegalStateExceptions are
            // wrapped as failures.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new Error("Name generation failed", e);
        } catch (TimeoutException e) {
            throw new Error("Name generation timed out", e);
        } catch (Error e) {
            // Must come before the Exception clause, or the Error would be wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new Error("Name generation failed", e);
        }
    }
}
