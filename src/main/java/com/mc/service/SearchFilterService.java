package com.mc.service;

public interface SearchFilterService {

    Object connectDsNameQueryAll();

    /**
     * Datasources granted to the user directly or through one of the user's groups.
     */
    Object connectDsNameQueryByUserId(int userId);
}
