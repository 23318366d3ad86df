/*
 * Wraps a RealButton image view for an action button spec. make creates the view, points it at the
 * spec's image URL when there is one, and adds it to the top form's view. Taps are allowed only
 * when the view delegate's buttonShouldInteract agrees, and clicks are reported to the delegate's
 * buttonClick with the spec. During canvas painting the button checks whether it meets the visible
 * mask, and activates or deactivates the real view only when that state changes.
 */
package com.eldato.cnf.gui;

import android.graphics.Canvas;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eldato.cnf.real.RealButton;
import com.eldato.cnf.spec.Button;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.Rect;
import com.eldato.cnf.spec.Spec;
import com.eldato.model.ResourceUrl;

public class GUIButton extends GUIComponent implements GUITappable {

   private final RealButton image;

   /**
    * Starts true so that the first paint finding the button visible activates the real view.
    */
   private boolean inactive = true;

   public GUIButton(Component component, GUIViewDelegate viewDelegate, RealButton image) {
      super(component, viewDelegate);
      this.image = image;
      image.setGUIButton(this);
   }

   /**
    * The delegate receives the button spec and decides what the click does.
    */
   public void requestButtonClick() {
      getViewDelegate().buttonClick(this.button());
   }

   @Override
   public boolean isBoundCorrectly(GUIViewDelegate viewDelegate) {
      // The binding path must be the action prefix followed by at least one more character. For
      // example, "eldato:action:name:save" passes, while the bare prefix or any other path fails.
      final String ACTION_NAME_PREFIX = "eldato:action:name:";
      return
         hasBindingPath(this.component) &&
         this.component.binding.path.startsWith(ACTION_NAME_PREFIX) &&
         this.component.binding.path.length() > ACTION_NAME_PREFIX.length();
   }

   public final Button button() { return (Button)this.component; }

   public final ImageView realButton() { return image; }

   public void setInError() {
      this.image.setInError();
   }

   /**
    * Checks only for a non-null URL; setupReal additionally ignores an empty one.
    */
   public static boolean hasPath(Button button) {
      return button.URLString != null;
   }

   public static boolean hasPath(GUIButton button) {
      return hasPath(button.button());
   }

   @Override
   protected void paintContent(Canvas canvas, Rect gRectPx, Rect gMask) {

      // Only transitions call cvActivate or cvDeactivate, so repeated paints in the same
      // visibility state do nothing to the real view.
      if (isOnScreen(gMask)) {
         if (this.inactive) {
            this.inactive = false;
            this.image.cvActivate();
         }
      }
      else {
         if (!this.inactive) {
            this.inactive = true;
            this.image.cvDeactivate();
         }
      }

   }

   public static GUIButton make(Spec s, GUIViewDelegate viewDelegate) {

      GUIForm gForm = topForm((Component) s, viewDelegate);

      RealButton realButton = new RealButton(gForm.getViewDelegate().getContext(), viewDelegate.getImageLoader());
      setupReal(s, realButton);

      GUIButton guiButton = new GUIButton((Button) s, viewDelegate, realButton);
      gForm.getViewDelegate().addView(realButton);
      // FIT_CENTER keeps the image's aspect ratio inside the box that layoutInPage gives the view.
      realButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

      return guiButton;
   }

   public static void setupReal(Spec s, RealButton b) {
      Button spec = (Button)s;
      if (spec.URLString != null && !spec.URLString.isEmpty()) {
         b.setBinaryRef(new ResourceUrl(spec.URLString));
      }
   }

   @Override
   protected boolean canInteract() {
      return getViewDelegate().buttonShouldInteract(this.button());
   }

   @Override
   protected final void layoutInPage() {

      Rect rectPx = this.component.rectWithInsets();

      GUIPageMetrics pageMetrics = this.pageMetrics();
      double xPx = pageMetrics.xInGUIUnits(rectPx.left());
      double yPx = pageMetrics.yInGUIUnits(rectPx.top());
      double wPx = pageMetrics.widthInGUIUnits(rectPx.width);
      double hPx = pageMetrics.heightInGUIUnits(rectPx.height);

      RelativeLayout.LayoutParams realButtonLP = (RelativeLayout.LayoutParams)this.image.getLayoutParams();
      realButtonLP.leftMargin = (int)xPx;
      realButtonLP.topMargin = (int)yPx;
      realButtonLP.width = (int)wPx;
      realButtonLP.height = (int)hPx;
      this.image.setLayoutParams(realButtonLP);

   }
}
