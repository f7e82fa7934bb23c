/*
 * Reads and writes named system settings, reports whether the build runs as the personal edition,
 * and manages permission rules; every call goes straight to the config or rule mapper.
 */
package com.mc.service.impl;

import com.mc.common.DataHandler;
import com.mc.dao.master.PermissionRuleMapper;
import com.mc.dao.master.SystemConfigMapper;
import com.mc.entity.QueryPermissionRuleParam;
import com.mc.entity.dto.PermissionRuleDto;
import com.mc.service.SystemConfigService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SystemConfigServiceImpl implements SystemConfigService {

    @Autowired
    private SystemConfigMapper systemConfigMapper;

    @Autowired
    private PermissionRuleMapper permissionRuleMapper;

    /** enterprise as shipped, person for the personal edition. */
    @Value("${mc.edition:enterprise}")
    private String edition;

    @Override
    public List<Map> queryAll() throws Exception {
        return systemConfigMapper.selectAll();
    }

    @Override
    public Map<String, String> getStartConfiguration(List<String> names) throws Exception {
        // A LinkedHashMap keeps the answers in the order the names were asked; a repeated name
        // keeps one entry, at its first position.
        Map<String, String> result = new LinkedHashMap<>();
        for (String name : names) {
            result.put(name, systemConfigMapper.selectValueByName(name));
        }
        return result;
    }

    @Override
    public void updateSystemConfig(Map<String, String> map, HttpServletRequest request) throws Exception {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Each entry goes to upsert one at a time, in the map's iteration order.
            systemConfigMapper.upsert(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public String queryValueByName(String name) throws Exception {
        return systemConfigMapper.selectValueByName(name);
    }

    @Override
    public boolean isNotPersonVersion() {
        // Any edition value but person, in any letter case, counts as not personal; so enterprise
        // or an unset property gives true and Person gives false.
        return !"person".equalsIgnoreCase(edition);
    }

    @Override
    public String createPermissionRule(PermissionRuleDto dto) throws Exception {
        // The rule id is derived from the rule name through DataHandler and written onto the dto
        // before the insert.
        dto.setRuleId(DataHandler.generateStringKey(dto.getRuleName()));
        permissionRuleMapper.insert(dto);
        return dto.getRuleId();
    }

    @Override
    public void updatePermissionRule(PermissionRuleDto dto) throws Exception {
        // Zero updated rows means no rule with that id, which becomes an exception.
        if (permissionRuleMapper.updateByPrimaryKey(dto) == 0) {
            throw new Exception("Permission rule does not exist");
        }
    }

    @Override
    public void deletePermissionRule(List<String> ids) throws Exception {
        permissionRuleMapper.deleteByIds(ids);
    }

    @Override
    public List<PermissionRuleDto> queryPermissionRule(QueryPermissionRuleParam param) throws Exception {
        return permissionRuleMapper.selectList(param);
    }
}
