/*
 * Holds one user account: the login name, password, email, role, valid state, real name, employee
 * number and comment. It also records who created and last updated it, each time as both a Long
 * and a Date. The session filter admits only users whose validState is 1.
 */
package com.mc.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class User implements Serializable {

    private static final long serialVersionUID = 468414291359408268L;

    private Integer id;

    private String name;

    private String password;

    private String email;

    private String role;

    private Integer validState;

    private String realName;

    private String employeeNo;

    private String comment;

    private String createBy;

    private Long createTime;

    private Date createTimestamp;

    private String updateBy;

    private Long updateTime;

    private Date updateTimestamp;
}
