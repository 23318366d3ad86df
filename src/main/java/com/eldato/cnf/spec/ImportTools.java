/*
 * Reads typed property values out of an imported key/value association list for the component and
 * property factories. Each reader looks up one key through AssocList and returns either the
 * converted value or the caller's default when the key is absent. Enum readers accept either a
 * constant's name as a string or the constant itself. Boolean and numeric readers expect strings
 * and parse them. Object readers cast the stored value directly, so a value of the wrong type
 * throws ClassCastException.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.AssocList;
import com.eldato.cnf.util.Option;
import com.eldato.cnf.util.Vector;

public class ImportTools {
    /**
     * Private constructor: the class is used only through its static readers.
     */
    private ImportTools() {

    }
    
	static AspectMode getAspectMode(Vector<Assoc<String,Object>> values, AspectMode defaultValue) {
		// The key comes from Globals.ASPECT_MODE, so callers pass only the list and a default.
		Option<Object> optionRef = AssocList.get(Globals.ASPECT_MODE, values);
		AspectMode aspectMode = null;
		if(optionRef.isSome()) {
			if(optionRef.value() instanceof String) {
                // valueOf is case-sensitive and throws IllegalArgumentException for an unknown
                // name, so "fit" fails where "Fit" succeeds.
                aspectMode = AspectMode.valueOf((String)optionRef.value());
            } else {
                aspectMode = (AspectMode)optionRef.value();
            }
        } else {
            aspectMode = defaultValue;
        }
		return aspectMode;
	}
	
	static BarOrientation getBarOrientation(Vector<Assoc<String,Object>> values, BarOrientation defaultValue) {
		// Uses the literal key "Orientation".
		Option<Object> optionRef = AssocList.get("Orientation", values);
		BarOrientation barOrientation = null;
		if(optionRef.isSome()) {
            if(optionRef.value() instanceof String) {
                barOrientation = BarOrientation.valueOf((String)optionRef.value());
            } else {
                barOrientation = (BarOrientation)optionRef.value();
            }
        } else {
            barOrientation = defaultValue;
        }
		return barOrientation;
	}
	
	public static Binding getBinding(String name, Vector<Assoc<String,Object>> values, Binding defaultValue) {
		Option<Object> optionRef = AssocList.get(name, values);
		Binding binding = null;
		if(optionRef.isSome()) {
            if(optionRef.value() instanceof String) {
                // A plain string is taken as a data binding that names that string.
                binding = new Binding((String)optionRef.value(), BindingType.Data);
            } else {
                binding = (Binding)optionRef.value();
            }
        } else {
            binding = defaultValue;
        }
		return binding;
	}
	
	public static Boolean getBoolean(String name, Vector<Assoc<String,Object>> values, Boolean defaultValue) {
		Option<Object> optionRef = AssocList.get(name, values);
		
		Boolean booleanValue = null;
		if(optionRef.isSome()) {
            // The stored value must be a String; "TRUE" gives true, while "1" or "yes" give false.
            String strValue = (String) optionRef.value();
            booleanValue = strValue.equalsIgnoreCase("true");
        } else {
            booleanValue = defaultValue;
        }
		return booleanValue;
	}

	public static Edges getEdges(String name, Vector<Assoc<String,Object>> values, Edges defaultValue) {
		Option<Object> optionRef = AssocList.get(name, values);
		Edges edges = null;
		if(optionRef.isSome()) {
            // No parsing is done; the list must already hold an Edges object.
            edges = (Edges)optionRef.value();
        } else {
            edges = defaultValue;
        }
		return edges;
	}

	public static Color getColor(String name, Vector<Assoc<String,Object>> values, Color defaultValue) {
		Option<Object> optionRef = AssocList.get(name, values);
		Color color = null;
		if(optionRef.isSome()) {
            color = (Color)optionRef.value();
        } else {
            color = defaultValue;
        }
		return color;
	}	

	public static Color getColorFromRGB(Vector<Assoc<String,Object>> values) {
		// Delegates with a null default and turns the missing case into an exception, so this
		// overload makes a color mandatory.
		Color color = getColorFromRGB(values, null);
		if(color==null) {
            throw new NativeFormsException("Color value not found at: Red");
        }
		return color;
	}

	public static Color getColorFromRGB(Vector<Assoc<String,Object>> values, Color defaultValue) {
		Color color = null;
		// Only "Red" is checked, and all four channels are then parsed; a missing Green, Blue or
		// Alpha returns a null Double, which throws NullPointerException when unboxed into double.
		if(AssocList.containsKey("Red", values)) {
			double red = getDouble("Red", values);
			double green = getDouble("Green", values);
			double blue = getDouble("Blue", values);
			double alpha = getDouble("Alpha", values);
			color = new Color(red, green, blue, alpha);
		} else {
            color = defaultValue;
        }		
		return color;
	}
	
	public static Double getDouble(String name, Vector<Assoc<String,Object>> values) {
		return getDouble(name, values, null);
	}
	
	public static Double getDouble(String name, Vector<Assoc<String,Object>> values, Double defaultValue) {
		Double doubleValue = defaultValue;
		if(AssocList.containsKey(name, values)) {
			String doubleAsStr = (String)AssocList.get(name, values).value();
			// Parses the stored string, so "0.5" gives 0.5, and a non-numeric string throws
			// NumberFormatException.
			doubleValue = Double.parseDouble(doubleAsStr);
		}
		return doubleValue;
	}

	static RichNum getHorizontalRichNum(Vector<Assoc<String,Object>> values) {
		// Scans RichNumUsage constants in declaration order and returns the value under the first
		// key whose name starts with "Horizontal"; it returns null when none is present.
		for(RichNumUsage richNumUsage : (RichNumUsage[])RichNumUsage.class.getEnumConstants()) {
			if(richNumUsage.name().startsWith("Horizontal")) { //$NON-NLS-1$
				Option<Object> optionRef = AssocList.get(richNumUsage.name(), values);
				if(optionRef.isSome()) {
                    return (RichNum)optionRef.value();
                }
			}
		}
		return null;
	}

	public static String getId(Vector<Assoc<String,Object>> values) {
		String id = getString("Id", values, null);
		// A missing "Id" yields "id-" plus the next GenId value; the first generated id is "id-1"
		// because the counter is incremented before it is returned.
		return null==id ? "id-"+GenId.next() : id;
	}
	
	static CaptureBounds getCaptureBounds(String name, Vector<Assoc<String,Object>> values, CaptureBounds defaultValue) {
		Option<Object> optionRef = AssocList.get(name, values);
		CaptureBounds captureBounds = null;
		if(optionRef.isSome()) {
            captureBounds = (CaptureBounds)optionRef.value();
        } else {
            captureBounds = defaultValue;
        }
		return captureBounds;
	}
	
	public static Integer getInteger(String name, Vector<Assoc<String,Object>> values, Integer defaultValue) {
		Integer intValue = defaultValue;
		if(AssocList.containsKey(name, values)) {
			String intAsStr = (String)AssocList.get(name, values).value();
			// Integer.parseInt accepts only whole-number strings, so "2.0" throws
			// NumberFormatException.
			intValue = Integer.parseInt(intAsStr);
		}
		return intValue;
	}

	public static Layout getLayout(String name, Vector<Assoc<String,Object>> values, Layout defaultValue ) {
		Option<Object> optionRef = AssocList.get(name, values);
		Layout layout = null;
		if(optionRef.isSome()) {
            layout = (Layout)optionRef.value();
        } else {
            layout = defaultValue;
        }
		return layout;
	}

	@SuppressWarnings("unchecked")
	static <T>Vector<T> getVector(String name, Vector<Assoc<String,Object>> values, Vector<T> defaultValue) {
		Option<Object> optionRef = AssocList.get(name, values);
		Vector<T> t = null;
		if(optionRef.isSome()) {
            // The cast is unchecked, so a wrong element type only fails later, when an element is
            // used.
            t = (Vector<T>)optionRef.value();
        } else {
            t = defaultValue;
        }
		return t;
	}
	
	static RichNum getRichNum(Vector<Assoc<String,Object>> values) {
		RichNum richNum = null;
		// The first RichNumUsage key present, in enum declaration order, wins over any later one.
		for(RichNumUsage richNumUsage : (RichNumUsage[])RichNumUsage.class.getEnumConstants()) {
			Option<Object> optionRef = AssocList.get(richNumUsage.name(), values);
			if(optionRef.isSome()) {
				richNum = (RichNum)optionRef.value();
				break;
			}					
		}
		// If no usage key is present, a plain number stored under "(STRING_LITERAL)" is used
		// instead, for example "3" becomes new RichNum(3.0).
		if(null==richNum) {
			Option<Object> optionRef = AssocList.get("(STRING_LITERAL)", values);
			if(optionRef.isSome()) {
                try {
                    richNum = new RichNum(Double.parseDouble((String)optionRef.value()));
                } catch(Exception e) {
                    throw new NativeFormsException("Cannot create RichNum from value: "+optionRef, e);
                }
            }

		}
		return richNum;
	}

	static ResizeMode getResizeMode(Vector<Assoc<String,Object>> values, ResizeMode defaultValue) {
		// Same name-or-constant handling as the other enum readers, keyed by Globals.RESIZE_MODE.
		Option<Object> optionRef = AssocList.get(Globals.RESIZE_MODE, values);
		ResizeMode resizeMode = null;
		if(optionRef.isSome()) {
            if(optionRef.value() instanceof String) {
                resizeMode = ResizeMode.valueOf((String)optionRef.value());
            } else {
                resizeMode = (ResizeMode)optionRef.value();
            }
        } else {
            resizeMode = defaultValue;
        }
		return resizeMode;
	}

	static Settings getSettings(Vector<Assoc<String,Object>> values, Settings defaultValue) {
		Option<Object> optionRef = AssocList.get(Globals.SETTINGS, values);
		Settings settings = null;
		if(optionRef.isSome()) {
            settings = (Settings)optionRef.value();
        } else {
            settings = defaultValue;
        }
		return settings;
	}

	public static String getString(String name, Vector<Assoc<String,Object>> values, String defaultValue) {
		Option<Object> optionRef = AssocList.get(name, values);
		String stringValue = null;
		if(optionRef.isSome()) {
            stringValue = (String)optionRef.value();
        } else {
            stringValue = defaultValue;
        }
		return stringValue;
	}

	static TextAlignment getTextAlignment(Vector<Assoc<String,Object>> values, TextAlignment defaultValue) {
    	// Keyed by Globals.TEXT_ALIGNMENT; Label and DatePicker pass Left as the default.
    	Option<Object> optionRef = AssocList.get(Globals.TEXT_ALIGNMENT, values);
    	TextAlignment textAlignment = null;
    	if(optionRef.isSome()) {
            if(optionRef.value() instanceof String) {
                textAlignment = TextAlignment.valueOf((String)optionRef.value());
            } else {
                textAlignment = (TextAlignment)optionRef.value();
            }
        } else {
            textAlignment = defaultValue;
        }	
		return textAlignment;
	}

	static ValuePlacement getValuePlacement(Vector<Assoc<String,Object>> values, ValuePlacement defaultValue) {
		// Uses the literal key "ValuePlacement".
		Option<Object> optionRef = AssocList.get("ValuePlacement", values);
		ValuePlacement valuePlacement = null;
		if(optionRef.isSome()) {
			if(optionRef.value() instanceof String) {
                valuePlacement = ValuePlacement.valueOf((String)optionRef.value());
            } else {
                valuePlacement = (ValuePlacement)optionRef.value();
            }
		} else {
            valuePlacement = defaultValue;
        }
		return valuePlacement;
	}
	
	static RichNum getVerticalRichNum(Vector<Assoc<String,Object>> values) {
		// Mirror of getHorizontalRichNum for usages whose names start with "Vertical".
		for(RichNumUsage richNumUsage : (RichNumUsage[])RichNumUsage.class.getEnumConstants()) {
			if(richNumUsage.name().startsWith("Vertical")) { //$NON-NLS-1$
				Option<Object> optionRef = AssocList.get(richNumUsage.name(), values);
				if(optionRef.isSome()) {
                    return (RichNum)optionRef.value();
                }
			}
		}
		return null;		
	}
}
