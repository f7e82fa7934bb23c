package com.mc.dao.master;

public interface ApplyPermissionMapper {
}
