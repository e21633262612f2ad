package beldetia.marvin.util;

/**
 * Print types understood by {@link PrintControl#initSettings(int)}.
 */
public interface PrintConstants {

    /** Print the selected cell. */
    int PRINT_SELECTED = 0;

    /** Print the visible page of cells. */
    int PRINT_VISIBLE = 1;

    /** Print all cells, on as many pages as needed. */
    int PRINT_ALL = 2;
}
