package org.example;

/** One row of the migration log: the record, whether its metadata was applied, and why not. */
public record LogEntry(String recordId, String metadataStatus, String errorMessage) {
}
