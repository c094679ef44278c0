/*
 * Runs the summary export on the bundled sample file into a temporary directory and reads the
 * semicolon CSV back as rows keyed by column label. The tests check that codes are decoded into
 * labels and that family-level values fill each person's row. They also cover the derived address
 * and disabilities columns, header order following the given column list, removal of identical
 * rows, and refusal of an empty column list without creating the output file.
 */
package br.gov.welmerio.cadunico.app;

import br.gov.welmerio.cadunico.export.FullCsvExporter;
import br.gov.welmerio.cadunico.export.SummaryColumnDefinition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * JUnit creates a new test instance for each method, so each test gets a fresh application.
 */
class CadUnicoApplicationTest {
    private final CadUnicoApplication app = new CadUnicoApplication();

    /**
     * A new directory is created per test, so resumo.csv from one test never leaks into another.
     */
    @TempDir
    Path tmp;

    private ImportRequest request() throws Exception {
        // The sample is loaded from the test classpath, and going through a URI turns the resource
        // into a file system Path.
        Path input = Path.of(getClass().getResource("/cadunico_exemplo.txt").toURI());
        // The output is always tmp/resumo.csv, which the ordering test reads directly to check the
        // raw header line.
        return new ImportRequest(input, tmp.resolve("resumo.csv"));
    }

    /** Rows of the summary CSV, keyed by the column labels. */
    private List<Map<String, String>> runSummary(List<SummaryColumnDefinition> columns) throws Exception {
        ImportResult result = app.runSummary(request(), columns, null);
        List<String> lines = Files.readAllLines(result.outputPath(), FullCsvExporter.CSV_CHARSET);
        // The limit -1 keeps trailing empty cells. Without it, a row ending in blank columns would
        // yield fewer cells, and cells[i] would throw.
        String[] header = lines.get(0).split(";", -1);
        List<Map<String, String>> rows = new ArrayList<>();
        // Skips the header line so that only data rows are mapped.
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split(";", -1);
            Map<String, String> row = new HashMap<>();
            // The loop runs over the header length, so every row map holds every label, blank or
            // not.
            for (int i = 0; i < header.length; i++) {
                row.put(header[i], cells[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    @Test
    void summaryWritesOnePersonPerRowWithDecodedLabelsAndFamilyValues() throws Exception {
        List<Map<String, String>> rows = runSummary(app.summaryColumns());

        // There is one row per person, and the sample has two people.
        assertEquals(2, rows.size());
        Map<String, String> joao = rows.get(0);
        assertEquals("JOÃO DA SILVA", joao.get("Nome da pessoa"));
        // Identifier-like values come wrapped as ="..." so that a spreadsheet keeps their leading
        // zeros.
        assertEquals("=\"00000000001\"", joao.get("Número do membro"));
        assertEquals("=\"01234567890\"", joao.get("CPF"));
        assertEquals("05/04/1980", joao.get("Data de nascimento"));
        assertEquals("Masculino", joao.get("Sexo"));
        assertEquals("Responsável Familiar", joao.get("Parentesco com o RF"));
        assertEquals("Parda", joao.get("Raça ou cor"));
        assertEquals("Ensino Fundamental 5a a 8a", joao.get("Curso mais elevado que frequentou"));
        assertEquals("Empregado com carteira", joao.get("Função principal no trabalho"));
        // The derived column lists the names of the set disability indicators, joined by ", ".
        assertEquals("BAIXA VISAO, DEFICIENCIA FISICA", joao.get("Deficiências"));
        // Family values fill the person's blank columns.
        assertEquals("Centro, Rua das Flores, N 120, Casa 2 - CEP 85900000", joao.get("Endereço completo"));
        // Income comes from the family record rather than the person line.
        assertEquals("350", joao.get("Renda média da família"));
        assertEquals("3-Cadastrado", joao.get("Estado cadastral da família"));
        assertEquals("Com visita", joao.get("Forma de coleta"));
        assertEquals("Feminino", joao.get("Sexo do membro transferido"));
        assertEquals("4-Excluído", joao.get("Estado cadastral do membro transferido"));
        assertEquals("Masculino", joao.get("Sexo do representante legal"));

        Map<String, String> maria = rows.get(1);
        assertEquals("Feminino", maria.get("Sexo"));
        assertEquals("Filho", maria.get("Parentesco com o RF"));
        assertEquals("Feminina", maria.get("Identidade de gênero"));
        assertEquals("Ensino Fundamental regular (9 anos)", maria.get("Curso que frequenta"));
        // Maria has no indicator set, so the derived column is empty while the direct column still
        // decodes her code.
        assertEquals("", maria.get("Deficiências"));
        assertEquals("Não Deficiente", maria.get("Tem deficiência"));
        // The address is built from family fields, so both members of the family get the same
        // text.
        assertEquals(joao.get("Endereço completo"), maria.get("Endereço completo"));
    }

    @Test
    void summaryKeepsSelectionOrderAndDropsIdenticalRows() throws Exception {
        List<SummaryColumnDefinition> columns = app.summaryColumns().stream()
                .filter(c -> List.of("ENDERECO_COMPLETO", "COD-EST-CADASTRAL-MEMB").contains(c.key()))
                .toList();
        List<Map<String, String>> rows = runSummary(List.of(columns.get(1), columns.get(0)));

        // The header follows the list passed in, not the catalog order.
        assertEquals("Estado cadastral da pessoa;Endereço completo", Files.readAllLines(tmp.resolve("resumo.csv"),
                FullCsvExporter.CSV_CHARSET).get(0));
        // Both people share the same state and address, so only one row remains.
        assertEquals(1, rows.size());
    }

    @Test
    void summaryWithoutColumnsIsRefused() throws Exception {
        // The request is built once so that the same output path can be checked after the call
        // fails.
        ImportRequest request = request();
        assertThrows(IllegalArgumentException.class, () -> app.runSummary(request, List.of(), null));
        // A refused export must leave no output file behind.
        assertFalse(Files.exists(request.outputCsv()));
    }
}
