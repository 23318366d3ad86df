/*
 * Shows a signature image that is bound to a large-binary property and passes taps and focus
 * requests to the hosting view's signature picker. make creates the image view with the delegate's
 * image loader, adds it to the hosting view and scales the image to fit. layoutInPage later places
 * the view in form-wide points. Values arrive as resource references and leave as PNG bytes of the
 * bitmap currently shown. During painting the view is switched between cvActivate and cvDeactivate
 * as the component enters or leaves the dirty area.
 */
package com.eldato.cnf.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eldato.android.util.BitmapUtils;
import com.eldato.cnf.CNFErrorLog;
import com.eldato.cnf.real.RealSignatureCapture;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.Rect;
import com.eldato.cnf.spec.SignatureCapture;
import com.eldato.cnf.spec.Spec;
import com.eldato.model.PropertyDef2;
import com.eldato.model.ResourceUrl;

/**
 * GUIComponent subclass representing a
 * {@link com.eldato.cnf.spec.SignatureCapture SignatureCapture}.
 */
public class GUISignatureCapture extends GUIComponent implements GUITappable,
		GUIValueHolder {
	public static GUISignatureCapture make(Spec spec, GUIViewDelegate delegate) {
		final RealSignatureCapture realCapture = new RealSignatureCapture(
				topForm((Component) spec, delegate).getViewDelegate()
						.getContext(), delegate.getImageLoader());
		setupReal(spec, realCapture);
		GUISignatureCapture ret = new GUISignatureCapture(
				(SignatureCapture) spec, delegate, realCapture);
		ret.topForm().getViewDelegate().addView(realCapture);
		// FIT_CENTER scales the whole image to fit inside the view bounds and keeps its aspect
		// ratio.
		realCapture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return ret;
	}

	public static void setupReal(Spec spec, RealSignatureCapture realCapture) {

	}

	/**
	 * Starts true. paintContent sets it to false when it calls cvActivate and back to true when it
	 * calls cvDeactivate, so each call happens once per transition rather than on every paint.
	 */
	private boolean cvActive = true;
	private final RealSignatureCapture realCapture;

	public GUISignatureCapture(Component spec, GUIViewDelegate delegate, RealSignatureCapture realCapture) {
		super(spec, delegate);
		this.realCapture = realCapture;
		realCapture.setGUISignature(this);
	}

    @Override
    public void setInError() {
        realCapture.setInError();
    }

    /**
	 * Checks whether the {@link #component}'s binding is valid.
	 * 
	 * The bound {@link #component} must point to a variable that's a Large
	 * Binary.
	 */
	@Override
	public boolean isBoundCorrectly(GUIViewDelegate delegate) {
		// Returns false without logging when there is no binding path or the delegate finds no
		// property. Only a property that is found but is not a binary reference is written to the
		// error log.
		boolean retval = false;

		if (component.binding != null && component.binding.path != null) {
			final PropertyDef2 cvariable = delegate.getPropertyDef(component);
			if (cvariable != null) {
				if (!cvariable.isBinaryRef()) {
					CNFErrorLog.INSTANCE
							.add(String
									.format("Binding error: %s  (Not LargeBinary)",
											component.binding));
				} else {
					retval = true;
				}
			}
		}
		return retval;
	}

	@Override
	public void prepareForMode(boolean forEditing) {
		// signature capture GUI does not change based on the mode
	}

	public final ImageView realSignature() {
		return realCapture;
	}

	public void requestSignaturePick() {
		getViewDelegate().signatureCapturePickValue(signatureCapture());
	}

	@Override
	public void requestFocusWithKeyboard() {
		requestSignaturePick();
	}

	public final SignatureCapture signatureCapture() {
		return (SignatureCapture) component;
	}

	@Override
	public Object getValue() {
		// Returns the displayed signature bitmap in encoded form.
		if (!(realCapture.getDrawable() instanceof BitmapDrawable)) {
			// If the view holds no drawable, or holds one that is not a BitmapDrawable, this reads
			// as no value.
			return null;
		}
		// The shown bitmap is encoded to PNG on every call, so the result reflects what is
		// displayed, not the bytes originally bound.
		Bitmap bmp = ((BitmapDrawable) realCapture.getDrawable()).getBitmap();
		byte[] bcontent = BitmapUtils.toPngBytes(bmp);
		return bcontent;
	}

	@Override
	public void setValue(Object data) {
		// Null clears the image and a ResourceUrl is handed to the view to load. Any other type
		// throws, including the byte array that getValue returns.
		if (data == null) {
			realCapture.setImageBitmap(null);
		} else if (data instanceof ResourceUrl) {
			realCapture.setBinaryRef((ResourceUrl) data);
		} else {
			throw new RuntimeException(
					"Unexpected type on GUISignature.setValue: "
							+ data.getClass().getName());
		}
	}

	@Override
	protected void paintContent(Canvas ctx, Rect visibleBounds, Rect dirtyRect) {
		if (isOnScreen(dirtyRect)) {
			if (cvActive) {
				cvActive = false;
				realCapture.cvActivate();
			}
		} else {
			if (!cvActive) {
				cvActive = true;
				realCapture.cvDeactivate();
			}
		}
	}

	@Override
	protected final void layoutInPage() {
		// The inset rect is converted from page units to points, and y also gets the page offset
		// and separators. For example, with pointsPerUOM 2, page index 1, form height 100 and
		// separator 10, a top of 5 becomes 10 + 200 + 10 + 5 = 225.
		Rect r = component.rectWithInsets();
		GUIPageMetrics m = pageMetrics();
		double x = m.xInGUIUnits(r.left());
		double y = m.yInGUIUnits(r.top());
		double w = m.widthInGUIUnits(r.width);
		double h = m.heightInGUIUnits(r.height);

		// The cast requires the view to already hold RelativeLayout params; any other kind of
		// params throws ClassCastException.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) realCapture
				.getLayoutParams();

		// The int casts truncate toward zero, so fractional points are dropped.
		lp.leftMargin = (int) x;
		lp.topMargin = (int) y;
		lp.width = (int) w;
		lp.height = (int) h;

		realCapture.setLayoutParams(lp);
	}

	@Override
	protected boolean canInteract() {
		return this.getViewDelegate().signatureCaptureShouldInteract(signatureCapture());
	}
}
