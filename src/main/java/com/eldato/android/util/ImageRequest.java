/*
 * Bundles the parameters of one image load: the loader, the ResourceUrl, the listener, a
 * normalized size and an optional loader callback. One constructor wraps a plain string. The other
 * two read the image value from an edited record or from a row, and build a callback that uploads
 * binary data through EditorController for that source and property, and for the row if one is
 * given.
 */
package com.eldato.android.util;

import com.b.app.binding.EditorController;
import com.app.core.format.DataTypes;
import com.app.core.format.EditableRecord;
import com.app.core.format.Row;
import com.app.core.format.RowSet;
import com.eldato.model.ComponentKey;
import com.eldato.model.PropertyDef2;
import com.eldato.model.ResourceUrl;

public class ImageRequest {

    public final Runnable callback;
    public final ImageCallback listener;
    public final AsyncImageLoader loader;
    public final ResourceUrl key;
    public final Integer[] sizes;
    public final String propertyName;

    /**
     * No callback is built here, so the request can only be served from inline data or the URL.
     */
    public ImageRequest(AsyncImageLoader loader, String source, ImageCallback listener, Integer[] size) {
        this.loader = loader;
        this.key = new ResourceUrl(source);
        this.propertyName = null;
        this.callback = null;
        this.listener = listener;
        this.sizes = normalizeSize(size);
    }

    public ImageRequest(AsyncImageLoader loader, EditableRecord dobj, PropertyDef2 prop, ImageCallback listener, Integer[] size) {
        this.loader = loader;
        this.key = resolveFromRecord(dobj, prop);
        this.propertyName = prop.getName();
        this.callback = makeCallback(dobj.getSource());
        this.listener = listener;
        this.sizes = normalizeSize(size);
    }

    public ImageRequest(AsyncImageLoader loader, RowSet recordSet, Row record, PropertyDef2 prop, ImageCallback listener, Integer[] size) {
        this.loader = loader;
        this.propertyName = prop.getName();
        this.key = resolveFromRow(record, prop);
        this.listener = listener;
        this.callback = makeCallback(recordSet.getSource(), record.getRowId());
        this.sizes = normalizeSize(size);
    }

    /**
     * A String becomes a ResourceUrl only when it is non-empty and the property is of the data-URL
     * type. Values that are already a ResourceUrl pass through, and anything else, such as "" or a
     * number, gives null.
     */
    private ResourceUrl resolveKey(Object value, PropertyDef2 prop) {
        if (value instanceof String) {
            if (!((String) value).isEmpty() && prop != null && prop.matchesDataDictionaryKey(DataTypes.DATA_URL)) {
                value = new ResourceUrl((String) value);
            }
        }
        return value instanceof ResourceUrl ? (ResourceUrl) value : null;
    }

    private Runnable makeCallback(final ComponentKey source) {
        return makeCallback(source, (String) null);
    }

    /**
     * The runnable reads key and propertyName when it runs, after construction has finished.
     * Exceptions from the upload are printed and swallowed.
     */
    private Runnable makeCallback(final ComponentKey source, final String rowId) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    EditorController.uploadBinaryInChunks(source, key, propertyName, rowId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * A pending edit of the property takes precedence over the stored record value.
     */
    private ResourceUrl resolveFromRecord(EditableRecord record, PropertyDef2 prop) {
        Object value = null;
        if (record.isPropertyChanged(prop.getName())) {
            value = record.getEdits().getValue(prop.getName());
        } else {
            value = record.getRecord().getValue(prop.getName());
        }
        return resolveKey(value, prop);
    }

    private ResourceUrl resolveFromRow(Row record, PropertyDef2 prop) {
        Object value = record.getValue(prop.getName());
        return resolveKey(value, prop);
    }

    /**
     * Worked examples: null or an empty array gives a square of 100 dp converted to px, and {48}
     * gives {48, 48]. Longer arrays are returned unchanged.
     */
    private Integer[] normalizeSize(Integer[] size) {
        Integer px = ViewStyles.dpToPx(100);
        if ((size == null) || (size.length == 0)) {
            size = new Integer[]{px, px};
        } else if (size.length == 1) {
            size = new Integer[]{size[0], size[0]};
        }
        return size;
    }
}
