/*
 * Builds a hierarchical clustering on top of an MRTree. Level 0 is the leaves, and each of levels
 * 1 to levelCount-1 is a TreeNodeEntityGroup that the constructor fetches by name or creates.
 * Callbacks are registered together with a type tag kept in a parallel list. During
 * importMolecules a preprocessor passes each new leaf to every position-0 callback, with the raw
 * molecule, a descriptor computed once per leaf, or a unique SMILES string, according to the tag.
 * notifyAllImportFinished then lets every callback finish its work, for instance creating clusters
 * through addGroup. Decorator subclasses keep per-leaf or per-group values in a property they
 * register when attached.
 */
package beldetia.clustering.backend;

import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.clustering.util.Comparator;
import beldetia.clustering.util.Filter;
import beldetia.clustering.util.IntStat;
import beldetia.clustering.util.RAIterator;
import beldetia.marvin.modelling.TextUtils;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Backend of hierarchical clustering,
 * can be instantiated, separtely from the other frontend classes.
 *
 */

public class HC {

	Log log = LogFactory.getLog(HC.class);

    private final boolean storeLeaves;
    private final int levelCount;
    private final MRTree tree;
    /**
     * Index i holds the group for level i. Index 0 stays null because level 0 is the leaves
     * themselves, so getLevelGroup(0) returns null.
     */
    private final TreeNodeEntityGroup      levels[];
    /**
     * Combined with the level number, e.g. level 2 gives "HC.LEVELGROUP.2". The tree is searched
     * for that name before a new group is created.
     */
    private final static String LEVELNAMEPREFIX = "HC.LEVELGROUP.";

    boolean added= false; 
    
    /**
     * Parallel to dectypes: decorators.get(i) is dispatched according to dectypes.get(i), so both
     * lists must always be inserted at the same index, as addDecorator does.
     */
    Vector<Callback>    decorators; 
    Vector<dectype>		dectypes;

    /**
     * Running total across repeated importMolecules calls; unlike getLeavesCount it does not
     * depend on whether leaves are stored.
     */
    int importedCount= 0;

    private final ComparableDescriptor     desc;

    /**
     * Tag that chooses the raw value a leaf callback receives: the molecule, the descriptor, the
     * unique SMILES, or null for unspecified.
     */
    enum dectype {
    	unspecified,
    	rmolecule,
    	rdescriptor,
    	rsmiles
    }
    
    
    /**
     * Creates a new classification tree without a descriptor.
     * @param storeLeaves
     * @param levelCount
     */
    public HC(boolean storeLeaves,int levelCount) {
        // With a null descriptor, callbacks registered as rdescriptor receive null for every leaf.
        this(storeLeaves,levelCount, null);
        
    }
    
    /**
     * Creates a new classification tree
     * @param storeLeaves store molecules at leaves of tree
     * @param levelCount number of levels including the leaves,
     * must be at least 2.
     *   
     * @param desc descriptor used for clustering, may be null
     */
    public HC (boolean storeLeaves,int levelCount, ComparableDescriptor desc) {
    	
    	// At least one group level above the leaves is required; e.g. levelCount 1 would leave
    	// levels holding only the null slot.
    	if (levelCount<2)
    		throw new IndexOutOfBoundsException("Invalid level count "+levelCount);
    	
    	this.storeLeaves= storeLeaves;
        this.levelCount= levelCount;
        tree= new MRTree(false,false,storeLeaves);
        decorators= new Vector<Callback>();
        dectypes= new Vector<dectype>();
        this.desc= desc;
        levels= new TreeNodeEntityGroup[levelCount];

        levels[0]= null;
        
        // For levelCount 3 this looks up or creates the groups "HC.LEVELGROUP.1" and
        // "HC.LEVELGROUP.2".
        for (int i=1; i<this.levelCount; i++)
          {
          	String n= LEVELNAMEPREFIX + i;
        	// An existing group of the same name is reused; a new empty tree-node group is
        	// selected only when none is found.
        	levels[i]= (TreeNodeEntityGroup) tree.getGroup(n);
        	if (levels[i]==null)
        		levels[i]=  
        			(TreeNodeEntityGroup) tree.select(MRTree.SELECT_EMPTY_TREENODE,true, n);
          }
       }

    
    public int getLevelCount() {
    	return levelCount;
    }
    
    /**
     * Returns null when leaves are not stored, instead of asking the tree.
     */
    public StoreProperties getLeavesProperties() {
        if (!storeLeaves)
        	return null;
        else
        	return tree.getLeavesProperties();
        }
    
    public StoreProperties getGroupsProperties() {
    	return tree.getGroupsProperties();
    }

    public void setBatchSize(int bs) {
    	tree.setBatchSize(bs);
    }

    /**
     * Returns the underlying tree.
     */
    public MRTree getTree() {
    	return tree;
    }
    
    /**
     * False until the first notifyAllImportFinished, true afterwards; it is passed to each
     * callback as cleanupRequired so a callback can tell a repeated call from the first one.
     */
    boolean allImportFinishedCalled= false;
    
    /**
     * Meant to be called after importMolecules. Every callback runs in list order, and the first
     * call passes false while later calls pass true.
     */
    public void notifyAllImportFinished() {
    	for (int i=0; i<decorators.size(); i++)
        	decorators.get(i).allImportFinished(allImportFinishedCalled);
        allImportFinishedCalled= true;
    	}

    /**
     * Imports molecules to the tree.
     * It can be called several times on the same tree.
     *
     * @param file
     * @param vlog
     * @return number of imported structures
     * @throws IOException
     */
	public int importMolecules(String file,VLog vlog) 
		throws IOException  {

    	if (log.isTraceEnabled()) {
    		log.trace("importMolecules() from "+file);
    		}

		// Stays null unless verbose logging is on; it is passed to importStructures only as a
		// progress reporter.
		StoreIO.AddMoleculeNode verbosecb= null;

		if (vlog!=null && vlog.isVerboseEnabled()) {
			verbosecb= 
	    		new StoreIO.AddMoleculeNode() {
	    			// startTime is fixed when the callback is created and lastTime is advanced
	    			// after each report, so every report shows both total elapsed time and time
	    			// since the previous report.
	    			long startTime= System.currentTimeMillis();
	    	    	long lastTime= startTime;
	        		public void addNode(Molecule m,StoreIO io){
	        			throw new UnsupportedOperationException();
	        			}
		        	// Each report lists the leaf count, then the node count and subtree (cluster)
		        	// count of every group level, then the two times.
		        	public void importFinished(StoreIO io) {
		        		long time= System.currentTimeMillis();
		        		StringBuffer b= new StringBuffer();
		        		b.append("Leaves: ");
		        		b.append(tree.getLeavesCount());
		        		for (int i=1; i<levels.length; i++) {
			        		b.append(" Group level ");
			        		b.append(i);
			        		b.append(" nodes: ");
			    			b.append(levels[i].size());
			    			b.append(" groups: ");
			    			b.append(levels[i].getSubtreeCount());
			    			b.append(" ");
			    			}

			    		b.append(TextUtils.formatTimeSMMM(time-startTime));
			    		b.append(" s / ");
			    		b.append(TextUtils.formatTimeSMMM(time-lastTime));
			    		b.append(" s");
				
			    		vlog.verbose(b.toString());

			    		// The per-level cluster size statistics are only computed at the more
			    		// verbose logging level.
			    		if (vlog.isVVerboseEnabled()) {
			    			for (int i=1; i<levels.length; i++) {
				    			IntStat is= levels[i].getSubtreeSizeStat(true);
				    			vlog.vverbose("Cluster size statistics at level "+i+":");
				    			vlog.vverbose(is.toString());
			    			}
			    		}
			    		lastTime= time;
		    			}
	            	};
			}
		
    	// Called by the tree for each new node during import; it dispatches the leaf to the
    	// position-0 callbacks in list order.
    	MRTree.Preprocessor pproc= new MRTree.Preprocessor() {

    		
    		public void processNewNode(MRTree tree,Entity node,
				Entity rawnode,Molecule rawmol) {
    			
    			if (log.isTraceEnabled()) {
    				log.trace("processNewNode() node: "+node+" rawmol size: "+rawmol.getAtomCount());
    				}
    				

    			// Per-leaf caches: the descriptor and the SMILES are each computed at most once
    			// for the leaf and shared by every later callback of the same type.
    			Object 	cd= null;
    			String  rsmi= null;
    			boolean cdcalc= false;

    			for (int i=0; i<decorators.size(); i++) {
    				
    				Callback ci= decorators.get(i);
    				
    				// Callbacks with a non-zero hierarchy position are group-level ones and are
    				// not called from this loop.
    				if (ci.getHierarchyPosition()==0) {
	    				dectype dti= dectypes.get(i);
	    				
	    				if (dti==dectype.rmolecule)
	    					{
	    					Callback<Molecule> rci= ci;
	    					rci.processNewLeaf(node, rawnode, rawmol);
	    					}
	    				else if (dti==dectype.rdescriptor) {
	    					// If desc is null, cd stays null and rdescriptor callbacks receive
	    					// null.
	    					if (desc!=null && !cdcalc) {
	    						//descriptor is calculated only once per leaf
	    						cdcalc= true;
	    						cd= desc.constructDescriptor(rawmol);
	    						}
	    					Callback<Object> dci= ci;
	    					dci.processNewLeaf(node,rawnode,cd);
	    					}
	    				else if (dti==dectype.rsmiles) {
	    					if (rsmi==null) {
	    						rsmi= rawmol.toFormat("smiles:u");
	    						if (log.isTraceEnabled()) {
	    							log.trace("Create smiles: "+ rsmi);
	    							}
    							// An empty unique SMILES for a molecule that has atoms is logged
    							// with its plain SMILES, guarded so a failure while printing only
    							// logs, and is then retried with the "smiles:u+H" format. An empty
    							// molecule keeps the empty string.
    							if (rsmi.length()==0 && rawmol.getAtomCount()!=0) {
	    							if (log.isErrorEnabled()) {
	    								try	{ log.error("Empty uniqe smiles for "
	    										+rawmol.toFormat("smiles")); }
	    								catch (Exception expt) {
	    									log.error("Error printing errorneus smiles",
	    											expt);
	    									}
	    								}
	    							rsmi= rawmol.toFormat("smiles:u+H");
	    							}
	    						}
	    					Callback<String> sci= ci;
	    					sci.processNewLeaf(node, rawnode, rsmi);
	    					}
	    				else
	    					ci.processNewLeaf(node,rawnode,null);
	    					
    					}
    				}
    			}    		
    		};
    	
	    // The preprocessor runs for each new leaf during this call; the return value is the number
	    // of structures read from this file.
	    int sc = tree.importStructures(file,false,pproc,verbosecb);		

	    if (log.isTraceEnabled()) {
	    	log.trace("Import finished, imported "+sc);
	    	}

    	if (vlog!=null && vlog.isVerboseEnabled()) {
    		vlog.verbose("Imported "+ sc + " structures");
    		}

	    importedCount+=sc;

	    return sc;
	    }
        

    /**
     * Adds a decorator that receives the unique smiles
     * of each new leaf.
     *
     * @param d
     */
    public void addRSDecorator(Callback<String> d)
    	{addDecorator(d,dectype.rsmiles);}

    public void addRMDecorator(Callback<Molecule> d)
		{addDecorator(d,dectype.rmolecule);}

    public void addFirstRMDecorator(Callback<Molecule> d)
		{addDecorator(d,dectype.rmolecule,true);}

    public void addRDDecorator(Callback<CDescriptor> d)
		{addDecorator(d,dectype.rdescriptor);}

    public void addDecorator(Callback d) 
		{addDecorator(d, dectype.unspecified);}
    
    void addDecorator(Callback d,dectype dt) 
    	{addDecorator(d, dt, false);}

    /**
     * With first set, the callback goes to index 0 and is dispatched before every earlier one;
     * otherwise it is appended.
     */
    void addDecorator(Callback d,dectype dt,boolean first) {
    	
    	if (log.isTraceEnabled()) {
    		log.trace("Add decorator callback: "+d+" type: "+
    			dt+" first: "+first);
    		}
    	
    	// A null callback is ignored without error.
    	if (d==null) 
    		return;
    	
    	// Nothing in this class sets the added flag, so this check only stops registration if
    	// something else sets it.
    	if (added) {
    		if (this.log.isErrorEnabled())
    			log.error("Decorator added after modification: "+
    				d.toString());
    		throw new UnsupportedOperationException();
    		}

    	// Attached before insertion: setHC throws if the callback already belongs to an HC, which
    	// leaves both lists unchanged. For a Decorator it also registers the property.
    	d.setHC(this);
    	if (first) {
    		decorators.add(0,d);
    		dectypes.add(0,dt);
    		}
    	else {
    		decorators.add(d);
    		dectypes.add(dt);
    		}
    	}
    
    //---- callbacks/etc ---
    
    public boolean isStoringLeaves() 
    	{return storeLeaves;}     

    public int getLeavesCount()
    	{ 
    	// Returns 0 when leaves are not stored, even after imports; getImportedCount still reports
    	// the imported total.
    	if (!isStoringLeaves())
    		return 0; 
    	else
    		return getTree().getLeavesCount();
    	} 

    public int getImportedCount()
    	{return importedCount;}

    /**
     * Level 0 returns null, and a level at or above levelCount throws
     * ArrayIndexOutOfBoundsException.
     */
    public TreeNodeEntityGroup getLevelGroup(int level)
    	{return levels[level];} 

    /**
     * Finds a cluster at the given level whose property matches the query
     * @param level
     * @param q
     * @return the first matching cluster, or null
     */
    public EntityGroup getGroup(int level,PQValue q) {
    	
    	// Linear scan over the level's clusters. q serves both as the property key and as the
    	// matcher, and the first match in subtree order wins.
    	TreeNodeEntityGroup lg= getLevelGroup(level);
    	
    	for (int i=0; i<lg.getSubtreeCount(); i++) {
    		EntityGroup gi= lg.getSubtree(i);

    		if (q.match(gi.properties().getProperty(q)))
    			return gi;
    		}
    	return null;
    	}

    public RAIterator<EntityGroup> getGroups(int level,Comparator<EntityGroup> comp) {
    	return getGroups(level,comp,null);
    	}
    
    
    /**
     * The two-argument overload passes a null filter.
     */
    public RAIterator<EntityGroup> getGroups(int level,Comparator<EntityGroup> comp,Filter<EntityGroup> filt) {    
    	TreeNodeEntityGroup lg= getLevelGroup(level);
    	return lg.iterateSubtrees(comp,filt);    
    	}

    /**
     * Adds a new cluster to the level 'level'
     *
     * @param level
     * @param name
     * @return the new cluster
     */
    public EntityGroup addGroup(int level,String name) {
    	
    	//level 0 holds the leaves
    	if (level<1)
    		throw new IndexOutOfBoundsException();

    	EntityGroup g;
    	
    	// Level-1 groups hold leaves directly, as an arbitrary group when leaves are stored and as
    	// a phantom group otherwise. Higher levels hold tree-node groups.
    	if (level==1) {
	    	if (storeLeaves)
	    		g= tree.select(MRTree.SELECT_EMPTY_ARBITRARY,true,name);
	    	else 
	    		g= tree.select(MRTree.SELECT_EMPTY_PHANTOM,true,name);
	    	}
	    else
	    	g= tree.select(MRTree.SELECT_EMPTY_TREENODE,true,name);

    	// Registers the group under its level so getGroup and getGroups can find it.
    	levels[level].AddSubtree(g);

    	return g;
    	}

    /**
     * 
     * @param g
     * @return always -1
     */
    public int indexOf(EntityGroup g) {    	
    	return -1;
    	}
    
    //---------------------------
    //--- callback extensions ---
    //---------------------------

    /**
     * Class reflects the processNewNode method insert to the clustering
     * process (allows to set additional properties, etc at time of the
     * processing of nodes
     *
     */
    
    abstract public static class Callback<R> {
    	
    	/**
    	 * 0 marks a leaf-level callback and positive values mark group-level ones; Decorator.setHC
    	 * rejects negative values.
    	 */
    	final int hierarchyPosition;

		/**
		 * Set once through setHC; a second attachment throws.
		 */
		HC hc= null;
    	public Callback(int hierarchyPosition) {
    		this.hierarchyPosition= hierarchyPosition;
    		}

    	public int getHierarchyPosition() 
    		{return hierarchyPosition;}
    	
    	void setHC(HC hc) {
    		if (this.hc!=null)
    			throw new UnsupportedOperationException();
    		this.hc= hc;
    		}
    	

    	/**
    	 * Most recent raw value passed to the base processNewLeaf; subclasses that override
    	 * processNewLeaf without calling super do not update it.
    	 */
    	R lastr=null; 
    	
		/**
		 * Called when a new leaf is added.
		 * @param node
		 * @param rawnode
		 * @param rawmol
		 */
		public void processNewLeaf(Entity node,Entity rawnode,R rawmol){if (getHierarchyPosition()!=0) throw new UnsupportedOperationException(); lastr= rawmol;}

		/**
		 * Called when a new group is created
		 * @param g
		 */
    	public void processNewGroup(EntityGroup g){if (getHierarchyPosition()==0) throw new UnsupportedOperationException();}    
		
    	public R getLastRaw()
    		{if (getHierarchyPosition()!=0) throw new UnsupportedOperationException(); return lastr;}    		
    	
		/**
         * Called after all structures are imported
         * (set here all the nice things and conditional
		 * settings that are required,
		 * for instance calculate the consensus properties here)
         */
    	public void allImportFinished(boolean cleanupRequired){}

    	}
    
    /**
     * Callback that stores an information in a property 
     * of the leaves or cluster
     */
    public static abstract class Decorator<R,T> extends Callback<R> 
    	implements RetrievePropertyObject<T>,RetrievePropertyString {
    	
    	/**
    	 * Both stay null until setHC; the property accessors need them.
    	 */
    	StoreProperties sp= null;
    	EPropDesc prop= null;
    	
    	public EPropDesc getPropertyDescriptor()
    		{return prop;}
    	
    	final String name; 
    	final PropertyTypes type;
    	
    	public Decorator(String name,PropertyTypes type,int hierarchyPosition) {
    		super(hierarchyPosition);
    	    this.name= name;
    	    this.type= type;
    		}
    	
    	public String toString() 
    		{return "Additonal property level: "
    			+hierarchyPosition
    			+" name: "+name
    			+" type: "+type.toString();}
    	
    	/**
    	 * Picks the leaf store for position 0 and the group store for positive positions, then
    	 * registers the property by type and name, or fetches it if it already exists.
    	 */
    	public void setHC(HC hc) {
    		
    		super.setHC(hc);
    		
    		if (getHierarchyPosition()==0) 
	    		sp= hc.getLeavesProperties();
	    	else if (getHierarchyPosition()>0)
	    		sp= hc.getGroupsProperties();
	    	else {
				throw new UnsupportedOperationException();
	    		}
    		
    		prop= sp.getOrAddProperty(type,name,0);
    		}
    	
    	
    	/**
    	 * The EntityProperties accessors below go through getProperty(prop) without checking the
    	 * declared type. The Entity accessors use flatProperties by property index and first check
    	 * that the declared type matches.
    	 */
    	public EPropValue getPropValue(Entity node) {
    		return node.properties().getProperty(prop);
    		}
    	
    	//---
    	public void setPropertyString(EntityProperties eprop,String value)
    		{eprop.getProperty(prop).setStringValue(value);}

    	public String getPropertyString(EntityProperties eprop)
			{return eprop.getProperty(prop).getStringValue();}

    	public void setPropertyInt(EntityProperties eprop,int value)
			{eprop.getProperty(prop).setIntValue(value);}

    	public int getPropertyInt(EntityProperties eprop)
			{return eprop.getProperty(prop).getIntValue();}

    	public void setPropertyObject(EntityProperties eprop,T value)
    		{eprop.getProperty(prop).setValue(value);}

    	@SuppressWarnings("unchecked")
    	public T getPropertyObject(EntityProperties eprop)
    		{return (T) eprop.getProperty(prop).getValue();}

    	//-----
    	
    	public void setPropertyString(Entity node,String value) {
    		// Using a getter or setter that does not match the declared property type throws
    		// instead of reading a wrong slot.
    		if (type!=PropertyTypes.STRINGPROP)
    			throw new UnsupportedOperationException();
    		node.flatProperties().
    			setStringProperty(prop.getPropertyIndex(),value);}
    	
    	public String getPropertyString(Entity node) {
    		if (type!=PropertyTypes.STRINGPROP)
       			throw new UnsupportedOperationException();
    		return node.flatProperties().
    			getStringProperty(prop.getPropertyIndex());
    		}
    	
    	public void setPropertyInt(Entity node,int value) {
    		if (type!=PropertyTypes.INTPROP)
    			throw new UnsupportedOperationException();
    		node.flatProperties().
    			setIntProperty(prop.getPropertyIndex(),value);}

    	public int getPropertyInt(Entity node) {
    		if (type!=PropertyTypes.INTPROP)
    			throw new UnsupportedOperationException();
    		return node.flatProperties().
    			getIntProperty(prop.getPropertyIndex());
    		}
    
    	@SuppressWarnings("unchecked")
    	public T getPropertyObject(Entity node)  {
       		if (type!=PropertyTypes.OBJECTPROP)
       			throw new UnsupportedOperationException();
    		return (T) node.flatProperties().
    			getObjectProperty(prop.getPropertyIndex());
    		}

    	public void setPropertyObject(Entity node,T value) {
       		if (type!=PropertyTypes.OBJECTPROP)
       			throw new UnsupportedOperationException();
    		node.flatProperties().
    			setObjectProperty(prop.getPropertyIndex(),value);
    		}

		} 
    
    
	/**
	 * Stores each leaf's molecule, rendered in the given format, as a string property on that
	 * leaf; getStructure reads it back.
	 */
	public static class StoreAdditionalMolS 
        extends Decorator<Molecule,Object> {

    	Log log= LogFactory.getLog(StoreAdditionalMolS.class);
	    		
        String format;

        public StoreAdditionalMolS(String propname,String format) {
            super(propname,PropertyTypes.STRINGPROP,0);
            if (log.isDebugEnabled()) {
            	log.debug("Constructed. Propname: "+
            		propname+" format: "+format);
            }
            this.format= format;
            }

       	/**
       	 * The format string goes straight to Molecule.toFormat.
       	 */
       	public void processNewLeaf(Entity node,Entity rawnode,Molecule rawmol) {
       		String s= rawmol.toFormat(format);

       		if (log.isTraceEnabled()) {
            	log.trace("Process node "+s);
            }
       		
       		setPropertyString(node,s);
       		}
        
       	public String getStructure(Entity node)
       		{return getPropertyString(node);}
        
        }
	
	/**
	 * For debugging or quick'n'dirty description storage
	 *
	 */
	public static class StoreAdditionalDescriptor 
		extends Decorator<CDescriptor,CDescriptor>
		implements RetrieveDescriptor {
	    /**
	     * Keeps the descriptor object on the leaf. When registered with addRDDecorator it receives
	     * the descriptor computed once per leaf by the import preprocessor.
	     */
	    public StoreAdditionalDescriptor(String propname) {
	        super(propname,PropertyTypes.OBJECTPROP,0);
	        }
	
	   	public void processNewLeaf(Entity node,Entity rawnode,CDescriptor rawmol)
	   		{setPropertyObject(node,rawmol);}
	    
	   	public CDescriptor getDescriptor(Entity node)
	   		{return getPropertyObject(node);}
		}

	/*
	 * For debugging or quick'n'dirty structure storage (stores the molecule object itself)
	 */
	public static class StoreAdditionalRawmol 
		extends Decorator<Molecule,Molecule> {

	    /**
	     * Keeps the molecule object itself on the leaf as an object property.
	     */
	    public StoreAdditionalRawmol(String propname) {
	        super(propname,PropertyTypes.OBJECTPROP,0);
	        }
	
	   	public void processNewLeaf(Entity node,Entity rawnode,Molecule rawmol)
	   		{setPropertyObject(node,rawmol);}
	    
	   	public Molecule getRawMolecule(Entity node)
	   		{return getPropertyObject(node);}
		}

    //-----------------------
    //---- helping stuff ----
    //-----------------------
    
    public interface RetrievePropertyString {
        public String getPropertyString(Entity node);
        public String getPropertyString(EntityProperties eprop);
        }

    public interface RetrievePropertyObject<T> {

        public T getPropertyObject(Entity node);
        public T getPropertyObject(EntityProperties eprop);
        }


    /**
     * Narrows object retrieval to descriptors; KMeans reads leaf descriptors through it.
     */
    public interface RetrieveDescriptor 
    	extends RetrievePropertyObject<CDescriptor> {
    	
    	public CDescriptor getDescriptor(Entity node);
    	}

    }
