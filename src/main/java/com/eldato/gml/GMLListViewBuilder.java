/*
 * Builds list row views and binds each row's data to them, where position -1 marks a header or
 * footer. bindView keeps a fixed order: background styling, conditional bindings so visibility is
 * settled, a reset of GML layouts, value bindings, the row attribute color, then a fresh
 * premeasure. Header and footer bindings are checked so only constant conditions pass. Action
 * buttons get listeners that read a row position from the clicked view's ViewContext tag.
 */
package com.eldato.gml;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.app.core.format.CellAttributes;
import com.app.core.format.RowSet;
import com.app.core.format.Row;
import com.eldato.android.AlertHelper;
import com.eldato.android.field.FieldController;
import com.eldato.android.field.TextController;
import com.eldato.android.util.AsyncImageLoader;

/**
 * Builds and binds the GML views of list rows, headers and footers.
 */
public class GMLListViewBuilder extends GMLViewBuilder {

	/**
	 * Given to text controllers in onControllerCreated; null until setHostingAdapter is called.
	 */
	private BaseAdapter hostingAdapter;
	
	public GMLListViewBuilder(Context context, GMLViewSource viewSource) {
		super(context, viewSource, null);
	}

	public void setHostingAdapter(BaseAdapter hostingAdapter) {
		this.hostingAdapter = hostingAdapter;
	}

	/**
	 * position is the row index, or -1 for a header or footer; rowString only appears in the
	 * exception text thrown by verifyHeaderBinding.
	 */
	public void bindView(TopGML topGML, ViewGroup view, RowSet rowSet, Row row, int position,
			String rowString) {

		styleListViewAtBind((ListGML) selectEffectiveGML(topGML.getElements()), view, position);
		ViewContext context = (ViewContext) view.getTag();
		// A view without a ViewContext tag gets only the background styling done above.
		if (context != null) {
			// used by the click listener
			context.position = position;
			
			// bind conditions first to set dynamic visibility 
			for (GMLBinding binding : context.propertyBindings) {
				if (binding instanceof ConditionalBinding) {
					verifyHeaderBinding(binding, position, rowString);
					
					binding.bind(view, rowSet, row);
				}
			}
			
			// Layouts are reset only when a root view width is set, and only the row itself or its
			// direct children are checked, one level deep.
			if (getRootViewWidth() != null) {
				if (view instanceof GMLLayout) {
					// now remeasure since our widths might need to change
					((GMLLayout)view).resetViews();
				} else {
					for (int idx = 0; idx < view.getChildCount(); idx++) {
						View potentialHostingView = view.getChildAt(idx);						
						if (potentialHostingView instanceof GMLLayout) {
							((GMLLayout)potentialHostingView).resetViews();;
						}				
					}
				}
			}
			
			// bind non-condition values afterwards
			for (GMLBinding binding : context.propertyBindings) {
				if (!(binding instanceof ConditionalBinding)) {
					verifyHeaderBinding(binding, position, rowString);
					
					binding.bind(view, rowSet, row);
				}
			}
			
			// A background color from the row attributes replaces the alternating or default color
			// set at the start of bindView; without one, that earlier color stays.
			CellAttributes rowAttributes = null;
			if (row != null) {
				rowAttributes = row.getRowAttributes();
			}
			Integer backgroundColor = null;
			if (rowAttributes != null) {
				backgroundColor = CellAttributes.getBackgroundColor(rowAttributes, null);
			}
			if (backgroundColor != null) {
				view.setBackgroundColor(backgroundColor);
			}
			
			// Premeasuring after every value is bound lets widths follow the text that was just
			// set.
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
	}
	
	@Override
	public LinearLayout newView(QualifierSet qualifierSet, TopGML topGML, AsyncImageLoader imageLoader, LinearLayout parent, View hostRefView) {
		LinearLayout retVal = super.newView(qualifierSet, topGML, imageLoader, parent, hostRefView);
		
		// descendants never take focus, so clicks go to the list item
		retVal.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
		return retVal;
	}
	
	@Override
	protected void onControllerCreated(FieldController fieldController) {
		// Only text controllers receive the hosting adapter; other controllers are left as they
		// are.
		if (fieldController instanceof TextController) {
			((TextController) fieldController).setAdapter(this.hostingAdapter);
		}
	}

	/**
	 * Rows (position 0 or more) pass unchecked; at -1, any binding that is not a constant
	 * condition throws, naming the field when it is a property binding with one.
	 */
	private void verifyHeaderBinding(GMLBinding binding, int position, String rowSpecification) {
		// headers and footers may only bind constant conditions
		if (position == -1) {
			boolean notConstantCondition = true;
			if (binding instanceof ConditionalBinding) {
				notConstantCondition = !((ConditionalBinding)binding).getConditionalGML().conditionalProperty.isConstant();
			}
			
			if (notConstantCondition) {
				String fieldName = null;
				if (binding instanceof PropertyBinding) {
					fieldName = ((PropertyBinding) binding).getController().getFieldName();
				}
				if (fieldName != null) {
					throw new RuntimeException("GML headers and footers may not reference list properties: " + rowSpecification + " property: " + fieldName);
				}
				throw new RuntimeException("GML headers and footers may not reference list properties: " + rowSpecification);
			}
		}
	}
	
	public void styleListViewAtBind(CascadingGML[] gmls, View view, int position) {
		styleListViewAtBind(selectEffectiveGML(gmls), view, position);
	}
	public void styleListViewAtBind(TopGML topGML, View view, int position) {
		styleListViewAtBind((ListGML)selectEffectiveGML(topGML.getElements()), view, position);
	}

	/**
	 * Sets background color on the list view at bind time according to row location.
	 * Rows use listAlternatingColors when two are given; headers and footers (position -1)
	 * and rows without them use backgroundColor.
	 * 
	 * @param gml
	 * @param view
	 * @param position
	 */
	public void styleListViewAtBind(CascadingGML gml, View view, int position) {
		boolean setColor = false;
		
		// Headers and footers never alternate; for rows, an even position such as 0 takes the
		// first color and an odd one such as 3 takes the second.
		boolean skipAlternating = position == -1;
		
		if (!skipAlternating && 
				gml.listAlternatingColors != null && gml.listAlternatingColors.length == 2) {
			setColor = true;
			
			if (position % 2 == 0) {
				view.setBackgroundColor(parseColor(gml.listAlternatingColors[0]));
			} else {
				view.setBackgroundColor(parseColor(gml.listAlternatingColors[1]));
			}
		}
		
		// Fallback when alternating was skipped or fewer or more than two colors are given; with
		// no backgroundColor either, the view's background is left unchanged.
		if (!setColor && gml.backgroundColor != null) {
			view.setBackgroundColor(parseColor(gml.backgroundColor));
		}
	}

	@Override
	protected void onActionButtonCreated(View button, String actionId, String propertyName, 
			TopGML topGML) {
		button.setOnClickListener(new OnViewClickListener(actionId, propertyName, topGML));		
	}

	/**
	 * Only the action id is kept; the property name and TopGML passed in are not stored.
	 */
	public class OnViewClickListener implements View.OnClickListener {

		String actionId;

		public OnViewClickListener(String actionId, String propertyName, TopGML topGML) {
			this.actionId = actionId;
		}

		@Override
		public void onClick(View v) {
			// The position comes from the ViewContext tagged on the clicked view, as last written
			// by a bind.
			ViewContext context = (ViewContext) v.getTag();
			int position = context.position;
			
			ActionRequest request = new ActionRequest(actionId, getViewSource());
			if (request.hasError()) {
				AlertHelper.showToast(request.getErrorText());
			} else if (request.isAppend() || request.isUpdate()){
				AlertHelper.showToast("Lists do not support the append or update action IDs: " + actionId);
			} else {
				request.resolve(getViewSource(), position);
			}
		}
	}
}
