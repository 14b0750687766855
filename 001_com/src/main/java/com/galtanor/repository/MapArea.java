/*
 * Holds one map area as a plain bean: its ID, title, parent link, map file reference, width and
 * height as doubles, and a list of excluded child areas. MapAreaDAO uses parentId and swf to
 * decide which areas are roots and which have a map.
 */
package com.galtanor.repository;

import java.util.List;

/**
 * 地图区域；父区域为自身的区域（如CN）是根
 */
public class MapArea {
	private String id;
	private String title;
	/**
	 * Parent area ID; MapAreaDAO treats null, empty, or equal to this area's own id as a root.
	 */
	private String parentId;
	/**
	 * Map file reference; an area counts as having a map only when this is neither null nor empty.
	 */
	private String swf;
	private double width;
	private double height;
	private String refId;
	/**
	 * Areas excluded as children; MapAreaDAO.delete removes a deleted area from every other area's
	 * exclusion rows.
	 */
	private List<MapArea> exChildAreas;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getSwf() {
		return swf;
	}

	public void setSwf(String swf) {
		this.swf = swf;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public List<MapArea> getExChildAreas() {
		return exChildAreas;
	}

	public void setExChildAreas(List<MapArea> exChildAreas) {
		this.exChildAreas = exChildAreas;
	}
}
