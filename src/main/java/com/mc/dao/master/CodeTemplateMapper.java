/*
 * MyBatis mapper for code templates: a query filtered by a CodeTemplateDto inside Query, insert,
 * selective update and delete by id.
 */
package com.mc.dao.master;

import com.mc.dao.query.Query;
import com.mc.entity.dto.CodeTemplateDto;

import java.util.List;

public interface CodeTemplateMapper {

    List<CodeTemplateDto> findByQuery(Query<CodeTemplateDto> query);

    int insert(CodeTemplateDto codeTemplateDto);

    int updateByPrimaryKeySelective(CodeTemplateDto codeTemplateDto);

    int deleteByPrimaryKey(Integer id);
}
