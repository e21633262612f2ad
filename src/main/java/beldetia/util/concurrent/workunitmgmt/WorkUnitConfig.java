/*
 * Reads an XML file named by the system property beldetia.threadman.configfile and turns it into a
 * map from class name to the pool settings assigned to that class. Pool definitions, workunittype
 * elements with name and threadCount, are parsed first into a list, then each assignment element
 * is resolved against that list by pool name and stored under its class attribute, so several
 * class names can share one config object. A missing property or an I/O failure yields null, while
 * malformed XML, a non-numeric thread count or an assignment to an undefined pool throws.
 */
package beldetia.util.concurrent.workunitmgmt;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WorkUnitConfig {

    private static Logger logger = Logger.getLogger(WorkUnitConfig.class.getName());
    private String name;
    private int threadCount;

    public String getName() {
        return name;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public static ConcurrentHashMap<String, WorkUnitConfig> getWorkUnitConfigs() throws Exception {

        String configfile = System.getProperty("beldetia.threadman.configfile");
        if (configfile == null) {
            return null;
        }
        ConcurrentHashMap<String, WorkUnitConfig> result = new ConcurrentHashMap<String, WorkUnitConfig>();

        FileInputStream fis;
        try {
            fis = new FileInputStream(configfile);
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder documentBuilder = factory.newDocumentBuilder();
                Document configDoc = documentBuilder.parse(fis);
                Element config = configDoc.getDocumentElement();

                List<WorkUnitConfig> workUnitConfigs =
                        parseWorkUnitConfigs(config.getElementsByTagName("workunittype")); //NOI18N

                parseAssignments(result,
                        config.getElementsByTagName("assignment"), //NOI18N
                        workUnitConfigs);

                return result;
            } finally {
                // Closes the stream on every exit from the parsing block, including exceptions
                // that propagate past the IOException handler below.
                fis.close();
            }

        } catch (IOException exception) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Problem reading config file", exception);
            }

            // Callers treat null the same as an absent property: no configured pools.
            return null;
        }
    }

    private static List<WorkUnitConfig> parseWorkUnitConfigs(NodeList nodes) {
        List<WorkUnitConfig> result = new ArrayList<WorkUnitConfig>();

        // getElementsByTagName searches all descendants, so workunittype elements are picked up at
        // any depth under the root.
        for (int i = 0; i < nodes.getLength(); i++) {
            Element threadPoolConfig = (Element) nodes.item(i);
            String name = threadPoolConfig.getAttribute("name"); //NOI18N
            String threadCount = threadPoolConfig.getAttribute("threadCount"); //NOI18N
            WorkUnitConfig wuc = new WorkUnitConfig();
            wuc.name = name;
            // A missing or non-numeric threadCount fails here with NumberFormatException and
            // aborts the whole load.
            wuc.threadCount = Integer.parseInt(threadCount);
            result.add(wuc);
        }
        return result;
    }

    /**
     * fill out the mapping between class and workUnitType in the result map
     */
    private static void parseAssignments(ConcurrentHashMap<String, WorkUnitConfig> result,
            NodeList nodes,
            List<WorkUnitConfig> workUnitConfigs) {

        for (int i = 0; i < nodes.getLength(); i++) {
            Element assignment = (Element) nodes.item(i);
            String classname = assignment.getAttribute("class"); //NOI18N
            String workunittype = assignment.getAttribute("workunittype"); //NOI18N
            WorkUnitConfig wuc = getWorkUnitConfig(workunittype, workUnitConfigs);
            if (wuc == null) {
                // An assignment naming an undefined pool aborts the whole load instead of being
                // skipped.
                throw new IllegalArgumentException("No such pool configured: " + workunittype); //NOI18N
            }
            // A class listed in several assignments keeps the pool from the last one.
            result.put(classname, wuc);
        }
    }

    private static WorkUnitConfig getWorkUnitConfig(String name, List<WorkUnitConfig> workUnitConfigs) {
        for (WorkUnitConfig wuc : workUnitConfigs) {
            // Exact, case-sensitive match; with duplicate pool names the first definition wins.
            if (wuc.name.equals(name)) {
                return wuc;
            }
        }
        return null;
    }
}
