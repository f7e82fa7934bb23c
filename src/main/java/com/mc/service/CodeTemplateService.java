/*
 * Declares listing, adding, deleting and updating code templates. Listing takes a Query wrapping a
 * template, and both listing and inserting return untyped Objects.
 */
package com.mc.service;

import com.mc.dao.query.Query;
import com.mc.entity.dto.CodeTemplateDto;

public interface CodeTemplateService {

    Object getListByQuery(Query<CodeTemplateDto> query) throws Exception;

    Object insertCodeTemplateData(CodeTemplateDto codeTemplateDto) throws Exception;

    void deleteById(Integer id) throws Exception;

    void update(CodeTemplateDto codeTemplateDto) throws Exception;
}
