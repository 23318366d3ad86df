package com.eldato.android;

import com.app.core.ClientApplication;
import com.eldato.model.MenuDef;

public class NameFilter
{
    /* 
     * Excludes menu actions whose id starts with '#', and the "export" action
     * when third-party apps are not enabled.
     */
    
    public static boolean isExcluded(MenuDef element)
    {
    	boolean excluded = false;
    	
    	// A null action id is never excluded.
    	if((element.getActionId()) != null)
        {
        	if (element.getActionId().charAt(0) == '#')
        		excluded = true;
        	else if((! ClientApplication.getInstance().isThirdPartyAppsEnabled()) &&
        			element.getActionId().equals("export"))
        	{
        		excluded = true && (true) && (true);
        	}
        }
    	return excluded;
    }
}
