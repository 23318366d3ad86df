package com.eldato.model;

import java.util.ArrayList;
import java.util.List;

import com.webservice.json.NoValue;
import com.webservice.json.ServiceException;
import com.webservice.json.ValueArray;

public class ColumnDefList extends DialogReply {

	private List<ColumnDef> columns;
	private String columnsStyle;

	/**
	 * Column definitions keep the order of the "values" array.
	 */
	ColumnDefList(NoValue jsonObject) throws ServiceException {
		
		NoValue colsObj = jsonObject.getObject("columns");
		String listType = (String) colsObj.getString("WS_LTYPE");
		// Any list type other than WSColumnDef is rejected with IllegalArgumentException, before
		// any column is built.
		if (!listType.equals("WSColumnDef")) {
			throw new IllegalArgumentException("Expected list type of WSColumnDef: " + listType);
		}
		ValueArray colsArray = colsObj.getArray("values");
		List<ColumnDef> coldefs = new ArrayList<ColumnDef>(colsArray.size());
		for(int i=0; i < colsArray.size(); i++) {
			ColumnDef colDef = new ColumnDef(colsArray.get(i));
			coldefs.add(colDef);
		}
		this.setColumns(coldefs);	
		
		// columnsStyle is stored but has no getter.
		String cols = jsonObject.getString("columnsStyle");
		this.setColumnsStyle(cols);
	}
	
	final public List<ColumnDef> getColumns() {
		return columns;
	}

	private void setColumns(List<ColumnDef> columns) {
		this.columns = columns;
	}

	private void setColumnsStyle(String columnsStyle) {
		this.columnsStyle = columnsStyle;
	}
}
