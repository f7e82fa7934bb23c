package com.mc.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class UserIdentity implements Serializable {

    private static final long serialVersionUID = -2730369475304139024L;

    private Integer id;

    private String name;

    private String email;

    private String role;

    private Integer validState;

    /** 1 for the user named admin, 3 for everyone else. */
    private Integer roleTag;
}
