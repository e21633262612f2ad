package beldetia.util.iterator;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Caches the molecules of another MoleculeIterator in memory, or in a
 * temporary file when memory runs low, so that the iteration can be restarted.
 */
public class CachedMoleculeIterator implements MoleculeIterator {
	
	private static final Logger logger = Logger.getLogger(CachedMoleculeIterator.class.getName());
	private static String cacheFilePrefix = "molcache"; 

	// Original iterator
	private MoleculeIterator it;
	private String format;
	private double reserveMemorySize = 64; //64 MB is reserved by default

	// cache file
	private File cacheFile = null;
	private int index = 0;
	private int cacheSize = 0;
	private boolean restarted = false;
	private ArrayList<Molecule> memCache = null;
	private boolean memoryCacheAvailable = true;
	private MolExporter diskCacheWriter = null;
	private MolImporter diskCacheReader = null;
	private Throwable throwable = null;
	private Runtime runtime = null;

	/**
	 * Wraps an existing moleculeIterator around cache.
	 * @param it the original iterator we want to cache.
	 * @param format which format to use to store in temporary file.
	 * @param reserveMemorySize free memory in MB that the memory cache leaves untouched.
	 */
	public CachedMoleculeIterator(MoleculeIterator it, String format, double reserveMemorySize) {
		
		this.it = it;
		this.format = format;
		this.reserveMemorySize = reserveMemorySize;
		
		index = 0;
		memCache = new ArrayList<Molecule>();
		
		runtime = Runtime.getRuntime();
	}
	
	/**
	 * The writer is not closed here, so a restart before the first pass ends leaves the file
	 * possibly incomplete.
	 */
	public void restart() {
		index = 0;
		restarted = true;
		throwable = null;
		if(this.diskCacheReader != null){
			try {
				diskCacheReader.close();
			} catch (IOException e) {
				throwable = e;
			}
			diskCacheReader = null;
		}
	}

	public Molecule next() {
		
		if(!hasNext()){
			return null;
		}
		
		Molecule m = null;
		
		if(!restarted){
			
			// Every molecule is appended either to memory or to the file, so replay order matches
			// the first pass.
			m = it.next();
			
			if(isMemoryCacheAvailable()){
				
				memCache.add(m);
				
			} else {
				
				// open the cache file if not yet opened
				if(diskCacheWriter == null){
					try{
						cacheFile = File.createTempFile(cacheFilePrefix, null);
						if(logger.isLoggable(Level.FINE)){
							logger.log(Level.FINE, "Temp file created:: "+cacheFile.getAbsolutePath());
						}
						cacheFile.deleteOnExit();
						
						diskCacheWriter = new MolExporter( new BufferedOutputStream( new FileOutputStream(cacheFile) ), format);
					} catch(MolExportException ex) {
						logger.log(Level.SEVERE, "Export error ocurred when writing file: "+cacheFile.getAbsolutePath(), ex);
						throwable = ex;
						return null;
					} catch(IOException ex) {
						logger.log(Level.SEVERE, "File "+cacheFile.getAbsolutePath()+" cannot be created, or cannot write to file.", ex);
						throwable = ex;
						return null;
					}
				}
				
				// write the cache file
				try{
					diskCacheWriter.write(m);
				}catch(MolExportException ex) {
					logger.log(Level.SEVERE, "Export error ocurred when writing file: "+cacheFile.getAbsolutePath(), ex);
					throwable = ex;
					return null;
				}catch(IOException ex) {
					logger.log(Level.SEVERE, "Cannot write to file: "+cacheFile.getAbsolutePath(), ex);
					throwable = ex;
					return null;
				}
			}
			
			index++;
			
		} else {
			// After a restart, molecules come first from memory in index order, then from the
			// cache file, which holds those written after memory ran low.
			if(index<memCache.size()){
				m = memCache.get(index);
			} else {
				// open the file for reading if not yet opened
				if(this.diskCacheReader==null){
					try {
						diskCacheReader = new MolImporter(cacheFile, format);
					} catch (MolFormatException ex) {
						logger.log(Level.SEVERE, "Cannot read file: "+cacheFile.getAbsolutePath(), ex);
						throwable = ex;
						return null;
					} catch(IOException ex) {
						logger.log(Level.SEVERE, "Cannot read file: "+cacheFile.getAbsolutePath(), ex);
						throwable = ex;
						return null;
					}
				}
				
				try {
					m = diskCacheReader.read();
				} catch(IOException ex) {
					logger.log(Level.SEVERE, "Cannot read file: "+cacheFile.getAbsolutePath(), ex);
					throwable = ex;
					return null;
				}
			}
			
			index++;
		}

		return m;
	}
	
	/**
	 * Checks every 100 cached molecules whether free memory still exceeds the reserve.
	 */
	private boolean isMemoryCacheAvailable(){
		
		// once exhausted, the memory cache stays unavailable
		if(!memoryCacheAvailable){
			return false;
		}
		
		// Memory is measured only every 100 cached molecules, so up to 99 more are added after the
		// reserve is crossed.
		if(memCache.size()%100 == 0)
		{
			// Actual available memory in MB
			double actualmem = (runtime.freeMemory() +
					(runtime.maxMemory() - runtime.totalMemory()))
					/(1024*1024);

			if(actualmem < reserveMemorySize){
				
				// Run garbage collector and measure again
				runtime.gc();
				
				actualmem = (runtime.freeMemory() +
						(runtime.maxMemory() - runtime.totalMemory()))
						/(1024*1024);
			}
			
			// memory cache is used only while free memory exceeds the reserve
			memoryCacheAvailable = actualmem > reserveMemorySize;
		}
		
		// Once this becomes false it stays false, so the disk cache is never followed by more
		// memory entries.
		return memoryCacheAvailable;
	}

	public boolean hasNext() {
		if(!restarted){
			boolean b = it.hasNext();
			if(!b){
				// No more molecules: close the cache file.
				if(it.getThrowable()!=null){
					// If iterator had problems during reading, then don't
					// save this to cache.
					throwable = it.getThrowable();
					return false;
				} 
				
				if(this.diskCacheWriter != null){
					
					try{
						diskCacheWriter.close();
					} catch (MolExportException ex){
						logger.log(Level.WARNING,"Export error when closing file: "+cacheFile.getAbsolutePath(), ex);
						throwable = ex;
						return false;
					} catch (IOException ex) {
						logger.log(Level.WARNING,"Cannot close file: "+cacheFile.getAbsolutePath(), ex);
						throwable = ex;
						return false;
					}
				}
				
				// cacheSize is set only when the first pass runs to its end; restarting earlier
				// replays nothing.
				cacheSize = index;
			}
			return b;
		} else {
			return index < cacheSize;
		}
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public double estimateProgress() {
		if(!restarted){
			return it.estimateProgress();
		}
		// Yields NaN when nothing was cached (0/0).
		return	(double)index/(double)cacheSize;
	}
	
	@Override
	protected void finalize() throws Throwable {
		if(this.diskCacheReader != null){
			this.diskCacheReader.close();
		}
		if(this.diskCacheWriter != null){
			this.diskCacheWriter.close();
		}
		if(cacheFile !=null){
			cacheFile.delete();
		}
	}
}
