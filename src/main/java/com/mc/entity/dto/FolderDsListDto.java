/*
 * Pairs a folder's id and name with its datasources. Each nested entry names one datasource and
 * the folder it is filed in, the form that bindFolderDataSourceUser takes.
 */
package com.mc.entity.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class FolderDsListDto implements Serializable {

    private static final long serialVersionUID = 6138102616422165308L;

    private String folderId;

    private String folderName;

    private List<FolderDsDto> dsNames;

    @Data
    public static class FolderDsDto implements Serializable {

        private static final long serialVersionUID = -3854393881610987626L;

        private String folderId;

        private String dsName;
    }
}
