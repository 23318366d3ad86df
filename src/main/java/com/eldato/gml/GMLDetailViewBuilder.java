package com.eldato.gml;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.core.format.CellAttributes;
import com.app.core.format.EditableRecord;
import com.eldato.android.AlertHelper;
import com.eldato.model.DetailsDef;

public class GMLDetailViewBuilder extends GMLViewBuilder {

	public GMLDetailViewBuilder(Context context, GMLViewSource viewSource, String pdg) {
		super(context, viewSource, pdg);
	}
	
	public GMLDetailViewBuilder(Context context, GMLViewSource viewSource, DetailsDef detailsDef) {
		this(context, viewSource, detailsDef.getFocusPropertyName());
	}
	
	/**
	 * Must be set before a *const property is built, since handleUnresolvedProperty reads its
	 * length.
	 */
	private String[] defConstants;

	public String[] getDefConstants() {
		return defConstants;
	}

	public void setDefConstants(String[] defConstants) {
		this.defConstants = defConstants;
	}

	public void bindView(TopGML topGML, ViewGroup view, EditableRecord editableRecord) {
		// The tag must be the ViewContext stored when the view was built; another type fails the
		// cast.
		ViewContext context = (ViewContext) view.getTag();

		// bind conditions first to set visibility controls
		for (GMLBinding binding : context.propertyBindings) {
			if (binding instanceof ConditionalBinding) {
				binding.bind(view, editableRecord);
			}
		}
		
		if (getRootViewWidth() != null) {
			if (view instanceof GMLLayout) {
				// now remeasure since our widths might need to change
				((GMLLayout)view).resetViews();
			} else {
				for (int idx = 0; idx < view.getChildCount(); idx++) {
					View potentialHostingView = view.getChildAt(idx);						
					if (potentialHostingView instanceof GMLLayout) {
						((GMLLayout)potentialHostingView).resetViews();
					}				
				}
			}
		}

		// bind non-condition values after visibility has been set
		for (GMLBinding binding : context.propertyBindings) {
			if (!(binding instanceof ConditionalBinding)) {
				binding.bind(view, editableRecord);
			}
		}
		
		// Without row attributes the background is cleared to 0 (transparent); with attributes but
		// no colour it is left unchanged.
		if (editableRecord != null && editableRecord.getRecord() != null) {
			CellAttributes rowAttributes = editableRecord.getRecord().getRowAttributes(); 
			if (rowAttributes != null) {
				Integer backgroundColor = CellAttributes.getBackgroundColor(rowAttributes, null);
				if (backgroundColor != null) {
					view.setBackgroundColor(backgroundColor);
				}
			} else {
				view.setBackgroundColor(0);
			}
		}

		// Pre-measuring runs after all values are bound, since bound text changes the widths.
		if (getRootViewWidth() != null) {
			if (view instanceof GMLLayout) {
				// now remeasure since our widths might need to change
				((GMLLayout)view).preMeasure();
			} else {
				for (int idx = 0; idx < view.getChildCount(); idx++) {
					View potentialHostingView = view.getChildAt(idx);						
					if (potentialHostingView instanceof GMLLayout) {
						((GMLLayout)potentialHostingView).preMeasure();
					}				
				}
			}
		}
	}

	/**
	 * Handles the special case <i>const[n]</i> which references
	 * defConstant n (1 based).
	 * @param container the layout where the text view should be added, if possible
	 * @param gml CascadingGML containing the style
	 * @param propertyString the raw text string from the markup describing the property field
	 * @param includeSpace convenience to support post label spacing
	 * @return 1 if a constant view was added, else 0
	 */
	@Override
	protected int handleUnresolvedProperty(LinearLayout container, CascadingGML gml, 
			String propertyString, boolean includeSpace) {
		
		int propertySize = 0;

		if (propertyString.startsWith("*const")) {
			// Expects one character between *const and the number and one after it: "*const[2]"
			// reads 2 and uses index 1; a non-number throws NumberFormatException.
			int indexOfConst = propertyString.indexOf("*const") + "*const".length();
			
			Integer constIndex = Integer.valueOf(propertyString.substring(indexOfConst + 1,
					propertyString.length() - 1));
			constIndex = constIndex - 1;
			// An out-of-range index only shows a toast; nothing is added and 0 is returned.
			if (constIndex < 0 || constIndex >= getDefConstants().length) {
				// renumber so the message shows the 1 based index
				constIndex = constIndex + 1;
				AlertHelper.showToast("Constant index not valid: const[" + constIndex + "].  Should be 1 based index.");
			} else {
				String constantValue = getDefConstants()[constIndex];
				
				TextView propView = new TextView(getContext());
				
				propView.setText(constantValue);
				
				styleTextView(propView, null, gml.dataColor, gml.dataSize, gml.dataStyle, gml,
						includeSpace);
				
				container.addView(propView, createLayoutParams(gml));
				
				propertySize++;
			}	
		} else {
			super.handleUnresolvedProperty(container, gml, propertyString, includeSpace);
		}

		return propertySize;
	}
	
	@Override
	protected void onActionButtonCreated(View button, String actionId, String propertyName, 
			 TopGML topGML) {
		button.setOnClickListener(new OnViewClickListener(actionId, propertyName, topGML));		
	}	

	public class OnViewClickListener implements View.OnClickListener {

		String actionId;
		String propertyName;
		TopGML gml;
		
		public OnViewClickListener(String actionId, String propertyName, TopGML topGML) {
			this.actionId = actionId;
			this.propertyName = propertyName;
			this.gml = topGML;
		}

		@Override
		public void onClick(View v) {
			// A new request is parsed on each click, so a bad action ID shows its error only when
			// tapped.
			ActionRequest request = new ActionRequest(actionId, getViewSource());
			if (request.hasError()) {
				AlertHelper.showToast(request.getErrorText());
			} else {
				request.resolve(getViewSource(), propertyName, gml);
			}
		}
	}
}
