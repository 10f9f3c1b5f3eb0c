package com.dravivan.framework.page;

/**
 * Paging part of a query; concrete queries extend it with their filters.
 */
public class PageQuery {

    /**
     * 1-based page number.
     */
    private int pageIndex;

    /**
     * Both fields are 0 until set. Nothing here checks their range.
     */
    private int pageSize;

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

}
