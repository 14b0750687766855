/*
 * Builds a three-column grid with two rows in the 水果 category and one in 蔬菜 and runs
 * GridDataFilterDemoA over it, which adds a 小计 subtotal row after each category group.
 */
package bof.ext.sample9_8;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;

public class GridDataFilterDemoATest {

	private static CellData text(String value) {
		CellData cell = new CellData();
		cell.setStringValue(value);
		cell.setDisplayValue(value);
		return cell;
	}

	private static CellData number(int value) {
		CellData cell = new CellData();
		cell.setIntValue(value);
		cell.setDisplayValue(String.valueOf(value));
		return cell;
	}

	@Test
	public void keepsTheSumWhenTheGroupsLastCellIsEmpty() {
		GridData grid = new GridData();
		grid.setStringHeaders(Arrays.asList("类别", "产品", "数量"));
		grid.getData().add(new ArrayList<CellData>(Arrays.asList(text("水果"), text("苹果"), number(10))));
		// This row's amount is an empty text cell rather than a number, and the group's sum must
		// still come out as 10.
		grid.getData().add(new ArrayList<CellData>(Arrays.asList(text("水果"), text("香蕉"), text(""))));
		grid.getData().add(new ArrayList<CellData>(Arrays.asList(text("蔬菜"), text("白菜"), number(20))));
		new GridDataFilterDemoA().doFilter(grid);
		List<List<CellData>> rows = grid.getData();
		// Three data rows plus one subtotal per group give five rows: 苹果, 香蕉, the 水果 subtotal of
		// 10, 白菜, then the 蔬菜 subtotal of 20.
		assertEquals(5, rows.size());
		assertEquals("小计", rows.get(2).get(0).getDisplayValue());
		assertEquals("10", rows.get(2).get(2).getDisplayValue());
		assertEquals("20", rows.get(4).get(2).getDisplayValue());
	}
}
