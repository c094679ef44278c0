/*
 * Exports the sample file once in @BeforeAll into a static temporary directory. It parses the full
 * CSV into a header list and rows keyed by header name, and all tests share them. The tests check
 * line and person counts, header layout and order, formatting by field, that each line fills only
 * its own REG's fields, and that every catalog column refers to real headers.
 */
package br.gov.welmerio.cadunico.export;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FullCsvExporterTest {
    @TempDir
    static Path tmp;

    static FullCsvExporter.ExportSummary summary;
    static List<String> header;
    static List<Map<String, String>> rows;

    @BeforeAll
    static void export() throws Exception {
        Path input = Path.of(FullCsvExporterTest.class.getResource("/cadunico_exemplo.txt").toURI());
        Path csv = tmp.resolve("completo.csv");
        summary = new FullCsvExporter().export(input, csv, null);

        List<String> lines = Files.readAllLines(csv, FullCsvExporter.CSV_CHARSET);
        header = List.of(lines.get(0).split(";", -1));
        rows = lines.stream().skip(1).map(line -> {
            String[] cells = line.split(";", -1);
            Map<String, String> row = new HashMap<>();
            // This loop uses the cell count, not the header size. A short row therefore yields a
            // smaller map, which the size check in the first test catches.
            for (int i = 0; i < cells.length; i++) {
                row.put(header.get(i), cells[i]);
            }
            return row;
        }).toList();
    }

    @Test
    void writesOneRowPerLineAndCountsEachPersonOnce() {
        // There are 18 input lines but only 2 people, because each person is counted once even
        // though their data spans several lines.
        assertEquals(18, summary.linesRead());
        assertEquals(2, summary.peopleConsolidated());
        assertEquals(18, rows.size());
        rows.forEach(row -> assertEquals(header.size(), row.size()));
    }

    @Test
    void headerHasFixedColumnsThenLayoutNamesInRegAndPositionOrder() throws Exception {
        assertEquals(List.of("NUMERO_LINHA_ARQUIVO", "TIPO_REG", "CODIGO_FAMILIAR", "NUMERO_MEMBRO_FAMILIA",
                "NOM-ARQUIVO-HDR", "COD-VERSAO-LAYOUT-HDR", "DTA-POSICAO-CADASTRO-HDR", "DTA-EXTRACAO-DADOS-HDR",
                "COD-EST-CADASTRAL-FAM"), header.subList(0, 9));
        // A header name that appeared twice would collapse in the set and fail this check.
        assertEquals(header.size(), new HashSet<>(header).size());

        List<String> layoutLines = Files.readAllLines(Path.of(FullCsvExporter.class.getResource("/layout/layout_v6_27_fields.csv").toURI()));
        // four fixed columns, every layout field and the five fields added in code.
        assertEquals(4 + layoutLines.size() - 1 + 5, header.size());
        int cpf = header.indexOf("NUM-CPF-PESSOA");
        // Within a REG, fields follow their layout position, so NUM-IDENTIDADE-PESSOA comes right
        // after the CPF.
        assertEquals("NUM-IDENTIDADE-PESSOA", header.get(cpf + 1));
        assertTrue(header.indexOf("COD-SEXO-RL") > header.indexOf("COD-SEXO-MEMBT"));
    }

    @Test
    void formatsFieldsByNameAndDescription() {
        // Row i holds input line i + 1, so rows.get(3) is the fourth line of the sample.
        Map<String, String> family = rows.get(3);
        assertEquals("350", family.get("VLR-RENDA-MEDIA-FAM"));
        assertEquals("0", family.get("VAL-DESP-TRANSPOR-FAM"));
        assertEquals("2", family.get("QTD_PES_CALC_RND"));
        assertEquals("3 - De 219 ate 1/2 salario minimo", family.get("FX-RND-PER-CAPITA-FAM"));
        assertEquals("15/03/2020", rows.get(1).get("DTA-CADASTRAMENTO-FAM"));
        assertEquals("30/11/2026", rows.get(0).get("DTA-POSICAO-CADASTRO-HDR"));

        Map<String, String> person = rows.get(4);
        assertEquals("JOÃO DA SILVA", person.get("NOM-PESSOA"));
        assertEquals("05/04/1980", person.get("DTA-NASC-PESSOA"));
        // Codes like the kinship code are kept as ="01" text, while COD-SEXO-PESSOA stays a plain
        // 1.
        assertEquals("=\"01\"", person.get("COD-PARENTESCO-RF-PESSOA"));
        assertEquals("=\"12345678901\"", person.get("NUM-NIS-PESSOA-ATUAL"));
        assertEquals("=\"00012345678\"", person.get("CODIGO_FAMILIAR"));
        assertEquals("1", person.get("COD-SEXO-PESSOA"));
        assertEquals("12", rows.get(8).get("QTD-MESES-12-MESES-MEMB"));
        assertEquals("1234567", rows.get(5).get("NUM-IDENTIDADE-PESSOA"));
    }

    @Test
    void fillsOnlyTheFieldsOfTheLinesOwnReg() {
        // A dwelling line fills its own fields and leaves person and income fields blank.
        Map<String, String> dwelling = rows.get(2);
        assertEquals("2", dwelling.get("QTD-PESSOAS-DOMIC-FAM"));
        assertEquals("", dwelling.get("NOM-PESSOA"));
        assertEquals("", dwelling.get("VLR-RENDA-MEDIA-FAM"));

        Map<String, String> shortLine = rows.get(16);
        // A line too short to carry a REG still gets a row, with TIPO_REG "??" and blank fields.
        assertEquals("??", shortLine.get("TIPO_REG"));
        assertEquals("", shortLine.get("NOM-ARQUIVO-HDR"));
        assertEquals("99", rows.get(17).get("TIPO_REG"));
    }

    @Test
    void everyCatalogSourceHeaderIsAFullCsvHeader() {
        List<SummaryColumnDefinition> columns = SummaryColumnCatalog.columns();
        for (SummaryColumnDefinition column : columns) {
            // The failure message names the column key and the missing source header.
            column.sourceHeaders().forEach(source -> assertTrue(header.contains(source), column.key() + ": " + source));
            assertTrue(column.reg().matches("\\d{2}"), column.key());
        }
        // Duplicate catalog keys would shrink the set and fail this check.
        assertEquals(columns.size(), new HashSet<>(columns.stream().map(SummaryColumnDefinition::key).toList()).size());
    }
}
