/*
 * Drives a data-bound form screen. It reads a form spec from a URL on a background thread, builds
 * the GUI components on the fragment's handler, fills them from the DataSource, and writes user
 * edits back. As the GUIViewDelegate it answers each control's "should interact" check from the
 * data source's read-only state, and sends pick and change events to the data source or to the
 * fragment. Parsed specs are kept in a process-wide cache keyed by URL and pruned by size and by a
 * repeating timer. A generation counter lets only the newest load build the form, and the loading
 * flag stops change callbacks from writing back while loadFormData fills the controls.
 */
package com.eldato.cnf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;

import com.app.core.format.EditableRecord;
import com.eldato.android.AlertHelper;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AppLog;
import com.eldato.android.ObjectTracker;
import com.eldato.android.PreferencesStore;
import com.eldato.android.field.DateTimePickerDialog;
import com.eldato.android.fragment.CNFViewFragment;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.cnf.gui.GUIAnnotation;
import com.eldato.cnf.gui.GUIButton;
import com.eldato.cnf.gui.GUICheckBox;
import com.eldato.cnf.gui.GUIComponent;
import com.eldato.cnf.gui.GUIComponentFactory;
import com.eldato.cnf.gui.GUIDatePicker;
import com.eldato.cnf.gui.GUIForm;
import com.eldato.cnf.gui.GUITextArea;
import com.eldato.cnf.gui.GUITextField;
import com.eldato.cnf.gui.GUITimePicker;
import com.eldato.cnf.gui.GUIValueHolder;
import com.eldato.cnf.gui.GUIValuePicker;
import com.eldato.cnf.gui.GUIViewDelegate;
import com.eldato.cnf.spec.BarcodeScanner;
import com.eldato.cnf.spec.Binding;
import com.eldato.cnf.spec.Button;
import com.eldato.cnf.spec.CheckBox;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.DataSource;
import com.eldato.cnf.spec.DatePicker;
import com.eldato.cnf.spec.Form;
import com.eldato.cnf.spec.FormMode;
import com.eldato.cnf.spec.Globals;
import com.eldato.cnf.spec.Image;
import com.eldato.cnf.spec.SignatureCapture;
import com.eldato.cnf.spec.TextArea;
import com.eldato.cnf.spec.TextField;
import com.eldato.cnf.spec.TimePicker;
import com.eldato.cnf.spec.ValuePicker;
import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.AssocList;
import com.eldato.cnf.util.Option;
import com.eldato.cnf.util.Vector;
import com.eldato.cnf.xml.reader.XMLSpecReader;
import com.eldato.model.PropertyDef2;
import com.eldato.model.ResourceUrl;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.xml.sax.SAXException;

public class CNFController implements GUIViewDelegate {

	public static final String FORMS_URL = "com.eldato.android.fragment.FORMS_URL";
    public static final String BUTTON_PREFIX = "eldato:action:name:";

    private final DataSource dataSource;
    /**
     * Replaced by updateFormURL; readForm reads it when the background load runs, not when the
     * load is requested.
     */
    private String formURL;
    /**
     * Null until the first posted build finishes, then replaced by each successful build.
     */
    private GUIForm form;

    public DataSource getDataSource() {
        return this.dataSource;
    }

    public String getFormURL() {
        return this.formURL;
    }

    /**
     * Every build and every load-error dialog is posted to this handler, so that is where all UI
     * work from a load runs.
     */
    public Handler getHandler() {
    	return this.cnfViewFragment.getNavigation().getHandler();
    }

	@Override
	public Context getContext() {
		return this.cnfViewFragment.getActivity();
	}
    private final CNFViewFragment cnfViewFragment;
    public CNFViewFragment getCNFViewFragment() { return cnfViewFragment; }

    /**
     * True only while loadFormData pushes values into controls; the change callbacks check it so
     * values set by the code are not written back to the data source.
     */
    private boolean loading;
    /**
     * Incremented by each loadFormAsync call and read by the posted build, which may run on
     * another thread. Example: loads 1 and 2 started quickly; when build 1 runs it sees
     * loadGeneration 2 and returns without building.
     */
    private volatile int loadGeneration;
    public GUIForm getGUIForm() { return this.form; }
	public GUIComponentFactory getComponentFactory() { return this.componentFactory; }

	@Override
	public GUIComponentFactory getGUIComponentFactory() { return this.componentFactory; }

    /**
     * Set after the first loadFormData has shown the error log; later calls discard their
     * collected binding errors instead of showing them.
     */
    private boolean errorReported;

	private AsyncImageLoader imageLoader;

    /**
     * Replaced by each build and null until the first one, so loadFormData, getValuePickerPaths
     * and the control callbacks depend on a build having run.
     */
    private GUIComponentFactory componentFactory;

    /**
     * The first load starts at once, but the form is built later on the handler, so getGUIForm and
     * getComponentFactory return null right after construction.
     */
    public CNFController(DataSource dataSource, String formURL, CNFViewFragment cnfViewFragment) {
		this.dataSource = dataSource;
		this.formURL = formURL;
		this.cnfViewFragment = cnfViewFragment;
		
        loadFormAsync();
        
        ObjectTracker.getInstance().track("CNFController", this);
	}

    /**
     * Adds each value picker's binding exactly as the spec holds it, in the order of the factory's
     * ID set.
     */
    public List<Binding> getValuePickerPaths() {
        List<Binding> paths = new ArrayList<Binding>();
        for (String id : componentFactory.getComponentIDSet()) {
            Component component = componentFactory.getComponent(id);
            if ( (component instanceof ValuePicker) ) {
                ValuePicker vp = (ValuePicker)component;
                paths.add(vp.binding);
            }
        }
        return paths;
    }

    /**
     * Walks every component. A value holder that fails isBoundCorrectly is logged and marked in
     * error. Otherwise, if it has a non-empty binding path, it gets its value from the data
     * source. Buttons are only checked for binding. Any annotation-capable component gets its
     * annotations. Returns the value holder whose path equals bindingToFocus, or null if none
     * matches.
     */
    public GUIValueHolder loadFormData(String bindingToFocus) {
        loading = true;

        GUIValueHolder focusValueHolder = null;
        for (String componentId : componentFactory.getComponentIDSet()) {
            Component component = componentFactory.getComponent(componentId);
            GUIComponent guiComponent = componentFactory.get(component);
            if (guiComponent instanceof GUIValueHolder) {
                GUIValueHolder valueHolder = (GUIValueHolder) guiComponent;
                if (!valueHolder.isBoundCorrectly(this)) {
                    String path = "(no binding)";
                    if (GUIComponent.hasBindingPath(component)) {
                        path = component.binding.path;
                    }
                    CNFErrorLog.INSTANCE.add(String.format("Binding error: %s  control type: %s", path, guiComponent.getClass().getName()));
                    valueHolder.setInError();
                } else if (component.binding != null) {
                    String bindingPath = component.binding.path;
                    if (bindingPath != null && bindingPath.length() > 0) {
                        // The null check keeps the first match when several components share the
                        // same path.
                        if ( (bindingPath.equals(bindingToFocus)) && (focusValueHolder==null) )
                            focusValueHolder = valueHolder;
                        valueHolder.setValue( getDataSource().value(component.id, component.binding) );
                    }
                }

            } else if (guiComponent instanceof GUIButton) {
                GUIButton button = (GUIButton) guiComponent;
                if (!button.isBoundCorrectly(this)) {
                    String path = "(no binding)";
                    if (GUIComponent.hasBindingPath(component)) {
                        path = component.binding.path;
                    }
                    button.setInError();
                    CNFErrorLog.INSTANCE.add(String.format("Binding error: %s  control type: %s", path, guiComponent.getClass().getName()));
                }
            }

            // A separate if rather than else-if, because a value holder or a button can also be a
            // GUIAnnotation.
            if (guiComponent instanceof GUIAnnotation) {
                CNFAnnotations annotations = getDataSource().annotations(component.id, component.binding);
                ((GUIAnnotation) guiComponent).applyAnnotations(annotations);
            }
        }

        loading = false;

        // The first call shows the collected errors and sets the flag. Every later call only
        // clears them, so binding errors appear at most once per controller.
        if ( errorReported ) {
        	CNFErrorLog.INSTANCE.clear();
        } else {
        	CNFErrorLog.INSTANCE.report(getCNFViewFragment().getActivity());
        	errorReported = true;
        }
        
        return focusValueHolder;
    }

    public void onSingleTapConfirmed(boolean valueIsEditable) {
        // The toast appears only when the whole data source is read-only and the tapped value is
        // not editable on its own.
        if ((getDataSource().isReadOnly()) && (!valueIsEditable))
            AlertHelper.showToast("This form is not in Edit mode");
    }

    /**
     * Starting a new load raises the generation, so any build still pending from the previous URL
     * is dropped.
     */
    public void updateFormURL(String url) {
        this.formURL = url;
        loadFormAsync();
    }


    @Override
    public EditableRecord getEditorModel() { return getCNFViewFragment().getRecord(); }

    @Override
    public AsyncImageLoader getImageLoader() {
    	// Created on first use with the current context and reused for every later call.
    	if ( this.imageLoader == null ) {
    		this.imageLoader = new AsyncImageLoader(getContext(), 4000);
    	}
    	return this.imageLoader; 
    }
    
    @Override
    public void addView(View view) {
    	getCNFViewFragment().addControl(view);
    }
    
	@Override
	public PropertyDef2 getPropertyDef(Component component) {
		return getCNFViewFragment().getBindingMeta(component);
	}

	/**
	 * False without a binding path. Otherwise it is false when the fragment is read-only as a
	 * whole, or when the fragment reports this binding read-only after CvBinding combines it with
	 * the property definition.
	 */
	@Override
	public boolean isMaintainableNow(Component component) {
		if (!GUIComponent.hasBindingPath(component))
			return false;
		
		boolean isMaintainable = true;

		if ( getCNFViewFragment().isReadOnly() ) {
			isMaintainable = false;
		} else {
			CvBinding binding = CvBinding.fromBinding(component.binding, getPropertyDef(component));
			if (getCNFViewFragment().isReadOnly("", binding)) isMaintainable = false;
		}

		return isMaintainable;
	}
	
    @Override
    public void barcodeScanValue(BarcodeScanner barcodeScanner) {
        throw new RuntimeException("Feature not available (barcodeScanValue)");
    }

    @Override
    public boolean barcodeShouldInteract(BarcodeScanner barcodeScanner) {
        return !getDataSource().isReadOnly(barcodeScanner.id, barcodeScanner.binding);
    }

    @Override
    public void buttonClick(Button button) {
    	// Look up the GUI button that belongs to this spec button.
    	Component component = componentFactory.getComponent(button.id);
    	// The cast expects the factory's GUI component for this spec button to be a GUIButton.
    	GUIButton guiButton = (GUIButton) componentFactory.get(component);
        getCNFViewFragment().handleButtonAction(button, guiButton.realButton());
    }

    @Override
    public boolean buttonShouldInteract(Button button) {
        // Buttons work in edit mode; in read mode only buttons whose spec sets enabledInReadMode
        // work.
        if ((!getDataSource().isReadOnly()) || (button.enabledInReadMode))
            return true;
        return false;
    }

    @Override
    public void checkboxChanged(final CheckBox checkbox) {
        // Changes raised while loadFormData fills the box are ignored, so loading neither writes
        // back nor clears the other boxes in its group.
        if (!loading) {
            Boolean isCurrentlyChecked = (Boolean) ((GUICheckBox) componentFactory.get(checkbox)).getValue();
            getDataSource().setValue(isCurrentlyChecked, checkbox.id, checkbox.binding);
            // Radio behaviour: checking a box sets every other box in its radioGroup to false, and
            // unchecking touches nothing else. Example: group A, B, C; checking B sets A and C to
            // false.
            if (isCurrentlyChecked) {
                List<CheckBox> otherCheckboxesInGroup = componentFactory.getRadioGroup(checkbox.radioGroup);
                if ((otherCheckboxesInGroup == null) || (otherCheckboxesInGroup.isEmpty()))
                    return;
                for (CheckBox otherCheckbox : otherCheckboxesInGroup)
                    if (!otherCheckbox.id.equals(checkbox.id)) {
                        ((GUICheckBox) componentFactory.get(otherCheckbox)).setValue(Boolean.FALSE);
                    }
            }
        }
    }

    @Override
    public void checkboxPickValue(CheckBox checkbox) {
        throw new RuntimeException("Feature not available (checkboxPickValue)");
    }

    @Override
    public boolean checkboxShouldInteract(CheckBox checkbox) {
        return !getDataSource().isReadOnly(checkbox.id, checkbox.binding);
    }

    @Override
    public void datePickerPickValue(final DatePicker datePicker) {
    	
    	// The listener writes the picked date to the data source first, then mirrors it into the
    	// control.
    	final GUIDatePicker guiDatePicker = (GUIDatePicker) componentFactory.get(datePicker);
        DateTimePickerDialog.DateEnteredListener listener = new DateTimePickerDialog.DateEnteredListener() {
            @Override
            public void onDateEntered(LocalDate date) {
                getDataSource().setValue(date, datePicker.id, datePicker.binding);
                guiDatePicker.setValue(date);
            }
        };
        LocalDate currentDate = (LocalDate) getDataSource().value(datePicker.id, datePicker.binding);
        // With no stored value, the dialog opens on today's date.
        if (currentDate == null)
            currentDate = new LocalDate();

        // Only the constructor is called and no reference is kept; the dialog reports back through
        // the listener.
        new DateTimePickerDialog(getContext(), listener, currentDate);

    }

    @Override
    public boolean datePickerShouldInteract(DatePicker datePicker) {
        return !getDataSource().isReadOnly(datePicker.id, datePicker.binding);
    }

    @Override
    public void imagePickValue(Image image) {
        getCNFViewFragment().showImageOptions( image );
    }

    @Override
    public boolean imageShouldInteract(Image image) {
        // An image is pickable only when its binding is writable and its spec sets allowPicker.
        return !getDataSource().isReadOnly(image.id, image.binding) && (image.allowPicker);
    }
    
    @Override
    public void invalidateView(View view) {
    	cnfViewFragment.invalidateControl(view);
	}

    public boolean isDestroyed() {
    	return getCNFViewFragment().isInactive();
    }
    
    @Override
	public void resolveLargeBinary(ResourceUrl resourceUrl, Component component) throws JSONException, IOException {
		// The attachment is stored under the component's binding path, so the component needs a
		// non-null binding.
		getCNFViewFragment().saveAttachment( resourceUrl, component.binding.path );
	}

	@Override
    public void signatureCapturePickValue(SignatureCapture signatureCapture) {
        getCNFViewFragment().showSignatureCapture(signatureCapture);
    }

    @Override
    public boolean signatureCaptureShouldInteract(SignatureCapture signatureCapture) {
        return !getDataSource().isReadOnly(signatureCapture.id, signatureCapture.binding);
    }

    /**
     * Copies the control's current text into the data source, then locks the cursor. The scale and
     * offset are cut to int, so a scale of 1.75 is passed as 1.
     */
    @Override
    public void textAreaChanged(TextArea textArea, float scale, PointF offset) {
        if (!loading) {
            GUITextArea guiTextArea = (GUITextArea) componentFactory.get(textArea);
            getDataSource().setValue(guiTextArea.getValue(), textArea.id, textArea.binding);
        	getCNFViewFragment().lockCursor( (int)scale, (int) offset.x, (int) offset.y );
        }
    }

    @Override
    public void textAreaReceivedFocus(TextArea textArea, float scale, PointF offset) {
    	getCNFViewFragment().lockCursor( (int) scale, (int) offset.x, (int) offset.y );
    }

    @Override
    public void textAreaLostFocus(TextArea textArea) {
    	// Losing focus brings back the footer; the change and focus handlers lock the cursor.
    	getCNFViewFragment().showFooter();
    }

    @Override
    public boolean textAreaShouldInteract(TextArea textArea) {
        return !getDataSource().isReadOnly(textArea.id, textArea.binding);
    }

    @Override
    public void textFieldChanged(TextField textField, float scale, PointF offset) {
        if (!loading) {
            GUITextField guiTextField = (GUITextField) componentFactory.get(textField);
            getDataSource().setValue(guiTextField.getValue(), textField.id, textField.binding);
        	
        	getCNFViewFragment().lockCursor( (int)scale, (int) offset.x, (int) offset.y );
        }
    }

    @Override
    public void textFieldReceivedFocus(TextField textField, float scale, PointF offset) {
    	getCNFViewFragment().lockCursor( (int)scale, (int) offset.x, (int) offset.y );
    }

    @Override
    public void textFieldLostFocus(TextField textField) {
    	getCNFViewFragment().showFooter();
    }

    @Override
    public boolean textFieldShouldInteract(TextField textField) {
        return !getDataSource().isReadOnly(textField.id, textField.binding);
    }

    @Override
    public void timePickerPickValue(final TimePicker timePicker) {
    	
    	// Same flow as datePickerPickValue: the data source is written before the control, and the
    	// current time is the default when nothing is stored.
    	final GUITimePicker guiTimePicker = (GUITimePicker) componentFactory.get(timePicker);
        DateTimePickerDialog.TimeEnteredListener listener = new DateTimePickerDialog.TimeEnteredListener() {
            @Override
            public void onTimeEntered(LocalTime time) {
                getDataSource().setValue(time, timePicker.id, timePicker.binding);
                guiTimePicker.setValue(time);
            }
        };
        LocalTime currentTime = (LocalTime) getDataSource().value(timePicker.id, timePicker.binding);
        if (currentTime == null)
            currentTime = new LocalTime();

        new DateTimePickerDialog(getContext(), listener, currentTime);
    }

    @Override
    public boolean timePickerShouldInteract(TimePicker timePicker) {
        return !getDataSource().isReadOnly(timePicker.id, timePicker.binding);
    }

    @Override
    public String formatValue(Component component, Object value) {
        // A read-only binding is formatted for display, a writable one for editing, so the same
        // value can render differently in the two modes.
        FormMode mode = getDataSource().isReadOnly(component.id, component.binding) ? FormMode.Display : FormMode.Edit;
        return getDataSource().format(value, mode, component.id, component.binding);
    }

    @Override
    public void valuePickerPickValue(ValuePicker valuePicker) {
    	// The value picker's UI is owned by the fragment; it gets the GUI picker so it can update
    	// the control itself.
    	final GUIValuePicker guiValuePicker = (GUIValuePicker) componentFactory.get(valuePicker);
    	getCNFViewFragment().showValuePicker( valuePicker.id, valuePicker.binding, guiValuePicker );
    }

    @Override
    public boolean valuePickerShouldInteract(ValuePicker valuePicker) {
        return !getDataSource().isReadOnly(valuePicker.id, valuePicker.binding);
    }

    // -----------------------------------------------------------
    
    private static class FormCacheEntry {
    	
		/**
		 * Milliseconds since the epoch at construction, checked against the one-hour expiry.
		 */
		private final long created;
    	private final String url;
		private final Vector<Assoc<String,Object>> assocs;
    	
		FormCacheEntry(String url, Vector<Assoc<String,Object>> assocs ) {
			this.url = url;
			this.assocs = assocs;
			this.created = System.currentTimeMillis();
		}
		
		/**
		 * True only when the entry is strictly older than timeToExpire milliseconds.
		 */
		private boolean isExpired(int timeToExpire) {
			return System.currentTimeMillis() - this.created > timeToExpire;
		}
    }
    
    /**
     * Runs on the cache Timer's own thread. prune is synchronized on the cache, so it cannot
     * interleave with get or set.
     */
    private static class FormCacheTimerTask extends TimerTask {
		
		@Override
		public void run() {
			System.gc();

			AppLog.logDebug("CNF Form Cache size (before): " + FormCache.instance.entries.size());
			
			// Passing true adds the one-hour expiry check to the size limit.
			FormCache.instance.prune(true);
			
			AppLog.logDebug("CNF Form Cache size (after): " + FormCache.instance.entries.size());

			System.gc();
		}

    }
    
    /**
     * Process-wide singleton. Entries are kept in insertion order, oldest first, which evict
     * relies on when it removes from the front.
     */
    private static class FormCache {

    	/**
    	 * Created when the class is first used. enabled is read from preferences once at that
    	 * point, so later changes to the preference do not affect this instance.
    	 */
    	private static FormCache instance = new FormCache();
    	
    	private Timer timer;
    	private ArrayList<FormCacheEntry> entries;
    	private int maxSize = 15;
		private final boolean enabled;
    	
    	private FormCache() {
			entries = new ArrayList<>();
			enabled = PreferencesStore.getInstance( AndroidApplicationProvider.getInstance().getCurrentContext()).isCacheNativeForms();
    	}
    	
    	@SuppressWarnings("unchecked")
		public synchronized Vector<Assoc<String,Object>> get(String url) {
    		Vector<Assoc<String,Object>> vector = null;
    		if ( enabled ) {
	    		int idx = indexOfUrl(url);
	    		if ( idx > -1 ) {
	    			FormCacheEntry entry = entries.get(idx);
	    			vector = entry.assocs;
	    		}
    		}
    		return vector;
    	}
    	
    	/**
    	 * Appends without checking for duplicates (readForm calls this only after a miss), then
    	 * prunes by size only.
    	 */
    	public synchronized void set(String url, Vector<Assoc<String,Object>> assocs) {
    		
    		if ( enabled ) {

	    		entries.add( new FormCacheEntry(url, assocs) );
		    	prune(false);
    		}
	    }
    	
    	private synchronized void prune(boolean doTimeCheck) {
    		
    		evict(doTimeCheck);
			updateTimer();
		}
    	
    	private void evict(boolean doTimeCheck) {
    		
			// Removes the oldest entries until at most maxSize remain; with maxSize 15, adding a
			// 16th entry drops the first.
			while (entries.size() > maxSize) {
				entries.remove(0);
			}

			// Because of the break, each timed pass removes at most one expired entry.
			if ( doTimeCheck ) {
				int timeToExpire = 1000 * 60 * 60; // 1 hour
				for ( FormCacheEntry entry : entries ) {
					if ( entry.isExpired(timeToExpire) ) {
						entries.remove(entry); 
						// No longer valid to continue this loop, as the
						// iterator is invalid, so we have to exit
						break;
					}
				}
			}
    	}
    	
    	/**
    	 * Keeps a timer running exactly when the cache is non-empty. 1000*60*15 is 900000 ms, so
    	 * the first run comes 15 minutes after the timer is created and then repeats every 15
    	 * minutes.
    	 */
    	private void updateTimer() {
    		
			if ( entries.size() == 0 ) {
				if ( timer!=null ) {
					timer.cancel();
					timer = null;
				}
			} else if (timer==null) {
				 timer = new Timer();
				 TimerTask timerTask = new FormCacheTimerTask();
				 timer.schedule(timerTask, 1000*60*15, 1000*60*15);
			}
    	}
    	
    	/**
    	 * Returns the position of the first entry whose URL equals url, or -1; url must be
    	 * non-null.
    	 */
    	private int indexOfUrl(String url) {
    		
    		int idx = 0;
			for (FormCacheEntry entry : entries) {
				if ( url.equals(entry.url) ) {
					return idx;
				}
				idx++;
			}
			return -1;
    	}
    }
    

    /**
     * A cache hit skips XML parsing entirely, and a miss parses and stores the result. Returns the
     * value under Globals.FORM, or null when the spec has none.
     */
    private Form readForm() throws IOException, SAXException, ParserConfigurationException {
    	String url = getFormURL();
    	Vector<Assoc<String,Object>> assocs = FormCache.instance.get( url );
    	if ( assocs == null ) {
	        assocs = new XMLSpecReader().read(url, cnfViewFragment);
	        FormCache.instance.set(url, assocs);
    	}
    	
        Option<Object> form = AssocList.get(Globals.FORM, assocs);
        System.gc();
        return form.isSome() ? (Form)form.value() : null;
    }

    private void loadFormAsync() {

        // The generation is captured before the thread starts, so the posted build can tell
        // whether a newer load has begun since.
        final int generation = ++loadGeneration;
        Runnable loader = new Runnable() {
            @Override
			public void run() {

				String error = null;
        		// The URL is captured when the thread starts, so the error dialog names the URL
        		// this thread actually read.
        		String loadingUrl = getFormURL();

        		try {
	        		final long beginLoad = System.currentTimeMillis();
	                final Form xmlSpecForm = readForm();
	            	final long elapLoad = System.currentTimeMillis() - beginLoad;

	            	// A spec without a form becomes a message for the error dialog instead of an
	            	// exception.
	            	if (xmlSpecForm == null) {
						error = "Form not found in XMLSpecReader result";
	            	} else {
	                	Runnable runnable = new Runnable() {
	                        @Override
							public void run() {

	                    		// If the fragment is suspended when the posted build runs, the
	                    		// read result is dropped and nothing is built. The same holds
	                    		// when a newer load has been started since this one.
	                    		if ( cnfViewFragment.isSuspended() || generation != loadGeneration ) {
	                    			return;
	                    		}
	                    		
	                            long elapBuild = 0;
	                            
	                            try {
	                            	final long beginBuild = System.currentTimeMillis();

	                            	// Old views are removed before the new factory builds its
	                            	// views through addView, so controls from the previous form do
	                            	// not stay on screen.
	                            	getCNFViewFragment().clearControls();
	                            	componentFactory = new GUIComponentFactory();
	                                form = componentFactory.makeForm(xmlSpecForm, CNFController.this);
	                                
	                                elapBuild = System.currentTimeMillis() - beginBuild;
	                                
	                                // After the build, the fragment refreshes its data.
	                                cnfViewFragment.refreshData();

	                            } catch (Exception ex) {
	                                ex.printStackTrace();
	                                // Follows getCause to the innermost exception, which is the
	                                // one shown to the user.
	                                Throwable cause = ex;
	                                while (cause.getCause() != null)
	                                    cause = cause.getCause();
	                                AlertHelper.showError(cause);
	                            }
	                            
	                            // Runs even when the build failed, in which case the build time is
	                            // logged as 0.
	                            AppLog.logInfo(String.format("Load times for CNF (in seconds): %,.3f, %,.3f",
	                            		elapLoad/1000.0f, elapBuild/1000.0f));
	                        }
	                    };
	                    getHandler().post(runnable);
	            	}
        		} catch (Exception ex) {
        			// A read or parse failure notifies the fragment and turns the exception text
        			// into the dialog message.
        			cnfViewFragment.onXMLParseClose();
					error = ex.toString();
        		}
        		
        		// The dialog covers read failures and a missing form; build failures are reported
        		// through AlertHelper instead.
        		if ( error != null ) {
        			showLoadError(loadingUrl, error);
        		}
            }
        };
        
        (new Thread(loader)).start();
    }

	/**
	 * Called from the loader thread, so the dialog is posted to the handler rather than shown
	 * directly.
	 */
	private void showLoadError(final String url, final String error) {

		Runnable errorDisplay = new Runnable() {
			@Override
			public void run() {
				
	        	AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );

	        	builder.setMessage(String.format("URL: %s\n  %s", url, error));
	        	builder.setTitle("Error Opening FORM");
	        	
	        	AlertDialog dialog = builder.create();
	        	dialog.show();
			}
		};

		getHandler().post(errorDisplay);
    }

}
