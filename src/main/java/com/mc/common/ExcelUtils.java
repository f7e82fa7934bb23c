/*
 * Streams the rows of a workbook's first sheet to a caller's ExcelRow and converts single cells to
 * text. Strings are kept as they are, booleans become true or false, date cells become a date or
 * date-time string, and other numbers are written as plain decimals.
 */
package com.mc.common;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads the first sheet of an Excel workbook row by row.
 */
public class ExcelUtils {

    public interface ExcelRow {
        void getRow(Row row) throws Exception;
    }

    public static void readExcel(String fileName, InputStream in, ExcelRow callback) throws Exception {
        // Both the given stream and the workbook are closed here, also when a callback throws, so
        // the caller cannot reuse the stream.
        try (InputStream input = in; Workbook workbook = WorkbookFactory.create(input)) {
            for (Row row : workbook.getSheetAt(0)) {
                callback.getRow(row);
            }
        }
    }

    public static String getCellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        // A formula cell is read by the type of its cached result, so no formula is evaluated
        // here.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    Date date = cell.getDateCellValue();
                    String time = new SimpleDateFormat("HH:mm:ss").format(date);
                    // A date at exactly midnight is written as yyyy-MM-dd. Any other is written as
                    // yyyy-MM-dd HH:mm:ss.
                    return new SimpleDateFormat("00:00:00".equals(time) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
                }
                // stripTrailingZeros with toPlainString avoids exponent form and a trailing .0.
                // For example, 42.0 gives 42 and 1.50 gives 1.5.
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            default:
                return null;
        }
    }
}
