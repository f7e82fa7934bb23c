/*
 * Filters the apply and approval lists by datasource name and status, wrapped in a Query.
 */
package com.mc.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class QueryUserApplyListRequest implements Serializable {

    private static final long serialVersionUID = -4705772098150777656L;

    private String dsName;

    private Integer status;
}
