/*
 * Decides whether a property's values are right or left aligned and applies that choice as gravity
 * on a TextView or a LinearLayout.
 */
package com.eldato.android;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.core.format.DataTypes;
import com.eldato.model.PropertyDef2;

/**
 * All things alignment related
 */
public abstract class AlignmentUtil {

    /**
     * True only for a non-null definition that is a binary reference and matches the large-binary,
     * signature or upload-file key; no numeric data type is checked here.
     */
    public static boolean isNumeric(PropertyDef2 propDef) {
        return ((propDef!=null)
                &&
               (propDef.isBinaryRef()&&(propDef.matchesDataDictionaryKey(DataTypes.DATA_LARGEBINARY)||
                                    (propDef.matchesDataDictionaryKey(DataTypes.DATA_LARGEBINARY_SIGNATURE)||
                                        (propDef.matchesDataDictionaryKey(DataTypes.DATA_UPLOAD_FILE))))));
    }

    public static boolean isNumericType(PropertyDef2 propDef) {
        return DataTypes.isNumeric(propDef);
    }

    /**
     * Numeric types go right unless they carry the unformatted-number key, which keeps them left
     * like text.
     */
    public static boolean isRightAligned(PropertyDef2 propDef) {
        return (isNumericType(propDef) && !propDef.matchesDataDictionaryKey(DataTypes.DATA_UNFORMATTED_NUMBER));
    }

    public static void applyAlignment(TextView view, PropertyDef2 propDef) {
        if (isRightAligned(propDef)) {
            view.setGravity(Gravity.RIGHT);
        } else {
            view.setGravity(Gravity.LEFT);
        }
    }

    /**
     * Same rule as the TextView overload; on a LinearLayout the gravity positions its children.
     */
    public static void applyAlignment(LinearLayout view, PropertyDef2 propDef) {
        if (isRightAligned(propDef)) {
            view.setGravity(Gravity.RIGHT);
        } else {
            view.setGravity(Gravity.LEFT);
        }
    }

}
