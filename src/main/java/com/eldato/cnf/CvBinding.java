/*
 * Extends a Binding so its path may carry a bracketed constant. For example, a path of answer[yes]
 * splits into the path answer and the text yes, which ValueParser converts according to the
 * property. Every instance is registered with ObjectTracker.
 */
package com.eldato.cnf;

import com.eldato.android.ObjectTracker;
import com.eldato.android.ValueParser;
import com.eldato.cnf.spec.Binding;
import com.eldato.cnf.spec.BindingType;
import com.eldato.cnf.util.Pair;
import com.eldato.model.PropertyDef2;

public class CvBinding extends Binding {
    public final Object constant;

    private CvBinding(String path, BindingType type, Object constant) {
        super(path, type);

        ObjectTracker.getInstance().track("CvBinding", this);

        this.constant = constant;
    }

    private CvBinding(String path, BindingType type) {
        super(path, type);

        ObjectTracker.getInstance().track("CvBinding", this);

        this.constant = null;
    }

    public static boolean hasConstant(Binding binding) {
        // Only checks for an opening bracket; the format is validated later by splitConstant.
        return binding.path.contains("[");
    }

    /**
     * Returns the text before the first bracket and the text between the first brackets. A null
     * binding yields (null, null). An empty pair such as flag[], a missing closing bracket, or a
     * closing bracket before the opening one makes end <= start + 1 and throws.
     */
    private static Pair<String, String> splitConstant(Binding binding) {
        String path = null;
        String constantStr = null;

        if (binding != null) {
            path = binding.path;

            int start = path.indexOf("[");

            if (start > -1) {
                int end = path.indexOf("]");

                if (end <= start + 1) {
                    throw new RuntimeException(String.format("Boolean radio group value specified incorrectly: %s", path));
                }

                constantStr = path.substring(start + 1, end);

                path = path.substring(0, start);
            }
        }

        return new Pair<String, String>(path, constantStr);
    }

    public static String pathFromBinding(Binding binding) {
        String path = null;

        if (binding != null) {
            path = splitConstant(binding).one;
        }

        return path;
    }

    /**
     * Null input returns null. Without a bracket, the original path is kept and the constant is
     * null.
     */
    public static CvBinding fromBinding(Binding binding, PropertyDef2 property) {
        CvBinding cvBinding = null;

        if (binding != null) {
            Pair<String, String> valueSplit = splitConstant(binding);

            if (valueSplit.two != null) {
                Object constant = ValueParser.parseValue(valueSplit.two, property);

                cvBinding = new CvBinding(valueSplit.one, binding.type, constant);
            } else {
                cvBinding = new CvBinding(binding.path, binding.type);
            }
        }

        return cvBinding;
    }

    public static CvBinding fromBinding(CvBinding binding) {
        return binding;
    }

    /**
     * A parsed value of null also counts as having no constant.
     */
    public boolean hasConstant() {
        return constant != null;
    }
}
