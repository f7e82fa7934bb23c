/*
 * Serializable bundle of data source names, API ids and a user id; Lombok @Data generates its
 * getters, setters, equals, hashCode and toString.
 */
package com.mc.entity;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class PermissionDataListPara implements Serializable {

    private static final long serialVersionUID = -5193853221129446761L;

    private List<String> dsNameList;

    private List<String> apiIdList;

    private Integer userId;
}
