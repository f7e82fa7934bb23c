/*
 * Manages datasource definitions held by DataSourceMapper, with full connection settings resolved
 * through DBHandler. On add and update, passwords are encoded with EncryptUtil.xOREncode in a copy
 * of the input map. Connection tests open a JDBC connection from the submitted settings and
 * release it afterwards. Driver version lists combine the driver enum's built-in default with
 * versioned folders of jar files under ClassLoaderManager's driver folder. Removing a datasource
 * that has an SSH host closes its SSH connection, and uploaded SSH keys are kept as files under
 * the configured folder.
 */
package com.mc.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.DBHandler;
import com.mc.common.DataHandler;
import com.mc.dao.master.DataSourceMapper;
import com.mc.datasource.JDBCConnectionDispacher;
import com.mc.datasource.JDBCConnectionI;
import com.mc.datasource.JDBCExecutor;
import com.mc.datasource.JdbcDriverClassEnum;
import com.mc.entity.JDBCDriverType;
import com.mc.service.DataSourceService;
import com.mc.utils.ClassLoaderManager;
import com.mc.utils.EncryptUtil;
import com.mc.utils.SSHUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Registered datasources. Passwords (and SSH passwords) are stored XOR-encoded.
 */
@Service
public class DataSourceServiceImpl implements DataSourceService {

    private static final Logger log = LoggerFactory.getLogger(DataSourceServiceImpl.class);

    @Autowired
    private DataSourceMapper dataSourceMapper;

    @Autowired
    private DBHandler dbHandler;

    @Value("${mc.file-folder:./files}")
    private String fileFolder;

    @Override
    public Map<String, Object> getDatasourceInfoByDsName(String dsName) {
        // Existence is checked first, so an unknown name yields null without asking DBHandler.
        return dataSourceMapper.countByDsName(dsName) == 0 ? null : dbHandler.getDatasourceByDatasourceInfo(dsName, null, null, null);
    }

    @Override
    public List<Map> getDatasourceList(String type) {
        return dataSourceMapper.getDatasourceList(type);
    }

    @Override
    public JDBCDriverType driverVersionList(String dbType) {
        return JDBCDriverType.fromJSONObject(new JSONObject(driverVersions(dbType)));
    }

    /**
     * {"defaultType": default driver version, "typeList": {version: jar names}}; the default version
     * is always listed (its driver may come from the classpath).
     */
    @Override
    public Map<String, Object> driverVersions(String dbType) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("defaultType", JdbcDriverClassEnum.fromType(dbType).getDriverVersion());
        result.put("typeList", driverVersion2Jars(dbType, null));
        return result;
    }

    @Override
    public Map<String, List<String>> driverVersion2Jars(String dbType, String dbMainVersion) {
        JdbcDriverClassEnum driver = JdbcDriverClassEnum.fromType(dbType);
        Map<String, List<String>> versions = new TreeMap<>();
        // The built-in default version is listed when no main version is given or when it starts
        // with that prefix; for example, prefix "A" keeps "A.1" but drops "B.2".
        if (StringUtils.isBlank(dbMainVersion) || driver.getDriverVersion().startsWith(dbMainVersion)) {
            versions.put(driver.getDriverVersion(), new ArrayList<>());
        }
        // listFiles returns null when the folder is missing or cannot be read, which the loop
        // treats as no folders.
        File[] folders = ClassLoaderManager.getDriverFolder(driver.getType()).listFiles(File::isDirectory);
        for (File folder : folders == null ? new File[0] : folders) {
            String[] jars = folder.list((dir, name) -> name.endsWith(".jar"));
            // A folder with no jars still appears with an empty list. The TreeMap sorts versions
            // by name, and a folder named like the default version replaces the default's empty
            // entry with its jars.
            if (jars != null && (StringUtils.isBlank(dbMainVersion) || folder.getName().startsWith(dbMainVersion))) {
                versions.put(folder.getName(), new ArrayList<>(List.of(jars)));
            }
        }
        return versions;
    }

    /**
     * True when no datasource has the name in "dsName" yet.
     */
    @Override
    public boolean dsNameCheck(JSONObject jsonObject) {
        return dataSourceMapper.countByDsName(jsonObject.getString("dsName")) == 0;
    }

    /**
     * Connects with the settings given (plain password) and reports the server version.
     */
    @Override
    public JSONObject dsConnectionTest(Map map) throws Exception {
        // Works on a copy, so the caller's map is not changed, and drops its "connection" key.
        Map datasourceInfo = new HashMap(map);
        datasourceInfo.remove("connection");
        // The SSH password is encoded before connecting, while the database password is passed on
        // as given.
        if (DataHandler.isNotEmpty(datasourceInfo.get("ssh_password"))) {
            datasourceInfo.put("ssh_password", EncryptUtil.xOREncode(datasourceInfo.get("ssh_password").toString()));
        }
        JDBCConnectionI jdbc = JDBCConnectionDispacher.getJDBCConnection(datasourceInfo);
        try {
            JSONObject result = new JSONObject();
            result.put("version", jdbc.getServerVersion(jdbc.getConnection(datasourceInfo)));
            return result;
        } finally {
            // The connection is released even when reading the server version fails.
            JDBCExecutor.releaseConnection(null, null, datasourceInfo, true);
        }
    }

    @Override
    public String addDatabaseNew(Map map) throws Exception {
        String dsName = (String) map.get("ds_name");
        if (StringUtils.isBlank(dsName)) {
            throw new Exception("The datasource name cannot be empty.");
        }
        if (dataSourceMapper.countByDsName(dsName) > 0) {
            throw new Exception("The datasource name already exists: " + dsName);
        }
        // The result is discarded; if getJDBCConnection throws for these settings, nothing is
        // inserted.
        JDBCConnectionDispacher.getJDBCConnection(map);
        dataSourceMapper.insertDatasource(encodePasswords(map));
        return dsName;
    }

    @Override
    public JSONObject removeDatabase(String dsName) {
        // Read before the delete, since the SSH settings are needed to close the connection once
        // the row is gone.
        Map<String, Object> datasourceInfo = dataSourceMapper.getDatasourceInfoByDsName(dsName);
        JSONObject result = new JSONObject();
        result.put("dsName", dsName);
        // Holds whatever the mapper returns for the delete.
        result.put("removed", dataSourceMapper.deleteByDsName(dsName));
        if (datasourceInfo != null && DataHandler.isNotEmpty(datasourceInfo.get("ssh_host"))) {
            SSHUtil.close(datasourceInfo);
        }
        return result;
    }

    @Override
    public int updateDataSourceInfo(Map datasourceMap) {
        return dataSourceMapper.updateDatasource(encodePasswords(datasourceMap));
    }

    /**
     * Copies the map so the caller keeps its plain values; absent or null password keys stay as
     * they are.
     */
    private Map encodePasswords(Map map) {
        Map datasource = new HashMap(map);
        for (String key : new String[]{"password", "ssh_password"}) {
            if (datasource.get(key) != null) {
                datasource.put(key, EncryptUtil.xOREncode(datasource.get(key).toString()));
            }
        }
        return datasource;
    }

    /**
     * Username, password and SSH password masked.
     */
    @Override
    public Map<String, Object> getBriefDatasourceInfoByDsName(String dsName) {
        if (dataSourceMapper.countByDsName(dsName) == 0) {
            return null;
        }
        Map<String, Object> datasourceInfo = dbHandler.getBriefDatasourceByDatasourceInfo(dsName, null, null, null);
        // Only the SSH password is replaced here; other fields come as
        // getBriefDatasourceByDatasourceInfo returns them.
        if (datasourceInfo.get("ssh_password") != null) {
            datasourceInfo.put("ssh_password", "******");
        }
        return datasourceInfo;
    }

    /**
     * Stores the key file under the file folder; returns its path, to be set as ssh_key_file.
     */
    @Override
    public String uploadSSHPrivateKey(MultipartFile multipartFile) throws Exception {
        File folder = new File(fileFolder, "ssh").getAbsoluteFile();
        // isDirectory is tested first, so an existing folder is not treated as a failed mkdirs.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new Exception("Cannot create the folder " + folder);
        }
        // A random UUID name keeps uploads from overwriting each other; the client's file name is
        // only logged.
        File keyFile = new File(folder, UUID.randomUUID() + ".key");
        multipartFile.transferTo(keyFile);
        log.info("SSH private key {} stored as {}", multipartFile.getOriginalFilename(), keyFile);
        // The path is absolute, because the folder was made absolute above.
        return keyFile.getPath();
    }
}
