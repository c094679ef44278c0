package br.gov.welmerio.cadunico.export;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SummaryColumnCatalogTest {
    @Test
    void everySourceHeaderIsAFullCsvHeader(@TempDir Path tmp) throws Exception {
        Path input = Path.of(getClass().getResource("/cadunico_exemplo.txt").toURI());
        Path csv = tmp.resolve("completo.csv");
        new FullCsvExporter().export(input, csv, null);
        Set<String> headers = Set.of(Files.readAllLines(csv, FullCsvExporter.CSV_CHARSET).get(0).split(";"));

        List<SummaryColumnDefinition> columns = SummaryColumnCatalog.columns();
        for (SummaryColumnDefinition column : columns) {
            column.sourceHeaders().forEach(source -> assertTrue(headers.contains(source), column.key() + ": " + source));
            assertTrue(column.reg().matches("\\d{2}"), column.key());
        }
        assertEquals(columns.size(), new HashSet<>(columns.stream().map(SummaryColumnDefinition::key).toList()).size());
    }
}
