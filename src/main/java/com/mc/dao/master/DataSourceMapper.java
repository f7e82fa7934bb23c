package com.mc.dao.master;

import java.util.List;
import java.util.Map;

public interface DataSourceMapper {

    Map<String, Object> getDatasourceInfoByDsName(String dsName);

    List<Map> dsNameQuery(String groupId);

    List<Map> connectDsNameQueryAll();

    List<Map> connectDsNameQueryByUserId(Integer userId);
}
