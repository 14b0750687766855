/*
 * Inserts subtotal and total rows into a GridData result in one streaming pass, and moves its
 * row-indexed warnings so they stay on the same rows. The constructor takes the leading grouping
 * columns from the X axis and one aggregate method per column from the Y axis. calculate pulls
 * every data row through an iterator into a pipe. In the pipe, one RowAccumulator per grouping
 * level notices when the group value changes and emits a subtotal row, and an optional total
 * accumulator emits the total when input ends. insertTotalAll places a total row computed
 * elsewhere when the all-total option is set, a case calculate leaves alone.
 */
package com.galtanor.querydata;

import com.galtanor.metadata.DataFormatBO;
import com.galtanor.metadata.TransformRuleBO;
import com.galtanor.report.ReportField;
import com.galtanor.report.SubtotalFieldDefine;
import com.galtanor.report.SubtotalSetting;
import com.galtanor.util.AggregateMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/*
 1. 对结果集合的每一行进行处理
 2. 对分类列加上小计/合计说明
*/
public class SubtotalCalculator {
	private final DataFormatBO format;
	private final TransformRuleBO ruleBO;
	private final SubtotalSetting subtotalSetting;
	private final GridData data;
	private final List<ReportField> headers;
	private final int columnCount;
	/**
	 * Labels from the settings: the subtotal label follows the group value in subtotal rows, and
	 * the total label fills the grouping columns of the total row.
	 */
	private final String SUBTOTAL_DESC,TOTAL_DESC;
	private final int rowAccumulatorCount;  // 行数据分类算法数量
	private final AggregateMethod[] aggregateMethods; // 分析算法
	private final boolean doTotal ;
	private final boolean doSubtotal;
	
	public SubtotalCalculator(DataFormatBO format, TransformRuleBO ruleBO,
			SubtotalSetting subtotalSetting, GridData data) {
		
		this.format = format;
		this.ruleBO = ruleBO;
		this.subtotalSetting = subtotalSetting;
		this.data = data;
		this.headers = data.getHeaders();
		this.columnCount = headers.size();
		
		this.SUBTOTAL_DESC = subtotalSetting.getSubtotalDesc();
		this.TOTAL_DESC = subtotalSetting.getTotalDesc();
		
		// 前导分类列的数量：遇到第一个不在 X 轴中的列为止
		int subtotalCount = 0;
		List<String> columnIDs = subtotalSetting.getXAxis();
		// Counts the leading headers listed in the X axis and stops at the first one that is not.
		// For example, headers [region, city, amount] with X axis [region, city] give 2. If every
		// header is listed, the loop never breaks and the count stays 0.
		for(int i=0;i<columnCount;i++){
			String id = headers.get(i).getId();
			if(!columnIDs.contains(id)){
				subtotalCount = i;
				break;
			}
		}
		this.rowAccumulatorCount = subtotalCount;
		
		// All-total is left to insertTotalAll, so this pass skips it. Subtotals need at least one
		// grouping column to break on.
		this.doTotal = subtotalSetting.isTotal() && !subtotalSetting.isAllTotal();
		this.doSubtotal = subtotalSetting.isSubtotal() && rowAccumulatorCount>0;
		
		this.aggregateMethods = new AggregateMethod[columnCount];
		
		// A column with no matching Y-axis entry keeps a null method, which RowAccumulator handles
		// like AggregateMethod.NULL.
		for(int i=0;i<columnCount;i++){
			AggregateMethod method = null;

			ReportField field = headers.get(i);
			for(SubtotalFieldDefine define:subtotalSetting.getYAxis()){
				if(field.getId().equals(define.getId())){
					method = define.getType();
					break;
				}
			}
			
			aggregateMethods[i] = method;
		}
	}


	
	/*
	 * 对结果集合进行一次遍历，插入小计和合计行
	 */
	public void calculate(){
		if(!doTotal && !doSubtotal){
			return;
		}
		
		// Warning rows only move when rows are inserted around details that are still shown:
		// subtotals between shown details, or a total put first. A total appended at the end moves
		// nothing.
		boolean needUpdateWarningRowNumber = (doSubtotal && subtotalSetting.isShowdetail()) || (!doSubtotal && subtotalSetting.isTotalFirst());
		
		int warningRowCount =0;
		Map<Integer,String> warnings = data.getWarnings();
		List<Integer> keys= new ArrayList<Integer>();
		if(needUpdateWarningRowNumber){
			keys = new ArrayList<Integer>(warnings.keySet());
			// Ascending order is required because addRow finds the first warning to shift with a
			// single forward scan.
			Collections.sort(keys, new Comparator<Integer>(){
				public int compare(Integer o1, Integer o2) {
					return o1.intValue() - o2.intValue();
				}});
			warningRowCount = keys.size();
		}
		
		int[] warningRowNumbers = new int[warningRowCount];
		String[] warningIds = new String[warningRowCount];
		
		for(int i=0;i<warningRowCount;i++){
			int key = keys.get(i);
			warningRowNumbers[i] = key;
			warningIds[i] = warnings.get(key);
		}
		
		// The iterator feeds each input row into the pipe and hands back whatever the pipe has
		// buffered. Subtotal and total rows therefore come out in stream order.
		Iterator<List<CellData>> iter = createIterator(data.getData().iterator(),warningRowNumbers);

		List<List<CellData>> output = new ArrayList<List<CellData>> ();
		while(iter.hasNext()){
			output.add(iter.next());
		}

		// The total is the last row because the pipe writes it after flushing subtotals at end of
		// input. Putting it first moves every warning down by one.
		if(doTotal && subtotalSetting.isTotalFirst()){
			// move "total" line from last to first
			List<CellData> total = output.remove(output.size() - 1);
			output.add(0, total);
			for(int i=0;i<warningRowCount;i++){
				warningRowNumbers[i]++;
			}
		}
		
		// Hidden details mean the warning rows no longer exist, so their warnings are dropped.
		if(doSubtotal && !subtotalSetting.isShowdetail()){
			warnings.clear();
		}else if(needUpdateWarningRowNumber){
			warnings.clear();
			for(int i=0;i<warningRowCount;i++){
				int rowIndex = warningRowNumbers[i];
				String warnId = warningIds[i];
				data.setWarning(rowIndex, warnId);
			}
		}

		data.setData(output);
	}
	
	/**
	 * Acts only when both total and all-total are set and the given row is non-empty. It runs on
	 * the data as it stands, not inside the pipe.
	 */
	public void insertTotalAll(List<CellData> totalAll) {
		if (subtotalSetting.isTotal() && subtotalSetting.isAllTotal()) {
		if (totalAll != null && totalAll.size() > 0) {
			if (subtotalSetting.isTotalFirst()) {
				data.getData().add(0, totalAll);

				Map<Integer, String> warnings = data.getWarnings();

				int warningRowCount = warnings.size();

				if (warningRowCount > 0) {
					List<Integer> keys = new ArrayList<Integer>(warnings
							.keySet());

					int[] warningRowNumbers = new int[warningRowCount];
					String[] warningIds = new String[warningRowCount];

					for (int i = 0; i < warningRowCount; i++) {
						int key = keys.get(i);
						// The row goes before all others, so every warning index grows by one. Key
						// order does not matter here, unlike in calculate.
						warningRowNumbers[i] = key + 1;
						warningIds[i] = warnings.get(key);
					}

					warnings.clear();

					for (int i = 0; i < warningRowCount; i++) {
						int rowIndex = warningRowNumbers[i];
						String warnId = warningIds[i];
						data.setWarning(rowIndex, warnId);
					}
				}

			} else {
				data.getData().add(totalAll);
			}
		}
		}
	}
	
	/**
	 * Pull-style adapter: hasNext writes input rows into the pipe until the pipe yields a row or
	 * the input is exhausted. After the last input row, a single null is written to flush the
	 * pending subtotals and the total.
	 */
	public Iterator<List<CellData>> createIterator(final Iterator<List<CellData>> input,int[] warningRowNumbers) {
		final IPipe pipe = createPipe(warningRowNumbers);

		return new Iterator<List<CellData>>() {
			private Iterator<List<CellData>> iter = input;
			private List<CellData> next;

			public boolean hasNext() {
				while (next == null) {
					next = pipe.read();
					if (next != null) {
						break;
					}
					if (iter == null) {
						break;
					}

					if (iter.hasNext()) {
						pipe.write(iter.next());
					} else {
						// The input reference is cleared so the end marker is written only once.
						// After that, the loop drains the buffer and stops.
						pipe.write(null);
						iter = null;
					}
				}

				return next != null;
			}

			public List<CellData> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// The finally block clears the slot after the return value is taken, so the next
				// hasNext fetches a fresh row.
				try {
					return next;
				} finally {
					next = null;
				}
			}

			public void remove() {
				throw new UnsupportedOperationException();

			}
		};
	}

	/**
	 * Builds the stateful pipe: a FIFO buffer, one accumulator per grouping level, and the warning
	 * index array, which addRow changes in place so calculate sees the shifted numbers.
	 */
	public IPipe createPipe(final int[] warningRowNumbers) {
		final List<List<CellData>> buffer = new LinkedList<List<CellData>>();
		final RowAccumulator[] rowAccumulators = new RowAccumulator[rowAccumulatorCount];
		for(int i=0;i<rowAccumulatorCount;i++){
			rowAccumulators[i] = new RowAccumulator(i);

		}
		RowAccumulator total = null;
		if(doTotal) {
			// Column index -1 marks the total accumulator. It accepts every row and labels its row
			// with the total label.
			total = new RowAccumulator(-1);
		}
		final RowAccumulator totalAccumulator = total;
		
		return new IPipe() {
			public AggregateMethod[] getAggregateMethods(){
				return aggregateMethods;
			}
			public List<CellData> read() {
				if(buffer.isEmpty()) {
					return null;
				}
				
				return buffer.remove(0);
			}
			public boolean isEmpty() {
				return buffer.isEmpty();
			}
			public void write(List<CellData> row) {
				// A null row means end of input: close every level from 0 inward, then emit the
				// total.
				if(row == null) {
					if(doSubtotal) {
						insertSubtotal(rowAccumulators, 0);
					}
					if(totalAccumulator != null) {
						insertTotal(totalAccumulator,subtotalSetting.isTotalFirst());
					}
					
					return;
				}
				
				if(doSubtotal) {
					// Levels are checked from the outermost. When level j sees a different value,
					// the subtotals for j and all inner levels are emitted and reset. The inner
					// levels then accept the row because they are empty. Each level then processes
					// the row.
					for(int j=0;j<rowAccumulatorCount;j++) {
						RowAccumulator rowAcc = rowAccumulators[j];

						if(!rowAcc.accept(row)) {
							insertSubtotal(rowAccumulators, j);
						}
						
						rowAcc.process(row);
					}
				}

				if(totalAccumulator != null) {
					totalAccumulator.process(row);
				}

				// With subtotals on and details hidden, only subtotal and total rows reach the
				// buffer.
				if(!doSubtotal || subtotalSetting.isShowdetail()){
					addRow(row,true);
				}
			}
			// Walks from the innermost level out to columnIndex. For example, with levels 0..2 and
			// a break at 1: if every-level subtotals are on, the subtotal rows for levels 2 and 1
			// are added in that order; otherwise only the first non-null one is added. All walked
			// levels are reset either way.
			private void insertSubtotal(RowAccumulator[] rowAccumulators,
					int columnIndex) {
				// 添加小计行
				boolean doAdd = true;
				boolean isSubtotalEveryLevel = subtotalSetting.isSubtotalEveryLevel();
				for(int i= rowAccumulatorCount -1;i>=columnIndex;i--) {
					RowAccumulator rowAcc = rowAccumulators[i];
					
					List<CellData> subtotalRow = rowAcc.getResult();
					// A null result means the level saw no rows since its last reset, so no empty
					// subtotal is written.
					if(doAdd && subtotalRow != null) {
						addRow(subtotalRow,false);
						doAdd = isSubtotalEveryLevel;
					}
					
					rowAcc.reset();
				}
			}

			private void insertTotal(RowAccumulator rowAcc,boolean isTotalFirst) {
				// 添加合计行
				List<CellData> totalRow = rowAcc.getResult();
				addRow(totalRow,false);
				
				rowAcc.reset();
			}

			// currentRowIndex is the output position of the last row added. startUpdateIndex skips
			// warnings that lie before it.
			private int currentRowIndex = -1;
			private int startUpdateIndex = 0; 
			private int warningRowCount = warningRowNumbers.length;
			private void addRow(List<CellData> row,boolean isDetail) {
				buffer.add(row);
				currentRowIndex ++;

				if(!isDetail && warningRowCount >0){
					while(startUpdateIndex < warningRowCount){
						// A row inserted at position p pushes down every warning at p or later.
						// For example, warnings [2, 5] and a subtotal placed at index 2 become [3,
						// 6].
						if(warningRowNumbers[startUpdateIndex] < currentRowIndex){
							startUpdateIndex ++;
						}else{
							break;
						}
					}
					for(int i=startUpdateIndex;i<warningRowCount;i++){
						warningRowNumbers[i]++;
					}
				}
			}
		};
	}
	
	/**
	 * Rows go in through write and come out in order through read. read returns null when nothing
	 * is buffered.
	 */
	public static interface IPipe {
		public AggregateMethod[] getAggregateMethods();
		public void write(List<CellData> row);
		public List<CellData> read();
		public boolean isEmpty();
	}
	
	/**
	 * Sets the display text by data type: through the transform rule when the field has one,
	 * otherwise through the field's data format. Other data types get no display value here.
	 */
	private void applyTransformRule(ReportField field,CellData calcCell) {
		String ruleId = field.getTransformRule();
		switch(field.getDataType()) {
		case INTEGER:
			if(ruleBO.hasTransformRule(ruleId)) {
				calcCell.setDisplayValue(ruleBO.transformInteger(calcCell.getIntValue(), ruleId));
			} else {
				calcCell.setDisplayValue(format.formatInteger(calcCell.getIntValue(), field.getDataFormat()));
			}
			break;
		case DOUBLE:
			if(ruleBO.hasTransformRule(ruleId)) {
				calcCell.setDisplayValue(ruleBO.transformDouble(calcCell.getDoubleValue(), ruleId));
			} else {
				calcCell.setDisplayValue(format.formatDouble(calcCell.getDoubleValue(), field.getDataFormat()));
			}
			break;
		case STRING:
			if(ruleBO.hasTransformRule(ruleId)) {
				calcCell.setDisplayValue(ruleBO.transformString(calcCell.getStringValue(), ruleId));
			} else {
				calcCell.setDisplayValue(format.formatString(calcCell.getStringValue(), field.getDataFormat()));
			}
			break;
		}
	}


	/**
	 * Accumulates one output row for one grouping level (columnIndex) or for the total (-1).
	 * cellData holds the level's current group value.
	 */
	private class RowAccumulator {
		private final int columnIndex;
		private final ICellAccumulator[] cellAccumulators;
		private CellData cellData;
		
		public RowAccumulator(int columnIndex) {
			this.columnIndex = columnIndex;
			
			cellAccumulators = new ICellAccumulator[columnCount];
			for(int i=0;i<columnCount;i++) {
				ICellAccumulator cellAcc = null;
				// A grouping column without a method copies its value into the result; any other
				// column without one stays blank.
				if(aggregateMethods[i] == null || aggregateMethods[i] == AggregateMethod.NULL) {
					if(i<rowAccumulatorCount) {
						cellAcc = new Copy();
					} else {
						cellAcc = new Blank();
					}
				} else if(aggregateMethods[i] == AggregateMethod.COUNT){
					cellAcc = new Count();
				} else if(aggregateMethods[i] == AggregateMethod.DISTINCT_COUNT){
					cellAcc = new DistinctCount();
				} else if(aggregateMethods[i] == AggregateMethod.MAX){
					cellAcc = new Max(headers.get(i));
				} else if(aggregateMethods[i] == AggregateMethod.MIN){
					cellAcc = new Min(headers.get(i));
				} else if(aggregateMethods[i] == AggregateMethod.SUM){
					cellAcc = new Sum(headers.get(i));
				} else if(aggregateMethods[i] == AggregateMethod.AVG){
					cellAcc = new Avg(headers.get(i));
				} else {
					// Any aggregate method not listed above stops construction with an exception.
					throw new RuntimeException();
				}
				
				cellAccumulators[i] = cellAcc;
			}

		}


		/**
		 * The total, and a level that is empty since its last reset, accept any row. Otherwise the
		 * row's cell in this level's column must equal the held group value.
		 */
		public boolean accept(List<CellData> row) {
			if(columnIndex == -1){
				return true;
			} else if(this.cellData == null) {
				return true;
			} else {
				return row.get(columnIndex).equals(this.cellData);
			}
		}
		
		/**
		 * The first row after a reset fixes the group value. Every column is then fed to its cell
		 * accumulator.
		 */
		public void process(List<CellData> row) {
			if(columnIndex != -1 && this.cellData == null) {
				this.cellData = row.get(columnIndex);
			}
			for(int i=0;i<cellAccumulators.length;i++) {
				cellAccumulators[i].process(row.get(i));
			}
		}
		/**
		 * Grouping columns before this level keep their copied values. This level's column and
		 * every deeper grouping column get "<group value> <subtotal label>". For example, ["East",
		 * "Beijing Subtotal", sums…]. For the total, all grouping columns get the total label.
		 */
		public List<CellData> getResult(){
			CellData descCell = null;
			if(columnIndex == -1){
				descCell = new CellData();
				descCell.setStringValue(TOTAL_DESC);
				descCell.setDisplayValue(TOTAL_DESC);
			}
			
			List<CellData> result = new ArrayList<CellData>();
			for(int i=0;i<cellAccumulators.length;i++) {
				CellData cellResult = cellAccumulators[i].getResult();
				if(descCell == null && columnIndex == i) {
					descCell = new CellData();
					if(cellResult == null){
						// Returns null when the level's own column has no copied value, meaning no
						// rows were processed.
						return null;
					}
					String desc = cellResult.getDisplayValue() + " " + SUBTOTAL_DESC;
					descCell.setStringValue(desc);
					descCell.setDisplayValue(desc);
				}
				
				if(descCell != null && i<rowAccumulatorCount) {
					cellResult = descCell;
				}
				
				result.add(cellResult);
			}
			
			return result;

		}
		
		/**
		 * Clears the group value and every column's running state so the next row starts a new
		 * group.
		 */
		public void reset() {
			this.cellData = null;
			for(int i=0;i<cellAccumulators.length;i++) {
				cellAccumulators[i].reset();
			}
		}
	}

	/**
	 * Per-column running state: process is called once per row, getResult builds the cell for the
	 * emitted row, and reset starts a new group.
	 */
	private static interface ICellAccumulator {
		public void process(CellData cell);
		public CellData getResult();
		public void reset();
	}
	
	/**
	 * Reports the last cell processed, or null after a reset.
	 */
	private class Copy implements ICellAccumulator {
		private CellData cellData;

		public CellData getResult() {
			return this.cellData;
		}

		public void process(CellData cellData) {
			this.cellData = cellData;
		}

		public void reset() {
			this.cellData = null;
		}

	}
	
	/**
	 * Reports the same empty-string cell on every call and ignores its input.
	 */
	private class Blank implements ICellAccumulator {
		private final CellData BLANK = new CellData();
		private Blank() {
			BLANK.setStringValue("");
		}
		public CellData getResult() {
			return BLANK;
		}

		public void process(CellData cellData) {
		}

		public void reset() {
		}

	}
	/**
	 * Counts the cells processed, whatever their value.
	 */
	private class Count implements ICellAccumulator {
		private int count;
		
		public void process(CellData cellData) {
			count++;
		}
		
		public void reset() {
			this.count = 0;
		}
		
		public CellData getResult() {
			CellData result = new CellData();
			result.setDisplayValue(String.valueOf(count));
			result.setIntValue(count);
			return result;
		}
	}
	
	/**
	 * Counts different cells as judged by CellData's equals and hashCode, starting from an empty
	 * set after each reset.
	 */
	private class DistinctCount implements ICellAccumulator {
		private Set<CellData> set;

		public DistinctCount() {
			reset();
		}

		public void process(CellData cellData) {
			set.add(cellData);
		}

		public void reset() {
			set = new HashSet<CellData>();
		}

		public CellData getResult() {
			int count = set.size();

			CellData result = new CellData();
			result.setDisplayValue(String.valueOf(count));
			result.setIntValue(count);
			return result;
		}
	}
	
	/**
	 * Keeps the largest value of the field's type, starting from the minimum int, negative
	 * infinity, or the empty string.
	 */
	private class Max implements ICellAccumulator  {
		private final ReportField field;
		private int maxInt;
		private double maxDouble;
		private String maxString;

		public Max(ReportField reportField) {
			this.field = reportField;
			reset();
		}

		public CellData getResult() {
			CellData result = new CellData();
			switch(field.getDataType()) {
			case INTEGER:
				result.setIntValue(maxInt);
				break;
			case DOUBLE:
				result.setDoubleValue(maxDouble);
				break;
			case STRING:
				result.setStringValue(maxString);
				break;
			default:
				result.setType(field.getDataType());
				break;
			}

			applyTransformRule(field,result);
			return result;

		}

		public void process(CellData cell) {
			switch(field.getDataType()) {
			case INTEGER:
				maxInt = Math.max(maxInt, cell.getIntValue());
				break;
			case DOUBLE:
				maxDouble = Math.max(maxDouble, cell.getDoubleValue());
				break;
			case STRING:
				// A string replaces the held maximum only when it sorts strictly after it under
				// String.compareTo.
				if(maxString.compareTo(cell.getStringValue()) < 0){
					maxString = cell.getStringValue();
				}
				break;
			}
		}

		public void reset() {
			maxInt = Integer.MIN_VALUE;
			maxDouble = Double.NEGATIVE_INFINITY;
			maxString = "";
		}
	}

	/**
	 * Keeps the smallest value of the field's type. For strings, the first value seeds the minimum
	 * because there is no starting string.
	 */
	private class Min implements ICellAccumulator {
		private final ReportField field;
		private int minInt;
		private double minDouble;
		private String minString;
		private boolean setMinString;

		public Min(ReportField field) {
			this.field = field;
			reset();
		}

		public CellData getResult() {
			CellData result = new CellData();
			switch(field.getDataType()) {
			case INTEGER:
				result.setIntValue(minInt);
				break;
			case DOUBLE:
				result.setDoubleValue(minDouble);
				break;
			case STRING:
				result.setStringValue(minString);
				break;
			default:
				result.setType(field.getDataType());
				break;
			}
			applyTransformRule(field,result);
			return result;

		}

		public void process(CellData cell) {
			switch(field.getDataType()) {
			case INTEGER:
				minInt = Math.min(minInt, cell.getIntValue());
				break;
			case DOUBLE:
				minDouble = Math.min(minDouble, cell.getDoubleValue());
				break;
			case STRING:
				// The setMinString flag is true only before the first string after a reset.
				if(setMinString == true){
					minString = cell.getStringValue();
					setMinString = false;
				}
				if(minString.compareTo(cell.getStringValue()) > 0){
					minString = cell.getStringValue();
				}
				break;
			}
		}

		public void reset() {
			minInt = Integer.MAX_VALUE;
			minDouble = Double.POSITIVE_INFINITY;
			minString = null;
			setMinString = true;
		}
	}
	
	/**
	 * Adds int or double values according to the field's type. Other types are not summed and only
	 * carry their type into the result.
	 */
	private class Sum implements ICellAccumulator {
		protected final ReportField field;
		protected int sumInt;
		protected double sumDouble;

		public Sum(ReportField field) {
			this.field = field;
		}

		public CellData getResult() {
			CellData result = new CellData();
			switch(field.getDataType()) {
			case INTEGER:
				result.setIntValue(sumInt);
				break;
			case DOUBLE:
				result.setDoubleValue(sumDouble);
				break;
			default:
				result.setType(field.getDataType());
				break;
			}
			
			applyTransformRule(field,result);
			return result;

		}
		
		public void process(CellData cell) {
			switch(field.getDataType()) {
			case INTEGER:
				sumInt += cell.getIntValue();
				break;
			case DOUBLE:
				sumDouble += cell.getDoubleValue();
				break;
			}
		}

		public void reset() {
			sumInt = 0;
			sumDouble = 0;
		}
	}
	
	/**
	 * Reuses Sum's totals and counts the processed cells to divide by.
	 */
	private class Avg extends Sum {
		private int count;
		
		public Avg(ReportField field) {
			super(field);
		}

		public CellData getResult() {
			CellData result = new CellData();
			switch(field.getDataType()) {
			case INTEGER:
				// Integer division truncates: a sum of 7 over 2 rows gives 3, while a double
				// column gives 3.5. A count of 0 returns the sum unchanged.
				result.setIntValue(count == 0 ? sumInt : sumInt /count);
				break;
			case DOUBLE:
				result.setDoubleValue(sumDouble / count);
				break;
			default:
				result.setType(field.getDataType());
				break;
			}
			
			applyTransformRule(field,result);
			return result;

		}
		
		public void process(CellData cell) {
			super.process(cell);
			count++;
		}

		public void reset() {
			super.reset();
			count = 0;
		}
	
	}

}
