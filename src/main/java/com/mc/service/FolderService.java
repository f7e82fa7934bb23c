package com.mc.service;

import com.mc.entity.Folder;

/**
 * Folders are shared by all users; each user files datasources into them (FolderRefManageService).
 */
public interface FolderService {

    String saveFolder(Folder folder) throws Exception;

    void updateFolder(Folder folder) throws Exception;

    Object getFolderList() throws Exception;

    /**
     * Every folder with the datasources the session user has bound into it.
     */
    Object getFolderDsList() throws Exception;

    /**
     * Deletes the folder and every binding into it.
     */
    void delete(String folderId) throws Exception;
}
