package com.mc.dao.master;

public interface FolderDataSourceUserRefMapper {

    int deleteByUserId(Integer userId);
}
