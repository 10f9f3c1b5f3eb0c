package com.dravivan.framework.page;

import java.util.List;

/**
 * One page of query results with the total row count; the getters are what a web response
 * shows.
 */
public class PageInfo {

    private final List<?> list;

    /**
     * This is the row count across all pages, not the size of list. For example, 45 rows with
     * pageSize 10 leave 5 rows on page 5.
     */
    private final int total;

    /**
     * 1-based page number.
     */
    private final int pageIndex;

    private final int pageSize;

    public PageInfo(List<?> list, int total, int pageIndex, int pageSize) {
        this.list = list;
        this.total = total;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    public List<?> getList() {
        return list;
    }

    public int getTotal() {
        return total;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

}
