/*
 * Contract for per-item controllers that group controllers cache, refresh and dispose.
 */
package beldetia.marvin.uif.controller.support;

public interface ItemController {
    public boolean isDynamic();

    public void updateUI();

    public void dispose();
}
