package beldetia.clustering.backend;

import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.boundary.LDescriptor;
import beldetia.struc.Molecule;

/**
 * This interface describes clustering algorithms and is used to monitor and give some information
 * about a clustering hierarchy constructed for a molecule set
 */
public interface Clustor {
  public String getShortName();
  public String getLongName();
  public String getClusteringSummary();

  public HC getHC();
  
  public HC.RetrievePropertyString getClusterRepresentantSmi();
  public HC.RetrievePropertyObject<Molecule> getClusterRepresentantMol();
  public HC.RetrievePropertyObject<CDescriptor> getClusterRepresentantDescriptor();
  public HC.RetrievePropertyObject<LDescriptor> getClusterMeanDescriptor();

  public ComparableDescriptor getDesc();
}
