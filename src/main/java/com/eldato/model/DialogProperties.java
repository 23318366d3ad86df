/*
 * String map of dialog flags from the server, with helpers that read and write them. Flag reads
 * upper-case the value before comparing with TRUE, so true, True and TRUE all count. A missing
 * key, a null value or, for the static readers, a null map reads as false. The static helpers
 * accept any Map, while the instance methods read this map.
 */
package com.eldato.model;

import java.util.HashMap;
import java.util.Map;

public class DialogProperties extends HashMap<String,String> {
	
	public static boolean isDestroyed(Map<String, String> dialogProperties) {
        boolean result = false;
        if (dialogProperties != null) {
            String destroyedProperty = dialogProperties.get("destroyed");
            if (destroyedProperty != null && destroyedProperty.toUpperCase().equals("TRUE")) {
                result = true;
            }
        }
        return result;
	}

    /**
     * Writes lowercase true, which isDestroyed accepts because it upper-cases before comparing.
     * Unlike the readers, this throws NullPointerException on a null map.
     */
    public static void markDestroyed(Map<String,String> dialogProperties) {
        dialogProperties.put("destroyed", "true");
    }
    

    /**
     * Stores the id under followupAction, replacing any earlier value. A null map throws
     * NullPointerException.
     */
    public static void setFollowupAction(Map<String, String> dialogProperties,
			String followupActionId) {
		dialogProperties.put("followupAction", followupActionId);
		
	}

    public static boolean isRequestDestroy(Map<String, String> dialogProperties) {
        boolean result = false;
        if (dialogProperties != null) {
            String requestDestroy = dialogProperties.get("requestDestroy");
            if (requestDestroy != null && requestDestroy.toUpperCase().equals("TRUE")) {
                result = true;
            }
        }
        return result;
	}

    public boolean isGlobalRefresh() {
        Object val = get("globalRefresh");
        return (val instanceof String && ((String)val).toUpperCase().equals("TRUE"));
    }
    
    public boolean isLocalRefresh() {
        Object val = get("localRefresh");
        return (val instanceof String && ((String)val).toUpperCase().equals("TRUE"));
    }

}
