/*
 * Runs the batch end to end in child JVMs, against the local DAM server in stubs/DamServer.java.
 * Each test first calls startDam, which sets damUrl and damOutput, and then runBatch, which needs
 * damUrl. The batch gets its path on standard input and must end within 60 seconds. The assertions
 * then read three things: its console output, the server's "Updated record" lines, and the
 * MigrationLog_*.xlsx that the batch is expected to write into the temporary directory. stopDam
 * kills the server after every test.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the batch as a user does, in a JVM of its own with the input path on standard input,
 * against stubs/DamServer.java started as the README starts it.
 */
class AssetMigrationBatchTest {
    /**
     * Field ids as the server prints them; the expected update lines are built from these.
     */
    private static final String TITLE = "5832fd9b-2d7c-4cfc-8fe0-abc2011889db";
    private static final String SWATCH = "bb1c7c36-c5f2-4fe6-bba4-b31a00a863a6";
    private static final String ARCHIVE = "fcd153a1-1db7-4272-ae13-b31b00d5283d";

    /**
     * A fresh directory per test, holding the input, the console and server output, and the log
     * workbook, so logRows finds only this run's log.
     */
    @TempDir
    Path dir;
    /**
     * Null when a test never started the server, which is why stopDam checks it.
     */
    private Process dam;
    private Path damOutput;
    private String damUrl;

    @AfterEach
    void stopDam() {
        if (dam != null) dam.destroyForcibly();
    }

    /**
     * Reuses the test JVM's own java binary and classpath, so child processes load the batch
     * classes and their libraries. UTF-8 file.encoding makes the accented text they print match
     * the UTF-8 reads here. Merging stderr means an uncaught exception's trace lands in the
     * captured output.
     */
    private static ProcessBuilder java(String... args) {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true);
    }

    /** Starts the stand-in on a free port with a client id, its secret and the records it knows. */
    private void startDam(String... args) throws Exception {
        damOutput = dir.resolve("dam.txt");
        // Port 0 lets the server pick a free port, so parallel or repeated runs don't clash.
        dam = java(Stream.concat(Stream.of("stubs/DamServer.java", "0"), Stream.of(args)).toArray(String[]::new))
                .redirectOutput(damOutput.toFile()).start();
        // Polls up to 300 times at 100 ms, about 30 seconds, until the first line is complete. The
        // server prints its address only after it has started, so requests made after this line
        // are answered.
        for (int i = 0; i < 300 && !Files.readString(damOutput).contains("\n"); i++) Thread.sleep(100);
        String listening = Files.readAllLines(damOutput).get(0);
        damUrl = listening.substring(listening.indexOf("http://"));
    }

    /** The updates that the stand-in printed, each before it answered, sorted as three workers send in any order. */
    private List<String> damUpdates() throws IOException {
        return Files.readAllLines(damOutput).stream()
                .filter(line -> line.startsWith("Updated record")).sorted().collect(Collectors.toList());
    }

    private String runBatch(String typedPath) throws Exception {
        File console = dir.resolve("console.txt").toFile();
        // Both URLs end in the paths the server registers its token and record handlers on.
        Process batch = java("-Daprimo.token.url=" + damUrl + "/login/connect/token",
                "-Daprimo.record.url=" + damUrl + "/api/core/record/",
                "org.example.AssetMigrationBatch").redirectOutput(console).start();
        // Closing the stream after the one line means any further read of standard input by the
        // batch sees its end instead of waiting.
        try (OutputStream in = batch.getOutputStream()) {
            in.write((typedPath + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // A batch that hangs is killed and the test fails, instead of blocking the build.
        boolean ended = batch.waitFor(60, TimeUnit.SECONDS);
        if (!ended) batch.destroyForcibly();
        assertTrue(ended, "the batch did not end by itself");
        return Files.readString(console.toPath());
    }

    /** Writes the CSV as the program reads it, in Cp1252, and types its path at the prompt. */
    private String runCsv(String content) throws Exception {
        Path csv = dir.resolve("input.csv");
        Files.writeString(csv, content, Charset.forName("Cp1252"));
        return runBatch(csv.toString());
    }

    private void assertNoRecordSent(String console) throws IOException {
        // "Final Update JSON" is console text of the batch's update step. Together with an empty
        // list of server updates, this shows no record request got through.
        assertFalse(console.contains("Final Update JSON"), console);
        assertEquals(List.of(), damUpdates());
    }

    /** The log workbook's rows, header first, each as "id | status | message". */
    private List<String> logRows() throws IOException {
        // Exactly one log must exist; zero or two both fail here.
        File[] logs = dir.toFile().listFiles((d, name) -> name.startsWith("MigrationLog_") && name.endsWith(".xlsx"));
        assertEquals(1, logs.length);
        List<String> rows = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(logs[0])) {
            // A row with a missing cell gets null from getCell, which shows as "null" in the
            // string.
            for (Row row : workbook.getSheetAt(0)) rows.add(row.getCell(0) + " | " + row.getCell(1) + " | " + row.getCell(2));
        }
        return rows;
    }

    @Test
    void migratesEveryCsvRowAndLogsIt() throws Exception {
        // These credentials are what the batch is expected to send. The server knows only 1001 and
        // 1002, so 9999 gets a 404.
        startDam("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "1001", "1002");
        // Traced rows: "a||b|" drops its empty parts to links [a, b]. The short row for 1002 sends
        // only its title. The empty id is skipped. For 9999 the empty link cells are not sent, and
        // the update fails on the unknown record.
        String console = runCsv("recordid,DisplayTitle,Swatch PDF,Related Archive\n"
                + "1001,Crème brûlée,a||b|,z\n"
                + "1002,Short row\n"
                + ",No id,c,\n"
                + "9999,Unknown,,\n");

        // 1001 and 1002 applied, 9999 failed, the id-less row skipped.
        assertTrue(console.contains("2 applied, 1 failed, 1 skipped") && console.contains("Migration completed."), console);
        assertEquals(List.of("Updated record 1001: " + TITLE + "=Crème brûlée " + SWATCH + "=links [a, b] "
                + ARCHIVE + "=links [z]", "Updated record 1002: " + TITLE + "=Short row"), damUpdates());
        List<String> rows = logRows();
        assertEquals("Record ID | Metadata Status | Error Message", rows.get(0));
        // Sorted because workers log in any order. "-" sorts before digits, so the missing-id row
        // comes first.
        List<String> logged = rows.subList(1, rows.size()).stream().sorted().collect(Collectors.toList());
        assertEquals(4, logged.size(), rows.toString());
        assertEquals("- | Not Applied | Missing Record ID", logged.get(0));
        assertEquals("1001 | Applied | -", logged.get(1));
        assertEquals("1002 | Applied | -", logged.get(2));
        // The failure message is expected to carry the server's status code.
        assertTrue(logged.get(3).startsWith("9999 | Not Applied | ") && logged.get(3).contains("Response: 404"), rows.toString());
    }

    @Test
    void refusedSignInEndsBeforeAnyRecordIsSent() throws Exception {
        // These credentials differ from the batch's, so the token request gets 401. The batch must
        // then die with an uncaught exception before sending any record.
        startDam("OTHER_CLIENT_ID", "OTHER_CLIENT_SECRET", "1001");
        String console = runCsv("recordid,DisplayTitle\n1001,Title\n");

        assertTrue(console.contains("Exception in thread \"main\""), console);
        assertNoRecordSent(console);
    }

    @Test
    void xlsxSendsTheSheetsValues() throws Exception {
        startDam("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "12345", "A-7");
        Path xlsx = dir.resolve("input.xlsx");
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(xlsx)) {
            Sheet sheet = workbook.createSheet();
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("recordid");
            header.createCell(1).setCellValue("DisplayTitle");
            header.createCell(2).setCellValue("Swatch PDF");
            Row numberId = sheet.createRow(1);
            // A numeric id cell must reach the server as 12345, since the record path must equal a
            // known id.
            numberId.createCell(0).setCellValue(12345);
            numberId.createCell(1).setCellValue("Crème brûlée");
            Row numberTitle = sheet.createRow(2);
            numberTitle.createCell(0).setCellValue("A-7");
            // A numeric title is expected as 2024, with no decimal part.
            numberTitle.createCell(1).setCellValue(2024);
            numberTitle.createCell(2).setCellValue("s1|s2");
            // No cell 0 at all: a missing id, counted as skipped.
            Row blankId = sheet.createRow(3);
            blankId.createCell(1).setCellValue("No id");
            blankId.createCell(2).setCellValue("s3");
            workbook.write(out);
        }

        String console = runBatch(xlsx.toString());

        assertTrue(console.contains("2 applied, 0 failed, 1 skipped"), console);
        assertEquals(List.of("Updated record 12345: " + TITLE + "=Crème brûlée",
                        "Updated record A-7: " + TITLE + "=2024 " + SWATCH + "=links [s1, s2]"),
                damUpdates());
    }

    @Test
    void refusedInputsEndTheProgram() throws Exception {
        startDam("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "1001");
        // A nonexistent path must end the batch with this message, not leave it waiting.
        assertTrue(runBatch(dir.resolve("missing.csv").toString()).contains("CSV not found"));

        // Header names are matched case-sensitively, so "RecordId" counts as the mandatory column
        // missing.
        String console = runCsv("RecordId,DisplayTitle\n1001,Title\n");

        assertTrue(console.contains("Missing mandatory 'recordid' column."), console);
        assertNoRecordSent(console);
    }
}
