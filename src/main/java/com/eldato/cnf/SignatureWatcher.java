/*
 * Holds one shared hand-off point between a signature capture screen and whoever asked for the
 * signature. Callers register a completion listener, and the capture side calls setSignature with
 * a bitmap or null; the watcher routes that to save or cancel. The sizing rule is 95% of the
 * display width, with height equal to width times the aspect ratio. It is offered two ways:
 * applied directly to a dialog's window, or returned as a Point for a layout. A single listener
 * field is shared, so registering again replaces the earlier listener.
 */
package com.eldato.cnf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class SignatureWatcher {

   /**
    * Created eagerly; the private constructor keeps this the only instance.
    */
   private static SignatureWatcher instance = new SignatureWatcher();

   public static SignatureWatcher getInstance() {
      return instance;
   }

   private OnSignatureCompleteListener listener;
   /**
    * Height over width of the signature area: 400 / 800, as ImageController sizes the signature.
    */
   private float aspectRatio = 0.5f;

   private SignatureWatcher() {
   }

   /**
    * Sizes the dialog's window to 95% of the default display width and aspectRatio times that in
    * height, e.g. a 1080 px wide display gives 1026 x 513. The current window attributes are
    * copied first so that only width and height change.
    */
   public void initDialogSize(Dialog dialog) {
      WindowManager wm = (WindowManager) dialog.getContext().getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      Point size = new Point();
      int usableWidth = (int)(display.getWidth()*0.95);
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      Window window = dialog.getWindow();
      params.copyFrom(window.getAttributes());
      params.width = usableWidth;
      params.height = (int)(usableWidth * this.aspectRatio);
      window.setAttributes(params);
   }

   public Point getLayoutSize(Context context) {
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      // Same arithmetic as initDialogSize: the width is truncated to int before the height is
      // derived from it, so both sizing paths give identical numbers.
      int usableWidth = (int)(display.getWidth()*0.95);
      int usableHeight = (int) (usableWidth * this.aspectRatio);
      return new Point(usableWidth, usableHeight);
   }

   public void setOnSignatureCompleteListener(OnSignatureCompleteListener listener) {
      this.listener = listener;
   }

   /**
    * Precondition: a listener must be registered first, otherwise a RuntimeException is thrown and
    * nothing is notified.
    */
   public void setSignature(Bitmap bitmap) {
      if (this.listener == null) {
         throw new RuntimeException("The completion listener must be set.");
      }
      // a null bitmap means the signature was cancelled
      if (bitmap == null) {
         this.listener.onSignatureCancel();
      }
      else {
         this.listener.onSignatureSave(bitmap);
      }
   }

   public abstract static class OnSignatureCompleteListener {
      public abstract void onSignatureSave(Bitmap bitmap);
      public abstract void onSignatureCancel();
   }

}
