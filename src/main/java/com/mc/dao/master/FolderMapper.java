/*
 * MyBatis mapper for folders: insert, update and delete by id, lookup by id or by name, all
 * folders, and a user's folders with their datasources.
 */
package com.mc.dao.master;

import com.mc.entity.Folder;
import com.mc.entity.dto.FolderDsListDto;

import java.util.List;

public interface FolderMapper {

    int insert(Folder folder);

    int updateByPrimaryKey(Folder folder);

    int deleteByPrimaryKey(String folderId);

    Folder selectByPrimaryKey(String folderId);

    Folder selectByName(String folderName);

    List<Folder> selectAll();

    List<FolderDsListDto> selectFolderDsList(Integer userId);
}
