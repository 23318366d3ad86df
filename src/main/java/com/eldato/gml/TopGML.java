/*
 * Holds the root of a GML tree: it accepts only constant, style, detail, list, Android and iOS
 * children, keeps a style map and separate landscape and portrait constant tables, and picks the
 * child layout that best fits an orientation and size. finalizeGML drives the order of work: check
 * child kinds, validateQualifiers, normalizeQualifiers, loadConstants, validate, then require
 * every name gathered by collectQualifiers to exist in both constant tables, and finally, when an
 * orientation is given, filter properties on the best-fitting child. getConstant reads only what
 * loadConstants stored, so it returns null for every key until loadConstants has run. The static
 * helpers turn "res:" URLs into full asset URLs using the client application's asset base.
 */
package com.eldato.gml;

import com.app.core.ClientApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TopGML extends CascadingGML {
	/**
	 * Keyed by style name; addStyle and addStyles replace any existing entry with the same key.
	 */
	private Map<String, StyleGML> styles = new HashMap<String, StyleGML>();
	private HashMap<String, String> landscapeConstants = new HashMap<String, String>();
	private HashMap<String, String> portraitConstants = new HashMap<String, String>();
	/**
	 * loadConstants compares this value with "small", "medium" and "large", so it must be non-null
	 * once any constant carries a size qualifier.
	 */
	private String sizeQualifier;
	
	public TopGML(String sizeQualifier) {
		super(null);
		this.sizeQualifier = sizeQualifier;
	}
	
	/**
	 * Needs at least two characters after the prefix: "res:a" (length 5) is rejected, "res:ab"
	 * (length 6) is accepted.
	 */
	public static boolean isAssetURL(String url) {
		return url != null && url.startsWith("res:") && url.length() > ("res:".length() + 1);
	}
	
	/**
	 * Returns null for anything isAssetURL rejects; otherwise "res:img/x.png" becomes the asset
	 * base followed by "img/x.png".
	 */
	public static String resolveAssetURL(String url) {
		String result = null;
		
		if (isAssetURL(url)) {
			String path = url.substring("res:".length());
			result = ClientApplication.getInstance().getGmlAssetsUrl() + path;
		}
		
		return result;
	}
	
	/**
	 * Runs only when some element is a detail or list; it probes all six orientation and size
	 * pairs so that one GMLException lists every pair that cannot be resolved, not just the first.
	 */
	public static void validateQualifiers(CascadingGML[] gmls) throws GMLException {
		boolean listFound = false;
		for (CascadingGML gml : gmls) {
			if (gml.isDetail() || gml.isListType()) {
				listFound = true;
				break;
			}
		}
		if (listFound) {
			StringBuffer buffer = new StringBuffer();
			// getBestForQualifiers reports an unresolvable pair by throwing RuntimeException, so
			// each probe is caught separately and turned into one line of the message.
			try {
				getBestForQualifiers(gmls, "portrait", "small", null);
			} catch (RuntimeException e) {
				buffer.append("\n  Portrait/Small not accounted for");
			}
			try {
				getBestForQualifiers(gmls, "portrait", "medium", null);
			} catch (RuntimeException e) {
				buffer.append("\n  Portrait/Medium not accounted for");
			}
			try {
				getBestForQualifiers(gmls, "portrait", "large", null);
			} catch (RuntimeException e) {
				buffer.append("\n  Portrait/Large not accounted for");
			}
			try {
				getBestForQualifiers(gmls, "landscape", "small", null);
			} catch (RuntimeException e) {
				buffer.append("\n  Landscape/Small not accounted for");
			}
			try {
				getBestForQualifiers(gmls, "landscape", "medium", null);
			} catch (RuntimeException e) {
				buffer.append("\n  Landscape/Medium not accounted for");
			}
			try {
				getBestForQualifiers(gmls, "landscape", "large", null);
			} catch (RuntimeException e) {
				buffer.append("\n  Landscape/Large not accounted for");
			}
			if (buffer.length() > 0) {
				throw new GMLException("Qualifier error: " + buffer.toString());
			}
		}
	}
	
	// An exact match wins; otherwise an orientation-neutral match, then a size-specific match, then a size-neutral one.
	public static CascadingGML getBestForQualifiers(CascadingGML[] gmls, String orientation, String size, Integer entryMethod) {
		// Example: elements A qualified portrait and B qualified small, asked for portrait/small:
		// A has no size qualifier and lands in fallbackGml, B has no orientation qualifier and
		// lands in orientBest, so B is returned. Within one category a later element overwrites an
		// earlier one, so the last match wins.
		CascadingGML bestGml = null;
		
		CascadingGML orientBest = null;
		CascadingGML sizeBest = null;
		CascadingGML fallbackGml = null;
		
		for (CascadingGML gml : gmls) {
			boolean oMatch = false;
			boolean sMatch = false;
			boolean gOWild = false;
			boolean gSWild = false;
			
			// Elements qualified "ignore" are never chosen.
			if (gml.hasQualifier("ignore")) {
				continue;
			}
			// Elements that are not detail, list or div keep every flag false and so are never
			// recorded below.
			if (gml.isDetail() || gml.isListType() || gml.isDiv()) {
				// An element carrying several size qualifiers, such as small and large, matches
				// exactly for either size.
				if (gml.hasQualifier(orientation) && gml.hasQualifier(size)) {
					bestGml = gml;
					break;
				}
				
				if (orientation.equals("landscape") && gml.hasQualifier("landscape")) {
					oMatch = true;
				}
				if (orientation.equals("portrait") && gml.hasQualifier("portrait")) {
					oMatch = true;
				}
				if (!gml.hasQualifier("landscape") && !gml.hasQualifier("portrait")) {
					gOWild = true;
					oMatch = true;
				}
				
				if (size.equals("small") && gml.hasQualifier("small")) {
					sMatch = true;
				}
				if (size.equals("medium") && gml.hasQualifier("medium")) {
					sMatch = true;
				}
				if (size.equals("large") && gml.hasQualifier("large")) {
					sMatch = true;
				}
				if (!gml.hasQualifier("small") && !gml.hasQualifier("medium") && !gml.hasQualifier("large")) {
					gSWild = true;
					sMatch = true;
				}
			}
			
			// Orientation-neutral with a matching size goes to orientBest; orientation-specific
			// with a specific size goes to sizeBest; orientation-specific but size-neutral goes to
			// fallbackGml.
			if (!gOWild || !oMatch || !sMatch) {
				if (gSWild || !oMatch || !sMatch) {
					if (oMatch && sMatch) {
						fallbackGml = gml;
					}
				}
				else {
					sizeBest = gml;
				}
			}
			else {
				orientBest = gml;
			}
		}
		
		// Preference order is exact, then orientBest, then sizeBest, then fallbackGml; when none
		// is set the RuntimeException is what validateQualifiers catches.
		if (bestGml == null) {
			if (orientBest == null) {
				if (sizeBest != null) {
					bestGml = sizeBest;
				}
				else if (fallbackGml != null) {
					bestGml = fallbackGml;
				}
				else {
					throw new RuntimeException("Qualified GML not found.  Should have been caught in TopGML.validateQualifiers");
				}
			}
			else {
				bestGml = orientBest;
			}
		}
		
		return bestGml;
	}
	
	/**
	 * Returns the live map, so changes by callers affect this object.
	 */
	public Map<String, StyleGML> getStyles() {
		return styles;
	}

	@Override
	public TopGML getTopGML() {
		return this;
	}

	@Override
	public boolean isTop() {
		return true;
	}
	
	/**
	 * Permits the same child kinds that finalizeGML later checks; any other kind is rejected
	 * before reaching the superclass.
	 */
	@Override
	public void addElement(CascadingGML element, String constant) throws GMLException {
		if (element.isConstant() || element.isStyle() || element.isDetail() || element.isListType() || element.isAndroid() || element.isIOS()) {
			super.addElement(element, constant);
		}
		else {
			throw new GMLException("Invalid heirarchy.  " + element.getClass().getName() + " cannot be a direct child of a top level GML");
		}
	}
	
	public void addStyle(String key, StyleGML style) {
		styles.put(key, style);
	}
	
	public void addStyles(Map<String, StyleGML> styles) {
		this.styles.putAll(styles);
	}
	
	/**
	 * Only the exact strings "landscape" and "portrait" are accepted; a null orientation throws
	 * NullPointerException from equals, and an unknown key yields null.
	 */
	public String getConstant(String orientation, String key) {
		String result;
		
		if (orientation.equals("landscape")) {
			result = landscapeConstants.get(key);
		}
		else if (orientation.equals("portrait")) {
			result = portraitConstants.get(key);
		}
		else {
			throw new RuntimeException("Unknown orientation: " + orientation);
		}
		return result;
	}
	
	/**
	 * Passes a null orientation, so the final best-layout step is skipped and the sizeQualifier
	 * argument goes unused; the null maintenance state makes loadConstants keep constants
	 * regardless of state qualifier.
	 */
	public void finalizeGML(String sizeQualifier) throws GMLException {
		this.finalizeGML(null, null, sizeQualifier, null, 0);
	}
	
	public void finalizeGML(ArrayList<String> propertyFilter, String orientation, String sizeQualifier, Boolean isInNonNativeMaintenanceState, int entryMethod) throws GMLException {
		for (CascadingGML element : this.getElements()) {
			if (!(element.isConstant() || element.isStyle() || element.isDetail() || element.isListType() || element.isAndroid() || element.isIOS())) {
				throw new GMLException("Unexpected GML child: " + element.getClass().getName());
			}
		}
		if (this.getElements().length > 0) {
			validateQualifiers(this.getElements());
		}
		normalizeQualifiers();
		// Must come before the missing-constant check, because getConstant only sees what
		// loadConstants has stored.
		loadConstants(isInNonNativeMaintenanceState);
		validate(0, false, false, false);
		ArrayList<String> missingConstantList = new ArrayList<String>();
		this.collectQualifiers(missingConstantList);
		
		// Landscape is checked first, so a name missing in both orientations is reported as a
		// landscape failure.
		for (String constantName : missingConstantList) {
			if (this.getConstant("landscape", constantName) == null) {
				throw new GMLException(String.format("Constant %s is not satisified in Landscape mode", constantName));
			}
			if (this.getConstant("portrait", constantName) == null) {
				throw new GMLException(String.format("Constant %s is not satisified in Portrait mode", constantName));
			}
		}
		
		// getBestForQualifiers throws RuntimeException here if no child fits the requested pair.
		if (orientation != null) {
			CascadingGML gml = getBestForQualifiers(this.getElements(), orientation, sizeQualifier, entryMethod);
			ArrayList<String> workList = new ArrayList<String>();
			gml.collectPropertyNames(workList);
			
			gml.applyPropertyFilter(propertyFilter, workList, orientation, sizeQualifier, isInNonNativeMaintenanceState, entryMethod, true);
		}
	}
	
	/**
	 * A null state keeps every non-ignored constant; true keeps only those qualified
	 * "maintenance", false only those qualified "readOnly". Example: an unqualified constant set
	 * with w=10 and a portrait-only set with w=20 end up as landscape w=10 and portrait w=20.
	 */
	protected void loadConstants(Boolean maintenanceState) {
		HashMap<String, String> landscapeMap = new HashMap<String, String>();
		HashMap<String, String> portraitMap = new HashMap<String, String>();
		HashMap<String, String> baseLandscapeMap = new HashMap<String, String>();
		HashMap<String, String> basePortraitMap = new HashMap<String, String>();
		
		String stateQualifier;
		
		if (maintenanceState != null) {
			stateQualifier = maintenanceState ? "maintenance" : "readOnly";
		}
		else {
			stateQualifier = null;
		}
		
		for (CascadingGML element : this.getElements()) {
			if (element.isConstant() && !element.hasQualifier("ignore") && (stateQualifier == null || element.hasQualifier(stateQualifier))) {
				ConstGML c = (ConstGML) element;
				boolean foundSize = false;
				
				// The three size checks are independent, so a constant qualified both small and
				// large is added when the size is either one.
				if (c.hasUnexpandedQualifier("small")) {
					foundSize = true;
					if (this.sizeQualifier.equals("small")) {
						addConstants(c, landscapeMap, portraitMap);
					}
				}
				if (c.hasUnexpandedQualifier("medium")) {
					foundSize = true;
					if (this.sizeQualifier.equals("medium")) {
						addConstants(c, landscapeMap, portraitMap);
					}
				}
				if (c.hasUnexpandedQualifier("large")) {
					foundSize = true;
					if (this.sizeQualifier.equals("large")) {
						addConstants(c, landscapeMap, portraitMap);
					}
				}
				
				// Constants with no size qualifier are routed by orientation, or, when they have
				// none, go to both base maps.
				if (!foundSize) {
					if (c.hasUnexpandedQualifier("portrait")) {
						foundSize = true;
						addConstants(c, landscapeMap, portraitMap);
					}
					if (c.hasUnexpandedQualifier("landscape")) {
						foundSize = true;
						addConstants(c, landscapeMap, portraitMap);
					}
					if (!foundSize) {
						baseLandscapeMap.putAll(c.getAllConstants());
						basePortraitMap.putAll(c.getAllConstants());
					}
				}
				
				// Runs on every pass, and the qualified maps are applied after the base maps, so a
				// size- or orientation-qualified value replaces a base value of the same key
				// whatever the declaration order.
				landscapeConstants.putAll(baseLandscapeMap);
				landscapeConstants.putAll(landscapeMap);
				
				portraitConstants.putAll(basePortraitMap);
				portraitConstants.putAll(portraitMap);
			}
		}
	}
	
	/**
	 * A constant marked with neither orientation goes into both maps; one marked with both also
	 * goes into both.
	 */
	private void addConstants(ConstGML c, HashMap<String, String> landscapeMap, HashMap<String, String> portraitMap) {
		boolean doneIt = false;
		if (c.hasQualifier("landscape")) {
			doneIt = true;
			landscapeMap.putAll(c.getAllConstants());
		}
		if (c.hasQualifier("portrait")) {
			doneIt = true;
			portraitMap.putAll(c.getAllConstants());
		}
		if (!doneIt) {
			landscapeMap.putAll(c.getAllConstants());
			portraitMap.putAll(c.getAllConstants());
		}
	}

}
