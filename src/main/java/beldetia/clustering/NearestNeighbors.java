/*
 * Builds a nearest-neighbour table from a set of compounds and writes it out. The compounds come
 * either from a stream or from a SQL query. run loads the compounds into a ChemicalSpace and calls
 * calcNeighbours, which compares every pair and records pairs whose distance is at most the
 * threshold in both compounds' neighbour lists. run then writes one line per compound: its id
 * followed by the 1-based indices of its neighbours. main parses command-line options into the
 * setters and must set the input, output, sizes and threshold before calling run.
 */
package beldetia.clustering;

import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class can make a nearest neighbour table for input being a list of 
 * clusters or pairs of clusters that are similar beyond a given threshold. 
 * The resulting table lists all the compounds that are similar to any other 
 * ones. This matrix can be used as a feed of the clustering module.
 */
public class NearestNeighbors extends Common {
    /**
     * Holds the running sum of compared distances while stats are collected, and is later divided
     * by the pair count n(n-1)/2; for 4 compounds that divisor is 6.
     */
    float avgDist=0;  // the average distance
    float maxDist=Float.MIN_VALUE; // maximum distance
    float minDist=Float.MAX_VALUE; // minimum distance

    /**
     * A pair becomes mutual neighbours when its distance is less than or equal to this value; main
     * overwrites it, using 0 if no threshold option is found.
     */
    float threshold=1; // dissimilarity threshold

    /**
     * Filled by run from the chosen loader; calcNeighbours reads it, so it must not be called
     * before run has loaded a space.
     */
    ChemicalSpace space=null;

    /**
     * Sets the input of the clustering java.sql.Connection and sql query.
     * @param conh connection handler object
     * @param querySQL sql query
     */
    public void setInput(ConnectionHandler conh,String querySQL) throws SQLException {
        // Each setInput clears the other source, so only the most recent call decides where run
        // reads from.
        input=null;
        db_input=new SpaceDBLoader(conh,querySQL);
    }

    /**
     * Sets the input of the clustering to a specific file object.
     */
    public void setInput(File file) throws FileNotFoundException {
        input=new FileInputStream(file); 
        db_input=null;
    }

    /**
     * Sets the filepath of the clustering input.
     */
    public void setInput(String fileName) throws FileNotFoundException {
        input=new FileInputStream(fileName);
        db_input=null;
    }

    /**
     * Sets the clustering input to a specific input stream.
     */
    public void setInput(InputStream is) {
        input=is; db_input=null;
    }

    /** Sets the dissimilarity threshold.
     *  @param threshold dissimilarity threshold value
     */
    public void setThreshold(float threshold) {
	this.threshold=threshold;
    }

    /** Returns the dissimilarity threshold value.
     * @return threshold dissimilarity threshold value
     */
    public float getThreshold() { return threshold; }

    /**
     * Calculates and sets neighbour sets of the compounds into the compounds.
     * @param threshold dissimilarity threshold.
     */
    synchronized void calcNeighbours(float threshold) {
        // The brightness-based pruning applies only when the space has no floating-point
        // descriptors; otherwise every pair goes through space.distance.
        if (space.getDim()==0) {
            for (int i=0;i<space.size();i++) {
                ACompoundInTheSpace c=space.elementAt(i);
                int cb=c.fingerprint().brightness();
                for (int j=i+1;j<space.size();j++) {
                    ACompoundInTheSpace q=space.elementAt(j);
                    int qb=q.fingerprint().brightness();
                    int min=cb<qb?cb:qb;
                    // lb is computed from the two brightness values alone, as 1 - min/(cb+qb-min);
                    // for cb=10 and qb=40 it is 1 - 10/40 = 0.75, so with threshold 0.5 the
                    // distance call is skipped. When both counts are zero, lb is 0 and the pair is
                    // always checked.
                    float lb=cb+qb==0?0:1-(float)min/(cb+qb-min);
                    // When statistics are wanted, every pair is measured regardless of lb, so that
                    // the min, max and average cover all pairs.
                    if (lb<=threshold || statsNeeded) {
                        float dist=space.distance(q, c);
                        if (dist<=threshold) {
                            // Adding to both lists keeps the relation symmetric, since the loop
                            // visits each unordered pair once (j starts at i+1).
                            c.neighbours().add(q); q.neighbours().add(c);
                        }
                        if (statsNeeded) {
                            avgDist+=dist;
                            if (dist<minDist) minDist=dist;
                            if (dist>maxDist) maxDist=dist;
                        }
                    }
                }
            }
        } else {
            for (int i=0;i<space.size();i++) {
                ACompoundInTheSpace c=space.elementAt(i);
                for (int j=i+1;j<space.size();j++) {
                    ACompoundInTheSpace q=space.elementAt(j);
                    float dist=space.distance(q,c);
                    if (dist<=threshold) {
                        c.neighbours().add(q); q.neighbours().add(c);
                    }
                    if (statsNeeded) {
                        avgDist+=dist;
                        if (dist<minDist) minDist=dist;
                        if (dist>maxDist) maxDist=dist;
                    }
                }
            }
        }

        // Without stats, avgDist is still 0 here and stays 0 after the division.
        avgDist/=(space.size()*(space.size()-1)/2);

        for (int i=0;i<space.size();i++) {
            ACompoundInTheSpace c=space.elementAt(i);
            c.neighbours().trimToSize();
            // Sorting needs the list elements to be Comparable; it orders each neighbour list
            // before run writes it out.
            Collections.sort(c.neighbours()); 
        }
    }

    /** 
     * Runs the clustering. Should be called after the input, output, 
     * dimensions, fingerprint size and weight vector are set properly. 
     * @exception ClusteringException if clustering fails.
     * @exception IOException if IO error occurs. 
     * @exception SQLException if SQL exception occurs
     */
    public void run() throws ClusteringException,IOException,SQLException,InvalidLicenseKeyException {
        startTime=System.currentTimeMillis();
        checkWeights();
        // Uses the same 32-bit multiple rule that main checks; e.g. 1024 passes and 1000 is
        // rejected before any loading.
        if (fpSize%32!=0) {
            throw new ClusteringException("Binary fingerprint size must be dividable by 32");
        }

        // obtaining chemical space
        SpaceLoader loader;
        // A stream source takes precedence; otherwise the SQL loader set by setInput(conh, query)
        // is used.
        if (input!=null) loader=new SpaceInputStream(input);
        else loader=db_input;
        // The last argument is the negation of generateID, so generated ids switch off whatever
        // that flag controls in loadSpace.
        space=loader.loadSpace(fpSize, dimensions, weights, !generateID);

        long minMemory=startMemory;
        long curTime=System.currentTimeMillis();
        calcNeighbours(threshold);
        curTime=System.currentTimeMillis();
        Iterator sit=space.iterator();
        while (sit.hasNext()) {
            ACompoundInTheSpace c=(ACompoundInTheSpace)sit.next();
            output.setInt(c.getId());
            Iterator nit=c.neighbours().iterator();
            while (nit.hasNext()) {
                ACompoundInTheSpace neib=(ACompoundInTheSpace)nit.next();
                // Neighbours are written as their space index plus one, so the compound at index 4
                // appears as 5; the owning compound itself is written by getId.
                output.setInt(neib.getIndex()+1);
            }
            // Each compound produces exactly one line, even when its neighbour list is empty.
            output.writeln();
        }
        curTime=System.currentTimeMillis();
    }

    /*
     * Usage of main
     */
    private static final String helptext=
    "NNeib "+VersionInfo.JCHEM_VERSION+", (C) 1999-2010 BeldeTia Ltd."+lineSep+
    "Generates nearest neighbor list for Jarp."+lineSep+
    "Usage:"+lineSep+
    "  nneib [options]"+lineSep+
    ""+lineSep+
    ""+"General options: "+lineSep+
    "  -h  --help                    this help message"+lineSep+
    "  -d  --driver <JDBC driver>    JDBC driver"+lineSep+
    "  -u  --dburl <url>             URL of database"+lineSep+
    "  -l  --login <login>           login name"+lineSep+
    "  -p  --password <password>     password"+lineSep+
    "  -s  --saveconf                save settings into"+lineSep+"\""+configFile+"\""+lineSep+
    ""+lineSep+
    "Input options (default: standard input):"+lineSep+
    "  -i  --input <filepath>        input file to cluster (text file input)"+lineSep+
    "  -q  --query <sql>             SQL query for reading input "+lineSep+
    "                                (database input)"+lineSep+
    ""+lineSep+
    ""+"Output options (default: standard output):"+lineSep+
    "  -o  --output <filepath>       output text file"+lineSep+
    "  -v  --verbose                 verbose output"+lineSep+
    ""+lineSep+
    ""+"Data properties"+lineSep+
    ""+"  -m  --dimensions <dim>        number of floating-point descriptors"+lineSep+
    "  -f  --fingerprint-size <bits> binary fingerprint size in bits."+lineSep+
    "                                fpsize should be a multiple of 32" + lineSep +
    "  -w  --weights <w1> <w2> ...   the weights of the floating-point descriptors" + lineSep +
    "  -g  --generate-id             generate id for each compound."   + lineSep +
    ""+lineSep+
    "Clustering conditions"+lineSep+
    "  -t  --threshold <threshold>   maximum dissimilarity of two compounds "+lineSep;

    /**
     * Command-line invocation.
     */
    public static void main(String args[]) {
        ConnectionHandler conh=null;
        CLQ.Parameter P,verbose=null;
        Properties p=new Properties();
        SettingsHandler settingsHandler=null;
        NearestNeighbors nn=new NearestNeighbors();
        try {
            settingsHandler=new SettingsHandler();
            // If reading the settings fails, p stays the empty Properties created above, so the
            // lookups see no stored defaults.
            p=settingsHandler.getSettings();
        } catch(IOException exc) {}
        CLQ clq=new CLQ(args,p);
        try {
            P=clq.lookup("-h","--help","",1,false,false);
            if (P!=null) {
                System.out.println(helptext);
                return;
            }
            verbose=clq.lookup("-v","--verbose","",1,false,false);
            long startMemory=0;
            if (verbose!=null) {
                System.err.println("NNeib started at "+new Date());

                Runtime.getRuntime().gc();
                startMemory=Runtime.getRuntime().freeMemory();
                System.err.println("Free memory at start: "+startMemory+" bytes ");
            }
            CLQ.Parameter inputfile=clq.lookup("-i","--input","",2,false,false);
            CLQ.Parameter inputquery=clq.lookup("-q","--query","",2,false,false);
            CLQ.Parameter genid=clq.lookup("-g","--generate-id","",1,false,false);

            // Exactly one of -i and -q may be given; neither means standard input, and both is
            // rejected.
            if (inputfile==null && inputquery==null) {
                nn.setInput(System.in);
            } else if (inputfile!=null && inputquery!=null) {
                throw new ArgumentException("Ambiguous input");
            } else if (inputfile!=null) {
                nn.setInput(inputfile.getString());
            } else if (inputquery!=null) {
                conh=openConn(clq); // Parses command line for database parameters and opens the connection
                nn.setInput(conh, inputquery.getString());
            }

            CLQ.Parameter dimensions=clq.lookup("-m","--dimensions","",2,false,false); 
            CLQ.Parameter fpsize=clq.lookup("-f","--fingerprint-size","fingerprint.size",2,true,true); 
            // fpsize is looked up with both trailing flags set and dereferenced at once, so this
            // line relies on the lookup returning a value.
            if (fpsize.getInt()%32!=0) throw new ArgumentException("Binary fingerprint size must be dividable by 32");

	    int wnum=dimensions!=null?dimensions.getInt():0;
            // The weights lookup is sized as wnum+1 entries.
            CLQ.Parameter pweights=clq.lookup("-w","--weights","",wnum+1,false,false);

            float [] weights = new float[wnum];
            for (int i=0;i<wnum;i++) {
                // Without -w every weight defaults to 1, so -m 3 alone gives {1,1,1}.
                weights[i]=pweights!=null?(float)pweights.getDouble(i):1;
            }
            
            CLQ.Parameter willett=clq.lookup("-willett","--willett","",1,false,false);
            
            CLQ.Parameter outputfile=clq.lookup("-o","--output","",2,false,false);
            if (outputfile==null) {
                nn.setOutput(System.out);
            } else {
                nn.setOutput(outputfile.getString());
            }

            CLQ.Parameter threshold=clq.lookup("-t","--threshold","NearestNeighbors.threshold",2,true,true); 

            CLQ.Parameter store=clq.lookup("-s","--saveconf","",1,false,false);
            if (store!=null) settingsHandler.save(p);

            // A non-null result names an argument left over after all the lookups, and it aborts
            // the run.
            String s=clq.notUsed();
            if (s!=null) throw new ArgumentException("Unknown or unnecessary parameter: "+s);

            nn.setDimensions(dimensions!=null?dimensions.getInt():0);
            nn.setFpSize(fpsize!=null?fpsize.getInt():0);
            nn.setWeights(weights);
            nn.setThreshold(threshold==null?0:(float)threshold.getDouble());
            nn.setIdGeneration(genid != null);

            nn.run();

            if (verbose!=null) {
                System.err.println("NNeib finished at "+new Date());
                System.err.println("Elapsed time: "+(nn.getElapsedTime()/1000)+" sec.");
            }
            // Exit status is 0 on success and 1 on a license error or any other Throwable; a stack
            // trace is printed only with -v or when the error carries no message.
            System.exit(0);
        } catch (InvalidLicenseKeyException exi) {
            System.err.println(exi.getMessage());
            System.exit(1);
        } catch (Throwable thr) {
            if (thr.getMessage()!=null) {
                System.err.println("Error: "+thr.getMessage());
                if (verbose!=null) {
                    thr.printStackTrace();
                }
            } else {
                System.err.println("Unknown error");
                thr.printStackTrace();
            }
            System.exit(1);
        }
    }
}
