package beldetia.jchem.cartridge.install;

/**
 * Settings of an install or upgrade run.
 */
public final class JccInstallConfig {

    /**
     * In a dry run the SQL of the upgrade is printed instead of executed (system property
     * {@code beldetia.jchem.cartridge.install.dryrun=true}).
     */
    public static boolean dryrun = Boolean.getBoolean("beldetia.jchem.cartridge.install.dryrun");

    private JccInstallConfig() {
    }
}
