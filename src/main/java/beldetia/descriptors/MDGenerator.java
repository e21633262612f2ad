package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * Computes the values of a kind of molecular descriptor. It can also keep
 * statistics over the generated descriptors: how often each bit (or cell)
 * was set and the average brightness (set bit count).
 */
public abstract class MDGenerator {

    /** Whether statistics are collected. */
    protected boolean createStatistics = false;
    /** Number of descriptors in which each cell was set. */
    protected int[] freqCount = null;
    /** Number of descriptors counted. */
    protected int statisticsCount = 0;
    /** Sum of the brightnesses. */
    protected long brightnessSum = 0;

    /**
     * Computes the descriptor of the molecule into descr.
     * @return texts of the result, if any
     */
    public abstract String[] generate(Molecule mol, MolecularDescriptor descr)
        throws MDGeneratorException;

    public void setCreateStatistics(boolean b) {
        createStatistics = b;
    }

    public boolean isCreateStatistics() {
        return createStatistics;
    }

    /** Clears the statistics. */
    public void clearStatistics() {
        // Dropping the array lets the next descriptor size it anew.
        freqCount = null;
        statisticsCount = 0;
        brightnessSum = 0;
    }

    /**
     * Adds a descriptor to the statistics.
     * @param d the descriptor just generated
     */
    protected void updateStatistics(MolecularDescriptor d) {
        if (freqCount == null) {
            int n = d.getParameters() != null ? d.getParameters().getLength() : 0;
            // Sized once, from the first descriptor, as the larger of the parameter length and the
            // data's bit count; e.g. length 1000 and 125 data bytes give 1000 cells.
            freqCount = new int[Math.max(n, d.toData().length * 8)];
        }
        brightnessSum += calcFreqCount(d);
        statisticsCount++;
    }

    /**
     * Counts the set bits of the descriptor's data into {@link #freqCount}
     * (bit i of the data is the i-th bit, most significant bit of each byte
     * first).
     * @return the number of set bits
     */
    protected int calcFreqCount(MolecularDescriptor d) {
        // Expects freqCount to be allocated already, as updateStatistics does first.
        byte[] data = d.toData();
        int bright = 0;
        for (int i = 0; i < data.length; i++) {
            for (int b = 0; b < 8; b++) {
                if ((data[i] & (0x80 >> b)) != 0) {
                    // Byte 2 holding 0x81 sets cells 16 and 23.
                    int k = i * 8 + b;
                    // Bits beyond the cells sized at first use still count toward brightness, but
                    // not toward frequencies.
                    if (k < freqCount.length) {
                        freqCount[k]++;
                    }
                    bright++;
                }
            }
        }
        return bright;
    }

    /** @return how many descriptors set each cell (null before any) */
    public int[] getFreqCount() {
        return freqCount;
    }

    /** @return the number of descriptors in the statistics */
    public int getStatisticsCount() {
        return statisticsCount;
    }

    /** @return the average brightness, 0 without descriptors */
    public double getAverageBrightness() {
        return statisticsCount == 0 ? 0 : (double) brightnessSum / statisticsCount;
    }
}
