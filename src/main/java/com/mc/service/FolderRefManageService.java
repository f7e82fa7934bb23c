package com.mc.service;

import com.mc.entity.dto.FolderDsListDto;

import java.util.List;

public interface FolderRefManageService {

    /**
     * Files each datasource into its folder for the session user, replacing that user's earlier folder for it.
     * Returns false, binding nothing, when a folder does not exist.
     */
    boolean bindFolderDataSourceUser(List<FolderDsListDto.FolderDsDto> dsNames) throws Exception;
}
