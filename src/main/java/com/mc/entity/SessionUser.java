/*
 * Carries the id and name of a request's user. The session filter builds it from the token's user
 * with the all-args constructor.
 */
package com.mc.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SessionUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer userId;

    private String userName;
}
