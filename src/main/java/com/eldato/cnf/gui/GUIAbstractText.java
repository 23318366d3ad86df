/*
 * Base for text components whose Android view is a TextView. Static helpers turn spec colours and
 * alignment into view settings. layoutInPage positions the view from the component's inset
 * rectangle, converted through the page metrics. Subclasses supply the TextView and a line count,
 * and the line count sets the font size so that the lines share the box height.
 */
package com.eldato.cnf.gui;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldato.android.util.ViewStyles;
import com.eldato.cnf.spec.Color;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.Rect;
import com.eldato.cnf.spec.TextAlignment;

public abstract class GUIAbstractText extends GUIComponent {

   public GUIAbstractText(Component component, GUIViewDelegate viewDelegate) {
      super(component, viewDelegate);
   }

   /**
    * Spec colours are drawn fully opaque. For non-editable text a null colour removes the
    * background drawable entirely. Editable text always goes through ViewStyles.styleTextView,
    * with opaque white used when no colour is given.
    */
   protected static void applyBackground (final TextView view, Color color, boolean nonEditable) {

      int colorValue =
         (color == null)
            ? 0
            : android.graphics.Color.argb(255, (int)color.red, (int)color.green, (int)color.blue)
         ;

      if (nonEditable) {
         if (color == null) { view.setBackgroundDrawable(null); }
         else view.setBackgroundColor(colorValue);
      }
      else {
         colorValue =
            (color == null)
               ? android.graphics.Color.argb(255, 255, 255, 255)
               : colorValue
            ;
         ViewStyles.styleTextView(view, colorValue);
      }
   }

   /**
    * The spec's colour components are cast to int and the alpha is forced to 255; a null colour
    * falls back to the caller's default.
    */
   protected static void applyTextColor(TextView view, Color color, int defaultTextColor) {
      if (color == null) {
         view.setTextColor(defaultTextColor);
      }
      else {
         view.setTextColor(android.graphics.Color.argb(255, (int)color.red, (int)color.green, (int)color.blue));
      }
   }

   /**
    * Anything other than Right or Center, including a null alignment, gives left gravity.
    */
   protected static void applyAlignment(TextView view, TextAlignment alignment) {

      int alignmentInt =
         (alignment == TextAlignment.Right)
            ? Gravity.RIGHT
            : (alignment == TextAlignment.Center)
                 ? Gravity.CENTER
                 : Gravity.LEFT
         ;

      view.setGravity(alignmentInt);
   }

   @Override
   protected final void layoutInPage() {

      Rect rectPx = this.component.rectWithInsets();

      GUIPageMetrics pageMetrics = this.pageMetrics();
      double xPx     = pageMetrics.xInGUIUnits(rectPx.left());
      double yPx     = pageMetrics.yInGUIUnits(rectPx.top());
      double wPx     = pageMetrics.widthInGUIUnits(rectPx.width);
      double hPx     = pageMetrics.heightInGUIUnits(rectPx.height);

      // The cast requires the view to already carry RelativeLayout params, that is, to have been
      // added to a RelativeLayout parent before layout.
      RelativeLayout.LayoutParams realViewLP = (RelativeLayout.LayoutParams)this.getRealView().getLayoutParams();
      realViewLP.leftMargin = (int)xPx;
      realViewLP.topMargin  = (int)yPx;
      realViewLP.width      = (int)wPx;
      realViewLP.height     = (int)hPx;
      this.getRealView().setLayoutParams(realViewLP);

      // Font height is the box height passed through GUIGraphics.fontScale and split evenly over
      // the lines. For example, three lines each get a third, so a subclass reporting more lines
      // gets a smaller font.
      double fontPx  = GUIGraphics.fontScale(hPx) / this.getNumberOfLines();
      this.getRealView().setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)fontPx);

   }

   protected abstract int getNumberOfLines();

   public abstract TextView getRealView();
}
