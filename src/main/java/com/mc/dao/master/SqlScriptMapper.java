/*
 * MyBatis mapper for saved SQL scripts: insert, selective update, deletion by id, and a user's
 * scripts matched by a term.
 */
package com.mc.dao.master;

import com.mc.entity.SqlScript;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SqlScriptMapper {

    int insert(SqlScript record);

    List<SqlScript> selectByUserAndTerm(@Param("userId") Integer userId, @Param("term") String term);

    int updateByPrimaryKeySelective(SqlScript record);

    int deleteByPrimaryKey(Long id);
}
