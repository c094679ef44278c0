/*
 * Turns an input file into a reduced, one-row-per-person CSV in two passes. FullCsvExporter first
 * writes every field to a temporary CSV. That file is then reread and only the selected columns
 * are kept, with values grouped per person (family code plus member number) for person record
 * types and per family for all other rows. Each person's row is filled with family values where
 * its own are blank, identical rows are dropped, and the rest are written in first-seen order.
 * Progress runs 0–0.70 during the full export, 0.70–0.94 while consolidating and 0.94–1.0 while
 * writing, and the temporary file is deleted on both success and failure.
 */
package br.gov.welmerio.cadunico.export;

import br.gov.welmerio.cadunico.app.ProgressListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SummaryCsvExporter {

    /**
     * The two weights split the progress bar and add up to 1.0. The full export is scaled into
     * 0–0.70. The summary stage's 0.30 is split again: 0.24 for reading in mapSummaryReadProgress
     * and 0.06 for writing in mapSummaryWriteProgress.
     */
    private static final double FULL_STAGE_WEIGHT = 0.70;
    private static final double SUMMARY_STAGE_WEIGHT = 0.30;

    /**
     * Keeps the header a value came from, because decodeDirectValue picks its code table by that
     * header's base name.
     */
    private record ValueFromSource(String sourceHeader, String rawValue) {}

    /**
     * candidateIndexes holds every matched column index, in sourceHeaders order.
     * indexesBySourceHeader holds the same indexes grouped by trimmed source header, so derived
     * columns can look up one specific source.
     */
    private record ResolvedColumn(
        SummaryColumnDefinition definition,
        List<Integer> candidateIndexes,
        Map<String, List<Integer>> indexesBySourceHeader
    ) {}

    // Record types whose rows belong to an individual person rather than the family
    private static final Set<String> PERSON_REGS = Set.of("04", "05", "06", "07", "08", "21");

    /**
     * One FullCsvExporter is reused across calls to export.
     */
    private final FullCsvExporter fullExporter = new FullCsvExporter();

    public FullCsvExporter.ExportSummary export(
        Path inputFile,
        Path outputFile,
        List<SummaryColumnDefinition> selectedColumns,
        ProgressListener listener
    ) {
        // An empty selection is rejected before any temporary file is created, so a bad call
        // leaves nothing on disk.
        List<SummaryColumnDefinition> normalizedSelection = normalizeSelection(selectedColumns);
        if (normalizedSelection.isEmpty()) {
            throw new IllegalArgumentException("Selecione ao menos uma coluna para exportação resumida.");
        }

        Path tempFullCsv = null;
        try {
            // The full CSV goes to a temporary file so the reduction pass can read its header and
            // rows by name rather than by position in the input format.
            tempFullCsv = Files.createTempFile("cadunico-full-", ".csv");

            FullCsvExporter.ExportSummary summary = fullExporter.export(inputFile, tempFullCsv, (linesRead, ratio, stage) -> {
                if (listener == null) {
                    return;
                }
                // A negative ratio means progress is unknown and is passed on as -1. Otherwise the
                // ratio is compressed into the first stage, e.g. 0.5 becomes 0.35 and 1.0 becomes
                // 0.70.
                double mappedRatio = ratio < 0 ? -1.0 : Math.min(1.0, ratio * FULL_STAGE_WEIGHT);
                listener.onProgress(linesRead, mappedRatio, stage);
            });

            // The line count from the full export is the denominator for the consolidation
            // progress. mapSummaryReadProgress caps the resulting ratio at 1.0.
            reduceCsv(tempFullCsv, outputFile, normalizedSelection, summary.linesRead(), listener);

            if (listener != null) {
                // Reported unconditionally so the listener ends at 1.0. The write-progress reports
                // can stop short of it when the last people are skipped as duplicates.
                listener.onProgress(summary.linesRead(), 1.0, "Exportação resumida concluída");
            }
            return summary;
        } catch (IOException e) {
            // Checked I/O failures that reach this method, such as failing to create the temporary
            // file, become unchecked exceptions that carry the output path.
            throw new RuntimeException("Falha ao exportar CSV resumido: " + outputFile, e);
        } finally {
            // Runs on success, on failure and on the empty-selection path alike. tempFullCsv stays
            // null if creation failed, which deleteIfExists ignores.
            deleteIfExists(tempFullCsv);
        }
    }

    /**
     * Drops null entries and entries with a null or blank key, then removes duplicates by trimmed
     * key while keeping the first definition and the caller's order. For example, keys "A", " A "
     * and "B" give two columns: the first "A" and "B". The result is an unmodifiable list, and
     * null or empty input gives an empty list.
     */
    private List<SummaryColumnDefinition> normalizeSelection(List<SummaryColumnDefinition> selectedColumns) {
        if (selectedColumns == null || selectedColumns.isEmpty()) {
            return List.of();
        }
        Map<String, SummaryColumnDefinition> unique = new LinkedHashMap<>();
        for (SummaryColumnDefinition col : selectedColumns) {
            if (col == null || col.key() == null || col.key().isBlank()) {
                continue;
            }
            unique.putIfAbsent(col.key().trim(), col);
        }
        return List.copyOf(unique.values());
    }

    private void reduceCsv(
        Path fullCsvPath,
        Path outputFile,
        List<SummaryColumnDefinition> selectedColumns,
        long totalLines,
        ProgressListener listener
    ) {
        // The temporary CSV is read back with the same charset FullCsvExporter writes it with.
        try (BufferedReader reader = Files.newBufferedReader(fullCsvPath, FullCsvExporter.CSV_CHARSET)) {
            String headerLine = reader.readLine();
            if (headerLine == null) {
                throw new IllegalStateException("CSV completo temporário vazio");
            }

            // Header names are parsed with the same splitter as data rows, so header and row
            // indexes line up.
            List<String> fullHeaders = parseCsvLine(headerLine);
            Map<String, List<Integer>> indexByExactHeader = buildExactHeaderIndex(fullHeaders);
            // The base index groups repeated headers such as "X" and "X (2)" under "X". This lets
            // a selection that names "X" reach all of its copies when no exact match exists.
            Map<String, List<Integer>> indexByBaseHeader = buildBaseHeaderIndex(fullHeaders);

            List<ResolvedColumn> resolvedColumns = resolveColumns(
                selectedColumns,
                indexByExactHeader,
                indexByBaseHeader
            );

            // These three indexes may be -1 when the header is absent. getCellNormalized then
            // yields "" for every row, so a missing family-code column skips every row and the
            // output has only its header line.
            int familyCodeIndex = resolveSingleIndex(indexByExactHeader, indexByBaseHeader, "CODIGO_FAMILIAR");
            int memberCodeIndex = resolveSingleIndex(indexByExactHeader, indexByBaseHeader, "NUMERO_MEMBRO_FAMILIA");
            int regTypeIndex = resolveSingleIndex(indexByExactHeader, indexByBaseHeader, "TIPO_REG");

            // Insertion order is kept here because it becomes the output row order. Family values
            // are only looked up, never iterated, so a plain HashMap is enough for them.
            Map<String, Map<Integer, String>> peopleValues = new LinkedHashMap<>();
            Map<String, Map<Integer, String>> familyValues = new HashMap<>();

            long lineNumber = 0L;
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                List<String> row = parseCsvLine(line);

                String familyCode = getCellNormalized(row, familyCodeIndex);
                // Rows with no family code cannot be attached to anyone and are ignored.
                if (familyCode.isBlank()) {
                    continue;
                }

                String memberCode = getCellNormalized(row, memberCodeIndex);
                String regType = normalizeRegType(getCellNormalized(row, regTypeIndex));

                Map<Integer, String> target;
                // A row counts as a person's only when it has a member number and a person record
                // type. For example, type "4" is normalised to "04" and qualifies. All other rows,
                // including person types without a member number, add to the family's shared
                // values.
                if (!memberCode.isBlank() && PERSON_REGS.contains(regType)) {
                    // The key joins family and member code with '|'. The write loop splits it at
                    // the first '|' to find the family's values again.
                    String personKey = familyCode + "|" + memberCode;
                    Map<Integer, String> personRow = peopleValues.get(personKey);
                    if (personRow == null) {
                        personRow = new HashMap<>();
                        peopleValues.put(personKey, personRow);
                    }
                    target = personRow;
                } else {
                    target = familyValues.computeIfAbsent(familyCode, k -> new HashMap<>());
                }

                // Values merge column by column, and the earliest non-blank value seen for a
                // person or family wins.
                mergeRowIntoAccumulator(row, resolvedColumns, target);

                if (listener != null && shouldReport(lineNumber, totalLines)) {
                    listener.onProgress(
                        lineNumber,
                        mapSummaryReadProgress(lineNumber, totalLines),
                        "Consolidando CSV resumido por pessoa"
                    );
                }
            }

            try (BufferedWriter writer = Files.newBufferedWriter(outputFile, FullCsvExporter.CSV_CHARSET)) {
                // The header line lists the selected labels in selection order, which matches the
                // column order of every written row.
                writer.write(String.join(";", selectedColumns.stream().map(SummaryColumnDefinition::label).toList()));
                writer.newLine();

                int totalPeople = peopleValues.size();
                // The set is sized at twice the person count, with a minimum of 128.
                Set<String> seenRows = new HashSet<>(Math.max(128, totalPeople * 2));
                int processed = 0;
                // Only person entries produce output lines. A family that has no person rows
                // contributes values but never gets a row of its own.
                for (Map.Entry<String, Map<Integer, String>> personEntry : peopleValues.entrySet()) {
                    // processed counts every person, including those later skipped as duplicates,
                    // so the write progress reflects people examined rather than rows written.
                    processed++;

                    String personKey = personEntry.getKey();
                    int sep = personKey.indexOf('|');
                    String familyCode = sep > 0 ? personKey.substring(0, sep) : personKey;

                    Map<Integer, String> familyRow = familyValues.get(familyCode);
                    String[] consolidated = buildConsolidatedRow(
                        resolvedColumns.size(),
                        personEntry.getValue(),
                        familyRow
                    );

                    // Identical consolidated rows are written only once
                    String rowSignature = buildRowSignature(consolidated);
                    // add returns false when an identical signature was already written, so only
                    // the first copy of a row reaches the file.
                    if (!seenRows.add(rowSignature)) {
                        continue;
                    }

                    writer.write(joinRow(consolidated));
                    writer.newLine();

                    if (listener != null && shouldReportWrite(processed, totalPeople)) {
                        listener.onProgress(
                            lineNumber,
                            mapSummaryWriteProgress(processed, totalPeople),
                            "Gravando CSV resumido consolidado"
                        );
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Falha ao converter CSV completo para resumido: " + outputFile, e);
        }
    }

    /**
     * Tries an exact header match first, then the base name. For example, a file whose only type
     * column is "TIPO_REG (2)" still resolves via "TIPO_REG". When several columns match, the
     * first index in header order is used. Returns -1 when nothing matches.
     */
    private int resolveSingleIndex(
        Map<String, List<Integer>> indexByExactHeader,
        Map<String, List<Integer>> indexByBaseHeader,
        String header
    ) {
        List<Integer> exact = indexByExactHeader.getOrDefault(header, List.of());
        if (!exact.isEmpty()) {
            return exact.get(0);
        }
        List<Integer> base = indexByBaseHeader.getOrDefault(baseHeader(header), List.of());
        if (!base.isEmpty()) {
            return base.get(0);
        }
        return -1;
    }

    /**
     * Out-of-range indexes, including -1 and short rows, read as an empty string. Found cells are
     * trimmed and unwrapped from the ="..." form.
     */
    private String getCellNormalized(List<String> row, int index) {
        if (index < 0 || index >= row.size()) {
            return "";
        }
        return normalizeValue(row.get(index));
    }

    /**
     * The accumulator is keyed by the column's position in resolvedColumns, not by its index in
     * the full CSV. putIfAbsent keeps the first non-blank value, so later rows never overwrite
     * earlier ones for the same person or family.
     */
    private void mergeRowIntoAccumulator(
        List<String> row,
        List<ResolvedColumn> resolvedColumns,
        Map<Integer, String> accumulator
    ) {
        for (int i = 0; i < resolvedColumns.size(); i++) {
            String value = resolveValue(row, resolvedColumns.get(i));
            if (value == null || value.isBlank()) {
                continue;
            }
            accumulator.putIfAbsent(i, value);
        }
    }

    /**
     * Takes the person's value for each column when it is non-blank, otherwise the family's,
     * otherwise "". For example, a person with no address of their own gets the family's address
     * in that column. Either map may be null.
     */
    private String[] buildConsolidatedRow(
        int columnCount,
        Map<Integer, String> personValues,
        Map<Integer, String> familyValues
    ) {
        String[] row = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            String value = personValues == null ? null : personValues.get(i);
            if ((value == null || value.isBlank()) && familyValues != null) {
                value = familyValues.get(i);
            }
            row[i] = value == null ? "" : value;
        }
        return row;
    }

    /**
     * Joins the cells with the U+001F unit separator, so rows such as ["a","bc"] and ["ab","c"]
     * give different signatures. A null cell and an empty cell produce the same signature.
     */
    private String buildRowSignature(String[] row) {
        if (row == null || row.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(row.length * 8);
        for (int i = 0; i < row.length; i++) {
            if (i > 0) {
                sb.append('\u001F');
            }
            if (row[i] != null) {
                sb.append(row[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Maps each trimmed header to every index where it appears, in header order, so a repeated
     * header keeps all of its positions.
     */
    private Map<String, List<Integer>> buildExactHeaderIndex(List<String> fullHeaders) {
        Map<String, List<Integer>> index = new HashMap<>();
        for (int i = 0; i < fullHeaders.size(); i++) {
            String exact = fullHeaders.get(i) == null ? "" : fullHeaders.get(i).trim();
            index.computeIfAbsent(exact, k -> new ArrayList<>()).add(i);
        }
        return index;
    }

    /**
     * Same as buildExactHeaderIndex, but keyed by baseHeader, so "NOM (2)" and "NOM" share one
     * entry.
     */
    private Map<String, List<Integer>> buildBaseHeaderIndex(List<String> fullHeaders) {
        Map<String, List<Integer>> index = new HashMap<>();
        for (int i = 0; i < fullHeaders.size(); i++) {
            String base = baseHeader(fullHeaders.get(i));
            index.computeIfAbsent(base, k -> new ArrayList<>()).add(i);
        }
        return index;
    }

    /**
     * For each source header, an exact match wins outright. Only when the exact header is absent
     * are all columns sharing its base name used. For example, with "A" and "A (2)" in the file,
     * source "A" matches only the first, while source "A (3)" matches both. The per-source lists
     * and their concatenation are stored as immutable copies.
     */
    private List<ResolvedColumn> resolveColumns(
        List<SummaryColumnDefinition> selectedColumns,
        Map<String, List<Integer>> indexByExactHeader,
        Map<String, List<Integer>> indexByBaseHeader
    ) {
        List<ResolvedColumn> resolved = new ArrayList<>(selectedColumns.size());
        for (SummaryColumnDefinition def : selectedColumns) {
            List<Integer> candidateIndexes = new ArrayList<>();
            Map<String, List<Integer>> perSourceIndexes = new LinkedHashMap<>();
            for (String header : def.sourceHeaders()) {
                String exact = header == null ? "" : header.trim();
                List<Integer> matches = indexByExactHeader.getOrDefault(
                    exact,
                    indexByBaseHeader.getOrDefault(baseHeader(exact), List.of())
                );
                perSourceIndexes.put(exact, List.copyOf(matches));
                candidateIndexes.addAll(matches);
            }
            resolved.add(new ResolvedColumn(def, List.copyOf(candidateIndexes), Map.copyOf(perSourceIndexes)));
        }
        return resolved;
    }

    /**
     * Two derived kinds build their text from several source columns. Every other column takes the
     * first non-blank source value and translates known codes into labels.
     */
    private String resolveValue(List<String> row, ResolvedColumn column) {
        SummaryColumnDefinition def = column.definition();
        SummaryColumnDefinition.DerivedKind kind = def.derivedKind();

        if (kind == SummaryColumnDefinition.DerivedKind.DEFICIENCIAS) {
            return deriveDeficiencias(row, column);
        }

        if (kind == SummaryColumnDefinition.DerivedKind.ENDERECO_COMPLETO) {
            return deriveEnderecoCompleto(row, column);
        }

        ValueFromSource sourceValue = firstNonBlankBySource(row, column);
        if (sourceValue == null) {
            return "";
        }
        return decodeDirectValue(sourceValue.rawValue(), sourceValue.sourceHeader());
    }

    /**
     * Checks each source header in definition order. It adds the readable label when the flag is
     * true, or the header text itself when no label is known, and joins the results with ", ". The
     * result is "" when no flag is set.
     */
    private String deriveDeficiencias(List<String> row, ResolvedColumn column) {
        Map<String, String> labels = Map.of(
            "IND-DEF-CEGUEIRA-MEMB", "CEGUEIRA",
            "IND-DEF-BAIXA-VISAO-MEMB", "BAIXA VISAO",
            "IND-DEF-SURDEZ-PROFUNDA-MEMB", "SURDEZ PROFUNDA",
            "IND-DEF-SURDEZ-LEVE-MEMB", "SURDEZ LEVE",
            "IND-DEF-FISICA-MEMB", "DEFICIENCIA FISICA",
            "IND-DEF-MENTAL-MEMB", "DEFICIENCIA MENTAL",
            "IND-DEF-SINDROME-DOWN-MEMB", "SINDROME DE DOWN",
            "IND-DEF-TRANSTORNO-MENTAL-MEMB", "TRANSTORNO MENTAL"
        );

        List<String> active = new ArrayList<>();
        for (String sourceHeader : column.definition().sourceHeaders()) {
            String val = firstNonBlankNormalized(row, indexesForHeader(column, sourceHeader));
            if (isTrueFlag(val)) {
                active.add(labels.getOrDefault(sourceHeader, sourceHeader));
            }
        }

        return String.join(", ", active);
    }

    /**
     * Each part is looked up only among this column's own source headers. A part whose header the
     * definition does not list stays blank. For example, locality "CENTRO", type "RUA", street
     * "DAS FLORES", number "10" and postal code "85900000" give "CENTRO, RUA DAS FLORES, N 10 -
     * CEP 85900000".
     */
    private String deriveEnderecoCompleto(List<String> row, ResolvedColumn column) {
        String localidade = firstNonBlankNormalized(row, indexesForHeader(column, "NOM-LOCALIDADE-FAM"));
        String tipo = firstNonBlankNormalized(row, indexesForHeader(column, "NOM-TIP-LOGRADOURO-FAM"));
        String titulo = firstNonBlankNormalized(row, indexesForHeader(column, "NOM-TITULO-LOGRADOURO-FAM"));
        String logradouro = firstNonBlankNormalized(row, indexesForHeader(column, "NOM-LOGRADOURO-FAM"));
        String numero = firstNonBlankNormalized(row, indexesForHeader(column, "NUM-LOGRADOURO-FAM"));
        String complemento = firstNonBlankNormalized(row, indexesForHeader(column, "DES-COMPLEMENTO-FAM"));
        String complementoAdicional = firstNonBlankNormalized(row, indexesForHeader(column, "DES-COMPLEMENTO-ADIC-FAM"));
        String cep = firstNonBlankNormalized(row, indexesForHeader(column, "NUM-CEP-LOGRADOURO-FAM"));

        String nomeLogradouro = joinNonBlank(" ", tipo, titulo, logradouro);

        List<String> parts = new ArrayList<>();
        addIfNotBlank(parts, localidade);
        addIfNotBlank(parts, nomeLogradouro);
        if (!normalizeValue(numero).isBlank()) {
            parts.add("N " + normalizeValue(numero));
        }
        addIfNotBlank(parts, complemento);
        addIfNotBlank(parts, complementoAdicional);

        String base = String.join(", ", parts);
        String cleanCep = normalizeValue(cep);
        if (cleanCep.isBlank()) {
            return base;
        }

        // With only a postal code present, the result is just "CEP" and the code, without a
        // leading separator.
        if (base.isBlank()) {
            return "CEP " + cleanCep;
        }
        return base + " - CEP " + cleanCep;
    }

    /**
     * Keys are trimmed to match how resolveColumns stored them. A header with no recorded matches
     * gives an empty list.
     */
    private List<Integer> indexesForHeader(ResolvedColumn column, String sourceHeader) {
        String key = sourceHeader == null ? "" : sourceHeader.trim();
        return column.indexesBySourceHeader().getOrDefault(key, List.of());
    }

    /**
     * Scans the source headers in definition order and, for each, its matched indexes in header
     * order, stopping at the first non-blank trimmed cell. The value is returned still in raw
     * form, possibly wrapped as ="...". A match from the fallback pass over candidateIndexes is
     * attributed to the first source header.
     */
    private ValueFromSource firstNonBlankBySource(List<String> row, ResolvedColumn column) {
        for (String sourceHeader : column.definition().sourceHeaders()) {
            List<Integer> indexes = indexesForHeader(column, sourceHeader);
            for (int idx : indexes) {
                if (idx >= 0 && idx < row.size()) {
                    String value = row.get(idx) == null ? "" : row.get(idx).trim();
                    if (!value.isBlank()) {
                        return new ValueFromSource(sourceHeader, value);
                    }
                }
            }
        }

        String fallback = firstNonBlankRaw(row, column.candidateIndexes());
        if (fallback.isBlank()) {
            return null;
        }
        String source = column.definition().sourceHeaders().isEmpty()
            ? ""
            : column.definition().sourceHeaders().get(0);
        return new ValueFromSource(source, fallback);
    }

    /**
     * Unwraps the value, reads it as an integer and chooses a code table by the source header's
     * base name. For example, ="2" under "COD-SEXO-PESSOA (2)" becomes "Feminino". Non-numeric
     * values, unknown headers and unknown codes return rawValue unchanged, including any ="..."
     * wrapper, which escapeCsv later writes as is.
     */
    private String decodeDirectValue(String rawValue, String sourceHeader) {
        if (rawValue == null || rawValue.isBlank()) {
            return "";
        }

        String baseSourceHeader = baseHeader(sourceHeader);

        String normalized = normalizeValue(rawValue).trim();
        if (normalized.isBlank()) {
            return "";
        }

        Integer code = parseIntegerCode(normalized);
        if (code == null) {
            return rawValue;
        }

        return switch (baseSourceHeader) {
            case "COD-SEXO-MEMBT", "COD-SEXO-RL", "COD-SEXO-PESSOA" -> mapSexo(code, rawValue);
            case "COD-PARENTESCO-RF-PESSOA" -> mapParentesco(code, rawValue);
            case "COD-RACA-COR-MEMBT", "COD-RACA-COR-PESSOA" -> mapRacaCor(code, rawValue);
            case "COD-EST-CADASTRAL-ATUAL-MEMBT",
                 "COD-EST-CADASTRAL-FAM",
                 "COD-EST-CADASTRAL-ATUAL-FAMT",
                 "COD-EST-CADASTRAL-MEMB" -> mapEstadoCadastral(code, rawValue);
            case "IND-CADASTRO-VALIDO-FAM" -> mapCadastroValido(code, rawValue);
            case "COD-CONDICAO-CADASTRO-FAM" -> mapCondicaoCadastro(code, rawValue);
            case "COD-MODALIDADE-FAM" -> mapModalidade(code, rawValue);
            case "COD-FORMA-COLETA-FAM" -> mapFormaColeta(code, rawValue);
            case "COD-LOCAL-NASCIMENTO-PESSOA" -> mapLocalNascimento(code, rawValue);
            case "IND-TRANSGENERO" -> mapTransgenero(code, rawValue);
            case "NU-TIPO-IDENTIDADE-GENERO" -> mapIdentidadeGenero(code, rawValue);
            case "IND-IDENTIDADE-GENERO" -> mapSimNao(code, rawValue);
            case "COD-DEFICIENCIA-MEMB" -> mapDeficiencia(code, rawValue);
            case "COD-SABE-LER-ESCREVER-MEMB" -> mapSabeLer(code, rawValue);
            case "IND-FREQUENTA-ESCOLA-MEMB" -> mapFrequentaEscola(code, rawValue);
            case "COD-CURSO-FREQUENTOU-PESSOA-MEMB" -> mapCursoAnterior(code, rawValue);
            case "COD-CURSO-FREQUENTA-MEMB" -> mapCursoAtual(code, rawValue);
            case "COD-PRINCIPAL-TRAB-MEMB" -> mapTrabalhoPrincipal(code, rawValue);
            case "COD-TRABALHO-12-MESES-MEMB" -> mapSimNao(code, rawValue);
            case "COD-TRABALHOU-MEMB" -> mapSimNao(code, rawValue);
            case "COD-AGRICULTURA-TRAB-MEMB" -> mapSimNao(code, rawValue);
            case "COD-AFASTADO-TRAB-MEMB" -> mapSimNao(code, rawValue);
            default -> rawValue;
        };
    }

    /**
     * Keeps only digits and minus signs before parsing. For example, "03" gives 3 and "12 anos"
     * gives 12, while "1-Sim" leaves "1-", fails to parse and gives null. Values too large for an
     * int also give null.
     */
    private Integer parseIntegerCode(String value) {
        String digits = value.replaceAll("[^0-9-]", "");
        if (digits.isBlank()) {
            return null;
        }
        try {
            return Integer.valueOf(digits);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Each map method below returns the label for a known code and otherwise the caller's original
     * value, so unexpected codes reach the output untouched.
     */
    private String mapSexo(int code, String fallback) {
        return switch (code) {
            case 1 -> "Masculino";
            case 2 -> "Feminino";
            default -> fallback;
        };
    }

    private String mapParentesco(int code, String fallback) {
        return switch (code) {
            case 1 -> "Responsável Familiar";
            case 2 -> "Cônjuge";
            case 3 -> "Filho";
            case 4 -> "Enteado";
            case 5 -> "Neto ou Bisneto";
            case 6 -> "Pai ou mãe";
            case 7 -> "Sogro";
            case 8 -> "Irmão";
            case 9 -> "Genro ou nora";
            case 10 -> "Outro Parente";
            case 11 -> "Não Parente";
            default -> fallback;
        };
    }

    private String mapRacaCor(int code, String fallback) {
        return switch (code) {
            case 1 -> "Branca";
            case 2 -> "Preta";
            case 3 -> "Amarela";
            case 4 -> "Parda";
            case 5 -> "Indígena";
            default -> fallback;
        };
    }

    /**
     * Unlike most tables, these labels keep the numeric code as a prefix, such as "3-Cadastrado".
     */
    private String mapEstadoCadastral(int code, String fallback) {
        return switch (code) {
            case 1 -> "1-Em Cadastramento";
            case 2 -> "2-Sem Registro";
            case 3 -> "3-Cadastrado";
            case 4 -> "4-Excluído";
            case 5 -> "5-Aguardando NIS";
            case 6 -> "6-Aguardando Caracterização";
            default -> fallback;
        };
    }

    private String mapCadastroValido(int code, String fallback) {
        return switch (code) {
            case 1 -> "1-Sim";
            case 2 -> "2-Não";
            case 3 -> "3-Não se aplica";
            default -> fallback;
        };
    }

    private String mapCondicaoCadastro(int code, String fallback) {
        return switch (code) {
            case 1 -> "1-Atualizado";
            case 2 -> "2-Desatualizado";
            case 3 -> "3-Por confirmação";
            case 4 -> "4-Não se aplica";
            default -> fallback;
        };
    }

    private String mapModalidade(int code, String fallback) {
        return switch (code) {
            case 1 -> "Inclusão";
            case 2 -> "Alteração";
            default -> fallback;
        };
    }

    /**
     * This is the only table with a label for code 0.
     */
    private String mapFormaColeta(int code, String fallback) {
        return switch (code) {
            case 0 -> "Migrado";
            case 1 -> "Sem visita";
            case 2 -> "Com visita";
            default -> fallback;
        };
    }

    private String mapLocalNascimento(int code, String fallback) {
        return switch (code) {
            case 1 -> "Toledo";
            case 2 -> "Outro Município";
            case 3 -> "Outro País";
            default -> fallback;
        };
    }

    private String mapTransgenero(int code, String fallback) {
        return switch (code) {
            case 1 -> "Sim, pessoa trans";
            case 2 -> "Sim, travesti";
            case 3 -> "Não";
            default -> fallback;
        };
    }

    private String mapIdentidadeGenero(int code, String fallback) {
        return switch (code) {
            case 1 -> "Feminina";
            case 2 -> "Masculina";
            case 3 -> "Não binário(a)";
            default -> fallback;
        };
    }

    private String mapDeficiencia(int code, String fallback) {
        return switch (code) {
            case 1 -> "Deficiente";
            case 2 -> "Não Deficiente";
            default -> fallback;
        };
    }

    private String mapSabeLer(int code, String fallback) {
        return switch (code) {
            case 1 -> "Sabe ler e escrever";
            case 2 -> "Não sabe";
            default -> fallback;
        };
    }

    private String mapFrequentaEscola(int code, String fallback) {
        return switch (code) {
            case 1 -> "Sim, rede pública";
            case 2 -> "Sim, rede particular";
            case 3 -> "Não, já frequentou";
            case 4 -> "Nunca frequentou";
            default -> fallback;
        };
    }

    private String mapSimNao(int code, String fallback) {
        return switch (code) {
            case 1 -> "Sim";
            case 2 -> "Não";
            default -> fallback;
        };
    }

    private String mapCursoAtual(int code, String fallback) {
        return switch (code) {
            case 1 -> "Creche";
            case 2 -> "Pré-escola";
            case 3 -> "Classe de alfabetização";
            case 4 -> "Ensino Fundamental regular (8 anos)";
            case 5 -> "Ensino Fundamental regular (9 anos)";
            case 6 -> "Ensino Fundamental especial";
            case 7 -> "Ensino Médio regular";
            case 8 -> "Ensino Médio especial";
            case 9 -> "Ensino Fundamental EJA 1a a 4a";
            case 10 -> "Ensino Fundamental EJA 5a a 8a";
            case 11 -> "Ensino Médio EJA";
            case 12 -> "Alfabetização para adultos";
            case 13 -> "Superior/Aperfeiçoamento/Especialização";
            case 14 -> "Pré-vestibular";
            default -> fallback;
        };
    }

    private String mapCursoAnterior(int code, String fallback) {
        return switch (code) {
            case 1 -> "Creche";
            case 2 -> "Pré-escola";
            case 3 -> "Classe de alfabetização";
            case 4 -> "Ensino Fundamental 1a a 4a";
            case 5 -> "Ensino Fundamental 5a a 8a";
            case 6 -> "Ensino Fundamental (9 anos)";
            case 7 -> "Ensino Fundamental especial";
            case 8 -> "Ensino Médio";
            case 9 -> "Ensino Médio especial";
            case 10 -> "Ensino Fundamental EJA 1a a 4a";
            case 11 -> "Ensino Fundamental EJA 5a a 8a";
            case 12 -> "Ensino Médio EJA";
            case 13 -> "Superior/Aperfeiçoamento/Especialização";
            case 14 -> "Alfabetização para adultos";
            case 15 -> "Nenhum";
            default -> fallback;
        };
    }

    private String mapTrabalhoPrincipal(int code, String fallback) {
        return switch (code) {
            case 1 -> "Trabalhador autônomo";
            case 2 -> "Trabalhador temporário em área rural";
            case 3 -> "Empregado sem carteira";
            case 4 -> "Empregado com carteira";
            case 5 -> "Doméstico sem carteira";
            case 6 -> "Doméstico com carteira";
            case 7 -> "Não remunerado";
            case 8 -> "Militar/Servidor público";
            case 9 -> "Empregador";
            case 10 -> "Estagiário";
            case 11 -> "Aprendiz";
            default -> fallback;
        };
    }

    /**
     * Skips negative and out-of-range indexes and null cells, and returns the first non-blank
     * trimmed value or "".
     */
    private String firstNonBlankRaw(List<String> row, List<Integer> indexes) {
        for (int idx : indexes) {
            if (idx < 0 || idx >= row.size()) {
                continue;
            }
            String value = row.get(idx) == null ? "" : row.get(idx).trim();
            if (!value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    private String firstNonBlankNormalized(List<String> row, List<Integer> indexes) {
        return normalizeValue(firstNonBlankRaw(row, indexes));
    }

    // Unwraps spreadsheet text literals of the form ="value"
    private String normalizeValue(String value) {
        if (value == null) {
            return "";
        }
        String v = value.trim();
        // The pattern must match the whole trimmed string. For example, ="0012" becomes 0012 and
        // ="" becomes "".
        if (v.matches("=\\\".*\\\"")) {
            return v.substring(2, v.length() - 1);
        }
        return v;
    }

    /**
     * Accepts 1, S, SIM and TRUE in any letter case, after unwrapping. Any other value, including
     * "N", "0" and "2", is false.
     */
    private boolean isTrueFlag(String value) {
        String v = normalizeValue(value).trim().toUpperCase();
        return "1".equals(v) || "S".equals(v) || "SIM".equals(v) || "TRUE".equals(v);
    }

    private void addIfNotBlank(List<String> target, String value) {
        String normalized = normalizeValue(value);
        if (!normalized.isBlank()) {
            target.add(normalized);
        }
    }

    /**
     * Normalises each value and drops the blank ones, so missing parts leave no doubled
     * separators.
     */
    private String joinNonBlank(String separator, String... values) {
        List<String> list = new ArrayList<>();
        for (String value : values) {
            String normalized = normalizeValue(value);
            if (!normalized.isBlank()) {
                list.add(normalized);
            }
        }
        return String.join(separator, list);
    }

    // Strips a trailing " (n)" suffix used to disambiguate repeated headers
    private String baseHeader(String header) {
        if (header == null) {
            return "";
        }
        // Only a final suffix preceded by whitespace is removed. For example, "NOM-PESSOA (3)"
        // becomes "NOM-PESSOA", while "NOM(3)" and "A (1) B" stay as they are.
        return header.replaceFirst("\\s+\\(\\d+\\)$", "").trim();
    }

    /**
     * Always reports the first line, then every fiftieth of the total. For example, 1,000,000
     * lines give a step of 20,000, and 30 lines give a step of 1, so every line is reported. With
     * an unknown total, it reports every 20,000 lines.
     */
    private boolean shouldReport(long lineNumber, long totalLines) {
        if (lineNumber == 1L) {
            return true;
        }
        if (totalLines <= 0L) {
            if (lineNumber % 20_000L == 0L) {
                return true;
            }
            return false;
        }
        long step = Math.max(1L, totalLines / 50L);
        if (lineNumber % step == 0L) {
            return true;
        }
        return false;
    }

    /**
     * Like shouldReport, but it also reports the last person so writing can reach 1.0. That report
     * is skipped when the last person is a duplicate, because the loop continues before reaching
     * it.
     */
    private boolean shouldReportWrite(long written, long totalPeople) {
        if (written <= 1L) {
            return true;
        }
        if (totalPeople <= 0L) {
            if (written % 10_000L == 0L) {
                return true;
            }
            return false;
        }
        long step = Math.max(1L, totalPeople / 50L);
        if ((written % step != 0L) && written != totalPeople) {
            return false;
        }
        return true;
    }

    /**
     * Maps reading into 0.70–0.94. For example, half of the lines gives 0.70 + 0.5 × 0.24 = 0.82.
     * An unknown total gives -1.
     */
    private double mapSummaryReadProgress(long lineNumber, long totalLines) {
        if (totalLines <= 0L) {
            return -1.0;
        }
        double ratio = Math.min(1.0, (double) lineNumber / totalLines);
        return Math.min(1.0, FULL_STAGE_WEIGHT + (ratio * (SUMMARY_STAGE_WEIGHT - 0.06)));
    }

    /**
     * Maps writing into 0.94–1.0. For example, 25 of 100 people gives 0.94 + 0.25 × 0.06 = 0.955.
     */
    private double mapSummaryWriteProgress(long written, long totalPeople) {
        if (totalPeople <= 0L) {
            return -1.0;
        }
        double ratio = Math.min(1.0, (double) written / totalPeople);
        return Math.min(1.0, 0.94 + (ratio * 0.06));
    }

    /**
     * Pads a single digit so it matches the two-character codes in PERSON_REGS. For example, "4"
     * and ="5" become "04" and "05", while "12" and "A" are unchanged.
     */
    private String normalizeRegType(String rawReg) {
        String reg = normalizeValue(rawReg).trim();
        if (reg.isBlank()) {
            return "";
        }
        if (reg.length() == 1 && reg.matches("\\d")) {
            return "0" + reg;
        }
        return reg;
    }

    /**
     * Splits one line on semicolons. A quote opens a quoted field only at the start of a field,
     * and a doubled quote inside it yields one quote. For example, a;"b;c";"d""e" gives [a, b;c,
     * d"e]. A quote later in a field is kept literally, so ="12" survives as the text ="12". A
     * trailing semicolon yields a final empty field.
     */
    private List<String> parseCsvLine(String line) {
        List<String> result = new ArrayList<>();
        if (line == null) {
            result.add("");
            return result;
        }

        StringBuilder current = new StringBuilder(line.length() + 16);
        boolean inQuotes = false;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                if (inQuotes) {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        current.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else if (current.length() == 0) {
                    inQuotes = true;
                } else {
                    current.append(c);
                }
            } else if (c == ';' && !inQuotes) {
                result.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        result.add(current.toString());
        return result;
    }

    /**
     * Every cell passes through escapeCsv before the cells are joined with ';', the same separator
     * parseCsvLine splits on.
     */
    private String joinRow(String[] values) {
        StringBuilder sb = new StringBuilder(4096);
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(';');
            }
            sb.append(escapeCsv(values[i]));
        }
        return sb.toString();
    }

    /**
     * Empty values stay empty, and values in the ="..." form are written exactly as they are. Any
     * other value is quoted only when it contains a semicolon, a quote or a line break, with inner
     * quotes doubled. For example, a"b becomes "a""b".
     */
    private String escapeCsv(String value) {
        String v = value == null ? "" : value;
        if (v.isEmpty()) {
            return "";
        }
        if (v.matches("=\\\".*\\\"")) {
            return v;
        }

        boolean mustQuote = v.contains(";") || v.contains("\"") || v.contains("\n") || v.contains("\r");
        if (!mustQuote) {
            return v;
        }

        return "\"" + v.replace("\"", "\"\"") + "\"";
    }

    /**
     * Failures to delete are ignored, so cleanup in export's finally block cannot replace the
     * method's result or its original exception.
     */
    private void deleteIfExists(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }
}
