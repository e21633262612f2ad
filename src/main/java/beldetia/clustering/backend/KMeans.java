/*
 * Runs k-means over the leaves of a two-level HC once all imports finish; a leaf-level callback
 * added in the constructor does all the work in allImportFinished. The first min(leaves, k) leaves
 * each seed one cluster and the remaining leaves go to the nearest seed. Then each pass stores
 * every cluster's linearized mean via getCMDescDec and moves members to their nearest mean, until
 * a pass moves nothing. Each final cluster's representative and mean are then handed to
 * updateRepresentant, which, like getHC and getCMDescDec, comes from ClustorImpl.
 */
package beldetia.clustering.backend;

import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.boundary.LDescriptor;
import beldetia.clustering.boundary.LinearDescriptor;
import beldetia.clustering.util.RandomAccess;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Simple K-Means clustering, initial centers are the first leaves.
 *
 */
public class KMeans extends ClustorImpl {
	
	Log log= LogFactory.getLog(KMeans.class);
	
	/**
	 * Replaced by the constructor argument; it is also the count reported by getClusteringSummary.
	 */
	int k= 20; 
	HC.RetrieveDescriptor rdesc;
	HC.StoreAdditionalMolS mols;	
	ComparableDescriptor  desc; 
	LinearDescriptor ldesc;
	
	public KMeans(ComparableDescriptor desc,
		HC.RetrieveDescriptor rdesc,
		HC.StoreAdditionalMolS mols, 
		int k) {

		super(true,2,desc,false,true,true,true);
		
        if (log.isDebugEnabled()) {
            log.debug("Construct."+
              " desc: "+desc.toString()+
              " k: "+String.valueOf(k));
            }

        this.k= k;
		this.desc= desc;
		this.rdesc= rdesc;
		this.mols= mols;
		// Cluster centers and distances use the linearized form from the descriptor's factory, so
		// desc must not be null.
		this.ldesc= desc.getFactory().getLinearDescriptor();
		HC.Callback ccb=
            new HC.Callback(0) {
				@Override
                public void allImportFinished(boolean cleanupRequired) {

			    	super.allImportFinished(cleanupRequired);

                	if (log.isDebugEnabled())
                		log.debug("Start k-means clustering");

                    // A second notifyAllImportFinished passes true, so the clustering runs only
                    // once per HC.
                    if (cleanupRequired) {
                      if (log.isErrorEnabled())
                      	log.error("Unexpected recall of clustering process");
                      throw new UnsupportedOperationException();
                      }
                    
                    // E.g. 7 leaves with k 20 gives 7 clusters of one leaf each; with no leaves no
                    // clusters are made and the loop below exits after one empty pass.
                    int cc= Math.min(hc.getLeavesCount(),k);

                    if (log.isTraceEnabled())
                    	log.trace("Allocate "+cc+" clusters");

                    EntityGroup[] clus= new EntityGroup[cc];
                    for (int i=0; i<cc; i++)
                      clus[i]= getHC().addGroup(1,"kmeansgroup");

                    //init: the first cc leaves seed one cluster each;
                    //the rest are assigned to the nearest one
                    
                    int n=0;

                    for (int i=0; i<cc; i++) {
                      // Each seed cluster's center starts as the linearized descriptor of its seed
                      // leaf.
                      Entity e= hc.getTree().getLeaf(n++);
                      clus[i].add(e);
                      getCMDescDec().
                        setPropertyObject(clus[i].properties(),
                          ldesc.linearize(rdesc.getDescriptor(e)));
                        }

                    // Here nearestCluster compares against the seed centers, since no means have
                    // been computed yet.
                    for (; n<hc.getLeavesCount(); n++) {
                      Entity e= hc.getTree().getLeaf(n);
                      CDescriptor d= rdesc.getDescriptor(e);
                      clus[nearestCluster(d,clus)].add(e);
                       }

                    if (log.isTraceEnabled())
                       	log.trace("Initial assignment done");
                    
                   	// Starts at 1 so the loop runs at least once.
                   	int modct=1;

                    //O(n*k) per iteration

                    while (modct!=0) {
                    	
			        	modct=0;

			            //step (1): calculate averages, set as descriptor

			        	LinearDescriptor.MeanResult[] mr= 
		        			new LinearDescriptor.MeanResult[cc];
			            
                        for (int i=0; i<cc; i++) {
                            // DescR gives calcMean each member's descriptor by index without
                            // copying the members.
                            mr[i]= ldesc.calcMean(new DescR(clus[i],rdesc)); 
                            getCMDescDec().
                                setPropertyObject(clus[i].properties(),
                                    mr[i].getMean());
                            }
                        
                        //step (2): reassign

                        for (int i=0; i<cc; i++) {
                          // Iterates backward so that removing member j does not shift the members
                          // still to be visited in this cluster.
                          for (int j=clus[i].size()-1; j>=0; j--) {
                          	Entity e= clus[i].get(j);
                          	CDescriptor d= rdesc.getDescriptor(e);
                          	int nc= nearestCluster(d,clus);
                          	// A cluster's last member is never moved, so every cluster stays
                          	// non-empty and keeps a mean and a representative; e.g. a singleton
                          	// whose leaf is nearer another center stays put.
                          	if (nc!=i && clus[i].size()>1) {
                              	modct++;
                              	clus[i].remove(e);
                              	clus[nc].add(e);
                          		}
                          	}
                          }

                        if (log.isTraceEnabled())
                          log.trace("Modification count: "+modct);
                        
                        // Only on the pass with no moves, so the means and representative indices
                        // computed at the start of this pass still match the final membership.
                        if (modct==0)
                          for (int i=0; i<cc; i++) {
                        	  CDescriptor d= mr[i].getMeanRepresentant();
                        	  String smi= null;
                        	  
                        	  if (mols!=null) {
                        		  // Index into the cluster's member list; it is valid because no
                        		  // member moved after the mean was computed.
                        		  int cridx= mr[i].getMeanRepresentantIndex();                        	  
                         		  smi= mols.getStructure(clus[i].get(cridx));
                        		  }
                        	
                        	  updateRepresentant(clus[i],null,smi,d,mr[i].getMean());
                              }


                        }//while
                    
                    if (log.isTraceEnabled())
                    	log.trace("Clustering done");
                    
                    }

			   };

		getHC().addDecorator(ccb);
		}
	
	
	/**
	 * Adapts a group to a list of descriptors read on demand; only size and get are supported.
	 */
	static class DescR implements RandomAccess<CDescriptor> {
		EntityGroup g;
		HC.RetrieveDescriptor r;
		DescR(EntityGroup g,HC.RetrieveDescriptor r)
			{this.g=g; this.r=r;}
		public int size()
			{return g.size();}
		public CDescriptor get(int i) 
			{return r.getDescriptor(g.get(i));}
		public int indexOf(CDescriptor e)
			{throw new UnsupportedOperationException();}
		public int getCC()
			{throw new UnsupportedOperationException();}
		public boolean isGetSupported()
			{return true;}
		}
	
	/**
	 * Returns the index of the smallest distance. Ties keep the earlier index because the
	 * comparison is strict, e.g. distances 3, 1, 1 give 1; an empty array gives 0.
	 */
	int nearestCluster(CDescriptor d,EntityGroup[] g) {
        int dmin= 0;  
        double dmind= 0;
        for (int i=0; i<g.length; i++) {
        	LDescriptor gd= 
        		getCMDescDec().
        			getPropertyObject(g[i].properties());
          	double dd= ldesc.calcDistance(d,gd);
          	if (i==0 || dd<dmind) {
          		dmin= i;
          		dmind= dd;
          		}
          }
        return dmin;
        }


	public String getShortName()
		{return "KMEANS";}
	

	public String getLongName()
		{return "K-Means clustering";}

	/**
	 * Reports the requested k, although fewer clusters are made when there are fewer leaves than
	 * k.
	 */
	public String getClusteringSummary()
		{return "K-Means clustering. Structures are grouped into "+
				 k+" clusters.";}
	
	}
