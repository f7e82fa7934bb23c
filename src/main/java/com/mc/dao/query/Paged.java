/*
 * Holds a current page and a page size; Lombok's @Data generates their accessors.
 */
package com.mc.dao.query;

import lombok.Data;

@Data
public class Paged<T> {

    private Integer curPage;

    private Integer pageSize;
}
