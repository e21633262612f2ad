/*
 * Packs display options into one int. Each constant is either a one-bit flag or the offset, mask
 * and values of a multi-bit field. Fields sit in bits 0-1 (implicit H level), 2, 3-5, 6-7 (colour
 * scheme), 8-13 flags, 14-15, 16, 17-19 (rendering style), 20, 21-22, 23, 24-27 flags, 28-29, and
 * 30 and 31 flags, so no two fields overlap. Each string array names a field's values in the order
 * of the value shifted right by its offset.
 */
package beldetia.marvin.paint;

public interface DispOptConsts {

	/**
	 * IMPLICITH_ALL equals the mask, so dispopts & IMPLICITH_MASK gives the level directly. The
	 * levels also compare by order, which AtomLabeller relies on when it tests >=
	 * IMPLICITH_HETERO.
	 */
	int IMPLICITH_MASK = 3;
	int IMPLICITH_OFF = 0;
	int IMPLICITH_HETERO = 1;
	int IMPLICITH_HETEROTERM = 2;
	int IMPLICITH_ALL = 3;
	String IMPLICITH_OFF_S = "off";
	String IMPLICITH_HETERO_S = "hetero";
	String IMPLICITH_HETEROTERM_S = "heteroterm";
	String IMPLICITH_ALL_S = "all";
	/**
	 * Indexed by level value, e.g. IMPLICITH_HETEROTERM (2) maps to "heteroterm".
	 */
	String[] IMPLICITH_LEVELS = {
		IMPLICITH_OFF_S, IMPLICITH_HETERO_S,
		IMPLICITH_HETEROTERM_S, IMPLICITH_ALL_S
	};

	int EXPLICITH_FLAG = 1 << 2;

	/**
	 * Indexed by the MM field value shifted right by MM_OFFSET, e.g. MM_ROTZ 16 >> 3 = 2 gives
	 * "rotZ". Index 0, "translate", has no named constant.
	 */
	String[] MM_MODES = new String[] {
		"translate", "zoom", "rotZ", "rot3d", "zoomrot"
	};

	int MM_OFFSET = 3;
	int MM_MASK = 0x7 << MM_OFFSET;

	int MM_ZOOM = 8;
	int MM_ROTZ = 16;
	int MM_ROT3D = 24;
	int MM_ZOOMROT = 32;

	int COLORS_OFFSET = 6; // COLORS_MASK=0x3<<OFFSET
	int COLORS_MASK = 0x3 << COLORS_OFFSET;

	int MONO_SCHEME = 0;
	/**
	 * Scheme values are 0 to 3 shifted left by 6, e.g. SHAPELY_SCHEME = 128, and 128 >> 6 = 2
	 * selects "shapely" in COLOR_SCHEMES.
	 */
	int CPK_SCHEME = 1 << COLORS_OFFSET;
	int SHAPELY_SCHEME = 2 << COLORS_OFFSET;
	int GROUP_SCHEME = 3 << COLORS_OFFSET;

	String MONO_SCHEME_S = "mono";
	String CPK_SCHEME_S = "cpk";
	String SHAPELY_SCHEME_S = "shapely";
	String GROUP_SCHEME_S = "group";
	String[] COLOR_SCHEMES = {
		MONO_SCHEME_S, CPK_SCHEME_S, SHAPELY_SCHEME_S, GROUP_SCHEME_S
	};

	int SET_SCHEME_FLAG = 1 << 8;
	int GRINV_FLAG = 1 << 9;
	int ATSYM_FLAG = 1 << 10;
	int ATNUM_FLAG = 1 << 11;
	int ATMAP_FLAG = 1 << 12;
	int BONDLEN_FLAG = 1 << 13;

	int RS_OFFSET = 14; // RS_MASK = (0x1<<OFFSET)|(0x2<<OFFSET)
	/**
	 * Only the values 0, 1 and 2 of this two-bit field are named, matching the three entries of
	 * RS_OPTIONS.
	 */
	int RS_MASK = ((0x1 | 0x2) << RS_OFFSET);

	int RS_OFF = 0;
	int RS_SELECTED = 0x1 << RS_OFFSET;
	int RS_ALL = 0x2 << RS_OFFSET;

	String RS_OFF_S = "off";
	String RS_SELECTED_S = "selected";
	String RS_ALL_S = "all";
	String[] RS_OPTIONS = { RS_OFF_S, RS_SELECTED_S, RS_ALL_S };

	int EZ_FLAG = 1 << 16;

	// depiction: styles
	int RENDERING_OFFSET = 17; // RENDERING_MASK=0x7<<OFFSET
	int RENDERING_MASK = 0x7 << RENDERING_OFFSET;

	int WIREFRAME = 0;
	/**
	 * Masking keeps each value inside bits 17-19. Values rise in RENDERING_STYLES order, and
	 * AtomLabeller relies on this order by treating any style <= STICKS as able to show hydrogen
	 * counts.
	 */
	int WIREKNOBS = RENDERING_MASK & (0x1 << RENDERING_OFFSET);
	int STICKS = RENDERING_MASK & (0x2 << RENDERING_OFFSET);
	int BALLSTICK = RENDERING_MASK & (0x3 << RENDERING_OFFSET);
	int SPACEFILL = RENDERING_MASK & (0x4 << RENDERING_OFFSET);

	String WIREFRAME_RENDERING_S = "wireframe";
	String WIREKNOBS_RENDERING_S = "wireknobs";
	String STICKS_RENDERING_S = "sticks";
	String BALLSTICK_RENDERING_S = "ballstick";
	String SPACEFILL_RENDERING_S = "spacefill";
	String[] RENDERING_STYLES = {
		WIREFRAME_RENDERING_S, WIREKNOBS_RENDERING_S, STICKS_RENDERING_S,
		BALLSTICK_RENDERING_S, SPACEFILL_RENDERING_S
	};

	int DOWNWEDGE_OFFSET = 20;
	/**
	 * A single bit: clear selects "mdl" and set selects "daylight", i.e. indexes 0 and 1 of
	 * DOWNWEDGE_MODES.
	 */
	int DAYLIGHT_DOWNWEDGE_FLAG = 0x1 << DOWNWEDGE_OFFSET;

	String MDL_DOWNWEDGE_S = "mdl";
	String DAYLIGHT_DOWNWEDGE_S = "daylight";
	String[] DOWNWEDGE_MODES = {
		MDL_DOWNWEDGE_S, DAYLIGHT_DOWNWEDGE_S
	};

	int ANYBOND_OFFSET = 21; // ANYBOND_MASK = (0x3 << OFFSET);
	int ANYBOND_MASK = (0x3 << ANYBOND_OFFSET);

	int ANYBOND_AUTO = 0;
	int ANYBOND_DASHED = 0x1 << ANYBOND_OFFSET;
	int ANYBOND_SOLID = 0x2 << ANYBOND_OFFSET;

	String ANYBOND_AUTO_S = "auto";
	String ANYBOND_DASHED_S = "dashed";
	String ANYBOND_SOLID_S = "solid";

	String[] ANYBOND_STYLES = {
		ANYBOND_AUTO_S, ANYBOND_DASHED_S, ANYBOND_SOLID_S
	};

	int QUALITY_OFFSET = 23; // QUALITY_MASK = 0x1<<OFFSET
	int QUALITY_MASK = 0x1 << QUALITY_OFFSET;

	int LP_FLAG = 1 << 24;
	int ABS_FLAG = 1 << 25;
	int RGROUPS_FLAG = 1 << 26;
	int LP_AUTO_FLAG = 1 << 27;

	int CARBON_VIS_OFFSET = 28; // CARBON_VIS_MASK = 0x3 << OFFSET
	int CARBON_VIS_MASK = 0x3 << CARBON_VIS_OFFSET;

	int CARBON_VIS_OFF = 0;
	int CARBON_VIS_INCHAIN = 0x1 << CARBON_VIS_OFFSET;
	int CARBON_VIS_ON = 0x2 << CARBON_VIS_OFFSET;

	String CARBON_VIS_OFF_S = "off";
	String CARBON_VIS_INCHAIN_S = "inChain";
	String CARBON_VIS_ON_S = "on";
	String[] CARBON_VIS_STYLES = {
		CARBON_VIS_OFF_S, CARBON_VIS_INCHAIN_S, CARBON_VIS_ON_S
	};

	int DIM_FLAG = 1 << 30;
	/**
	 * 1 << 31 is the int sign bit, so this constant is negative; test it with != 0, not > 0.
	 */
	int ATTACHPT_VIS_FLAG = 1 << 31;
}
