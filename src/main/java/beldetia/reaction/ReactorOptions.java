/*
 * Holds the settings for one reaction run as a mutable, serializable bean. The two constructors
 * fill most fields at once, and each field has a getter and a setter for later changes. Only the
 * reactant and product ID property getters compute anything. They read the reverse flag on every
 * call and swap the two arrays when it is set, so the stored arrays keep the order they were given
 * in.
 */
package beldetia.reaction;

import beldetia.util.SearchAttributes;

import java.io.Serializable;
import java.util.Arrays;

public class ReactorOptions implements Serializable {
	private int resultType;
	private int duplicateFilteringMethod;
	private int norules;
	private int[] ratio;
	private int[] pinds;
	private boolean reverse;
	private boolean transform;
	/**
	 * No constructor sets this; only setExcludeOverlappingHits changes it from false.
	 */
	private boolean excludeOverlappingHits = false;
	private boolean mapResult;
	private boolean single;
	private boolean rmduprefs;
	private boolean cached;
	/**
	 * Serializing an instance needs this SearchAttributes object to be Serializable or null,
	 * because the field is not transient.
	 */
	private SearchAttributes attributes;
	private String searchOptionsString;
	private String reactionIDProp;
	private String[] reactantIDProps;
	private String[] productIDProps;
	private boolean showUnsuccessfulReactions;

	/**
	 * Fields this constructor does not take keep Java defaults: ratio, attributes and
	 * searchOptionsString stay null, and reverse, showUnsuccessfulReactions, rmduprefs and cached
	 * stay false. The arrays are stored as the same references the caller passed in.
	 */
	public ReactorOptions(int resultType, int duplicateFilteringMethod, int norules, int[] pinds, boolean transform,
			boolean mapResult, boolean single, String reactionIDProp, String[] reactantIDProps, String[] productIDProps) {
		this.resultType = resultType;
		this.duplicateFilteringMethod = duplicateFilteringMethod;
		this.norules = norules;
		this.pinds = pinds;
		this.transform = transform;
		this.mapResult = mapResult;
		this.single = single;
		this.reactionIDProp = reactionIDProp;
		this.reactantIDProps = reactantIDProps;
		this.productIDProps = productIDProps;
	}

	/**
	 * Sets every field except excludeOverlappingHits, which stays false.
	 */
	public ReactorOptions(int resultType, int duplicateFilteringMethod, int norules, int[] ratio, int[] pinds,
			boolean reverse, boolean transform, boolean mapResult, boolean single, boolean showUnsuccessfulReactions, boolean rmduprefs,
			boolean cached, SearchAttributes attributes, String searchOptionsString, String reactionIDProp,
			String[] reactantIDProps, String[] productIDProps) {
		this.resultType = resultType;
		this.duplicateFilteringMethod = duplicateFilteringMethod;
		this.norules = norules;
		this.ratio = ratio;
		this.pinds = pinds;
		this.reverse = reverse;
		this.transform = transform;
		this.mapResult = mapResult;
		this.single = single;
		this.showUnsuccessfulReactions = showUnsuccessfulReactions;
		this.rmduprefs = rmduprefs;
		this.cached = cached;
		this.attributes = attributes;
		this.searchOptionsString = searchOptionsString;
		this.reactionIDProp = reactionIDProp;
		this.reactantIDProps = reactantIDProps;
		this.productIDProps = productIDProps;
	}

	public int getResultType() {
		return resultType;
	}

	public void setResultType(int resultType) {
		this.resultType = resultType;
	}

	public int getDuplicateFilteringMethod() {
		return duplicateFilteringMethod;
	}

	public void setDuplicateFilteringMethod(int duplicateFilteringMethod) {
		this.duplicateFilteringMethod = duplicateFilteringMethod;
	}

	/**
	 * Returns the norules value given to either constructor or to setIgnoreRules.
	 */
	public int getIgnoreRules() {
		return norules;
	}

	public void setIgnoreRules(int norules) {
		this.norules = norules;
	}

	/**
	 * Null when the shorter constructor was used and setRatio was never called.
	 */
	public int[] getRatio() {
		return ratio;
	}

	public void setRatio(int[] ratio) {
		this.ratio = ratio;
	}

	/**
	 * Returns the stored pinds array itself, so changes the caller makes to it also change these
	 * options.
	 */
	public int[] getProductIndexes() {
		return pinds;
	}

	public void setProductIndexes(int[] pinds) {
		this.pinds = pinds;
	}

	public boolean isReverse() {
		return reverse;
	}

	/**
	 * Takes effect on the next ID property read, since the swap happens in the getters and not on
	 * the stored arrays.
	 */
	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	public boolean isTransform() {
		return transform;
	}

	public void setTransform(boolean transform) {
		this.transform = transform;
	}

	public boolean isExcludeOverlappingHits() {
		return excludeOverlappingHits;
	}

	public void setExcludeOverlappingHits(boolean excludeOverlappingHits) {
		this.excludeOverlappingHits = excludeOverlappingHits;
	}

	public boolean isMapResult() {
		return mapResult;
	}

	public void setMapResult(boolean mapResult) {
		this.mapResult = mapResult;
	}

	public boolean isSingle() {
		return single;
	}

	public void setSingle(boolean single) {
		this.single = single;
	}

	public boolean isShowUnsuccessfulReactions() {
		return showUnsuccessfulReactions;
	}
	
	public void setShowUnsuccessfulReactions(boolean showUnsuccessfulReactions) {
		this.showUnsuccessfulReactions = showUnsuccessfulReactions;
	}

	public boolean isRemoveDuplicateProductReferences() {
		return rmduprefs;
	}

	public void setRemoveDuplicateProductReferences(boolean rmduprefs) {
		this.rmduprefs = rmduprefs;
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public SearchAttributes getSearchAttributes() {
		return attributes;
	}

	public void setSearchAttributes(SearchAttributes attributes) {
		this.attributes = attributes;
	}

	public String getSearchOptionsString() {
		return searchOptionsString;
	}

	public void setSearchOptionsString(String searchOptionsString) {
		this.searchOptionsString = searchOptionsString;
	}

	public String getReactionIDProp() {
		return reactionIDProp;
	}

	public void setReactionIDProp(String reactionIDProp) {
		this.reactionIDProp = reactionIDProp;
	}

	/**
	 * With reverse true the roles swap: given reactantIDProps {"a"} and productIDProps {"b"}, this
	 * returns {"b"} and getProductIDProps returns {"a"}.
	 */
	public String[] getReactantIDProps() {
		return reverse ? productIDProps : reactantIDProps;
	}

	/**
	 * Always writes the unswapped field, so after setReactantIDProps(x) with reverse true, x comes
	 * back from getProductIDProps.
	 */
	public void setReactantIDProps(String[] reactantIDProps) {
		this.reactantIDProps = reactantIDProps;
	}

	public String[] getProductIDProps() {
		return reverse ? reactantIDProps : productIDProps;
	}

	public void setProductIDProps(String[] productIDProps) {
		this.productIDProps = productIDProps;
	}
	
	/**
	 * Lists fields in alphabetical order of field name and leaves out showUnsuccessfulReactions.
	 * Arrays go through Arrays.toString, which prints a null array as "null".
	 */
	public String toString() {
		return "ReactorOptions [attributes=" + attributes + ", cached=" + cached
				+ ", duplicateFilteringMethod=" + duplicateFilteringMethod + ", excludeOverlappingHits="
				+ excludeOverlappingHits + ", mapResult=" + mapResult + ", norules=" + norules + ", pinds="
				+ Arrays.toString(pinds) + ", productIDProps=" + Arrays.toString(productIDProps) + ", ratio="
				+ Arrays.toString(ratio) + ", reactantIDProps=" + Arrays.toString(reactantIDProps) + ", reactionIDProp="
				+ reactionIDProp + ", resultType=" + resultType + ", reverse=" + reverse + ", rmduprefs=" + rmduprefs
				+ ", searchOptionsString=" + searchOptionsString + ", single=" + single + ", transform=" + transform
				+ "]";
	}

}
