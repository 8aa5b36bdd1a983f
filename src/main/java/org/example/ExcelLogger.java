package org.example;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The migration log workbook: one row per logged record under a header row, written to its path
 * as .xlsx on close.
 */
public class ExcelLogger {
    private final String path;
    private Workbook workbook = new XSSFWorkbook();
    private final Sheet sheet = workbook.createSheet("Migration Log");

    public ExcelLogger(String path) {
        this.path = path;
        addRow("Record ID", "Metadata Status", "Error Message");
    }

    public void log(LogEntry entry) {
        addRow(entry.recordId(), entry.metadataStatus(), entry.errorMessage());
    }

    private void addRow(String... values) {
        // Rows are only ever appended from row 0 with no gaps, so the count of existing rows is
        // the next free index: the header takes row 0, the first entry row 1.
        Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
        for (int col = 0; col < values.length; col++) row.createCell(col).setCellValue(values[col]);
    }

    /** Writes the workbook and releases it; a second call, as main makes after processCsv, does nothing. */
    public void close() throws IOException {
        Workbook written = workbook;
        // The field is cleared before anything can fail, so after a failed write a later call does
        // nothing.
        workbook = null;
        if (written == null) return;
        // The workbook is closed even when the file cannot be opened; a file already at path is
        // replaced.
        try (written; OutputStream out = Files.newOutputStream(Path.of(path))) {
            written.write(out);
        }
    }

    @Override
    public String toString() {
        return path;
    }
}
