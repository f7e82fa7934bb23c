/*
 * Replaces the session user's folder bindings for a set of datasources in one transaction, after
 * checking that every target folder exists.
 */
package com.mc.service.impl;

import com.mc.dao.master.FolderDataSourceUserRefMapper;
import com.mc.dao.master.FolderMapper;
import com.mc.entity.SessionContainer;
import com.mc.entity.dto.FolderDsListDto;
import com.mc.service.FolderRefManageService;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FolderRefManageServiceImpl implements FolderRefManageService {

    @Autowired
    private FolderMapper folderMapper;
    @Autowired
    private FolderDataSourceUserRefMapper folderDataSourceUserRefMapper;

    @Transactional
    @Override
    public boolean bindFolderDataSourceUser(List<FolderDsListDto.FolderDsDto> dsNames) throws Exception {
        // A null or empty list changes nothing and counts as success.
        if (CollectionUtils.isEmpty(dsNames)) {
            return true;
        }
        // All folder ids are checked before any write, so one unknown folder returns false and
        // leaves the old bindings untouched.
        for (FolderDsListDto.FolderDsDto ds : dsNames) {
            if (folderMapper.selectByPrimaryKey(ds.getFolderId()) == null) {
                return false;
            }
        }
        Integer userId = SessionContainer.getSessionUser().getUserId();
        // Deleting first and then inserting replaces each named datasource's binding; an unchecked
        // failure in the insert rolls the delete back under the transaction.
        folderDataSourceUserRefMapper.deleteByUserIdAndDsNames(userId, dsNames);
        folderDataSourceUserRefMapper.batchInsert(userId, dsNames);
        return true;
    }
}
