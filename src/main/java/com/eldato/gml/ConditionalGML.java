/*
 * Describes a condition element that compares a property, using an operator, against a constant or
 * another property. It also derives its own expandable direction from its children.
 * updateExpandable works bottom up, updating nested conditional children first, so a parent sees
 * their computed directions.
 */
package com.eldato.gml;

public class ConditionalGML extends CascadingGML{

	public static String CONDITIONAL_OPERATOR_EQUAL = "EQ";
	public static String CONDITIONAL_OPERATOR_NOT_EQUAL = "NE";
	public static String CONDITIONAL_OPERATOR_GREATER_THAN = "GT";
	public static String CONDITIONAL_OPERATOR_GREATER_THAN_OR_EQUAL = "GE";
	public static String CONDITIONAL_OPERATOR_LESS_THAN = "LT";
	public static String CONDITIONAL_OPERATOR_LESS_THAN_OR_EQUAL = "LE";

	/**
	 * True for the percent width of raw size -1 that updateExpandable assigns when a child forces
	 * it.
	 */
	public static boolean isSpecial100(WidthProperty widthProp) {
		return widthProp != null && widthProp.isPercentDefinition() && widthProp.getRawSize() == -1;
	}

	public ConditionalGML(TopGML cmgr) {
		super(cmgr);
	}

	@Override
	public boolean isConditional() {
		return true;
	}

	@Override
	public void importAttribute(String aKey, String aValue, Boolean strictMode) throws GMLException {
		try{
			if(aKey.equals("property")){
				conditionalProperty = new StringProperty(this, aValue);
			}else if(aKey.equals("operator")){
				// The operator value must be one of the six codes passed to parseChoice.
				conditionalOperator = parseChoice(aValue, new String[] {CONDITIONAL_OPERATOR_EQUAL, CONDITIONAL_OPERATOR_NOT_EQUAL, CONDITIONAL_OPERATOR_GREATER_THAN, CONDITIONAL_OPERATOR_GREATER_THAN_OR_EQUAL, CONDITIONAL_OPERATOR_LESS_THAN, CONDITIONAL_OPERATOR_LESS_THAN_OR_EQUAL});
			}else if(aKey.equals("operandConstant")){
				conditionalOperandConstant = new StringProperty(this, aValue);
			}else if(aKey.equals("operandProperty")){
				conditionalOperandProperty = new StringProperty(this, aValue);
			}else{
				super.importAttribute(aKey, aValue, strictMode);
			}
		}catch(GMLException aException){
			// Import errors are rethrown only when the strictMode field is set.
			if(this.strictMode)
				throw aException;
		}
	}

	protected void updateExpandable(boolean forceVertical) {
		// Runs only while expandable is unset, so a value from an attribute or from an earlier
		// call is kept.
		if(expandable == null){
			// null once a child forced a percent width: horizontal expansion no longer counts
			Boolean horizontalRaw = false;
			boolean verticalRaw = false;
			for(CascadingGML aChild:getElements()){
				if(aChild.isConditional()){
					((ConditionalGML)aChild).updateExpandable(orientation == 1 || getElements().length == 1);
				}
				if(forceVertical && aChild.width != null && aChild.width.isPercentDefinition()){
					width = new WidthProperty(-1, WidthProperty.Type.percent);
					horizontalRaw = null;
				}else{
					if(aChild.expandable != null){
						if(aChild.isExpandableHorizontal() && horizontalRaw != null){
							horizontalRaw = true;
						}
						if(aChild.isExpandableVertical()){
							verticalRaw = true;
						}
					}
				}
			}
			if(horizontalRaw == null){
				if(verticalRaw == true){
					expandable = new StringPropertyC(this, "vertical");
				}
			}else{
				// For example, one child expandable horizontally and another vertically gives
				// both; if no child is expandable, expandable stays null.
				if(horizontalRaw == true && verticalRaw == true){
					expandable = new StringPropertyC(this, "both");
				}else if(horizontalRaw == true){
					expandable = new StringPropertyC(this, "horizontal");
				}else if(verticalRaw == true){
					expandable = new StringPropertyC(this, "vertical");
				}
			}

		}
	}
}
