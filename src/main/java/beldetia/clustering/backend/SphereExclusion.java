/*
 * Single-level sphere exclusion clustering built on ClustorImpl's HC. The constructor registers
 * three callbacks with HC, from which the leaf decorator reads the latest raw molecule, descriptor
 * and SMILES through getLastRaw. For each new leaf, the decorator measures the descriptor distance
 * to every level 1 cluster, adds the leaf to the nearest one, or opens a new cluster from the
 * leaf's own molecule, SMILES and descriptor when there are no clusters or the nearest is farther
 * than rsep.
 */
package beldetia.clustering.backend;

import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.marvin.modelling.TextUtils;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SphereExclusion extends ClustorImpl {

	Log log = LogFactory.getLog(SphereExclusion.class);
		
	HC.Callback<Molecule> cbInputMolecule;
	HC.Callback<CDescriptor> cbInputDescriptor;
	HC.Callback<String> cbInputSmiles;
	ComparableDescriptor desc;
	
	
	/**
	 * Distance threshold for joining a cluster; a leaf exactly rsep away from the nearest cluster
	 * joins it.
	 */
	final double rsep;
	
	public SphereExclusion(boolean storeLeaves, int levelCount,ComparableDescriptor desc,double rsep) {
		super(storeLeaves, levelCount, desc, false, true, true, false);
		
		if(log.isDebugEnabled()) {
			log.debug(
					"SphereExclusion constructed. "+
					"storeLeaves="+storeLeaves+" "+
					"levelCount="+levelCount+" "+
					"descriptor="+desc.toString()+" "+
					"rsep="+rsep);
		}
		
		this.rsep = rsep;
		// The descriptor field takes the value held by the superclass, not the constructor
		// argument.
		this.desc = getDesc();
		
		// An empty subclass whose getLastRaw serves as the molecule source for new clusters.
		cbInputMolecule = new HC.Callback<Molecule>(0) {
			
		};
		getHC().addRMDecorator(cbInputMolecule);
		cbInputDescriptor = new HC.Callback<CDescriptor>(0) {
			
		};
		getHC().addRDDecorator(cbInputDescriptor);
		
		
		cbInputSmiles = new HC.Callback<String>(0) {
			
		};
		getHC().addRSDecorator(cbInputSmiles);
		
		// assigns each new leaf to the nearest cluster or opens a new one beyond rsep
		HC.Callback ccb = new HC.Callback(0) {

			@Override
			public void processNewLeaf(Entity node, Entity rawnode,
					Object rawmol) {
				
				if(log.isTraceEnabled()) {
					log.trace("Process new leaf node: "+node);
				}
				
				CDescriptor d = cbInputDescriptor.getLastRaw();
				TreeNodeEntityGroup l = hc.getLevelGroup(1);
				EntityGroup bestg = null;
				
				// The 0 never survives, because bestg is null on the first group and that group's
				// distance overwrites it.
				double bestd = 0;
				for(int i=0;i<l.getSubtreeCount();i++) {
					EntityGroup si = l.getSubtree(i);
					CDescriptor di = getCRDescDec().getPropertyObject(si.properties());
					double dist = desc.calcDistance(d, di);
					if(log.isTraceEnabled()) {
						log.trace("D from group "+i+": "+dist);
					}
					if(dist < bestd || bestg == null) {
						bestd = dist;
						bestg = si;
					}
				}
				// With rsep 0.5 and distances 0.3 and 0.7, the leaf joins the first group; if the
				// nearest distance is 0.6, a new cluster is created.
				if(bestg == null || bestd > rsep) {
					if(log.isTraceEnabled()) {
						log.trace("Alloc new cluster. bestd="+bestd);
					}
					// alloc new cluster
					Molecule m = cbInputMolecule.getLastRaw();
					String s = cbInputSmiles.getLastRaw();
					// The new cluster is built from this leaf's molecule, SMILES and descriptor,
					// and the leaf becomes its first member below.
					bestg = addGroup(1, "BELDETIA.SPHEX.CLUSTER", m,s,d,null);
					if(log.isTraceEnabled()) {
						log.trace("Alloc new group");
					}
				}
				
				bestg.add(node);
				return;
				
			}
			
		};
		getHC().addDecorator(ccb);
		
	}

	public String getShortName() {
		return "SPHEX";
	}
	
	public String getLongName() {
		return "Sphere exclusion clustering";
	}
	
	public String getClusteringSummary() {
		// rsep is formatted with 4 as the TextUtils.formatNumber argument.
		return "Single level sphere exclusion clustering. Minimal separation between centroids: "+TextUtils.formatNumber(rsep, 4);
	}
	
}
