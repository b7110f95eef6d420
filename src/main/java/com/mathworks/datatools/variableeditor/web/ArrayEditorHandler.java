package com.mathworks.datatools.variableeditor.web;

/**
 * The grid editor for an array variable.
 */
public class ArrayEditorHandler extends GridEditorHandler {

    /**
     * The table properties that change with the variable's size: its row and column count.
     */
    @Override
    protected void buildTableProps() {
        fGridNode.setProperty("rowCount", fArrayHandler.getRowCount());
        fGridNode.setProperty("columnCount", fArrayHandler.getColumnCount());
    }
}
