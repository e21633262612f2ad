/*
 * Keeps a local directory in step with a fixed list of jars and one executable served under a base
 * URL. The constructor does all the work. It resolves each name against the base URL and the
 * install directory, then downloads the file when it is absent or when its size differs from the
 * length the server reports. main takes the base URL from the command line and uses the dotfile
 * directory lib/marvinbeans as the target.
 */
package beldetia.marvin.modules.win;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class InstallMarvinBeans {
    /**
     * An os.arch of exactly "x86" selects the i586 native jars. Any other value, such as "x86_64",
     * selects amd64.
     */
    static String arch = System.getProperty("os.arch").equals("x86")? "i586" : "amd64";
    static String[] beansfiles = { "MarvinBeans.jar", "aloe.jar", "batik-core.jar", "chart.jar", "chemaxonregistry.jar",
                              "chemaxonregistry-native.jar", "forms-1.1.0.jar", 
                              "freehep-graphics2d-2.1.1.jar", "freehep-graphicsio-2.1.1.jar", 
                              "freehep-graphicsio-emf-2.1.1.jar", "freehep-graphicsio-pdf-2.1.1.jar", 
                              "freehep-io-2.0.2.jar", "freehep-util-2.0.2.jar", "gluegen-rt.jar", 
                              "inchi-native-windows-1_1.jar", "izmcom-natives.jar",
                              "izmcomjni.jar", "izmcomtlb.jar", "jextexp.jar", "jnbtools.jar",
                              "jogl.jar", "jogl_1.1.1a/gluegen-rt-natives-windows-" + 
                              arch + ".jar", "jogl_1.1.1a/jogl-natives-windows-" + 
                              arch + ".jar", "looks-2.1.4.jar", "marvinOLEServer.exe" };
    
    public InstallMarvinBeans(URL base, File installDir) throws MalformedURLException, IOException {
        for (int i = 0; i < beansfiles.length; i++) {
            URL u = new URL(base, beansfiles[i]);
            File f = new File(installDir, beansfiles[i]);
            // re-download when the local copy's size differs from the remote one
            if (f.exists()) {
                // When the server gives no content length this is -1, which differs from any
                // existing file's length, so the file is fetched again.
                long l = u.openConnection().getContentLength();
                if (f.length() != l) {
                    Environment.downloadURL(u, f);
                }
            } else {
                Environment.downloadURL(u, f);
            }
        }
    }
    
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Missing parameter.");
            System.exit(1);
        }

        URL u = new URL(args[0]);
        File installDir = DotfileUtil.getDotFile("lib/marvinbeans");
        new InstallMarvinBeans(u, installDir);
    }
}
