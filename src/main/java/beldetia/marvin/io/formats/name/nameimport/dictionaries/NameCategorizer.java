package beldetia.marvin.io.formats.name.nameimport.dictionaries;

public class NameCategorizer {
  /**
   * For finding chemical formulas. <p> Examples:
   * <ul> <li> 3C10H14NO2.H3PO4.H2O <li> (C8H18N)(CH3O4S)
   * <li> C20H32NO8.C2H4O2 <li> (C10H14N)+H2+PO4-3
   * </ul>
   */
  public static boolean isChemicalFormula(String name) {
    // Any name containing "CH" counts as a formula, so ordinary words containing these capitals
    // are rejected too.
    if (name.indexOf("CH") != -1)
      // most, not all of them have hydrocarbon.
      return true;
    if (name.startsWith("["))
      return true;
    return false;
  }
}
