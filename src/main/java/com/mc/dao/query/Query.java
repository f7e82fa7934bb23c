package com.mc.dao.query;

import lombok.Data;

/**
 * A list request: the filter in param, paging by curPage (from 1) and pageSize (null or 0: no paging).
 */
@Data
public class Query<T> {

    private Integer curPage;

    private Integer pageSize;

    private T param;

    public int getOffset() {
        if (pageSize == null || curPage == null || curPage < 1) {
            return 0;
        }
        return (curPage - 1) * pageSize;
    }
}
