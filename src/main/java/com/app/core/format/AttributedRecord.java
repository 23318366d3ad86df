/*
 * Gives per-column and row-wide formatting attributes for the CellAttributes helpers to resolve
 * per cell.
 */
package com.app.core.format;

import java.util.Map;

public interface AttributedRecord {

    Map<String, CellAttributes> getCellAttributes();

    CellAttributes getRowAttributes();

}
