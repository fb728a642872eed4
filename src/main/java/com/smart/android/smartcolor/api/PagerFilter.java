/*
 * Collects optional filter, sort and paging settings and turns them into the JSON body that
 * ApiUtils posts to list endpoints.
 */
package com.smart.android.smartcolor.api;

import com.alibaba.fastjson.JSONObject;

/** Paged list query: strWhere (#v# quotes a value), sort field and direction (0 asc, 1 desc), 1-based page. */
public class PagerFilter {
    private String strWhere;
    private String sortField;
    /**
     * Boxed types let null mean "not set", so toJSON can leave the key out.
     */
    private Integer sortDirection;
    private Integer pageSize;
    private Integer pageIndex;

    public void setStrWhere(String strWhere) {
        this.strWhere = strWhere;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public void setSortDirection(int sortDirection) {
        this.sortDirection = sortDirection;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /** The request body; unset fields are left out. */
    JSONObject toJSON() {
        // The true flag keeps insertion order, so keys go out in the order below. For example, a
        // filter with only pageIndex 1 sends {"pageIndex":1}.
        JSONObject o = new JSONObject(true);
        if (strWhere != null) o.put("strWhere", strWhere);
        if (sortField != null) o.put("sortField", sortField);
        if (sortDirection != null) o.put("sortDirection", sortDirection);
        if (pageSize != null) o.put("pageSize", pageSize);
        if (pageIndex != null) o.put("pageIndex", pageIndex);
        return o;
    }
}
