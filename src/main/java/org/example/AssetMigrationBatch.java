/*
 * Reads a CSV, or the first sheet of an XLSX, of records keyed by a recordid column, and for each
 * row sends a PUT with a JSON body of field updates to a record API, using a bearer token from a
 * client-credentials token endpoint. main asks on standard input for the file path, opens a
 * spreadsheet log next to it and hands off to processCsv. processCsv converts XLSX input through
 * convertExcelToCsv, parses every row, then runs updateField for each row on a three-thread pool.
 * Workers share atomic counters that a scheduled task prints every two seconds, and they write
 * each row's outcome to the log under a lock on the logger. AprimoTokenManager caches one token
 * and refreshes it when it is missing or within a minute of expiry.
 */
package org.example;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.slf4j.LoggerFactory;

public class AssetMigrationBatch {
    /**
     * The token endpoint comes from the system property aprimo.token.url and falls back to the
     * built-in default only when that property is unset.
     */
    private static final String APRIMO_TOKEN_URL = System.getProperty("aprimo.token.url", "https://acme-dam.example/login/connect/token");
    private static final String APRIMO_CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String APRIMO_CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final Map<String, String> fieldTypeMap = Map.of(
            "Swatch PDF", "Record Link",
            "Print Specs PDF", "Record Link",
            "Related Files", "Record Link",
            "Related Archive", "Record Link",
            "DisplayTitle" , "Text"
    );

    public static void main(String[] args) throws Exception {
        // Raises the level of every logger under org.apache.poi to WARN so workbook reading and
        // writing stay quiet; the cast works only when Logback is the SLF4J binding, and otherwise
        // throws ClassCastException.
        Logger poiLogger = (Logger) LoggerFactory.getLogger("org.apache.poi");
        poiLogger.setLevel(Level.WARN);


        Scanner scanner = new Scanner(System.in);

        System.out.println("Enter CSV path:");
        // Strips one leading and one trailing quote, single or double, so a pasted path like
        // "/data/in.csv" with its quotes still resolves to /data/in.csv.
        File csvFile = new File(scanner.nextLine().trim().replaceAll("^['\"]|['\"]$", ""));

        if (!csvFile.exists()) throw new FileNotFoundException("CSV not found");

        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name carries the start time to the second, so separate runs get separate logs; a
        // bare file name has a null parent, and File then resolves the log against the working
        // directory.
        File logFile = new File(csvFile.getParent(), "MigrationLog_" + timestamp + ".xlsx");
        ExcelLogger logger = new ExcelLogger(logFile.getAbsolutePath());

        AprimoTokenManager tokenManager = new AprimoTokenManager();
        // A token is fetched before any file work, so an unreachable token endpoint ends the run
        // with an exception before a single row is sent.
        tokenManager.getValidToken();


        List<File> azCopyTempDirs = new ArrayList<>();
        List<Process> azCopyProcesses = new ArrayList<>();
        List<File> singleRowCsvFiles = new ArrayList<>();
        AprimoTokenManager aprimoTokenManager = new AprimoTokenManager();
        // processCsv rethrows every failure as a RuntimeException, so when it fails the two lines
        // after it do not run.
        processCsv(csvFile, azCopyTempDirs, azCopyProcesses, singleRowCsvFiles,aprimoTokenManager,logger);

        // Close logger before exiting
        logger.close();
        System.out.println("Migration completed. Log saved: " + logFile.getAbsolutePath());

    }
    private static void processCsv(File file,
                                   List<File> azCopyTempDirs,
                                   List<Process> azCopyProcesses,
                                   List<File> singleRowCsvFiles,
                                   AprimoTokenManager aprimoTokenManager,
                                   ExcelLogger logger) {

        // At most three PUTs run at once; each task builds and closes its own HTTP client inside
        // updateField.
        ExecutorService executor = Executors.newFixedThreadPool(3);
        List<Future<?>> futures = new ArrayList<>();
        AtomicInteger uploaded = new AtomicInteger(0);
        AtomicInteger failed = new AtomicInteger(0);
        AtomicInteger skipped = new AtomicInteger(0);
        AtomicInteger totalFiles = new AtomicInteger(0);
        // Holds the recordId that a worker most recently started; with three workers it shows only
        // the latest one, and "-" until the first row begins.
        AtomicReference<String> currentUploadingFile = new AtomicReference<>("-");
        AtomicBoolean uploadStarted = new AtomicBoolean(false);

        ScheduledExecutorService uploadProgressExecutor = Executors.newSingleThreadScheduledExecutor();
        // Nothing prints until a worker sets uploadStarted; after that the carriage return makes
        // each tick overwrite the same console line.
        uploadProgressExecutor.scheduleAtFixedRate(() -> {
            if (!uploadStarted.get()) return;
            int done = uploaded.get();
            int fail = failed.get();
            int skip = skipped.get();
            // totalFiles grows while rows are still being submitted, so early ticks can show
            // pending rising before it falls.
            int pending = totalFiles.get() - (done + fail + skip);
            System.out.print(String.format(
                    "\r\u2b06\ufe0f Updating [%s] %.2f%% | %d Done, %d Failed, %d Pending (%d Skipped), %d Total",
                    currentUploadingFile.get(),
                    ((done + fail + skip) * 100.0 / (totalFiles.get() == 0 ? 1 : totalFiles.get())),
                    done, fail, pending, skip, totalFiles.get()
            ));
        }, 0, 2, TimeUnit.SECONDS);

        // Stays null for CSV input; a non-null value both selects UTF-8 decoding below and marks a
        // temporary file to delete at the end.
        File convertedCsv = null;
        try {
            File workingCsv = file;

            // Convert XLSX to CSV if needed
            if (file.getName().toLowerCase().endsWith(".xlsx")) {
                convertedCsv = convertExcelToCsv(file);
                workingCsv = convertedCsv;
            }

            List<CSVRecord> records = new ArrayList<>();
            Set<String> headers = new HashSet<>();

            // A CSV that the user gives is decoded as Cp1252, the CSV produced from an XLSX as the
            // UTF-8 it is written in. The whole file is read into memory before any task is
            // submitted, so the parser can close first.
            try (Reader reader = Files.newBufferedReader(workingCsv.toPath(),
                    convertedCsv != null ? StandardCharsets.UTF_8 : Charset.forName("Cp1252"));
                 CSVParser parser = CSVFormat.DEFAULT.withFirstRecordAsHeader()
                         .withIgnoreSurroundingSpaces()
                         .withTrim()
                         .withDelimiter(',')
                         .withIgnoreEmptyLines()
                         .parse(reader)) {

                // Header names are matched case-sensitively, so a column titled RecordID does not
                // satisfy the recordid check below.
                headers.addAll(parser.getHeaderMap().keySet());
                for (CSVRecord record : parser) records.add(record);
            }

            if (!headers.contains("recordid"))
                throw new IllegalArgumentException("\u274c Missing mandatory 'recordid' column.");

            for (CSVRecord record : records) {

                // Counted on the submitting thread before the task runs, so the progress total
                // already includes rows still waiting in the queue.
                totalFiles.incrementAndGet();
                futures.add(executor.submit(() -> {
                    // isSet guards rows parsed without the column or too short to reach it; a missing
                    // or blank id counts as skipped and is logged with "-" instead of being sent.
                    String recordId = record.isSet("recordid") ? record.get("recordid").trim() : "";
                    String metadataStatus = "Not Applied";
                    String errorMessage = "-";

                    if (recordId.isEmpty()) {
                        skipped.incrementAndGet();
                        // All three workers share one logger, so every write to it is serialized
                        // on the logger object.
                        synchronized (logger) {
                            logger.log(new LogEntry("-", "Not Applied", "Missing Record ID"));
                        }
                        return null;
                    }

                    try {
                        currentUploadingFile.set(recordId);
                        uploadStarted.set(true);
                        // The token manager is shared by all workers; because getValidToken is
                        // synchronized, only one worker refreshes a token that is near expiry, and
                        // the others receive the new one.
                        String updateResult = updateField(aprimoTokenManager.getValidToken(), recordId, record);

                        // A non-empty result is an error message
                        if (updateResult != null && !updateResult.isEmpty()) {
                            metadataStatus = "Not Applied";
                            errorMessage = updateResult;
                            failed.incrementAndGet();
                        } else {
                            metadataStatus = "Applied";
                            errorMessage = "-";
                            uploaded.incrementAndGet();
                        }
                    } catch (Exception e1) {
                        // Catches I/O and token errors per row, so one failing record is counted
                        // and logged while the other rows continue; a null exception message shows
                        // up as "Exception: null".
                        metadataStatus = "Not Applied";
                        errorMessage = "\u274c Exception: " + e1.getMessage();
                        failed.incrementAndGet();
                    }

                    synchronized (logger) {
                        logger.log(new LogEntry(recordId, metadataStatus, errorMessage));
                    }

                    System.out.println("\u2705 Metadata status: " + recordId + " " + metadataStatus);
                    return null;
                }));

            }

            // shutdown only stops new submissions. The get calls then wait for each task in
            // submission order and surface, as ExecutionException, only what a task did not catch
            // itself; awaitTermination then returns almost at once.
            executor.shutdown();
            for (Future<?> f : futures) f.get();
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            // The progress scheduler stops here, before the summary, and in the finally below on
            // every other path, so its thread never keeps the JVM alive.
            uploadProgressExecutor.shutdown();

            System.out.println("\n\u2705 All metadata updates completed.");
            System.out.println(uploaded.get() + " applied, " + failed.get() + " failed, " + skipped.get() + " skipped");
            if (logger != null) {
                try {
                    logger.close(); // Properly close and save the workbook
                    System.out.println("\ud83d\udcc1 Log file saved at: " + logger);
                } catch (Exception e) {
                    System.err.println("\u26a0\ufe0f Failed to save log: " + e.getMessage());
                }
            }

            if (convertedCsv != null && convertedCsv.exists()) convertedCsv.delete();

        } catch (Exception e) {
            // Wraps checked failures such as a parse error, a missing recordid column or an
            // interrupted wait, so the caller sees one unchecked exception.
            throw new RuntimeException(e);
        } finally {
            uploadProgressExecutor.shutdown();
        }
    }

    /**
     * Converts only the first sheet, writing a temporary CSV the caller deletes after use. The
     * workbook is closed with the writer, also when the conversion throws.
     */
    public static File convertExcelToCsv(File excelFile) throws IOException {
        // WorkbookFactory picks the workbook format from the file's content rather than from its
        // extension.
        Workbook workbook = WorkbookFactory.create(excelFile);
        Sheet sheet = workbook.getSheetAt(0);
        // The temporary file is created before the try block, so it exists even if conversion
        // fails partway.
        File tempCsv = File.createTempFile("converted-", ".csv");

        // Written as UTF-8, which processCsv reads the converted file back as, so any text in a
        // cell round-trips.
        try (workbook; BufferedWriter writer = new BufferedWriter(new FileWriter(tempCsv, StandardCharsets.UTF_8));
             CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT)) {

            // getLastCellNum is one past the last used index, so headers in columns A to D give 4.
            // Cells past that width in data rows are dropped and short rows are padded with empty
            // fields. A sheet without a first row throws NullPointerException here.
            int columnCount = sheet.getRow(0).getLastCellNum(); // Use header to determine column count

            // Iteration visits only rows that exist in the sheet, so gaps between rows do not
            // produce empty records. The header row is written first and becomes the parser's
            // header line.
            for (Row row : sheet) {
                List<String> rowData = new ArrayList<>();

                for (int col = 0; col < columnCount; col++) {
                    // This policy returns null for both absent cells and cells with no content.
                    Cell cell = row.getCell(col, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);

                    // Empty cells become empty fields, as in a CSV, so processCsv skips a row with
                    // no recordid and updateField skips an empty value.
                    if (cell == null || cell.getCellType() == CellType.BLANK) {
                        rowData.add("");
                        continue;
                    }

                    switch (cell.getCellType()) {
                        case STRING -> rowData.add(cell.getStringCellValue().trim());
                        // Numeric cells come out as Excel shows them in General format, so an id
                        // typed as 12345 stays "12345".
                        case NUMERIC -> rowData.add(NumberToTextConverter.toText(cell.getNumericCellValue()));
                        case BOOLEAN -> rowData.add(String.valueOf(cell.getBooleanCellValue()));
                        // Formula and error cells fall here, so they are written as "-" rather
                        // than as a computed value, and later count as a non-empty value.
                        default -> rowData.add("-");
                    }
                }

                // CSVPrinter quotes fields that contain commas, quotes or line breaks, so the
                // parser reads each of them back as one field.
                csvPrinter.printRecord(rowData);
            }

            csvPrinter.flush();
        }

        return tempCsv;
    }

    /**
     * Builds one addOrUpdate entry for each recognized column whose trimmed value is non-empty,
     * then sends the body in a single PUT. It returns "" on a 2xx status and an error message for
     * any other status; transport failures propagate as IOException.
     */
    public static String updateField(String aprimoToken, String recordId,  CSVRecord currentRecord) throws IOException {
        // The record URL comes from the aprimo.record.url property or a default, and recordId is
        // appended exactly as given.
        String baseUrl = System.getProperty("aprimo.record.url", "https://acme-dam-api.example/api/core/record/") + recordId;
        ObjectMapper objectMapper = new ObjectMapper();

        // The body has the shape {"fields":{"addOrUpdate":[...]}}; when no recognized column has a
        // value, it is still sent with an empty array.
        ObjectNode root = objectMapper.createObjectNode();
        ObjectNode fields = root.putObject("fields");
        ArrayNode addOrUpdate = fields.putArray("addOrUpdate");

        // DisplayTitle
        if (currentRecord.isSet("DisplayTitle")) {
            String displayTitle = currentRecord.get("DisplayTitle").trim();
            if (!displayTitle.isEmpty()) {
                ObjectNode display = objectMapper.createObjectNode();
                // DisplayTitle is sent as a plain localized value, while the link columns below
                // send a links list under the same language id.
                display.put("id", "5832fd9b-2d7c-4cfc-8fe0-abc2011889db");
                ArrayNode localized = display.putArray("localizedValues");
                ObjectNode val = localized.addObject();
                val.put("languageId", "c2bd4f9b-bb95-4bcb-80c3-1e924c9c26dc");
                val.put("value", displayTitle);
                addOrUpdate.add(display);
            }
        }

        // Swatch PDF
        if (currentRecord.isSet("Swatch PDF")) {
            String swatchValue = currentRecord.get("Swatch PDF").trim();
            if (!swatchValue.isEmpty()) {
                ObjectNode swatch = objectMapper.createObjectNode();
                swatch.put("id", "bb1c7c36-c5f2-4fe6-bba4-b31a00a863a6");
                ArrayNode localized = swatch.putArray("localizedValues");
                ObjectNode val = localized.addObject();
                val.put("languageId", "c2bd4f9b-bb95-4bcb-80c3-1e924c9c26dc");
                ArrayNode linksArray = val.putArray("links");
                // Values are pipe-separated record ids: "A1| |B2" yields links A1 and B2, and
                // blank parts are dropped. A value such as "|" still adds the field with an empty
                // links array.
                for (String id : swatchValue.split("\\|")) {
                    if (!id.trim().isEmpty()) linksArray.addObject().put("recordId", id.trim());
                }
                addOrUpdate.add(swatch);
            }
        }

        // Print Specs PDF
        if (currentRecord.isSet("Print Specs PDF")) {
            String printSpecsValue = currentRecord.get("Print Specs PDF").trim();
            if (!printSpecsValue.isEmpty()) {
                ObjectNode printSpecs = objectMapper.createObjectNode();
                printSpecs.put("id", "a99a2981-f622-48a1-8956-b31a00a8c88a");
                ArrayNode localized = printSpecs.putArray("localizedValues");
                ObjectNode val = localized.addObject();
                val.put("languageId", "c2bd4f9b-bb95-4bcb-80c3-1e924c9c26dc");
                ArrayNode linksArray = val.putArray("links");
                // Uses the same pipe-separated splitting and blank filtering as Swatch PDF, only
                // with its own field id.
                for (String id : printSpecsValue.split("\\|")) {
                    if (!id.trim().isEmpty()) linksArray.addObject().put("recordId", id.trim());
                }
                addOrUpdate.add(printSpecs);
            }
        }

        // Related Files
        if (currentRecord.isSet("Related Files")) {
            String relatedFileValue = currentRecord.get("Related Files").trim();
            if (!relatedFileValue.isEmpty()) {
                ObjectNode related = objectMapper.createObjectNode();
                related.put("id", "bee15ded-4be9-4d49-9285-b31c00a2cc4f");
                ArrayNode localized = related.putArray("localizedValues");
                ObjectNode val = localized.addObject();
                val.put("languageId", "c2bd4f9b-bb95-4bcb-80c3-1e924c9c26dc");
                ArrayNode linksArray = val.putArray("links");
                // Related Files entries are built exactly like the other link fields, with one
                // link object per non-blank id.
                for (String id : relatedFileValue.split("\\|")) {
                    if (!id.trim().isEmpty()) linksArray.addObject().put("recordId", id.trim());
                }
                addOrUpdate.add(related);
            }
        }

        // Related Archive
        if (currentRecord.isSet("Related Archive")) {
            String relatedArchiveValue = currentRecord.get("Related Archive").trim();
            if (!relatedArchiveValue.isEmpty()) {
                ObjectNode related = objectMapper.createObjectNode();
                related.put("id", "fcd153a1-1db7-4272-ae13-b31b00d5283d");
                ArrayNode localized = related.putArray("localizedValues");
                ObjectNode val = localized.addObject();
                val.put("languageId", "c2bd4f9b-bb95-4bcb-80c3-1e924c9c26dc");
                ArrayNode linksArray = val.putArray("links");
                // Related Archive splits on pipes in the same way; its entry is added last, so it
                // ends the addOrUpdate array.
                for (String id : relatedArchiveValue.split("\\|")) {
                    if (!id.trim().isEmpty()) linksArray.addObject().put("recordId", id.trim());
                }
                addOrUpdate.add(related);
            }
        }

        // Final JSON print
        String json = objectMapper.writeValueAsString(root);
        // Every row's full body is printed, and output from the three workers can interleave.
        System.out.println("Final Update JSON: " + json);

        // PUT request
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPut put = new HttpPut(baseUrl);
            put.setHeader("Authorization", "Bearer " + aprimoToken);
            put.setHeader("Content-Type", "application/json");
            put.setHeader("Accept", "application/json");
            // This header asks the API for version 1 on each request.
            put.setHeader("API-VERSION", "1");
            put.setEntity(new StringEntity(json, StandardCharsets.UTF_8));

            try (CloseableHttpResponse response = client.execute(put)) {
                int statusCode = response.getStatusLine().getStatusCode();
                // The body is read before the status check so a failure message can include the
                // server's text; a response with no entity reports "<no content>".
                String responseBody = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "<no content>";

                if (statusCode >= 200 && statusCode < 300) {
                    return ""; // success
                }
                return "\u274c Failed to update record " + recordId + " | Response: " + statusCode + " - " + responseBody;
            }
        }
    }


    /**
     * One instance is shared by all workers. Its token and expiry are read and written only
     * through the synchronized getValidToken, which is also the only caller of refreshToken.
     */
    private static class AprimoTokenManager {
        private String accessToken;
        private long expiryTimeMillis;
        private static final ObjectMapper mapper = new ObjectMapper();

        public synchronized String getValidToken() throws IOException {
            // Refreshes 60 seconds early: with expires_in 3600 fetched at time T, expiry is T +
            // 3,600,000 ms, and a refresh happens after T + 3,540,000 ms.
            if (accessToken == null || System.currentTimeMillis() > expiryTimeMillis - 60000L) {
                refreshToken();
            }
            return accessToken;
        }

        private void refreshToken() throws IOException {
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                HttpPost post = new HttpPost(APRIMO_TOKEN_URL);
                post.setHeader("Content-Type", "application/x-www-form-urlencoded");

                // A form-encoded client-credentials request; only the client id and secret are
                // URL-encoded, and the grant type and scope are fixed.
                String body = "grant_type=client_credentials" +
                        "&client_id=" + URLEncoder.encode(APRIMO_CLIENT_ID, StandardCharsets.UTF_8.name()) +
                        "&client_secret=" + URLEncoder.encode(APRIMO_CLIENT_SECRET, StandardCharsets.UTF_8.name()) +
                        "&scope=api";

                post.setEntity(new StringEntity(body, StandardCharsets.UTF_8));

                try (CloseableHttpResponse response = client.execute(post)) {
                    // The status code is not checked. A response without access_token makes
                    // json.get return null, and asText then throws NullPointerException out of
                    // getValidToken.
                    JsonNode json = mapper.readTree(response.getEntity().getContent());
                    accessToken = json.get("access_token").asText();
                    int expiresIn = json.get("expires_in").asInt();
                    // Multiplying by 1000L does the arithmetic in long, so large expires_in values
                    // cannot overflow int.
                    expiryTimeMillis = System.currentTimeMillis() + expiresIn * 1000L;
                }
            }
        }
    }
}
