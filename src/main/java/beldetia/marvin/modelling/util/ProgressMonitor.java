/*
 * Progress callbacks: init takes a maximum, set a current value, close ends.
 */
package beldetia.marvin.modelling.util;

/**
 * Progress monitor interface
 */
public interface ProgressMonitor
{
    public void init(int maxValue);
    public void set(int currentValue);
    public void close();
}
