/*
 * Names an apply by id and the operation its owner runs on it.
 */
package com.mc.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class OperateApplyRequest implements Serializable {

    private static final long serialVersionUID = 6814669098478685316L;

    private String applyId;

    /** submit, revoke or close. */
    private String operateType;
}
