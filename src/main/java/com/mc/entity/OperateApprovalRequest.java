/*
 * Names an apply by id and the decision an admin takes on it through operateApproval.
 */
package com.mc.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class OperateApprovalRequest implements Serializable {

    private static final long serialVersionUID = -3910597516116523308L;

    private String applyId;

    /** approve or reject. */
    private String operateType;
}
