/*
 * Abstract, serializable menu of image actions; a subclass receives the result through onImageSet.
 * Take Photo or Import Image starts the picker activity with the target size and the autoScale
 * flag, and Annotate Image starts the annotator. Both hand this object to the started activity
 * through a static field on that activity, not through the intent. Delete Image removes a local
 * file, reports null and returns to the main activity.
 */
package com.eldato.android.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.activity.ImageAnnotaterActivity;
import com.eldato.android.activity.ImagePickerActivity;
import com.eldato.android.controller.ControllerContext;
import com.eldato.model.ComponentKey;
import com.eldato.model.ResourceUrl;
import com.eldato.model.UrlUtils;

import java.io.File;
import java.io.Serializable;

public abstract class ImageOptionsDialog implements Serializable{
    
    /**
     * Menu labels; clicks are matched by their exact text, so any label other than the four
     * handled below does nothing.
     */
    private String[] options;
    
    public String caption;
    public ResourceUrl image;
    public ComponentKey imageInfo;
    public String tag;
    
    /**
     * 800 by 600 with autoScale on until setSize is called.
     */
    private int imageWidth = 800;
    private int imageHeight = 600;
    private boolean autoScale = true;
    
    public ImageOptionsDialog(String[] options, ResourceUrl image, ComponentKey imageInfo, String caption, String tag){
        this.options = options;
        this.image = image;
        this.imageInfo = imageInfo;
        this.caption = caption;
        this.tag = tag;
    }
    
    public void show2(){
        showOptionsDialog();
    }
    
    /**
     * For example, setSize(1024, 768) sends 1024 as the long side, 768 as the short side, and
     * false as the prompt-quality flag.
     */
    public void setSize(int width, int height){
        imageWidth = width;
        imageHeight = height;
        autoScale = false;
    }
    
    private void showOptionsDialog(){
        
        AlertDialog dialog = new AlertDialog.Builder(AndroidApplicationProvider.getInstance().getCurrentContext())
        .setTitle("Image Options")
        .setItems(options, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String action = options[which];
                
                if(action.equals("Take Photo") || action.equals("Import Image")){
                    Activity context = AndroidApplicationProvider.getInstance().getActivityProvider().getActivity();
                    
                    final Intent pickerIntent = new Intent(context, ImagePickerActivity.getPickerClass());
                    
                    pickerIntent.putExtra(ImagePickerActivity.pickActionKey, action);
                    pickerIntent.putExtra(ImagePickerActivity.longSideKey, imageWidth);
                    pickerIntent.putExtra(ImagePickerActivity.shortSideKey, imageHeight);
                    pickerIntent.putExtra(ImagePickerActivity.promptQualityKey, autoScale);
                    
                    // The handoff lives in a static field, so a later dialog replaces this one
                    // there.
                    ImagePickerActivity.imageOptions = (ImageOptionsDialog)ImageOptionsDialog.this;
                    
                    context.startActivity(pickerIntent);
                    
                } else if(action.equals("Delete Image")) {
                    
                    // The URL string is used as a file path; only local URLs whose file exists are
                    // deleted, but onImageSet(null) runs in every case.
                    String imageURL = image.getUrl();
                    File imageFile = new File(imageURL);
                    
                    if(UrlUtils.isLocalUrl(imageURL) && imageFile.exists()){
                        imageFile.delete();
                    }
                    
                    onImageSet(null);
                    
                    AndroidApplicationProvider.startMainActivity();
                    
                } else if(action.equals("Annotate Image")) {
                    
                    Context context = AndroidApplicationProvider.getInstance().getCurrentContext();
                    Intent pickerIntent = new Intent(context, ImageAnnotaterActivity.getActivityClass());
                    // Carries a newly constructed ControllerContext.
                    pickerIntent.putExtra("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT", new ControllerContext());
                    ImageAnnotaterActivity.imageOptionsDialog = (ImageOptionsDialog)ImageOptionsDialog.this;
                    context.startActivity(pickerIntent);
                    
                }
            }
        })
        
        .create();
        dialog.show();
    }
    
    /**
     * Called with null after Delete Image, once any local file has been removed.
     */
    public abstract void onImageSet(ResourceUrl image);
}
