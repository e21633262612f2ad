package beldetia.jchem.interop.core.reactor;

import beldetia.reaction.Reactor;

/**
 * A set up reactor with the settings it was built from, kept in the reaction data cache
 * under the key of its reaction and options.
 */
public class CachedReactData {

    /**
     * A plain holder: the setters store the given objects as they are, without checking or
     * copying.
     */
    private Object key;
    private String reaction;
    private Reactor reactor;
    private SynthCodeInfo synthCodeInfo;
    private boolean permuteReactants;
    /**
     * One of the InteropReactorConsts METHOD_* values (0, 1 or 2); not checked here.
     */
    private int method;
    private boolean ignoreErrors;

    public Object getKey() {
        return key;
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public String getReaction() {
        return reaction;
    }

    public void setReaction(String reaction) {
        this.reaction = reaction;
    }

    public Reactor getReactor() {
        return reactor;
    }

    public void setReactor(Reactor reactor) {
        this.reactor = reactor;
    }

    public SynthCodeInfo getSynthCodeInfo() {
        return synthCodeInfo;
    }

    public void setSynthCodeInfo(SynthCodeInfo synthCodeInfo) {
        this.synthCodeInfo = synthCodeInfo;
    }

    public boolean isPermuteReactants() {
        return permuteReactants;
    }

    public void setPermuteReactants(boolean permuteReactants) {
        this.permuteReactants = permuteReactants;
    }

    /** @return 0 normal, 1 fuse reactants, 2 combine product sets */
    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    public void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }
}
