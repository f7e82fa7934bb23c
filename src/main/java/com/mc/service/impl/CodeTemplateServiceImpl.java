/*
 * Stores code templates through CodeTemplateMapper, stamping the session user's name and the
 * current time in milliseconds on create and on update. A delete or update that affects no row is
 * reported as a missing template.
 */
package com.mc.service.impl;

import com.mc.common.DataHandler;
import com.mc.dao.master.CodeTemplateMapper;
import com.mc.dao.query.Query;
import com.mc.entity.SessionContainer;
import com.mc.entity.dto.CodeTemplateDto;
import com.mc.service.CodeTemplateService;
import com.mc.utils.DateUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CodeTemplateServiceImpl implements CodeTemplateService {

    @Autowired
    private CodeTemplateMapper codeTemplateMapper;

    @Override
    public Object getListByQuery(Query<CodeTemplateDto> query) throws Exception {
        return codeTemplateMapper.findByQuery(query);
    }

    @Override
    public Object insertCodeTemplateData(CodeTemplateDto codeTemplateDto) throws Exception {
        // A name that is empty after trimming is refused before an id is generated.
        if (DataHandler.isEmpty(DataHandler.trim(codeTemplateDto.getName()))) {
            throw new Exception("Template name can not be empty");
        }
        // The id comes from generateIntKey(0), not from the database, and is returned to the
        // caller.
        codeTemplateDto.setId(DataHandler.generateIntKey(0));
        codeTemplateDto.setCreateBy(SessionContainer.getSessionUser().getUserName());
        codeTemplateDto.setCreateTime(DateUtils.nowInMillis());
        codeTemplateMapper.insert(codeTemplateDto);
        return codeTemplateDto.getId();
    }

    @Override
    public void deleteById(Integer id) throws Exception {
        if (codeTemplateMapper.deleteByPrimaryKey(id) == 0) {
            throw new Exception("Template not exist");
        }
    }

    @Override
    public void update(CodeTemplateDto codeTemplateDto) throws Exception {
        codeTemplateDto.setUpdateBy(SessionContainer.getSessionUser().getUserName());
        codeTemplateDto.setUpdateTime(DateUtils.nowInMillis());
        // The row count is what tells a missing id from a successful update; the update stamps are
        // set on the DTO even when no row matches.
        if (codeTemplateMapper.updateByPrimaryKeySelective(codeTemplateDto) == 0) {
            throw new Exception("Template not exist");
        }
    }
}
