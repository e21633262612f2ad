/*
 * Declares one no-argument callback, ping, returning nothing.
 */
package beldetia.marvin.modelling.util;

/**
 * Pinger interface
 */
public interface Pinger
{
    public void ping();
}
