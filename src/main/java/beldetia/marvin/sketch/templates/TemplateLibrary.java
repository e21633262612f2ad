/*
 * Keeps one process-wide ordered list of TemplateSetLocation entries, each wrapping a TemplateSet,
 * plus weakly referenced listeners told when one set or the list structure changes. A lazily built
 * list of TemplateSet objects mirrors the entries; structural changes null it so getTemplateSets
 * rebuilds it, while setTemplateSet patches it in place. The entry named "My Templates" is tracked
 * by myTemplatesIndex, and swapping, sorting and removal rescan names so the index follows it. The
 * My Templates methods read that slot's templates, write them back and save, so the slot must be
 * registered first, for example through setMyTemplatesProperty or addCustomTemplateSet.
 */
package beldetia.marvin.sketch.templates;

import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;

public class TemplateLibrary {

	/**
	 * Anything thrown by init is printed and swallowed, so getInstance still returns an instance.
	 */
	private TemplateLibrary() {
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops all locations, listeners and the cached set list, and resets myTemplatesIndex and
	 * myTemplatesFound.
	 */
	public void clear(){
		init();
		// Reset here because init leaves the My Templates fields alone; with -1,
		// setMyTemplatesProperty registers the default set again.
		myTemplatesIndex = -1;
		myTemplatesFound = false;
	}

	/**
	 * Counts location entries, not the cached templateSets list.
	 */
	public int getTemplateSetCount() {
		return templateSetLocations.size();
	}

	public TemplateSet getTemplateSet(int i) {
		// The asserts only run with assertions enabled; otherwise an out-of-range index throws
		// IndexOutOfBoundsException from get.
		assert i < templateSetLocations.size();
		assert i >= 0;
		return templateSetLocations.get(i).getTemplateSet();
	}


	/**
	 * Both name and location must match, so the same name with another location is not a
	 * duplicate.
	 */
	private boolean containsLocation(String name, String location) {
		for (int i = 0; i < templateSetLocations.size(); i++) {
			if (templateSetLocations.get(i).getName().equals(name)
					&& templateSetLocations.get(i).getLocation().equals(location))
				return true;
		}
		return false;
	}

	public TemplateSetLocation getTemplateSetLocation(String name) {
		for (int i = 0; i < templateSetLocations.size(); i++) {
			// Linear scan; the first entry with this name wins.
			if (templateSetLocations.get(i).getName().equals(name))
				return templateSetLocations.get(i);
		}
		return null;
	}

	public TemplateSetLocation getTemplateSetLocation(TemplateSet templateSet) {
		for (int i = 0; i < templateSetLocations.size(); i++) {
			// Compares the entry's location string with the set's identifier, not its name.
			if (templateSetLocations.get(i).getLocation().equals(
					templateSet.getIdentifier()))
				return templateSetLocations.get(i);
		}
		return null;
	}
	public int getTemplateSetLocationIndex(TemplateSet templateSet) {
		for (int i = 0; i < templateSetLocations.size(); i++) {
			if (templateSetLocations.get(i).getLocation().equals(
					templateSet.getIdentifier()))
				return i;
		}
		// -1 when no entry matches; refreshTemplates indexes the list with this value directly.
		return -1;
	}

	public TemplateSetLocation getTemplateSetLocation(int i) {
		return templateSetLocations.get(i);
	}

	/**
	 * Swaps two entries and their stored indices. For example, with My Templates at 2, swapping 0
	 * and 2 moves it to 0, and fixMyTemplatesIndex picks that up before listeners hear of the
	 * change.
	 */
	public void replaceTemplateSets(int i, int j) {
		TemplateSetLocation ts1 = getTemplateSetLocation(i);
		TemplateSetLocation ts2 = getTemplateSetLocation(j);
		templateSetLocations.set(i, ts2);
		templateSetLocations.set(j, ts1);
		ts1.setIndex(j);
		ts2.setIndex(i);
		fixMyTemplatesIndex();
		fireTemplateStructureChanged();
	}

	/**
	 * Creates a new TemplateSet (TemplateSetLocation) with the given
	 * targetIndex, name and location. The template with the given targetIndex
	 * will be replaced. If the given index is exceeding the number of templates
	 * then a new TemplateSet will be added to the templateSetLocations list.
	 *
	 * @param targetIndex
	 * @param name
	 * @param location
	 */
	public void setTemplateSet(int targetIndex, String name, String location) {

		TemplateSetLocation location2 = new TemplateSetLocation(name, location);
		// The stored index is targetIndex even when appending, so targetIndex 7 with 3 entries
		// lands at position 3 but records 7.
		location2.setIndex(targetIndex);
		if (targetIndex >= getTemplateSetCount()) {
			templateSetLocations.add(location2);
			// The cache is only kept in step if it has already been built; otherwise
			// getTemplateSets builds it later.
			if (templateSets != null) {
				templateSets.add(location2.getTemplateSet());
			}
		} else {
			// The My Templates set is moved rather than overwritten. With 3 entries and My
			// Templates at 1, targetIndex 1 appends My Templates at 3, puts the new set at 1 and
			// sets myTemplatesIndex to 3.
			if (targetIndex == myTemplatesIndex) {

				templateSetLocations
						.add(templateSetLocations.get(myTemplatesIndex));
				templateSetLocations.set(targetIndex, location2);
				myTemplatesIndex = getTemplateSetCount() - 1;
				if (templateSets != null) {
					templateSets.set(targetIndex, location2.getTemplateSet());
					// getMyTemplates reads the updated index, so this appends the moved My
					// Templates set.
					templateSets.add(getMyTemplates());
				}
			} else {
				templateSetLocations.set(targetIndex, location2);
				if (templateSets != null) {
					templateSets.set(targetIndex, location2.getTemplateSet());
				}
			}
		}
		// Only a set-changed event is fired, so the cache patched above is kept.
		fireTemplateSetChanged(targetIndex);
	}

	/**
	 * Returns the cached list object itself until a structure change nulls it.
	 */
	public ArrayList<TemplateSet> getTemplateSets() {
		if (templateSets == null) {
			templateSets = new ArrayList<TemplateSet>();

			for (TemplateSetLocation templateLocation : templateSetLocations) {
				templateSets.add(templateLocation.getTemplateSet());
			}
		}
		return templateSets;
	}

	/**
	 * A null templateSets makes the next getTemplateSets rebuild from the new, empty location
	 * list.
	 */
	private void init() {
		templateSetLocations = new ArrayList<TemplateSetLocation>();
		listenerList = new ArrayList<WeakReference<TemplateLibraryListener>>();
		templateSets = null;
	}

	public void setMyTemplates(ArrayList<Template> templates, boolean save){
		// The templates replace the set's contents in memory whether or not saving happens. This
		// throws while myTemplatesIndex is -1.
		getMyTemplatesSet().setTemplates(templates);
		if (save && isMyTemplatesEnabled()) {
		    try {
		        // An IOException while saving is printed, not thrown, so the in-memory change
		        // stays.
		        getMyTemplatesSet().save();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
	}

	/**
	 * My templates are disabled in an untrusted environment.
	 */
	public boolean isMyTemplatesEnabled() {
		return !Environment.UNTRUSTED;
	}

	private ArrayList<TemplateSetLocation> templateSetLocations;
	/**
	 * Weak references let otherwise unreachable listeners be collected; cleared references are
	 * pruned while events fire.
	 */
	private ArrayList<WeakReference<TemplateLibraryListener>> listenerList;

	/**
	 * null means the cache is stale and must be rebuilt.
	 */
	private ArrayList<TemplateSet> templateSets = null;

	/**
	 * -1 means no My Templates entry has been registered.
	 */
	private int              myTemplatesIndex   = -1;
    /**
     * Becomes true only when a registered My Templates location passes isValidTemplateSet; nothing
     * here sets it back except clear.
     */
    private boolean          myTemplatesFound = false;

    /**
     * Ignored once a valid My Templates set was registered. If no My Templates set is registered,
     * the default one ("marvin.mytemplates") is added first, in the slot a set added next would
     * take.
     */
    public void setMyTemplatesProperty(String value) {
        if (myTemplatesIndex == -1) {
            // addCustomTemplateSet sets myTemplatesIndex and, if this default location is valid,
            // myTemplatesFound, in which case the value below is skipped.
            addCustomTemplateSet("My Templates", "marvin.mytemplates", -1);
        }
        if (!myTemplatesFound) {
            // The value is converted to templates and saved, replacing what the set held.
            setMyTemplates(TemplateSetLocation.convertToTemplates(value), true);
        }
    }
    public void addToMyTemplates(Molecule m) {
	    // getTemplates hands back the set's own list, so the add below changes it directly before
	    // setMyTemplates stores and saves it.
	    ArrayList<Template> templates = getMyTemplates().getTemplates();
	    //TODO check if the template already exists
	    Template t = Template.createTemplate(m);
	    // Marked editable so the template can later be removed from My Templates.
	    t.setEditable(true);
	    templates.add(t);
	    setMyTemplates(templates, true);
        fireTemplateSetChanged(myTemplatesIndex);
    }
    public void removeMyTemplate(Template t) {
        ArrayList<Template> templates = getMyTemplates().getTemplates();
        // Template does not override equals, so only this same instance is removed; if it is
        // absent, nothing is saved and no event fires.
        if (templates.remove(t)) {
            setMyTemplates(templates, true);
            fireTemplateSetChanged(myTemplatesIndex);
        }
    }
    public void resetMyTemplates() {
        // Stores and saves the current list unchanged, then notifies listeners, which persists any
        // edits made to the templates in place.
        ArrayList<Template> templates = getMyTemplates().getTemplates();
        setMyTemplates(templates, true);
        fireTemplateSetChanged(myTemplatesIndex);
    }
	public TemplateSetLocation getMyTemplatesSet() {
	    // Throws IndexOutOfBoundsException while myTemplatesIndex is -1.
	    return templateSetLocations.get(myTemplatesIndex);
	}
    public int getMyTemplatesIdentifier() {
        // This is a list position, which can change after sorting, swapping or removal.
        return myTemplatesIndex;
    }

    public TemplateSet getMyTemplates() {
	    return getMyTemplatesSet().getTemplateSet();
	}

    /**
     * Replaces the entry with a new instance of the same name, location, index and editable flag,
     * then signals a structure change.
     */
    public void refreshTemplates(TemplateSet templateSet, int pageSize) {
        // The set must be registered; -1 would make the get below throw.
        int setIndex = getTemplateSetLocationIndex(templateSet);
        TemplateSetLocation ts = templateSetLocations.get(setIndex);
        TemplateSetLocation newTs = new TemplateSetLocation(ts.getName(),
                ts.getLocation());
        newTs.setIndex(ts.getIndex());
        // The editable flag is carried over so a refreshed My Templates set stays editable.
        newTs.setEditable(ts.getTemplateSet().isEditable());
        templateSetLocations.set(setIndex, newTs);
        // The structure event also drops the cached templateSets list so it picks up the new
        // entry.
        fireTemplateStructureChanged();
    }

    private void fireTemplateSetChanged(int index) {
        // An explicit Iterator lets cleared references be removed during the loop. Listener
        // callbacks must not add or remove listeners here, since that changes listenerList
        // mid-iteration.
        for (Iterator<WeakReference<TemplateLibraryListener>> i = listenerList.iterator(); i.hasNext();) {
            TemplateLibraryListener l = i.next().get();
            if (l == null) {
                i.remove();
            } else {
                l.templateSetChanged(index);
            }
        }
    }

    private void fireTemplateStructureChanged() {
        // The cache is cleared before notifying, so listeners calling getTemplateSets see a
        // rebuilt list.
        templateSets = null;
        for (Iterator<WeakReference<TemplateLibraryListener>> i = listenerList.iterator(); i.hasNext();) {
            TemplateLibraryListener l = i.next().get();
            if (l == null) {
                i.remove();
            } else {
                l.templateSetStructureChanged();
            }
        }
    }

    public void addTemplateLibraryListener(TemplateLibraryListener listener) {
        // There is no duplicate check, so a listener added twice is notified twice.
        listenerList.add(new WeakReference<TemplateLibraryListener>(listener));
    }

    public void removeTemplateLibraryListener(TemplateLibraryListener listener) {
        // Scans from the newest registration and drops cleared references on the way. It stops at
        // the first match, so a listener added twice keeps one registration.
        for (ListIterator<WeakReference<TemplateLibraryListener>> i = listenerList
                .listIterator(listenerList.size()); i.hasPrevious();) {
            Object listener2 = i.previous().get();
            if (listener2 == null || listener2 == listener) {
                i.remove();
            }
            if (listener2 == listener) {
                break;
            }
        }
    }

    public void addCustomTemplateSet(String name, String location, int index) {
        // A repeated name and location pair is ignored with no event.
        if (containsLocation(name, location))
            return;
        TemplateSetLocation newTemplate = new TemplateSetLocation(name, location);
        newTemplate.setIndex(index);
        templateSetLocations.add(newTemplate);
        // Detection is by name; a later "My Templates" entry takes over myTemplatesIndex.
        if ("My Templates".equals(name)) {
            myTemplatesIndex = templateSetLocations.size() - 1;
            newTemplate.setEditable(true);
            if (newTemplate.isValidTemplateSet()) {
                myTemplatesFound = true;
            }
        }
        fireTemplateStructureChanged();
    }

    public void sortTemplateSets() {
        // Uses TemplateSetLocation's natural ordering and fires no event.
        Collections.sort(templateSetLocations);
        fixMyTemplatesIndex();
    }

    private void fixMyTemplatesIndex() {
        // The first entry named "My Templates" wins; if there is none, the index is left as it
        // was.
        for (int i = 0; i < templateSetLocations.size(); i++) {
            if ("My Templates".equals(templateSetLocations.get(i).getName())) {
                myTemplatesIndex = i;
                return;
            }
        }
    }

    public void removeTemplateSet(TemplateSet templateSet) {
        // Looked up by name; if no entry has that name, remove finds nothing, but both steps below
        // still run.
        TemplateSetLocation templateSetLocation = getTemplateSetLocation(templateSet.getName());
        templateSetLocations.remove(templateSetLocation);
        fixMyTemplatesIndex();
        fireTemplateStructureChanged();
    }

    /**
     * Later entries shift left, so the My Templates index is recomputed.
     */
    public void removeTemplateSet(int index) {
        templateSetLocations.remove(index);
        fixMyTemplatesIndex();
        // The set-changed event carries the removed index, which may now hold a different entry or
        // none.
        fireTemplateSetChanged(index);
        fireTemplateStructureChanged();
    }

    /**
     * The JVM initializes the holder on the first getInstance call, so the library is built once
     * and only when first needed.
     */
    private static class SingletonHolder {
        private static final TemplateLibrary INSTANCE = new TemplateLibrary();
    }

    public static TemplateLibrary getInstance() {
        return SingletonHolder.INSTANCE;
    }


}
