/*
 * Returns datasource name lists straight from the mapper, either for all datasources or for one
 * user id, with no filtering here.
 */
package com.mc.service.impl;

import com.mc.dao.master.DataSourceMapper;
import com.mc.service.SearchFilterService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SearchFilterServiceImpl implements SearchFilterService {

    @Autowired
    private DataSourceMapper dataSourceMapper;

    @Override
    public Object connectDsNameQueryAll() {
        return dataSourceMapper.connectDsNameQueryAll();
    }

    /**
     * userId is a primitive int, so it can never be null.
     */
    @Override
    public Object connectDsNameQueryByUserId(int userId) {
        return dataSourceMapper.connectDsNameQueryByUserId(userId);
    }
}
