/*
 * Adds subtotal rows to a grid whose rows are grouped by runs of equal first-column display
 * values. After each run it inserts a row whose first two cells hold a fixed label and whose other
 * cells sum that run's INTEGER or DOUBLE cells. doFilter first records every group boundary and
 * then inserts the rows from last to first. accept turns the filter on for one report name, and
 * the two row-count hooks return their input unchanged.
 */
package bof.ext.sample9_8;

import com.galtanor.extension.ISDKGridData;
import com.galtanor.extension.ISDKGridDataFilter;
import com.galtanor.querydata.CellData;

import java.util.ArrayList;
import java.util.List;

public class GridDataFilterDemoA implements ISDKGridDataFilter {

    /**
     * Holds the original row index where a subtotal row is inserted, together with that row's
     * cells.
     */
    class NamePair {
        int index;
        List<CellData> row;
    }

    @Override
    public void doFilter(ISDKGridData gridData) {
        List<List<CellData>> rows = gridData.getData();
        String lastCat = null;
        String lastProduct = null;
        List<NamePair> newRows = new ArrayList<NamePair>();
        // Record the row index where each new category begins
        for (int i = 0; i < rows.size(); i++) {
            List<CellData> row = rows.get(i);
            String cat = row.get(0).getDisplayValue();
            String product = row.get(1).getDisplayValue();
            if (lastCat == null) {
                lastCat = cat;
            }
            if (lastProduct == null) {
                lastProduct = product;
            }
            // A boundary is the first row whose category differs from the current run; for
            // categories A, A, B it is index 2.
            if (!lastCat.equals(cat)) {
                NamePair pair = new NamePair();
                pair.index = i;
                pair.row = new ArrayList<CellData>();
                newRows.add(pair);
                lastCat = cat;
            }
        }

        // A closing boundary at rows.size() gives the last run its own subtotal; with no rows it
        // is the only boundary, its range 0..-1 sums nothing, and a single subtotal row is still
        // inserted.
        NamePair lastPair = new NamePair();
        lastPair.index = rows.size();
        lastPair.row = new ArrayList<CellData>();
        newRows.add(lastPair);
        // Insert subtotal rows from the end so earlier indices stay valid
        for (int i = newRows.size() - 1; i >= 0; i--) {
            NamePair pair = newRows.get(i);
            // The group spans from the previous boundary, or 0 for the first, up to the row before
            // this one.
            int endRowIndex = pair.index - 1;
            int startRowIndex = 0;
            if (i > 0) {
                startRowIndex = newRows.get(i - 1).index;
            }
            for (int k = 0; k <= 1; k++) {
                CellData cell = new CellData();
                pair.row.add(cell);
                cell.setStringValue("小计");
                cell.setDisplayValue("小计");
            }
            // Summing starts at column 2 because columns 0 and 1 carry the label.
            for (int col = 2; col < gridData.getColumnsCount(); col++) {
                double total = 0;
                CellData tmpData = new CellData();
                pair.row.add(tmpData);
                for (int m = startRowIndex; m <= endRowIndex; m++) {
                    CellData tmpCell = gridData.get(m, col);
                    if (tmpCell.getType().name().equals("INTEGER")) {
                        total += tmpCell.getIntValue();
                        // The running total is written after each INTEGER or DOUBLE cell, so a
                        // group's last numeric row leaves its sum; a column with none stays unset.
                        tmpData.setIntValue((int) total);
                        tmpData.setDisplayValue(String.valueOf((int) total));
                    } else if (tmpCell.getType().name().equals("DOUBLE")) {
                        total += tmpCell.getDoubleValue();
                        tmpData.setDoubleValue(total);
                        tmpData.setDisplayValue(String.valueOf(total));
                    }
                }
            }
            // Inserting at the boundary places the subtotal directly after its group's last row.
            rows.add(pair.index, pair.row);
        }
    }

    @Override
    public boolean accept(String dataSourceId, String bizViewId, String reportId, String reportName) {
        // Matching ignores case.
        if (reportName.equalsIgnoreCase("小计合计")) {
            return true;
        } else
            return false;
    }

    @Override
    public int doFilterGetAllRows(int rows) {
        return rows;
    }

    @Override
    public int doFilterSetPageRows(int rows) {
        return rows;
    }

}
