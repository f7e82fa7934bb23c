/*
 * MyBatis mapper for links between users, folders and datasources. It batch-inserts a user's
 * folder-datasource pairs and deletes by user, by folder, or by user with a list of pairs.
 */
package com.mc.dao.master;

import com.mc.entity.dto.FolderDsListDto;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface FolderDataSourceUserRefMapper {

    int deleteByUserId(Integer userId);

    int deleteByFolderId(String folderId);

    int deleteByUserIdAndDsNames(@Param("userId") Integer userId, @Param("list") List<FolderDsListDto.FolderDsDto> list);

    int batchInsert(@Param("userId") Integer userId, @Param("list") List<FolderDsListDto.FolderDsDto> list);
}
