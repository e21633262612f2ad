/*
 * Parses a predicate string into a match count condition and decides whether non-hits are wanted.
 * The constructor only splits the string into raw start, stop and op tokens. Each getter parses
 * those tokens into integers when it is called.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.sss.search.MatchCountOptions;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegerValuedPredicate {
    private static final Logger logger = 
        Logger.getLogger(IntegerValuedPredicate.class.getName());
    
    String opStr = null;
    String strtS = null;
    String stopS = null; 
    String opS = null;
    
    /**
     * Only the text before the first ';' is used, split on '/' into start, stop and op, with the
     * literal "null" marking a missing bound. For example, "2/5/12;x" gives start 2, stop 5 and op
     * 12. Fewer than three tokens makes StringTokenizer throw NoSuchElementException.
     */
    public IntegerValuedPredicate(String predicateString) {
        if (predicateString != null) {
            StringTokenizer stSearchParams = new StringTokenizer(predicateString, ";");
            opStr = stSearchParams.nextToken();
            StringTokenizer stOpStr = new StringTokenizer(opStr, "/");
            strtS = stOpStr.nextToken();
            stopS = stOpStr.nextToken();
            opS = stOpStr.nextToken();
            
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("start=" + strtS + ", stop=" + stopS + ", op=" + opS);
            }
        }
        
     }
    
    // op flags: 1 - index exact match, 4 - include start, 8 - include stop
    public MatchCountOptions getMatchCountOptions() {        
        // When only stop is given, op exactly 8 gives "<=" and any other value gives "<". For
        // example, "null/5/8" gives <= 5, while "null/5/9" gives < 5.
        if (strtS.equals("null")) {
            int stop = Integer.parseInt(stopS);
            int op = Integer.parseInt(opS);
            if (op == 8) {
                return new MatchCountOptions("<=", stop);
            } else {
                return new MatchCountOptions("<", stop);
            }
        } else {
            // When only start is given, op exactly 4 gives ">=" and any other value gives ">".
            if (stopS.equals("null")) {
                int strt = Integer.parseInt(strtS);
                int op = Integer.parseInt(opS);
                
                if (op == 4) {
                    return new MatchCountOptions(">=", strt);
                } else {
                    return new MatchCountOptions(">", strt);
                }
            } else {
                int strt = Integer.parseInt(strtS);
                int stop = Integer.parseInt(stopS);
                int op = Integer.parseInt(opS);
                // The whole op value is compared, not single bits. For example, "3/7/12" gives 3
                // to 7 with both ends included. 13 gives "=" on start and ignores stop. Any value
                // not listed excludes both ends.
                switch (op) {
                case 4: return new MatchCountOptions(strt, true, stop, false);
                case 8: return new MatchCountOptions(strt, false, stop, true);
                case 12: return new MatchCountOptions(strt, true, stop, true);
                case 13: return new MatchCountOptions("=", strt);
                default: return new MatchCountOptions(strt, false, stop, false);
                }   
            }
        }
        
    }
    
    /**
     * This passes only when op has bits 1, 4 and 8 set and start equals stop, so it accepts an
     * exact count. It returns true when that count is zero. Later checks overwrite the message, so
     * the last failing check is reported. For example, "0/0/13" gives true, "2/2/13" gives false,
     * and "0/0/12" throws because bit 1 is missing.
     */
    public boolean getReturnNonHits() {
        int op = Integer.parseInt(opS);
        String errMessage = null;
        if (((op & 1)) != 1) {
            errMessage = "Not indexExactMatch";
        }
        if (((op & 4)) == 4 && 
            ((op & 8)) != 8) {
            
            errMessage = "include start, but not include stop";
        }
        if (((op & 4)) != 4 && 
            ((op & 8)) == 8) {
            
            errMessage = "include stop, but not include start";
        }
        if (((op & 4)) == 4 && 
            ((op & 8)) == 8) {
            
            // A "null" bound reaching here makes Integer.parseInt throw NumberFormatException.
            int strt = Integer.parseInt(strtS);
            int stop = Integer.parseInt(stopS);
            if (strt != stop) {
                errMessage = "include stop and include start, but start and stop differ.";
            }
            
        }
        
        if (errMessage != null) {
            throw new IllegalArgumentException("Invalid predicate information: " + errMessage + " (" + op + " start=" + strtS + ", stop=" + stopS + ")");
        }
        
        int strt = Integer.parseInt(strtS);
        return (strt == 0);
        
    }
}
