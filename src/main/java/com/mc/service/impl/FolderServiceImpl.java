/*
 * Creates, renames, lists and deletes folders, keeping folder names unique after trimming and
 * stamping who made or changed each one from the session user; deleting a folder also drops its
 * datasource bindings.
 */
package com.mc.service.impl;

import com.mc.common.DataHandler;
import com.mc.dao.master.FolderDataSourceUserRefMapper;
import com.mc.dao.master.FolderMapper;
import com.mc.entity.Folder;
import com.mc.entity.SessionContainer;
import com.mc.service.FolderService;
import com.mc.utils.DateUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FolderServiceImpl implements FolderService {

    @Autowired
    private FolderMapper folderMapper;
    @Autowired
    private FolderDataSourceUserRefMapper folderDataSourceUserRefMapper;

    @Override
    public String saveFolder(Folder folder) throws Exception {
        // Names are compared after trimming, so ' Sales ' clashes with an existing 'Sales'.
        String folderName = folder.getFolderName().trim();
        if (folderMapper.selectByName(folderName) != null) {
            throw new Exception("Duplicated folder name");
        }
        // The folder id is derived from the trimmed name through DataHandler and returned to the
        // caller.
        folder.setFolderId(DataHandler.generateStringKey(folderName));
        folder.setFolderName(folderName);
        folder.setCreateBy(SessionContainer.getSessionUser().getUserName());
        folder.setCreateTime(DateUtils.nowInMillis());
        folderMapper.insert(folder);
        return folder.getFolderId();
    }

    @Override
    public void updateFolder(Folder folder) throws Exception {
        String folderName = DataHandler.trim(folder.getFolderName());
        if (DataHandler.isEmpty(folderName)) {
            throw new Exception("Folder name can not be empty");
        }
        Folder sameName = folderMapper.selectByName(folderName);
        // A match on the folder's own id is allowed, so saving a folder under its current name
        // passes.
        if (sameName != null && !sameName.getFolderId().equals(folder.getFolderId())) {
            throw new Exception("Duplicated folder name");
        }
        folder.setFolderName(folderName);
        folder.setUpdateBy(SessionContainer.getSessionUser().getUserName());
        folder.setUpdateTime(DateUtils.nowInMillis());
        // Zero updated rows means no folder has that id.
        if (folderMapper.updateByPrimaryKey(folder) == 0) {
            throw new Exception("Folder not exist");
        }
    }

    @Override
    public Object getFolderList() throws Exception {
        return folderMapper.selectAll();
    }

    @Override
    public Object getFolderDsList() throws Exception {
        // Scoped to the session user's id.
        return folderMapper.selectFolderDsList(SessionContainer.getSessionUser().getUserId());
    }

    @Transactional
    @Override
    public void delete(String folderId) throws Exception {
        // Both deletes run in one transaction, so an unchecked failure in the second also undoes
        // the first.
        folderMapper.deleteByPrimaryKey(folderId);
        folderDataSourceUserRefMapper.deleteByFolderId(folderId);
    }
}
