/*
 * Holds one node of a template tree. A leaf loads its templates from its location through
 * TemplateSetLocation.importTemplates on first request, and a container (containsTemplates false)
 * holds child sets searched recursively by location. Loaded templates stay cached until unload or
 * setTemplates replaces them. The editable flag is copied onto templates only when they load, so
 * setEditable must come before the first getTemplates call. The identifier is fixed at
 * construction and is what TemplateLibrary compares with a location entry.
 */
package beldetia.marvin.sketch.templates;

import java.util.ArrayList;

/**
 * Specifies a set of templates. It can contain other TemplateSet instances.
 */
public class TemplateSet {
    
    /**
     * Name and location stay null until their setters are called.
     */
    public TemplateSet(String identifier) {
        this.identifier = identifier;
    }

    private boolean containsTemplates = true;
    private boolean editable = false;
    private String name;
    private String location;
    private String identifier;
    /**
     * null means not loaded yet.
     */
    private ArrayList<Template> templates = null; 
    private ArrayList<TemplateSet> templateSets = new ArrayList<TemplateSet>();
    
    public String getIdentifier() {
        return identifier;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
    
    public boolean isContainsTemplates() {
        return containsTemplates;
    }

    public void setContainsTemplates(boolean containsTemplates) {
        this.containsTemplates = containsTemplates;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
    
    public ArrayList<Template> getTemplates(){
        return getTemplates(Integer.MAX_VALUE);
    }

    /**
     * Synchronized so concurrent first calls import only once. pageSize matters only on that first
     * load; later calls return the cached list whatever they pass.
     */
    public synchronized ArrayList<Template> getTemplates(int pageSize) {
        if(templates==null){
            templates = containsTemplates ? TemplateSetLocation.importTemplates(location, pageSize) : 
                new ArrayList<Template>();
            if(editable){
                for(Template t : templates){
                    t.setEditable(editable);
                }
            }
        }
        // Returns the cached list itself, so caller changes alter this set's contents.
        return templates;
    }
    
    public ArrayList<TemplateSet> getTemplateSets() {
        return templateSets;
    }

    /**
     * Depth first: a container child is searched before being compared itself, and the first match
     * in list order wins. A null argument throws NullPointerException once any child is compared.
     */
    public TemplateSet getTemplateSet(String templateSetLocation) {
        for(TemplateSet set : templateSets) {
            if(!set.containsTemplates) {
                TemplateSet ts = set.getTemplateSet(templateSetLocation);
                if(ts != null)
                    return ts;
            }
            if (templateSetLocation.equals(set.getLocation()))
                return set;
        }
        return null;
    }

    public void setTemplates(ArrayList<Template> templates) {
        // Passing null here forces a reload on the next getTemplates, like unload.
        this.templates = templates;
    }

    public void setTemplateSets(ArrayList<TemplateSet> templateSets) {
        this.templateSets = templateSets;
    }

    @Override
    public String toString() {
        // Returns null while no name is set.
        return getName();
    }

    public void unload() {
        // The next getTemplates call imports again from the location.
        templates = null;
    }

}
