/*
 * Registers the cartridge server as an automatically started Windows service that runs the same
 * Java and class path as the installer.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.RuntimeUtils;

import java.io.File;
import java.io.IOException;

/**
 * Installs the cartridge server as a Windows service (with {@code sc create}), started
 * automatically and running the server with this installation's class path and settings.
 */
public class WindowsServiceInstaller {

    private final InstallParameters ip;

    public WindowsServiceInstaller(InstallParameters ip) {
        this.ip = ip;
    }

    public void installService() throws IOException, InterruptedException {
        if (!RuntimeUtils.isWindows()) {
            throw new IllegalStateException("Services can only be installed on Windows");
        }
        ip.checkServiceName();
        String java = new File(new File(System.getProperty("java.home"), "bin"), "java.exe").getPath();
        // The Java path, the config path and the class path are quoted because they may contain
        // spaces. The whole command becomes one binPath value.
        String cmd = "\"" + java + "\" -D" + JccConfig.CONFIG_FILE_PROPERTY + "=\""
            + new File("conf/jcart.properties").getAbsolutePath() + "\" -cp \""
            + System.getProperty("java.class.path") + "\" beldetia.jchem.cartridge.rmi.impl.AdminImpl"
            + " --no-pwprompt start";
        // When no display name is given, the service name is shown.
        String display = ip.serviceDisplayName.hasUserInput() ? ip.serviceDisplayName.getUserInput()
            : ip.serviceName.getUserInput();
        // sc takes each option as a token ending in "=", followed by its value as the next
        // argument.
        InstallParameters.run(new String[] { "sc", "create", ip.serviceName.getUserInput(),
            "binPath=", cmd, "DisplayName=", display, "start=", "auto" }, null);
    }
}
