package com.galtanor.export;

/**
 * Excel模板中一个单元格的位置（行、列，从0起）
 */
public class Position {
	private int row;
	private short col;

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public short getCol() {
		return col;
	}

	public void setCol(short col) {
		this.col = col;
	}
}
