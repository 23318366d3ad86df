/*
 * Builds a read-only text label from a Label spec. make gets a Context from the top form's view
 * delegate and creates the platform view. It styles the view through setupReal, wraps it, and adds
 * the view to the hosting view. The constructor links the wrapper and the view to each other, and
 * getRealView and realLabel both return that same view.
 */
package com.eldato.cnf.gui;

import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.eldato.cnf.real.RealLabel;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.Label;
import com.eldato.cnf.spec.Logger;
import com.eldato.cnf.spec.Spec;

/**
 * GUIComponent class for {@link com.eldato.cnf.spec.Label Label}s.
 */
public class GUILabel extends GUIAbstractText {
	public static GUILabel make(Spec spec, GUIViewDelegate delegate) {
		RealLabel rl = new RealLabel(topForm((Component) spec, delegate)
				.getViewDelegate().getContext());
		setupReal(spec, rl);
		GUILabel ret = new GUILabel((Label) spec, delegate, rl);
		ret.topForm().getViewDelegate().addView(rl);
		return ret;
	}

	public static void setupReal(Spec spec, TextView tv) {
		Label l = (Label) spec;
		// Labels with more than one line are turned into HTML so that newlines become line breaks.
		// The text is HTML-escaped first, so markup in the spec shows as literal characters. For
		// example, "a<b" followed by a newline and "c" becomes "<html><p>a&lt;b<br/>c</p></html>".
		// Single-line labels show the text unchanged.
		if (l.numberOfLines > 1) {
			String htmlstr = "<html><p>" + TextUtils.htmlEncode(l.text).replace("\n", "<br/>")
					+ "</p></html>";
			Logger.info("HTML: " + htmlstr);
			tv.setText(Html.fromHtml(htmlstr));
		} else {
			tv.setText(l.text);
		}

		GUIUtil.setupFont(tv, l.bold, l.italic, l.underline);
		tv.setPadding(0, 0, 0, 0);
		tv.setLines(l.numberOfLines);
		applyAlignment(tv, l.textAlignment);
		applyTextColor(tv, l.textColor, Color.BLACK);
		applyBackground(tv, l.backgroundColor, true);
	}

	private final TextView textView;

	/**
	 * Usually created through {@link GUILabel#make(Spec, GUIViewDelegate)}.
	 */
	public GUILabel(Component spec, GUIViewDelegate delegate, RealLabel real) {
		super(spec, delegate);
		this.textView = real;
		real.setGUILabel(this);
	}

	@Override
	public TextView getRealView() {
		return textView;
	}

	public final Label label() {
		return (Label) component;
	}

	public final TextView realLabel() {
		return textView;
	}

	@Override
	protected int getNumberOfLines() {
		return label().numberOfLines;
	}
}
