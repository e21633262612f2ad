/*
 * Base for recognizers that judge input line by line and may drop formats from the shared list;
 * the package sets the last line number processed, which is used to skip repeats, and flags the
 * final line.
 */
package beldetia.formats.recognizer;

public abstract class Recognizer {

    private int lastProcessedLine = 0;
    private boolean lastLine = false;
    
    public abstract void tryToRecognize(String line, int lineNum, RecognizerList recognList);
        
    public abstract boolean needsMore();
        
    public int getPriority() {
        return 10;
    }
    
    public int getLastProcessedLineNum() {
        return lastProcessedLine;
    }
        
    /**
     * Returns true if this is the reader's last line.
     */
    public boolean isLastLine() {
        return lastLine;
    }
    
    void setLastProcessedLineNum(int num) {
        
        lastProcessedLine = num;
    }
         
    void setLastLine() {
        
        lastLine = true;
    }
}
