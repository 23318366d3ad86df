package com.eldato.model;

import com.webservice.json.NoValue;
import com.webservice.json.ServiceException;

/**
 * Pane definition with no fields beyond those PaneDef reads.
 */
public class SimplePaneDef extends PaneDef {

	SimplePaneDef(NoValue jsonObject) throws ServiceException {
		super(jsonObject);
	}

}
