/*
 * Wraps a hierarchical clustering (HC) and, according to the constructor flags, registers
 * decorators that store a representant molecule, SMILES, descriptor and mean descriptor on each
 * cluster group. The get…() accessors return a retriever that is cached on first use: the stored
 * decorator if there is one, otherwise a wrapper that derives the value from another stored
 * property, so SMILES come from molecules, molecules from SMILES, and descriptors from molecules.
 * addGroup creates a group in hc and passes the given representant values to updateRepresentant,
 * which writes them into whichever decorators exist. getDesc supplies a descriptor from
 * CFPImpl.Factory when none was given.
 */
package beldetia.clustering.backend;

import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.CFPImpl;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.boundary.LDescriptor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ClustorImpl is an abstract implementation of the Clustor interface.
 * <p>
 * Subclasses can decide how much properties they want to calculate and store per cluster node.
 * 
 */
public abstract class ClustorImpl implements Clustor {
    /**
     * The logger is named after the Clustor interface, not the concrete class, so every subclass
     * writes to the same log category.
     */
    Log blog = LogFactory.getLog(Clustor.class);

    // set on the first call of any accessor or group method
    boolean initialized = false;

    /**
     * Each decorator field stays null unless its constructor flag was true; the paired ...R field
     * caches the retriever that its accessor returns.
     */
    HC.Decorator crSmiles = null;
    HC.RetrievePropertyString crSmilesR = null;

    HC.Decorator<?, Molecule> crMolecule = null;
    HC.RetrievePropertyObject<Molecule> crMoleculeR = null;

    HC.Decorator<?, CDescriptor> crDesc = null;
    HC.RetrievePropertyObject<CDescriptor> crDescR = null;

    HC.Decorator<?, LDescriptor> cmDesc = null;
    HC.RetrievePropertyObject<LDescriptor> cmDescR = null;

    /**
     * Built once in the constructor; the descriptor passed to HC is the raw constructor argument,
     * even when it is null.
     */
    private final HC hc;
    private final ComparableDescriptor desc;
    /**
     * Set by the first getDesc call and returned unchanged by every later call.
     */
    private ComparableDescriptor descR = null;

    /**
     * Creates a new ClustorImpl instance.
     * 
     * @param storeLeaves whether leaves are stored
     * @param levels number of levels
     * @param desc the descriptor
     * @param storeCRMols whether cluster representant molecules are stored
     * @param storeCRSmiles whether cluster representant SMILES are stored
     * @param storeCRDesc whether cluster representant descriptors are stored
     * @param storeCMDesc whether cluster mean descriptors are stored
     */
    public ClustorImpl(boolean storeLeaves, int levels, final ComparableDescriptor desc, boolean storeCRMols, boolean storeCRSmiles, boolean storeCRDesc, boolean storeCMDesc) {
        // desc is logged only with debug enabled; a null desc is logged as "null" before HC
        // is built.
        if(blog.isDebugEnabled())blog.debug("Constructed. StoreLeaves: " + storeLeaves + " levels: " + levels + " desc: " + String.valueOf(desc) + " storeCRMols: " + storeCRMols + " storeCRSmiles: " + storeCRSmiles + " storeCRDesc: " + storeCRDesc + " storeCMDesc: " + storeCMDesc);
        // sets level-related properties and structures
        hc = new HC(storeLeaves, levels, desc);
        this.desc = desc;
        if(storeCRSmiles) {
            // Each decorator is registered with hc at construction; its per-group values are
            // written only later, by updateRepresentant.
            crSmiles = new HC.Decorator("clusterRepresentantSmiles", PropertyTypes.STRINGPROP, 1) {
            };
            hc.addDecorator(crSmiles);
        }
        if(storeCRMols) {
            crMolecule = new HC.Decorator<Object,Molecule>("clusterRepresentantMolecule", PropertyTypes.OBJECTPROP, 1) {
            };
            hc.addDecorator(crMolecule);
        }
        if(storeCRDesc) {
            crDesc = new HC.Decorator<Object,CDescriptor>("clusterRepresentantDescriptor", PropertyTypes.OBJECTPROP, 1) {
            };
            hc.addDecorator(crDesc);
        }
        if(storeCMDesc) {
            cmDesc = new HC.Decorator<Object,LDescriptor>("clusterMeanDescriptor", PropertyTypes.OBJECTPROP, 1) {
            };
            hc.addDecorator(cmDesc);
        }
    }

    public HC.RetrievePropertyString getClusterRepresentantSmi() {
        if(!initialized) {
                initialized = true;
        }
        // Stored SMILES take precedence; otherwise SMILES are derived from the stored molecule.
        if(crSmilesR == null) {
            if (crSmiles != null) {
                crSmilesR = crSmiles;
            } else {
                // With neither SMILES nor molecules stored there is no source to derive from, so
                // the call fails on every attempt, because crSmilesR stays null.
                if(crMolecule == null) {
                    throw new UnsupportedOperationException("");
                }
                // convert crMolecule to SMILES
                crSmilesR = new HC.RetrievePropertyString() {
                    public String getPropertyString(Entity node) {
                        // The conversion runs on every lookup; no per-node result is cached.
                        return crMolecule.getPropertyObject(node).toFormat("SMILES");
                    }
                    public String getPropertyString(EntityProperties node) {
                        return crMolecule.getPropertyObject(node).toFormat("SMILES");
                    }
                };
            }
        }
        return crSmilesR;
    }

    public HC.RetrievePropertyObject<Molecule> getClusterRepresentantMol() {
        if(!initialized) {
                initialized = true;
        }
        if(crMoleculeR == null) {
            if (crMolecule != null) {
                crMoleculeR = crMolecule;
            } else {
                // This mirrors the SMILES accessor: with neither property stored, the call throws.
                if(crSmiles == null) {
                    throw new UnsupportedOperationException();
                }
                crMoleculeR = new HC.RetrievePropertyObject<Molecule>() {
                    public Molecule getPropertyObject(Entity node) {
                        try {
                            // The SMILES are parsed again on every lookup, and unparsable SMILES
                            // produce null rather than an exception.
                            return MolImporter.importMol(crSmiles.getPropertyString(node));
                        } catch(MolFormatException ex) {
                            return null;
                        }
                    }
                    public Molecule getPropertyObject(EntityProperties node) {
                        try {
                            return MolImporter.importMol(crSmiles.getPropertyString(node));
                        } catch(MolFormatException ex) {
                            return null;
                        }
                    }
                };
            }
        }
        return crMoleculeR;
    }

    public HC.RetrievePropertyObject<CDescriptor> getClusterRepresentantDescriptor() {
        if(!initialized) {
                initialized = true;
        }
        if(crDescR == null) {
            if (crDesc != null) {
                crDescR = crDesc;
            } else {
                // compute descriptors from the representant molecules
                final HC.RetrievePropertyObject<Molecule> crm = getClusterRepresentantMol();
                // The descriptor is resolved once here and captured by the wrapper, so later
                // lookups reuse it.
                final ComparableDescriptor cd = getDesc();
                crDescR = new HC.RetrievePropertyObject<CDescriptor>() {
                    public CDescriptor getPropertyObject(Entity node) {
                        return (cd.constructDescriptor(crm.getPropertyObject(node)));
                    }
                    public CDescriptor getPropertyObject(EntityProperties node) {
                        return (cd.constructDescriptor(crm.getPropertyObject(node)));
                    }
                };
            }
        }
        return crDescR;
    }

    public HC.RetrievePropertyObject<LDescriptor> getClusterMeanDescriptor() {
        if(!initialized) {
                initialized = true;
        }
        // Unlike the other accessors there is no derivation fallback, so this returns null rather
        // than throwing when mean descriptors are not stored.
        if (cmDescR == null) {
            if (cmDesc != null) {
                cmDescR = cmDesc;
            }
        }
        return cmDescR;
    }

    EntityGroup addGroup(final int level, final String name, final Molecule gRM, final String gRS, final CDescriptor gRD, final LDescriptor gMD) {
        if(!initialized) {
            initialized = true;
        }

        // The group must exist before updateRepresentant, which writes into g.properties().
        EntityGroup g = hc.addGroup(level, name);
        updateRepresentant(g, gRM, gRS, gRD, gMD);
        return g;
    }

    void updateRepresentant(EntityGroup g, final Molecule gRM, final String gRS, final CDescriptor gRD, final LDescriptor gMD) {
        if(!initialized) {
            initialized = true;
        }
        // A value is written only if its decorator exists; arguments for properties that are not
        // stored are ignored. A null value is still written to an existing decorator, with a
        // warning.
        if(crMolecule != null) {
            crMolecule.setPropertyObject(g.properties(), gRM);
            if(gRM == null && blog.isWarnEnabled())blog.warn("null cluster representant molecule given");
        }
        if (crSmiles != null) {
            crSmiles.setPropertyString(g.properties(), gRS);
            if(gRS == null && blog.isWarnEnabled())blog.warn("null cluster representant SMILES given");
        }
        if(crDesc != null) {
            crDesc.setPropertyObject(g.properties(), gRD);
            if(gRD == null && blog.isWarnEnabled())blog.warn("null cluster representant descriptor given");
        }
        if(cmDesc != null) {
            cmDesc.setPropertyObject(g.properties(), gMD);
            if(gMD == null && blog.isWarnEnabled())blog.warn("null cluster mean descriptor given");
        }
    } 

    /**
     * Adds one molecule to the clustering through the tree of the hierarchy.
     */
    public void addMolecule(Molecule m) {
        // Adding a molecule goes to hc's tree and bypasses the representant decorators.
        hc.getTree().addMolecule(m, null);
    }

    /**
     * Like the other decorator getters, this returns null when the property is not stored; the
     * accessors above derive values instead.
     */
    HC.Decorator getCRSmiDec() {
        return crSmiles;
    }

    HC.Decorator<?, CDescriptor> getCRDescDec() {
        return crDesc;
    }

    HC.Decorator<?, Molecule> getCRMolDec() {
        return crMolecule;
    }

    HC.Decorator<?,LDescriptor> getCMDescDec() {
        return cmDesc;
    }

    /**
     * Declared final so subclasses cannot swap out the hierarchy the decorators were registered
     * with.
     */
    public final HC getHC() {
        return hc;
    }

    public ComparableDescriptor getDesc() {
        // The result is resolved lazily and cached in descR, so a null constructor descriptor is
        // replaced by one from CFPImpl.Factory only once and the same instance is returned
        // afterwards.
        if(descR==null) {
            if(desc!=null) {
                descR=desc;
            } else {
                descR=(new CFPImpl.Factory()).getDescriptor(null);
            }
        }
        return descR;
    }

}
