package com.eldato.cnf.gui;

import android.graphics.Canvas;

import com.eldato.cnf.spec.Page;
import com.eldato.cnf.spec.Rect;
import com.eldato.cnf.spec.Spec;

/**
 * GUIComponent class for {@link com.eldato.cnf.spec.Page Page}s.
 */
public class GUIPage extends GUIContainer {
	public static GUIPage make(Spec spec, GUIViewDelegate delegate) {
		Page p = (Page) spec;
		// The page's position within the top form sets its vertical offset in GUIPageMetrics.
		int pageIndex = topForm(p, delegate).pageIndex(p);
		GUIPage ret = new GUIPage(p, delegate, pageIndex);
		return ret;
	}

	final int pageIndex;
	GUIPageMetrics metrics;

	/**
	 * Standard constructor.
	 * 
	 * @param spec
	 *            The converted Page specification.
	 * @param delegate
	 *            The view delegate.
	 * @param pageIndex
	 *            The index of this page within the parent Form.
	 */
	public GUIPage(Page spec, GUIViewDelegate delegate, int pageIndex) {
		super(spec, delegate);
		this.pageIndex = pageIndex;
		// Computed once here because pageMetrics() returns this field and would otherwise be null
		// before the first layout.
		updateMetrics();
	}

	public Page page() {
		return (Page) component;
	}

	@Override
	public GUIPageMetrics pageMetrics() {
		return metrics;
	}

	@Override
	public void render(Canvas canvas, Rect visibleRect, Rect dirtyRect) {
		// Metrics are rebuilt before each render and after each layout. This keeps the copy in
		// step with the inherited form metrics and the current separator height.
		updateMetrics();
		super.render(canvas, visibleRect, dirtyRect);
	}

	@Override
	protected void afterLayout() {
		updateMetrics();
		super.afterLayout();
	}

	private void updateMetrics() {
		// Takes the form-wide metrics from the parent. Only the page index and separator height
		// differ in this copy.
		GUIPageMetrics p = super.pageMetrics();
		metrics = new GUIPageMetrics(p.formWidth, p.formHeight, p.pointsPerUOM,
				pageIndex);
		metrics.setPageSeparatorHeight(topForm().singlePageSeperatorHeight());
	}
}
