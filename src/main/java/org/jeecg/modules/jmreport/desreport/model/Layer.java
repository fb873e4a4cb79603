/*
 * Tracks the placement of one report block during page layout: its width, height and row and
 * column spans, then a position (left offset, top, grid row, grid column and page number) set
 * later through setPosition. A typical sequence is to build it with a size, call setPosition once,
 * and call nextPage when it moves to a following page, which keeps the row and column but restarts
 * top at 0. covers tests a grid cell against the stored row and column, and the leftBorder and
 * success flags are changed only by their setters. Equality and hashing include every field,
 * position included.
 */
package org.jeecg.modules.jmreport.desreport.model;

public class Layer{
	/**当前模块位置*/
	private int top;
	/**
	 * left is a float while the other coordinates are ints, so fractional horizontal offsets are
	 * kept exactly as passed.
	 */
	private float left;
	private int rowIndex;
	private int colIndex;
	private boolean leftBorder;
	private int width;
	private int height;
	private int pageNo;
	
	private int colspan;
	private int rowspan;
	
	private boolean success;
	
	/**
	 * rowspan comes before colspan in the argument list, the reverse of the field order. Position
	 * fields keep their zero defaults until setPosition is called.
	 */
	public Layer(int width,int height,int rowspan,int colspan) {
		this.width = width;
		this.height = height;
		this.rowspan = rowspan;
		this.colspan = colspan;
		this.success = false;
	}
	
	/**
	 * Sets the five placement values together; size, spans and both flags are left as they were.
	 */
	public void setPosition(float left,int top,int rowIndex,int colIndex,int pageNo) {
		this.top = top;
		this.left = left;
		this.rowIndex = rowIndex;
		this.colIndex = colIndex;
		this.pageNo = pageNo;
	}
	
	/**
	 * Row and column stay at 0, so covers returns true for any cell until a position is set.
	 */
	public Layer() {
		this.rowIndex = 0;
		this.colIndex = 0;
		this.success = false;
	}
	
	/**
	 * A layer still at row 0, column 0 answers true for any cell. Otherwise the answer is true
	 * when the cell's row is at or after the stored row and its column at or before the stored
	 * column. For a layer at row 2, column 3: cell (4,1) gives true, cell (1,3) gives false
	 * because its row is earlier, and cell (2,5) gives false because its column is later.
	 */
	public boolean covers(int rowIndex,int colIndex) {
		if(this.rowIndex == 0 && this.colIndex == 0) {
			return true;
		}else if(rowIndex >= this.rowIndex && colIndex <= this.colIndex) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only the page number and top change; left, row and column are kept, so the block continues
	 * at the same horizontal place and grid cell on the next page.
	 */
	public void nextPage() {
		this.pageNo = this.pageNo+1;
		this.top = 0;
	}
	public int getTop() {
		return top;
	}
	public float getLeft() {
		return left;
	}
	public int getRowIndex() {
		return rowIndex;
	}
	public int getColIndex() {
		return colIndex;
	}
	public boolean isLeftBorder() {
		return leftBorder;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public int getPageNo() {
		return pageNo;
	}
	public int getColspan() {
		return colspan;
	}
	public int getRowspan() {
		return rowspan;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setTop(int top) {
		this.top = top;
	}
	public void setLeft(float left) {
		this.left = left;
	}
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}
	public void setLeftBorder(boolean leftBorder) {
		this.leftBorder = leftBorder;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
	public void setColspan(int colspan) {
		this.colspan = colspan;
	}
	public void setRowspan(int rowspan) {
		this.rowspan = rowspan;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Layer)) return false;
        final Layer other = (Layer)o;
        if (!other.canEqual((Object)this)) return false;
        if (this.getTop() != other.getTop()) return false;
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches the floatToIntBits value hashCode uses for left.
        if (Float.compare(this.getLeft(), other.getLeft()) != 0) return false;
        if (this.getRowIndex() != other.getRowIndex()) return false;
        if (this.getColIndex() != other.getColIndex()) return false;
        if (this.isLeftBorder() != other.isLeftBorder()) return false;
        if (this.getWidth() != other.getWidth()) return false;
        if (this.getHeight() != other.getHeight()) return false;
        if (this.getPageNo() != other.getPageNo()) return false;
        if (this.getColspan() != other.getColspan()) return false;
        if (this.getRowspan() != other.getRowspan()) return false;
        if (this.isSuccess() != other.isSuccess()) return false;
        return true;
    }
	protected boolean canEqual(final Object other) {
        return other instanceof Layer;
    }
	public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getTop();
        result = result * PRIME + Float.floatToIntBits(this.getLeft());
        result = result * PRIME + this.getRowIndex();
        result = result * PRIME + this.getColIndex();
        result = result * PRIME + (this.isLeftBorder() ? 79 : 97);
        result = result * PRIME + this.getWidth();
        result = result * PRIME + this.getHeight();
        result = result * PRIME + this.getPageNo();
        result = result * PRIME + this.getColspan();
        result = result * PRIME + this.getRowspan();
        result = result * PRIME + (this.isSuccess() ? 79 : 97);
        return result;
    }
	public String toString() {
        return "Layer(top=" + this.getTop() + ", left=" + this.getLeft() + ", rowIndex=" + this.getRowIndex() + ", colIndex=" + this.getColIndex() + ", leftBorder=" + this.isLeftBorder() + ", width=" + this.getWidth() + ", height=" + this.getHeight() + ", pageNo=" + this.getPageNo() + ", colspan=" + this.getColspan() + ", rowspan=" + this.getRowspan() + ", success=" + this.isSuccess() + ")";
    }
}
