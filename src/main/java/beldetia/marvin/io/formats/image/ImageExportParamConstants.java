package beldetia.marvin.io.formats.image;

/**
 * Names of the image export options that take a value, as written in the
 * option string ("format:w200,h150,#ffffff,...").
 */
public interface ImageExportParamConstants {
    /** Image width in pixels: "w200". */
    String WIDTH_PARAM = "w";
    /** Image height in pixels: "h150". */
    String HEIGHT_PARAM = "h";
    /** Background color: "#rrggbb" or "#aarrggbb". */
    String BACKGROUND_PARAM = "#";
    /** Scale in pixels per Angstrom: "scale28". */
    String SCALE_PARAM = "scale";
    /** Largest scale when fitting: "maxscale28". */
    String MAXSCALE_PARAM = "maxscale";
    /** Atom label size relative to the C-C bond length: "atsiz0.4". */
    String ATOMSIZE_PARAM = "atsiz";
    /** Spacing of multiple bond lines: "bondw0.18". */
    String BONDWIDTH_PARAM = "bondw";
}
