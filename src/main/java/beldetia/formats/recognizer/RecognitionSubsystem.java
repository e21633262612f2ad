/*
 * Picks a molecule file format by feeding text lines one at a time to recognizers grouped in
 * levels, then resolving whatever candidates remain. Each call to the public processLine stores
 * the line, runs level 0, and lets higher levels replay the stored lines from where they last
 * stopped, so a level that starts late still sees the whole head. The per-level counters in
 * linenums keep that replay from repeating lines. When reading stops, getFormat narrows the
 * candidates by file extension and priority and either returns one name or throws with the
 * candidates and the text read.
 */
package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;

import java.util.ArrayList;
import java.util.List;

public class RecognitionSubsystem {
    private RecognizerList importableList;
    private RecognizerList recognizerList;
    private List<String> lineList;
    /**
     * One counter per level, sized to the larger level count of the two lists, holding how many
     * stored lines that level has been given; a level's replay resumes from here.
     */
    private int[] linenums;
    /**
     * Shown in the error message when no single format is chosen; an empty final line is not added
     * to it.
     */
    private StringBuffer textFileHead;
    private boolean lastLineReached = false;

    public RecognitionSubsystem() throws MolFormatException {
        this(MFileFormatUtil.findFormats(null, MFileFormat.F_RECOGNIZABLE, MFileFormat.F_RECOGNIZABLE));
    }

    public RecognitionSubsystem(MFileFormat[] formatList) throws MolFormatException {
        MFileFormat[] importableFormatList = MFileFormatUtil.findFormats(null, MFileFormat.F_IMPORT, MFileFormat.F_IMPORT);
        importableList = new RecognizerList(importableFormatList);
        recognizerList = new RecognizerList(formatList);
        int n = recognizerList.getLevelCount();
        if (importableList.getLevelCount() > n) {
            n = importableList.getLevelCount();
        }
        linenums = new int[n];
        lineList = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            linenums[i] = 0;
        }
        textFileHead = new StringBuffer();
    }

    public int getNumProcessedLines() {
        return lineList.size();
    }

    /**
     * Returns true only while more than one candidate remains and some recognizer still needs more
     * after the newest line, telling the caller to keep reading.
     */
    public boolean processLine(String line, boolean lastLine) throws MolFormatException {
        lineList.add(line);
        if (!lastLine || line.length() != 0) {
            if (lineList.size() > 1) {
                textFileHead.append('\n');
            }
            textFileHead.append(line);
        }

        boolean lastActiveRec = processLine(line, lastLine, 0);
        // Higher levels are visited only while no recognizer in the earlier levels has asked for
        // more lines.
        for (int i = 1; i < recognizerList.getLevelCount() && !lastActiveRec; i++) {
            if (recognizerList.size(i) != 0) {
                if (!recognizerList.isLevelMade(i)) {
                    recognizerList.makeLevel(i);
                }
                for (int j = linenums[i]; j < lineList.size(); j++) {
                    boolean lar = processLine(lineList.get(j), lastLine && (j == lineList.size() - 1), i);
                    // Only the result for the newest line counts, since the earlier replays cover
                    // lines already passed.
                    if (j == lineList.size() - 1) {
                        lastActiveRec |= lar;
                    }
                }
            }
        }
        if (lastLine) {
            lastLineReached = true;
        }
        return recognizerList.size() != 1 && lastActiveRec;
    }

    private boolean processLine(String line, boolean lastLine, int recLevel) {
        linenums[recLevel]++;
        int numRec = recognizerList.size(recLevel);
        
        for (int k = numRec-1; k >= 0; k--) {
            Recognizer recognizer = recognizerList.getRecognizer(recLevel, k);
            // Skips a recognizer that has already seen this line number at this level.
            if (recognizer.getLastProcessedLineNum() < linenums[recLevel]) {
                if (lastLine) {
                    recognizer.setLastLine();
                }
                recognizer.tryToRecognize(line, linenums[recLevel], recognizerList);
                recognizer.setLastProcessedLineNum(linenums[recLevel]);
                // tryToRecognize may remove candidates from the shared list, so k is clamped to
                // stay inside it: with 5 recognizers and k at 4, two removals leave a size of 3, k
                // becomes 3, and the loop goes on at 2.
                if (k > recognizerList.size(recLevel)) {
                    k = recognizerList.size(recLevel);
                }
            }
        }

        for (int i = recognizerList.size(recLevel) - 1; i >= 0; i--) {
            if (recognizerList.getRecognizer(recLevel, i).needsMore()) {
                return true;
            }
        }

        return false;
    }

    public String getFormat(String fileName) throws MolFormatException {

        RecognizerList lastRec = recognizerList;
        if (lastRec.size() == 1) {
            return lastRec.getName(0);
        }
        
        if (fileName != null) {
            // An extension matched by exactly one importable format decides the result, even when
            // several content candidates remain.
            RecognizerList recognizerListCopy = importableList.selectByExtension(fileName);
            if (recognizerListCopy.size() == 1) {
                return recognizerListCopy.getName(0);
            }
            if (recognizerListCopy.size() == 0) {
                lastRec = this.recognizerList;    // No format matches the extension, keep all candidates
            } else {
                lastRec = this.recognizerList.selectByExtension(fileName);
            }
        }
        lastRec = lastRec.selectHighestPriority();

        if (lastRec.size() == 1) {
            return lastRec.getName(0);
        }
        String recNames = lastRec.toString();

        if (fileName != null) {
            throw new MolFormatException(fileName + ": Cannot recognize format (" + recNames + "?)");
        }
        StringBuffer err = new StringBuffer("Cannot recognize format (");
        err.append(recNames.toString());
        err.append("?)");
        if (textFileHead.length() != 0) {
            err.append("\nUnrecognized file contents:\n");
            // Longer heads are cut to 253 characters plus three dots, 256 characters in all.
            if (textFileHead.length() > 256) {
                err.append(textFileHead.substring(0, 253));
                err.append("...");
            } else {
                err.append(textFileHead.toString());
            }
            if (!lastLineReached) {   // the file has more lines than shown
                err.append("\n...");
            }
        }
        throw new MolFormatException(err.toString());
    }

}
