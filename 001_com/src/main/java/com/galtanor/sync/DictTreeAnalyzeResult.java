/*
 * Turns the outcome of a dictionary tree synchronization into an Excel workbook using Apache POI's
 * HSSF API. Callers fill the result collections through the setters and then call export. export
 * builds a header-plus-rows table for each category (added, modified, deleted, possibly affected,
 * ignored lines), sorts the data rows, and passes each table to fillSheet, which splits it across
 * sheets and writes cells through fillRow. Each table's element 0 is its header row, and both
 * export and fillSheet depend on that. The id counter is instance state, so generated placeholder
 * IDs keep growing across repeated exports on one object.
 */
package com.galtanor.sync;

import com.galtanor.util.CatalogElementType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * 表示字典目录树节点解析的结果数据
 */
public class DictTreeAnalyzeResult {
	/**所有因添加行数据而忽略的行*/
	private Map<Integer,String[]> ignoreLineMap;
	/**所有因添加数据而忽略的资源信息*/
	private List<DictNode> ignoreNodeList;
	/**在关系数据源树中新增加的节点*/
	private List<DictNode> dsAddList;
	/**在业务目录树中新增加的节点*/
	private List<DictNode> btAddList;
	/**在关系数据源树中删除的节点。每一数组元素记录一个被删除的在线资源节点信息。0：资源ID，1：资源名称，2：资源别名，3：资源描述，4，资源类型(CatalogElementType)，5~：其他信息*/
	private List<String[]> dsDeleteList;
	/**在业务目录树中删除的节点。每一数组元素记录一个被删除的在线资源节点信息。0：资源ID，1：资源名称，2：资源别名，3：资源描述，4，资源类型(CatalogElementType)，5~：其他信息*/
	private List<String[]> btDeleteList;
	/**可能受到影响的资源列表。0：资源ID，1：资源名称，2：资源别名，3：资源描述，4，资源类型(CatalogElementType)，5~：其他信息*/
	private List<String[]> mayEffectList;
	/**在基础表之间被删除的关联关系字符串*/
	private Set<String> deleteTableLinkSet;
	/**在业务属性与参数之间被删除的关联关系字符串*/
	private Set<String> deleteAttrParamLinkSet;
	/**在关系数据源目录树中被修改的项*/
	private List<AlterElement> dsModifyList;
	/**在业务目录树中被修改的项*/
	private List<AlterElement> btModifyList;
	
	/**
	 * Counter behind generateId; it is never reset, so a second export on the same instance
	 * continues numbering where the first stopped.
	 */
	private int id = 0; // 用于生成ID
	
	/**
	 * Writes five groups of sheets in fixed order to os and does not close the stream. Each getter
	 * returns a fresh list whose element 0 is the header. The header is removed before sorting and
	 * put back at index 0 so only data rows are reordered, and fillSheet then takes it off again.
	 */
	public void export(OutputStream os) throws IOException{
		HSSFWorkbook wb = new HSSFWorkbook();
		// One shared, vertically centred style is applied to every cell in every sheet.
		HSSFCellStyle stringCellStyle = wb.createCellStyle();
        stringCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
        try{
        	// Sets each existing workbook font to 宋体 at 12 points, checking up to 100 indices. The
        	// loop stops early when getFontAt throws ArrayIndexOutOfBoundsException past the last
        	// font, and the empty catch swallows that exception.
        	for(short j=0; j<100; j++){
        		HSSFFont font = wb.getFontAt(j);
        		font.setFontName("宋体");			
				font.setFontHeightInPoints((short) 12);
        	}
        }catch(ArrayIndexOutOfBoundsException e){
        	 
        }
        // One comparator instance serves all five sorts and is reconfigured through setOrders
        // before each one.
        MyStringListComparator comparator = new MyStringListComparator();
        //新增的数据
        String sheetName = "增加的资源信息";
        List<List<String>> datas = getAddInfo();
        List<String> firstLine = datas.remove(0);
        comparator.setOrders(new int[]{2,1,3});
        Collections.sort(datas, comparator);
        datas.add(0, firstLine);
	    fillSheet(wb, sheetName, stringCellStyle, datas);
	    //修改了的数据
	    sheetName = "修改的资源信息";
	    datas = getModifyInfo();
	    firstLine = datas.remove(0);
	    comparator.setOrders(new int[]{5,4,2});
        Collections.sort(datas, comparator);
        datas.add(0,firstLine);
	    fillSheet(wb, sheetName, stringCellStyle, datas);
	    //删除的数据
	    sheetName = "删除的资源信息";
	    datas = getDeleteInfo();
	    firstLine = datas.remove(0);
	    comparator.setOrders(new int[]{4,2,0});
        Collections.sort(datas, comparator);
        datas.add(0,firstLine);
	    fillSheet(wb, sheetName, stringCellStyle, datas);
	    //受影响的数据
	    sheetName = "可能受到影响的资源信息";
	    datas = getEffectInfo();
	    firstLine = datas.remove(0);
	    comparator.setOrders(new int[]{4,2,0});
        Collections.sort(datas, comparator);
        datas.add(0,firstLine);
	    fillSheet(wb, sheetName, stringCellStyle, datas);
	    //忽略的数据
	    sheetName = "忽略同步的行资源信息";
	    datas = getIgnoreLineInfo();
	    firstLine = datas.remove(0);
	    comparator.setOrders(new int[]{1,2,5,7});
        Collections.sort(datas, comparator);
        datas.add(0,firstLine);
	    fillSheet(wb, sheetName, stringCellStyle, datas);
	    
	    // Serialization happens only after every sheet is built, so an exception thrown earlier
	    // leaves nothing written to os.
	    wb.write(os);
	}

	/**
	 * Writes a header-first table to one or more sheets, because an HSSF sheet holds at most 65536
	 * rows: the header plus 65535 data rows. It removes the header from datas, so the caller's
	 * list is changed. Null or empty input writes nothing.
	 */
	private void fillSheet(HSSFWorkbook wb,String sheetName,HSSFCellStyle cellStyle,List<List<String>> datas){
		if(datas == null || datas.size() < 1) return;
		final int MAX_LINE_NUM = 65536;
		final int MAX_DATA_ROWS_PER_SHEET = 65535;
		//取第一行列名
		List<String> titles = datas.remove(0);
		int totalRows = datas.size();
		// Ceiling division: 70000 data rows give (70000 + 65534) / 65535 = 2 sheets, and 0 rows
		// give 0.
		int sheetNums = (totalRows + MAX_DATA_ROWS_PER_SHEET - 1) / MAX_DATA_ROWS_PER_SHEET;
		// With no data rows, a sheet holding only the header is still created, so an empty
		// category shows up in the workbook.
		if(sheetNums == 0){
			HSSFSheet sheet = wb.createSheet(sheetName);
			//write title
			fillRow(sheet,cellStyle,titles,0);
		}else{
			for(int i=0; i<sheetNums; i++){
				// The first sheet keeps the plain name and later ones get a suffix counting up
				// from 2, e.g. 增加的资源信息 then 增加的资源信息2. HSSF rejects duplicate sheet names, so each
				// category name passed in must be distinct.
				String shtName = sheetName + (i == 0 ? "" : Integer.toString(i + 1));
				HSSFSheet sheet = wb.createSheet(shtName);
				int rownum = 0;
				//write title
				fillRow(sheet,cellStyle,titles,rownum++);
				//write data
				int startJ = i * MAX_DATA_ROWS_PER_SHEET;
				int endJ = Math.min(startJ + MAX_DATA_ROWS_PER_SHEET, totalRows);
				for(int j=startJ; j<endJ; j++){
					fillRow(sheet, cellStyle, datas.get(j), rownum++);
				}
			}
		}
	}
	
	/**
	 * 往sheet中填充一行数据
	 */
	private void fillRow(HSSFSheet sheet,
			HSSFCellStyle cellStyle,List<String> datas,int rownum){
		// Every value is written as a text cell in column i, including line numbers, so the
		// spreadsheet holds them as strings rather than numbers.
		HSSFRow dataRow = sheet.createRow(rownum);
		//填充列
		for(short i=0; i<datas.size(); i++){
			HSSFCell dataCell = dataRow.createCell(i);
			dataCell.setCellStyle(cellStyle);
			dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
			dataCell.setCellValue(new HSSFRichTextString(datas.get(i)));
		}
	}
	/**
	 * 获取节点类型的中文描述
	 */
	private String getNodeType(CatalogElementType type){
		// Maps the seven handled element types to Chinese labels; any other constant gives
		// UNKNOWN, and a null type makes the switch throw NullPointerException.
		switch(type){
		case DATASOURCE:
			return "关系数据源";
		case SCHEMA:
			return "模式";
		case BASETABLE:
			return "基础表";
		case BASETABLE_REF:
			return "基础表链接";
		case FIELD:
			return "字段";
		case BUSINESS_OBJECT:
			return "业务对象";
		case BUSINESS_ATTRIBUTE:
			return "业务属性";
		default:
			return "UNKNOWN";
		}
	}
	//增加的数据
	private List<List<String>> getAddInfo(){
		// Relational data source additions come before business tree additions, and either list
		// may be null.
		List<List<String>> result = new ArrayList<List<String>>();
		List<DictNode> list = new ArrayList<DictNode>();
		if(dsAddList!= null)
			list.addAll(dsAddList);
		if(btAddList != null)
			list.addAll(btAddList);
		//第一行
		result.add(Arrays.asList("资源名称","资源别名","资源类型","父资源ID"));
		//第二行开始
		for(DictNode node : list)
			addNodeInfo(result, node);
		return result;
	}
	/**
	 * 生成ID
	 */
	private String generateId(String prefix){
		// Pre-increments, so the first ID is the prefix followed by 1, e.g. UNKNOWN1; a null
		// prefix yields just the number.
		return (prefix == null ? "" : prefix) + Integer.toString(++id);
	}
	/**
	 * 将一个节点以及它的所有子孙节点信息添加到list中
	 */
	private void addNodeInfo(List<List<String>> list,DictNode node){
		// Reads the node's parent_id data entry. A node without one gets a unique placeholder such
		// as UNKNOWN3, so the parent column is never left empty.
		String pid = node.getData("parent_id");
		if(pid == null)
			pid = generateId("UNKNOWN");
		list.add(Arrays.asList(node.getName(),node.getAlias(),
				getNodeType(node.getNodeType()),pid));
		// Recurses depth-first, writing a parent's row before its children's rows.
		List<DictNode> childs = node.getChildrenList();
		if(childs != null){
			for(DictNode child : childs)
				addNodeInfo(list, child);
		}
	}
	//修改的数据
	private List<List<String>> getModifyInfo(){
		List<List<String>> result = new ArrayList<List<String>>();
		List<AlterElement> list = new ArrayList<AlterElement>();
		if(dsModifyList != null)
			list.addAll(dsModifyList);
		if(btModifyList != null)
			list.addAll(btModifyList);
		//第一行
		result.add(Arrays.asList("资源ID","资源名称","资源别名",
				"资源描述","资源类型","修改类型","修改前的值","修改后的值"));
		//第二行开始
		for(AlterElement el : list){
			// Each element adds up to two rows, one for an alias change and one for a data type
			// change. An array with three or fewer entries adds no row. Index 0 fills the
			// change-type column, index 2 the before-value column and index 1 the after-value
			// column.
			String[] infos = el.getFirstAliasAlter();
			if(infos != null && infos.length > 2){
				// valueOf throws IllegalArgumentException when the stored element type is not a
				// CatalogElementType constant name, and that exception propagates out of export.
				result.add(Arrays.asList(el.getId(),el.getName(),el.getAlias(),el.getDesc(),this.getNodeType(CatalogElementType.valueOf(el.getElementType())),
						infos[0],infos[2],infos[1]));
			}
			infos = el.getFirstDataTypeAlter();
			if(infos != null && infos.length > 2){
				result.add(Arrays.asList(el.getId(),el.getName(),el.getAlias(),el.getDesc(),this.getNodeType(CatalogElementType.valueOf(el.getElementType())),
						infos[0],infos[2],infos[1]));
			}
		}
		return result;
	}
	//删除的数据
	private List<List<String>> getDeleteInfo(){
		List<List<String>> result = new ArrayList<List<String>>();
		List<String[]> list = new ArrayList<String[]>();
		if(dsDeleteList != null)
			list.addAll(dsDeleteList);
		if(btDeleteList != null)
			list.addAll(btDeleteList);
		//第一行
		result.add(Arrays.asList("资源ID","资源名称","资源别名","资源描述","资源类型"));
		//第二行开始
		for(String[] infos : list){
			// Entries with five or more elements are written from indexes 0 to 4; shorter entries
			// are dropped, and anything past index 4 is not exported.
			if(infos.length > 4){
				result.add(Arrays.asList(infos[0],infos[1],infos[2],infos[3],
						getNodeType(CatalogElementType.valueOf(infos[4]))));
			}
		}
		//基础表链接和业务属性与参数链接
		if(this.deleteTableLinkSet != null){
			// Each deleted link string goes into the ID column, with name, alias and description
			// left null and a fixed type label. Rows follow the set's iteration order until export
			// sorts them.
			for(Object id : this.deleteTableLinkSet.toArray()){
				result.add(Arrays.asList((String)id,null,null,null,"表关系"));
			}
		}
		if(this.deleteAttrParamLinkSet != null){
			for(Object id : this.deleteAttrParamLinkSet.toArray()){
				result.add(Arrays.asList((String)id,null,null,null,"业务属性与参数的关联关系"));
			}
		}
		return result;
	}
	//受影响的数据
	private List<List<String>> getEffectInfo(){
		List<List<String>> result = new ArrayList<List<String>>();
		result.add(Arrays.asList("资源ID","资源名称","资源别名","资源描述","资源类型"));
		if(this.mayEffectList != null){
			for(String[] infos : mayEffectList){
				// When the type name is not an enum constant, the raw string is kept instead of a
				// label. With four or fewer elements, infos[4] throws inside the try, and the
				// length check below then skips the row.
				String nodeType = infos.length > 4 ? infos[4] : null;
				try{
					CatalogElementType type = CatalogElementType.valueOf(infos[4]);
					nodeType = getNodeType(type);
				}catch (Exception e) {
				}
				if(infos.length > 4){
					result.add(Arrays.asList(infos[0],infos[1],infos[2],infos[3],
							nodeType));
				}
			}
		}
		return result;
	}

	private List<List<String>> getIgnoreLineInfo(){
		List<List<String>> result = new ArrayList<List<String>>();
		result.add(Arrays.asList("行号","数据源名称","Schema名称",
				"Schema别名","表名称","表别名","字段名称","字段别名","字段数据类型"));
		if(this.ignoreLineMap != null){
			// Each row is the line number followed by the stored strings, in the map's key order,
			// before export sorts them.
			for(Integer lineNum : ignoreLineMap.keySet()){
				String[] infos = ignoreLineMap.get(lineNum);
				List<String> list = new ArrayList<String>();
				list.add(lineNum.toString());
				for(int i=0; i<infos.length; i++)
					list.add(infos[i]);
				result.add(list);
			}
		}
		return result;
	}
	
	/**
	 * Builds a three-column table of ignored nodes (name, alias, type label), with one row per
	 * listed node and none for its descendants.
	 */
	private List<List<String>> getIgnoreNodeInfo(){
		List<List<String>> result = new ArrayList<List<String>>();
		result.add(Arrays.asList("资源名称","资源别名","资源类型"));
		if(this.ignoreNodeList != null){
			for(DictNode node : ignoreNodeList){
				result.add(Arrays.asList(node.getName(),node.getAlias(),
						getNodeType(node.getNodeType())));
			}
		}
		return result;
	}

	/**
	 * These accessors return the stored collections themselves, so changes made through a returned
	 * collection show up in a later export.
	 */
	public Map<Integer, String[]> getIgnoreLineMap() {
		return ignoreLineMap;
	}

	public void setIgnoreLineMap(Map<Integer, String[]> ignoreLineMap) {
		this.ignoreLineMap = ignoreLineMap;
	}

	public List<DictNode> getIgnoreNodeList() {
		return ignoreNodeList;
	}

	public void setIgnoreNodeList(List<DictNode> ignoreNodeList) {
		this.ignoreNodeList = ignoreNodeList;
	}

	public List<DictNode> getDsAddList() {
		return dsAddList;
	}

	public void setDsAddList(List<DictNode> dsAddList) {
		this.dsAddList = dsAddList;
	}

	public List<DictNode> getBtAddList() {
		return btAddList;
	}

	public void setBtAddList(List<DictNode> btAddList) {
		this.btAddList = btAddList;
	}

	public List<String[]> getDsDeleteList() {
		return dsDeleteList;
	}

	public void setDsDeleteList(List<String[]> dsDeleteList) {
		this.dsDeleteList = dsDeleteList;
	}

	public List<String[]> getBtDeleteList() {
		return btDeleteList;
	}

	public void setBtDeleteList(List<String[]> btDeleteList) {
		this.btDeleteList = btDeleteList;
	}

	public List<String[]> getMayEffectList() {
		return mayEffectList;
	}

	public void setMayEffectList(List<String[]> mayEffectList) {
		this.mayEffectList = mayEffectList;
	}


	public Set<String> getDeleteTableLinkSet() {
		return deleteTableLinkSet;
	}

	public void setDeleteTableLinkSet(Set<String> deleteTableLinkSet) {
		this.deleteTableLinkSet = deleteTableLinkSet;
	}

	public Set<String> getDeleteAttrParamLinkSet() {
		return deleteAttrParamLinkSet;
	}

	public void setDeleteAttrParamLinkSet(Set<String> deleteAttrParamLinkSet) {
		this.deleteAttrParamLinkSet = deleteAttrParamLinkSet;
	}

	public List<AlterElement> getDsModifyList() {
		return dsModifyList;
	}

	public void setDsModifyList(List<AlterElement> dsModifyList) {
		this.dsModifyList = dsModifyList;
	}

	public List<AlterElement> getBtModifyList() {
		return btModifyList;
	}

	public void setBtModifyList(List<AlterElement> btModifyList) {
		this.btModifyList = btModifyList;
	}

}
