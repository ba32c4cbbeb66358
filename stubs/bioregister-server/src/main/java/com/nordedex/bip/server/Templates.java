// Stand-in for the Bioregister server: the XLS templates (.xlsx through Apache POI), a row per
// entity and a column per field, written for download and read back to update the entities.
package com.nordedex.bip.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

final class Templates {

    static final String ID = "Bioregister Id";
    static final String NAME = "Name";
    static final String DESCRIPTION = "Description";

    private Templates() {
    }

    static byte[] write(String sheetName, List<Store.Entity> entities, List<Store.Field> fields) throws IOException {
        try (Workbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(sheetName);
            Row header = sheet.createRow(0);
            List<String> columns = new ArrayList<>(List.of(ID, NAME, DESCRIPTION));
            fields.forEach(f -> columns.add(f.name()));
            for (int c = 0; c < columns.size(); c++) {
                header.createCell(c).setCellValue(columns.get(c));
            }
            for (int r = 0; r < entities.size(); r++) {
                Store.Entity e = entities.get(r);
                Row row = sheet.createRow(r + 1);
                row.createCell(0).setCellValue(e.bioregId);
                row.createCell(1).setCellValue(e.name);
                row.createCell(2).setCellValue(e.description == null ? "" : e.description);
                for (int c = 0; c < fields.size(); c++) {
                    Object value = "project".equals(fields.get(c).code()) ? (e.project == null ? null : e.project.name())
                            : e.props.get(fields.get(c).code());
                    Cell cell = row.createCell(c + 3);
                    if (value instanceof Double d) {
                        cell.setCellValue(d);
                    } else if (value != null) {
                        cell.setCellValue(value.toString());
                    }
                }
            }
            book.write(out);
            return out.toByteArray();
        }
    }

    /** The rows of the first sheet, each as column header to cell text; blank rows are left out. */
    static List<Map<String, String>> read(byte[] xlsx) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (Workbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            Sheet sheet = book.getSheetAt(0);
            Row header = sheet.getRow(0);
            for (int r = 1; header != null && r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                Map<String, String> values = new LinkedHashMap<>();
                for (int c = 0; row != null && c < header.getLastCellNum(); c++) {
                    String text = formatter.formatCellValue(row.getCell(c)).trim();
                    values.put(formatter.formatCellValue(header.getCell(c)).trim(), text);
                }
                if (values.values().stream().anyMatch(v -> !v.isEmpty())) {
                    rows.add(values);
                }
            }
        }
        return rows;
    }
}
