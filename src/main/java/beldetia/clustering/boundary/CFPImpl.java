/*
 * Turns molecules into bit fingerprints and measures distances between them with a metric chosen
 * by a config string. Factory parses that string through SimpleParser with a ParseCFG callback and
 * builds the CFParameters and metric, then creates a CFPImpl that keeps a reference to the
 * factory. Every descriptor call reads the factory's cfp and m, so reparsing on the same factory
 * changes all instances it created. Fingerprints are int arrays of 32 bits each; linearize spreads
 * them into floats so that MeanResultImpl can average them. Failures are logged and returned as
 * null, NaN or 0.0 instead of being thrown.
 */
package beldetia.clustering.boundary;

import beldetia.clustering.tools.simplexml.parse.Callback;
import beldetia.clustering.tools.simplexml.parse.SimpleNode;
import beldetia.clustering.tools.simplexml.parse.SimpleParser;
import beldetia.clustering.util.RandomAccess;
import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.descriptors.FPRetriever;
import beldetia.descriptors.Metrics;
import beldetia.struc.Molecule;

import java.io.File;
import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CFPImpl implements ComparableDescriptor, LinearDescriptor {
	
	Log log = LogFactory.getLog(CFPImpl.class);
	
	/**
	 * Shared factory state, read on each call rather than copied at construction.
	 */
	CFPImpl.Factory f;
	
	/**
	 * Matched by valueOf against the metric tag text, so names must match exactly and are
	 * case-sensitive.
	 */
	enum metrics {
		tanimoto,
		manhattan,
		euclid,
		euclidsqr
	}
	
	
	/**
	 * Only Factory.parseDescriptor calls this, after it has set cfp and m.
	 */
	private CFPImpl(Factory f) {
		if(log.isDebugEnabled())
			log.debug("CFPImpl constructed. Factory: "+f.getClass().getName()+" cfg: "+f.getConfigString());
		this.f=f;
	}
	
	
	/**
	 * Any exception during generation yields null, so callers must check the result; a run over
	 * one second is logged with the structure as SMILES.
	 */
	public CDescriptor constructDescriptor(Molecule m) {
		try{
			ChemicalFingerprint fp = new ChemicalFingerprint(f.cfp);
			long tbef = System.currentTimeMillis();
			fp.generate(m);
			long taft = System.currentTimeMillis();
			if(taft-tbef > 1000 && log.isInfoEnabled())
				log.info("FP generation took "+(taft-tbef)+" ms. Structure: "+m.toFormat("smiles"));
			return new CDescriptorImpl(FPRetriever.getFP(fp));
		}catch(Exception e){
			if(log.isErrorEnabled())
				log.error("Exception constructing descripptor",e);
			return null;
		}
	}

	/**
	 * A null argument or any exception, such as a descriptor from another implementation failing
	 * the cast, gives NaN; a NaN produced by the metric itself is turned into 0.0 instead.
	 */
	public double calcDistance(CDescriptor m1, CDescriptor m2) {
		if(m1!=null && m2!=null){
			try{
				int[] fp1 = ((CDescriptorImpl)m1).getDesc();
				int[] fp2 = ((CDescriptorImpl)m2).getDesc();
				double dis=0;
				switch(f.m){
				case euclid:
					dis = Metrics.binaryEuclidean(fp1, fp2);
					break;
				case euclidsqr:
					dis = Metrics.binaryEuclidean(fp1, fp2);
					dis=dis*dis;
					break;
				case manhattan:
					// Bitwise Manhattan distance is the number of differing bits: 0b1010 XOR
					// 0b0110 is 0b1100, which adds 2.
					for(int i=0;i<fp1.length;i++)
						dis += Metrics.calcBitCount(fp1[i]^fp2[i]);
					break;
				case tanimoto:
					dis = Metrics.binaryTanimoto(fp1, fp2);
					break;
				}
				// A NaN from the metric is reported as distance 0.0, unlike the error paths, which
				// return NaN.
				if(Double.isNaN(dis)){
					if(log.isErrorEnabled())
						log.error("Dissimilarity is NaN. Return 0.0, fingerprints: "+toString(m1)+" and "+toString(m2));
					return 0.0;
				}
				return dis;
			}catch(Exception e){
				if(log.isErrorEnabled())
					log.error("Exception calculating distance, use NaN",e);
				return Double.NaN;
			}
		}else{
			if(log.isErrorEnabled())
				log.error("null descriptor passed, distance NaN");
			return Double.NaN;
		}
	}
	
	/**
	 * Decodes a stored string back into a fingerprint with the factory's current parameters;
	 * returns null on any failure.
	 */
	public CDescriptor parseString(String s){
		try{
			ChemicalFingerprint fp = new ChemicalFingerprint(f.cfp);
			fp.fromString(s);
			return new CDescriptorImpl(FPRetriever.getFP(fp));
		}catch(Exception e){
			if(log.isErrorEnabled())
				log.error("Exception constructing descripptor",e);
			return null;
		}
	}

	public String toString(CDescriptor desc){
		return FPRetriever.toDecimalString(((CDescriptorImpl)desc).getDesc());
	}

	public String toHumanReadableString(CDescriptor desc){
		return FPRetriever.toBinaryString(((CDescriptorImpl)desc).getDesc());
	}
	
	public Factory getFactory() {
		return f;
	}
	
	
	
	
	
	// one float (0 or 1) per fingerprint bit, most significant bit of each int first
	public LDescriptor linearize(CDescriptor desc) {
		int[] fp = ((CDescriptorImpl)desc).getDesc();
		// Thirty-two floats per int, so two ints give 64 floats.
		float[] ret = new float[32 * fp.length];
		int pos=0;
		for (int i = 0; i < fp.length; i++) 
			for (int j = 0; j < 32; j++) 
				ret[pos++]= (fp[i] & (1<<(31-j))) == 0 ? 0 : 1;
		return new LDescriptorImpl(ret);
	}

	/**
	 * Linearizes the first descriptor so that both sides go through the float metrics.
	 */
	public double calcDistance(CDescriptor desc1, LDescriptor desc2) {
		return calcDistance(linearize(desc1), desc2);
	}
	
	
	/**
	 * Unlike the binary version, this has no null check and no try, so cast or length errors
	 * propagate; a NaN result is still mapped to 0.0.
	 */
	public double calcDistance(LDescriptor desc1, LDescriptor desc2){
		float[] fp1 = ((LDescriptorImpl)desc1).getDesc();
		float[] fp2 = ((LDescriptorImpl)desc2).getDesc();
		double dis=0;
		switch(f.m){
		case euclid:
			dis = Metrics.euclidean(fp1, fp2);
			break;
		case euclidsqr:
			dis = Metrics.euclidean(fp1, fp2);
			dis=dis*dis;
			break;
		case manhattan:
			for(int i=0;i<fp1.length;i++)
				dis += Math.abs(fp1[i] - fp2[i]);
			break;
		case tanimoto:
			dis = Metrics.tanimoto(fp1, fp2);
			break;
		}
		if(Double.isNaN(dis)){
			if(log.isErrorEnabled())
				log.error("Dissimilarity is NaN. Return 0.0");
			return 0.0;
		}
		return dis;
	}

	/**
	 * An empty collection has no mean, so null is returned.
	 */
	public MeanResult calcMean(RandomAccess<CDescriptor> desc){
		if(desc.size()==0)
			return null;
		return new MeanResultImpl(desc);
	}

	/**
	 * Computes the per-bit mean eagerly; the member nearest to it is found lazily and cached in
	 * meanRepr, d and menReprIndex.
	 */
	class MeanResultImpl implements MeanResult {
		RandomAccess<CDescriptor> desc;
		LDescriptor mean;
		CDescriptor meanRepr=null;
		int menReprIndex=0;
		double d=0;
		
		public MeanResultImpl(RandomAccess<CDescriptor> desc){
			this.desc=desc;
			float m[]=null;
			for(int n=0;n<desc.size();n++){
				int[] fp = ((CDescriptorImpl)desc.get(n)).getDesc();
				if(m==null)
					m = new float[32 * fp.length];
				for (int i = 0, k=0; i < fp.length; i++)
					for (int j = 0; j < 32; j++) 
						m[k++] += (fp[i] & (1<<(31-j))) == 0 ? 0 : 1;
			}
			for (int i = 0; i < m.length; i++)
				 m[i]/=(double)(desc.size());
			this.mean = new LDescriptorImpl(m);
		}
		
		public LDescriptor getMean() {
			return mean;
		}

		/**
		 * Scans once, then returns the cached result; the strict less-than keeps the earliest
		 * member on ties.
		 */
		public CDescriptor getMeanRepresentant() {
			if(meanRepr==null)
				for(int i=0;i<desc.size();i++){
					CDescriptor cd = desc.get(i);
					// Each member is linearized and compared to the float mean with the factory's
					// metric.
					double dist = CFPImpl.this.calcDistance(cd, mean);
					if(meanRepr == null || dist<d){
						meanRepr=cd;
						d=dist;
						menReprIndex=i;
					}
				}
			return meanRepr;
		}

		public double getRepresentantDistance() {
			// Forces the lazy scan so d is filled.
			getMeanRepresentant();
			return d;
		}

		public int getMeanRepresentantIndex() {
			getMeanRepresentant();
			return menReprIndex;
		}
	}
	
	
	static class LDescriptorImpl implements LDescriptor{
		float[] desc;
		
		public LDescriptorImpl(float[] desc) {
			this.desc=desc;
		}
		
		float[] getDesc() {
			return desc;
		}
	}
		
		

	
	
	
	
	static class CDescriptorImpl implements CDescriptor {
		int[] desc;

		CDescriptorImpl(int[] desc){
			this.desc=desc;
		}
		
		int[] getDesc(){
			return desc;
		}
	}
	
	

	
	
	
	
	
	public static class Factory implements ComparableDescriptor.Factory {
		Log log = LogFactory.getLog(Factory.class);
		
		String cfg=null;
		String summary=null;
		CFParameters cfp=null;
		
		/**
		 * Most recent successfully parsed descriptor; a failed parse leaves it unchanged, and it
		 * is null before the first parse.
		 */
		CFPImpl lastdesc=null;
		
		metrics m=null;
		
		public Factory() {
			if(log.isDebugEnabled())
				log.debug("Factory constructed.");
		}
		
		/**
		 * Any parse or setup exception is logged and returns null.
		 */
		public ComparableDescriptor getDescriptor(String cfg) {
			try {
				lastdesc = parseDescriptor(cfg);
				return lastdesc;
			} catch (Exception e) {
				if(log.isErrorEnabled())
					log.error("Exception parsing cfg "+cfg,e);
				return null;
			}
		}

		public LinearDescriptor getLinearDescriptor() {
			return lastdesc;
		}
		
		CFPImpl parseDescriptor(String cfg) throws ParseException{
			if(log.isDebugEnabled())
				log.debug("getDescriptor() called; cfg: "+cfg);
			ParseCFG p = new ParseCFG();
			SimpleParser pars = new SimpleParser(p);
			// A null cfg skips parsing, so the default parameters and the Tanimoto metric apply.
			if(cfg==null) this.cfg = "";
			else {
				pars.lineRead(cfg);
				pars.eof();
			}
			
			// A config file takes precedence over inline XML parameters.
			if(p.cfparamsfile!=null){
				if(log.isTraceEnabled())
					log.trace("Initialize CFParameters from file "+p.cfparamsfile);
				File f = new File(p.cfparamsfile);
				cfp = new CFParameters(f);
			}else if(p.cfparamsxml!=null){
				if(log.isTraceEnabled())
					log.trace("Initialize CFParameters from XML content "+p.cfparamsxml);
				cfp = new CFParameters(p.cfparamsxml);
			}else{
				if(log.isTraceEnabled())
					log.trace("Initialize default CFParameters");
				cfp = new CFParameters();
			}
			
			summary="Chemical fingerprint; metric: ";
			if(p.metric==null){
				if(log.isTraceEnabled())
					log.trace("Default: ");
				m = metrics.tanimoto;
				summary+="default ";
			}else{
				// valueOf throws on an unknown name, by which point cfp has already been replaced.
				m=metrics.valueOf(p.metric);
				summary+=p.metric+" ";
			}
			// Gives for example "Chemical fingerprint; metric: default tanimoto".
			summary+=m.toString();
			
			// Stores a normalized config rebuilt from the parsed values rather than the input
			// text.
			this.cfg = p.toString();
			
			return new CFPImpl(this);
		}

		public String getConfigString() {
			return cfg;
		}
		
		public String getSummaryString() {
			return summary;
		}
		
		/**
		 * A small state machine: pos 0 is the top level, 1 is inside cfparams and 2 is inside
		 * metric.
		 */
		class ParseCFG implements Callback {

			String cfparamsfile=null;
			String cfparamsxml=null;
			String metric=null;
			
			int pos=0;
			
			public void nodeOpened(SimpleNode node, SimpleNode parent) {
				// Only top-level opens are checked; nested tags open while pos is nonzero without
				// effect.
				switch(pos){
				case 0:
					if(parent!=null)
						throw new UnsupportedOperationException();
					if(node.getName().equals("cfparams")){
						pos=1;
					}else if(node.getName().equals("metric")){
						pos=2;
					}else
						throw new UnsupportedOperationException("Unknown tag: "+node.getName());
					break;
				}
			}
			
			public void nodeClosed(SimpleNode node, SimpleNode parent) {
				switch(pos){
				// A close at the top level means an unmatched tag.
				case 0:
					throw new UnsupportedOperationException();
				case 1:
					if(node.getName().equals("configfile")){
						cfparamsfile=node.getData();
					}else if(node.getName().equals("xmlparameters")){
						cfparamsxml=node.getData();
					}else{
						// Any other close inside cfparams, normally cfparams itself, returns to
						// the top level.
						pos=0;
					}
					break;
				case 2:
					// Takes the text of the first node closing in this state.
					metric=node.getData();
					pos=0;
					break;
				}
			}
			
			@Override
			public String toString() {
				StringBuffer b = new StringBuffer();
				b.append("<cfparams>");
				if(cfparamsfile!=null){
					b.append("<configfile>");
					b.append(cfparamsfile);
					b.append("</configfile>");
				}else if(cfparamsxml!=null){
					b.append("<xmlparameters>");
					b.append(cfparamsxml);
					b.append("</xmlparameters>");
				}
				b.append("</cfparams>");
				// With no metric given, the metric tag is left out.
				if(metric!=null){
					b.append("<metric>");
					b.append(metric);
					b.append("</metric>");
				}
				return b.toString();
			}
			
			public void error(String msg) {
				// Thrown out of the parser and caught in getDescriptor, which then returns null.
				throw new UnsupportedOperationException("Error parsing config: "+msg);
			}
		}

	}
	
}
