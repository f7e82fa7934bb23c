/*
 * Strips SQL comments and splits a script into single statements by scanning it one character at a
 * time. removeCommentsByChar and getListSQLStringAfterRemoveComments share one switch in which
 * text in single quotes, double quotes or backticks is copied whole, so comment markers and
 * semicolons inside it survive; the second method also cuts at each remaining semicolon.
 * splitSqlBatch instead keeps quote, comment and BEGIN/END block flags for each character, can
 * keep or drop comments, and splits only at semicolons outside all of them. charAt (bounded
 * lookahead) and isEscapedCharater (backslash parity) serve all three.
 */
package com.mc.common;

import java.util.ArrayList;
import java.util.List;

public class CommonSQLParser {

    private String sqlNeedParser = "";

    /**
     * Remove all comments in SQL and remove the single character analysis of SQL at the beginning and end.
     *
     * @param sqlStatement
     * @return String - SQL statement
     */
    public static String removeCommentsByChar(String sqlStatement) {

        int sqlLen = sqlStatement.length();
        char commChar;
        char nextCommChar = '\0';
        StringBuilder commRemoveBuffer = new StringBuilder(sqlLen);
        // sqlBuffer and commRemoveBuffer are the same builder, so everything appended through
        // sqlBuffer is what the method returns.
        StringBuilder sqlBuffer = commRemoveBuffer;
        int index = 0;

        // Removes comments
        //sqlStatement is following sql: "set name 'gbk'; set foreign_key_checks = 0;"
        for (; index < sqlLen; index++) {
            commChar = sqlStatement.charAt(index);
            // Each case consumes its whole construct and leaves index on that construct's last
            // character, so the loop's index++ lands on the first character after it.
            switch (commChar) {
                // 单引号
                case '\'': {
                    sqlBuffer.append(commChar);
                    // Copies through the closing quote so comment markers inside strings survive;
                    // a quote after an odd number of backslashes does not close it, and an unclosed quote
                    // copies the rest of the input.
                    do {
                        if (index >= sqlLen) break;
                        sqlBuffer.append(nextCommChar = charAt(++index,sqlStatement,sqlLen));
                        // 如果是非反斜杠转义字符或者是已经逃逸字符，则跳出
                    }while (nextCommChar != '\'' || isEscapedCharater(sqlStatement, index));
                    break;
                }
                // 双引号
                case '"': {
                    sqlBuffer.append(commChar);
                    do {
                        if (index >= sqlLen) break;
                        sqlBuffer.append(nextCommChar = charAt(++index,sqlStatement,sqlLen));
                    }while (nextCommChar != '"' || isEscapedCharater(sqlStatement, index));
                    break;
                }
                // 反引号
                case '`': {
                    sqlBuffer.append(commChar);
                    do {
                        if (index >= sqlLen) break;
                        sqlBuffer.append(nextCommChar = charAt(++index,sqlStatement,sqlLen));
                    }while (nextCommChar != '`' || isEscapedCharater(sqlStatement, index));
                    break;
                }
                // 斜线
                case '/': {
                    if(charAt(index + 1,sqlStatement,sqlLen) != '*'){
                        // 非注释，按照原先的正常字符写入
                        sqlBuffer.append(commChar);
                    }else{
                        // 为注释时, 从/*后开始遍历
                        for (index++;;) {
                            if (index >= sqlLen) break;
                            nextCommChar = charAt(++index,sqlStatement,sqlLen);
                            // 如果进行*/注释则skip,如果是注释字符,则跳出
                            if (nextCommChar == '*' && charAt(index+1,sqlStatement,sqlLen) == '/'){
                                index++;
                                break;
                            }
                        }
                    }
                    break;
                }
                // --符号, 注释到行结束
                case '-': {
                    // A single '-' is kept; '--' drops everything up to the line end but appends
                    // the newline itself, so the following line stays separate, and without a
                    // newline the rest of the input is dropped.
                    if(charAt(index + 1,sqlStatement,sqlLen) != '-'){
                        sqlBuffer.append(commChar);
                    }else{
                        for (;;) {
                            if (index >= sqlLen) break;
                            nextCommChar = charAt(++index,sqlStatement,sqlLen);
                            if (nextCommChar == '\n') {
                                sqlBuffer.append(nextCommChar);
                                break;
                            }
                        }
                    }
                    break;
                }
                // 转义字符,单独处理
                case '\\': {
                    // A backslash outside quotes is copied together with the character after it,
                    // so that character is never read as a quote, comment or separator start; a
                    // backslash before a quote does not open a string.
                    sqlBuffer.append(commChar);
                    sqlBuffer.append(nextCommChar = charAt(++index,sqlStatement,sqlLen));
                    break;
                }
                default: {
                    sqlBuffer.append(commChar);
                    break;
                }
            }
        }
        return DataHandler.trim(commRemoveBuffer.toString());
    }

    /**
     * SQL statements are split and removed from all comments.
     * @param sqlStatement --The sql to be processed
     * @return list of single SQL statements
     */
    public static List<String> getListSQLStringAfterRemoveComments(String sqlStatement) {
        // Uses the same quote, comment and escape handling as removeCommentsByChar; semicolons
        // inside quotes never reach the ';' case because the quote loops consume them first.
        List<String> lstSplitSQL = new ArrayList<String>();
        int sqlLen = sqlStatement.length();
        char commChar;
        char nextCommChar = '\0';
        StringBuilder commRemoveBuffer = new StringBuilder(); // Comment cleanup cache queue
        int index = 0;

        // Removes comments
        // sqlStatement follows sql: "set name 'gbk'; set foreign_key_checks = 0;"
        for (; index < sqlLen; index++) {
            commChar = sqlStatement.charAt(index);
            switch (commChar) {
                // 单引号
                case '\'': {
                    commRemoveBuffer.append(commChar);
                    do {
                        if (index >= sqlLen) break;
                        commRemoveBuffer.append(nextCommChar = charAt(++index, sqlStatement, sqlLen));
                        // 如果是非反斜杠转义字符或者是已经逃逸字符，则跳出
                    }while (nextCommChar != '\'' || isEscapedCharater(sqlStatement, index));
                    break;
                }
                // 双引号
                case '"': {
                    commRemoveBuffer.append(commChar);
                    do {
                        if (index >= sqlLen) break;
                        commRemoveBuffer.append(nextCommChar = charAt(++index, sqlStatement, sqlLen));
                    }while (nextCommChar != '"' || isEscapedCharater(sqlStatement, index));
                    break;
                }
                // 反引号
                case '`': {
                    commRemoveBuffer.append(commChar);
                    do {
                        if (index >= sqlLen) break;
                        commRemoveBuffer.append(nextCommChar = charAt(++index, sqlStatement, sqlLen));
                    }while (nextCommChar != '`' || isEscapedCharater(sqlStatement, index));
                    break;
                }
                // 斜线
                case '/': {
                    if(charAt(index + 1,sqlStatement,sqlLen) != '*'){
                        // 非注释，按照原先的正常字符写入
                        commRemoveBuffer.append(commChar);
                    }else{
                        // 为注释时, 从/*后开始遍历
                        for (index++;;) {
                            if (index >= sqlLen) break;
                            nextCommChar = charAt(++index, sqlStatement, sqlLen);
                            // 如果进行*/注释则skip,如果是注释字符,则跳出
                            if (nextCommChar == '*' && charAt(index+1,sqlStatement,sqlLen) == '/'){
                                index++;
                                break;
                            }
                        }
                    }
                    break;
                }
                // --符号, 注释到行结束
                case '-': {
                    if(charAt(index + 1,sqlStatement,sqlLen) != '-'){
                        commRemoveBuffer.append(commChar);
                    }else{
                        for (;;) {
                            if (index >= sqlLen) break;
                            nextCommChar = charAt(++index, sqlStatement, sqlLen);
                            if (nextCommChar == '\n') {
                                commRemoveBuffer.append(nextCommChar);
                                break;
                            }
                        }
                    }
                    break;
                }
                // 分号
                case ';':{
                    // 遇到单个的分号，即以这个点为分割点
                    String commRemoveBufferStr = DataHandler.trim(commRemoveBuffer.toString());
                    // For "set name 'gbk'; set foreign_key_checks = 0;" the two semicolons add
                    // "set name 'gbk'" and "set foreign_key_checks = 0", and the blank buffer left
                    // after the last one adds nothing. No BEGIN/END block is tracked here, so a
                    // semicolon inside a procedure body also cuts.
                    if(DataHandler.isNotEmpty(commRemoveBufferStr)) lstSplitSQL.add(commRemoveBufferStr);
                    //否则单个分号，commRemoveBuffer不做处理，commRemoveBuffer设置为空，准备开始下一个分割(;可能为多个，需要避免)
                    commRemoveBuffer = null;
                    commRemoveBuffer = new StringBuilder();
                    break;
                }
                // 转义字符,单独处理
                case '\\': {
                    commRemoveBuffer.append(commChar);
                    commRemoveBuffer.append(nextCommChar = charAt(++index, sqlStatement, sqlLen));
                    break;
                }
                default: {
                    commRemoveBuffer.append(commChar);
                    break;
                }
            }
        }
        // Text after the last semicolon, such as "select 1" in "a; select 1", becomes the last
        // statement; empty input gives an empty list.
        String sqlResult = commRemoveBuffer.toString().trim();
        if(DataHandler.isNotEmpty(sqlResult)) lstSplitSQL.add(sqlResult);
        return lstSplitSQL;
    }

    /**
     * Get the character at the specified position
     *
     * @param i
     * @param sqlStatement
     * @param sqlLen
     * @return char
     */
    public static char charAt(int i, String sqlStatement,int sqlLen) {

        // Returns the char 0 for any index at or past the end, so lookahead such as index + 1 on
        // the last character compares unequal to '*', '-' or '/' instead of throwing.
        if (i < sqlLen) {
            return sqlStatement.charAt(i);
        } else {
            return 0;
        }
    }

    /**
     * With keepComments false comment text is dropped; with it true comment text is copied into
     * the statement it sits in. In both cases quotes, semicolons and BEGIN inside comments change
     * no state, and each returned statement is trimmed and loses its separating semicolon.
     */
    public static List<String> splitSqlBatch(String sqlBatch, boolean keepComments) {
        List<String> sqlStatements = new ArrayList<>();
        StringBuilder currentStatement = new StringBuilder();

        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;
        boolean inBacktick = false;
        boolean inSingleLineComment = false;
        boolean inMultiLineComment = false;
        // While set, semicolons are copied into the current statement instead of ending it.
        boolean inBeginEndBlock = false; // PL/SQL compatibility

        char prevChar = '\0';
        for (int i = 0; i < sqlBatch.length(); i++) {
            char currentChar = sqlBatch.charAt(i);

            // 处理单行注释开始符'--'
            if (!inSingleQuote && !inDoubleQuote && !inBacktick && !inMultiLineComment && !inSingleLineComment && currentChar == '-' && i + 1 < sqlBatch.length() && sqlBatch.charAt(i + 1) == '-') {
                // The comment flags are set before the copy step, so the '-' or '/' that opens a
                // comment is already treated as comment text.
                inSingleLineComment = true;
            }

            // 处理多行注释开始符'/*'
            if (!inSingleQuote && !inDoubleQuote && !inBacktick && !inSingleLineComment && !inMultiLineComment && currentChar == '/' && i + 1 < sqlBatch.length() && sqlBatch.charAt(i + 1) == '*') {
                inMultiLineComment = true;
            }

            // 处理单行注释结束符'\n'
            if (inSingleLineComment && currentChar == '\n'){
                // Cleared before the copy step, so the newline itself is copied as ordinary text.
                inSingleLineComment = false;
            }

            // 处理多行注释结束符'*/'
            if (inMultiLineComment && currentChar == '*' && i + 1 < sqlBatch.length() && sqlBatch.charAt(i + 1) == '/') {
                inMultiLineComment = false;
                i++;
                if (keepComments) currentStatement.append("*/");
                continue;
            }

            if(keepComments || (!inSingleLineComment && !inMultiLineComment)){ //注释的部分不处理
                // 处理单引号
                if (!inSingleLineComment && !inMultiLineComment && !inDoubleQuote && !inBacktick && currentChar == '\'' && !isEscapedCharater(sqlBatch, i)) {
                    // A quote doubled inside a string toggles twice, so 'it''s' opens at the first
                    // quote and closes only at the last; a quote after an odd number of
                    // backslashes does not toggle.
                    inSingleQuote = !inSingleQuote;
                }

                // 处理双引号
                if (!inSingleLineComment && !inMultiLineComment && !inSingleQuote && !inBacktick && currentChar == '"' && !isEscapedCharater(sqlBatch, i)) {
                    inDoubleQuote = !inDoubleQuote;
                }

                // 处理反引号
                if (!inSingleLineComment && !inMultiLineComment && !inSingleQuote && !inDoubleQuote && currentChar == '`') {
                    inBacktick = !inBacktick;
                }

                // 处理BEGIN / END;块 (PL/SQL); a transaction start (BEGIN; BEGIN WORK ...) or a name
                // such as BEGIN_DATE opens no block
                if (!inSingleLineComment && !inMultiLineComment && !inSingleQuote && !inDoubleQuote && !inBacktick && currentChar == 'B' && i + 4 < sqlBatch.length() && sqlBatch.substring(i, i + 5).equalsIgnoreCase("BEGIN")
                        && !sqlBatch.substring(i + 5).matches("(?is)(\\w|\\s*(;|TRANSACTION\\b|WORK\\b|ISOLATION\\b|READ\\b|NOT\\b|DEFERRABLE\\b)).*")) {
                    // For "BEGIN UPDATE t SET a = 1; END;" the block opens at BEGIN, the inner
                    // semicolon is copied, and "BEGIN UPDATE t SET a = 1; END" is emitted at the
                    // semicolon of END;, while "BEGIN;" or "BEGIN TRANSACTION" stays an ordinary
                    // statement.
                    inBeginEndBlock = true;
                }

                // Only the text END followed directly by its semicolon closes the block; the flag
                // is cleared on the E, so when the loop reaches that semicolon it splits.
                if (inBeginEndBlock && currentChar == 'E' && i + 3 < sqlBatch.length() && sqlBatch.substring(i, i + 4).equalsIgnoreCase("END;")) {
                    inBeginEndBlock = false;
                    // End of a block
                }

                // Handle the separator
                if (!inSingleQuote && !inDoubleQuote && !inSingleLineComment && !inMultiLineComment && !inBeginEndBlock && !inBacktick && currentChar == ';') {
                    // Consecutive semicolons with only blanks between them add no statement.
                    if (currentStatement.toString().trim().length() > 0) {
                        sqlStatements.add(currentStatement.toString().trim());
                        currentStatement = new StringBuilder();
                    }
                } else {
                    // Semicolons inside quotes, comments or a block also land here, so they stay
                    // part of the statement.
                    currentStatement.append(currentChar);    // Append characters to the current statement
                }

                // Update previous character state
                prevChar = currentChar;
            }
        }

        // Add the last statement if it is not empty
        if (currentStatement.toString().trim().length() > 0) {
            // A batch without any splitting semicolon comes back as one item; empty or blank input
            // gives an empty list.
            sqlStatements.add(currentStatement.toString().trim());
        }

        return sqlStatements;
    }

    /**
     * Determining if the current string is an escape character
     *
     * @param strInput
     * @param indexCheck
     * @return boolean
     */
    public static boolean isEscapedCharater(String strInput, int indexCheck) {

        // Index 0 or an empty string has nothing before the character, so nothing is escaped.
        if (indexCheck <= 0 || strInput == null || strInput.length() == 0) {
            return false;
        }

        int count = 0;
        int checkindex = indexCheck;
        while (checkindex - count - 1 >= 0 && strInput.charAt(checkindex - count - 1) == '\\') {
            count++;
        }
        // Counts the backslashes directly before the index; one backslash before a quote gives
        // count 1 and the quote is escaped, while two give count 2, escape each other, and leave
        // the quote unescaped.
        return count % 2 == 1;
    }

}
