/*
 * Converts a fixed-width text file into a semicolon-separated CSV with one output row per input
 * line, using a field layout read once from a classpath CSV in the constructor. LayoutDefinition
 * turns that layout into one header row and, per REG code, a sorted list of fields each bound to a
 * column index. export reads each line, takes the REG code from a fixed offset, fills four leading
 * columns, then writes only that REG's fields, formatted by field name or description. Along the
 * way it collects distinct family and member keys from person REGs and reports byte-based progress
 * to an optional listener.
 */
package br.gov.welmerio.cadunico.export;

import br.gov.welmerio.cadunico.app.ProgressListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exportador de CSV COMPLETO baseado no layout versionado em resource.
 *
 * Objetivo:
 * - percorrer todas as linhas do TXT v6.27;
 * - mapear todos os campos conhecidos por REG;
 * - gravar uma unica linha de cabecalho;
 * - aplicar formatacoes seguras (datas, renda, valores e faixas de renda).
 */
public class FullCsvExporter {

    /**
     * linesRead counts every line read, blank or not; peopleConsolidated is the size of the
     * distinct family|member key set built in export.
     */
    public record ExportSummary(long linesRead, long peopleConsolidated) {
    }

    /** Estrutura bruta lida do CSV de layout (antes da deduplicacao de colunas). */
    private record RawLayoutField(
            String regType,
            String fieldCode,
            String fieldName,
            String description,
            int pos1Based,
            int length
    ) {
    }

    /** Campo final de layout com indice de coluna ja resolvido para o CSV. */
    private record LayoutField(
            String regType,
            String fieldCode,
            String fieldName,
            String description,
            int pos1Based,
            int length,
            int columnIndex
    ) {
    }

    /**
     * Repositorio de layout em memoria.
     *
     * headers: linha de cabecalho final do arquivo CSV.
     * byReg: lista de campos ordenada por POS para cada RegType.
     */
    private record LayoutDefinition(
            List<String> headers,
            Map<String, List<LayoutField>> byReg
    ) {
        /**
         * Works in three steps: parse and filter layout rows, add the fields from
         * applyLayoutFixes, then sort and assign column indexes; a row is dropped when it has
         * fewer than six parts, a non-numeric position or length, an empty name or a length of
         * zero.
         */
        private static LayoutDefinition loadFromResource(String resourcePath) {
            // Le layout versionado em classpath. Este CSV e base para mapear campos de todos os REGs.
            List<RawLayoutField> rawFields = new ArrayList<>();

            // getResourceAsStream returns null for a missing resource, so the InputStreamReader
            // constructor throws NullPointerException, which the second catch reports as a missing
            // layout.
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(LayoutDefinition.class.getResourceAsStream(resourcePath), StandardCharsets.UTF_8)
            )) {
                // The first line is the layout file's own header; an empty resource aborts loading
                // instead of producing a layout with only the fixed columns.
                String line = br.readLine(); // descarta cabecalho tecnico do arquivo de layout
                if (line == null) {
                    throw new IllegalStateException("Arquivo de layout vazio: " + resourcePath);
                }

                while ((line = br.readLine()) != null) {
                    if (line.isBlank()) {
                        continue;
                    }

                    // The limit of 8 keeps any semicolons after the seventh separator inside the
                    // description part; the description is optional and defaults to empty.
                    String[] parts = line.split(";", 8);
                    if (parts.length < 6) {
                        continue;
                    }

                    // Removes any U+FEFF byte order mark character from the REG code before it is
                    // normalized.
                    String reg = parts[0].replace("\uFEFF", "").trim();
                    String fieldCode = parts[2].trim();
                    String fieldName = parts[3].trim();
                    String posTxt = parts[4].trim();
                    String lenTxt = parts[5].trim();
                    String description = parts.length >= 8 ? parts[7].trim() : "";

                    if (!posTxt.matches("\\d+") || !lenTxt.matches("\\d+")) {
                        continue;
                    }

                    int pos = Integer.parseInt(posTxt);
                    int len = Integer.parseInt(lenTxt);

                    if (fieldName.isEmpty() || len <= 0) {
                        continue;
                    }

                    // Normalizing here uses the same rules as export, so a layout REG of "5" and a
                    // line REG of "5" both become the key "05".
                    rawFields.add(new RawLayoutField(normalizeRegStatic(reg), fieldCode, fieldName, description, pos, len));
                }
            } catch (IOException e) {
                throw new RuntimeException("Falha ao carregar definicoes de layout: " + resourcePath, e);
            } catch (NullPointerException e) {
                throw new RuntimeException("Recurso de layout não encontrado: " + resourcePath, e);
            }

            // Fixes run before sorting so the added fields receive column indexes in position
            // order alongside the rest.
            applyLayoutFixes(rawFields);

            // This order decides the column indexes: numeric REGs ascending, non-numeric ones
            // after them because parseReg gives them Integer.MAX_VALUE, then position, then
            // length.
            rawFields.sort((a, b) -> {
                int regCmp = compareReg(a.regType(), b.regType());
                if (regCmp != 0) {
                    return regCmp;
                }
                int posCmp = Integer.compare(a.pos1Based(), b.pos1Based());
                if (posCmp != 0) {
                    return posCmp;
                }
                return Integer.compare(a.length(), b.length());
            });

            // Cabecalho base unico de todas as colunas (fixo + NOME_CAMPO).
            List<String> headers = new ArrayList<>();
            // The four fixed headers take indexes 0 to 3, matching COL_LINE_NUMBER through
            // COL_MEMBER_CODE, so layout columns start at index 4.
            headers.add("NUMERO_LINHA_ARQUIVO");
            headers.add("TIPO_REG");
            headers.add("CODIGO_FAMILIAR");
            headers.add("NUMERO_MEMBRO_FAMILIA");

            Map<String, Integer> usedNames = new HashMap<>();
            Map<String, List<LayoutField>> byReg = new LinkedHashMap<>();

            for (RawLayoutField raw : rawFields) {
                // Em caso de nome repetido, renomeia com (2), (3)...
                String baseHeader = cleanHeader(raw.fieldName());

                // Repeated cleaned names get a counter across all REGs: the second "NOME" becomes
                // "NOME (2)" and the third "NOME (3)", so repeated names can be told apart in the
                // header.
                int seq = usedNames.getOrDefault(baseHeader, 0) + 1;
                usedNames.put(baseHeader, seq);
                String finalHeader = seq == 1 ? baseHeader : baseHeader + " (" + seq + ")";

                // The column index equals the header's position in the list, so row[columnIndex]
                // in export lines up with this header.
                int columnIndex = headers.size();
                headers.add(finalHeader);

                // Each REG's list inherits the sorted order, and the LinkedHashMap keeps REGs in
                // the order they were first met.
                byReg.computeIfAbsent(raw.regType(), k -> new ArrayList<>())
                        .add(new LayoutField(
                                raw.regType(),
                                raw.fieldCode(),
                                raw.fieldName(),
                                raw.description(),
                                raw.pos1Based(),
                                raw.length(),
                                columnIndex
                        ));
            }

            return new LayoutDefinition(headers, byReg);
        }

        /**
         * Acrescenta campos ausentes no layout base.
         */
        private static void applyLayoutFixes(List<RawLayoutField> rawFields) {
            // Each addition is skipped when a field of the same REG with the same position and
            // length already exists; names and codes are not compared.
            addFieldIfMissing(rawFields, "00", "SIS", "NOM-ARQUIVO-HDR", "Nome do arquivo de extração", 40, 30);
            addFieldIfMissing(rawFields, "00", "SIS", "COD-VERSAO-LAYOUT-HDR", "Código da versão do layout", 70, 5);
            addFieldIfMissing(rawFields, "00", "SIS", "DTA-POSICAO-CADASTRO-HDR", "Data da posição do cadastro no formato DDMMAAAA", 75, 8);
            addFieldIfMissing(rawFields, "00", "SIS", "DTA-EXTRACAO-DADOS-HDR", "Data da extração dos dados no formato DDMMAAAA", 83, 8);

            addFieldIfMissing(rawFields, "05", "5.03-1", "NUM-IDENTIDADE-PESSOA", "Número da CI da Pessoa", 323, 20);
        }

        /**
         * Linear scan per call; a match on REG, position and length alone counts as the field
         * being present.
         */
        private static void addFieldIfMissing(List<RawLayoutField> rawFields,
                                              String regType,
                                              String fieldCode,
                                              String fieldName,
                                              String description,
                                              int pos1Based,
                                              int length) {
            for (RawLayoutField field : rawFields) {
                if (field.regType().equals(regType) && field.pos1Based() == pos1Based && field.length() == length) {
                    return;
                }
            }
            rawFields.add(new RawLayoutField(regType, fieldCode, fieldName, description, pos1Based, length));
        }

        /**
         * Example: "05" against "21" compares 5 with 21; two non-numeric codes both parse to
         * Integer.MAX_VALUE and fall back to string order.
         */
        private static int compareReg(String a, String b) {
            int ai = parseReg(a);
            int bi = parseReg(b);
            if (ai != bi) {
                return Integer.compare(ai, bi);
            }
            return a.compareTo(b);
        }

        private static int parseReg(String reg) {
            if (reg != null && reg.matches("\\d+")) {
                return Integer.parseInt(reg);
            }
            return Integer.MAX_VALUE;
        }

        /**
         * Examples: "5" becomes "05", a blank value becomes "??", "AB" stays "AB", and numeric
         * codes of two or more digits are unchanged.
         */
        private static String normalizeRegStatic(String regType) {
            if (regType == null) {
                return "??";
            }
            String t = regType.trim();
            if (!t.matches("\\d+")) {
                return t.isEmpty() ? "??" : t;
            }
            return t.length() == 1 ? "0" + t : t;
        }

        /**
         * Replaces ';' with ',' so a field name cannot add a column to the header row, and folds
         * line breaks and runs of whitespace into single spaces.
         */
        private static String cleanHeader(String header) {
            String h = header == null ? "" : header;
            h = h.replace(';', ',');
            h = h.replaceAll("[\\r\\n]+", " ");
            h = h.replaceAll("\\s{2,}", " ").trim();
            return h;
        }
    }

    /**
     * windows-1252 encodes each character as one byte, which lets estimateLineBytes count
     * characters as bytes.
     */
    private static final Charset INPUT_CHARSET = Charset.forName("windows-1252");
    public static final Charset CSV_CHARSET = Charset.forName("windows-1252");
    /**
     * Besides the start and end calls in export, progress is reported every 20,000 lines.
     */
    private static final long REPORT_EVERY = 20_000L;

    // Posicao (0-based) e tamanho do REG no arquivo bruto.
    private static final int REG_TYPE_POS_ZERO_BASED = 37;
    /**
     * With offset 37 this reads 1-based characters 38 and 39 of each line.
     */
    private static final int REG_TYPE_LEN = 2;
    /**
     * Added per line because readLine drops the terminator; with CRLF endings the running total
     * matches the file size.
     */
    private static final long LINE_BREAK_BYTES = 2L; // assumindo quebra CRLF

    // Contagem de pessoa unica.
    private static final Set<String> PERSON_REGS_FOR_COUNT = Set.of("04", "05", "06", "07", "08", "21");

    // Campos tratados especialmente na formatacao de CSV completo.
    private static final Set<String> MONEY_FIELDS = Set.of(
            "VLR-RENDA-MEDIA-FAM",
            "VAL-DESP-ENERGIA-FAM",
            "VAL-DESP-AGUA-ESGOTO-FAM",
            "VAL-DESP-GAS-FAM",
            "VAL-DESP-ALIMENTACAO-FAM",
            "VAL-DESP-TRANSPOR-FAM",
            "VAL-DESP-ALUGUEL-FAM",
            "VAL-DESP-MEDICAMENTOS-FAM"
    );

    /**
     * Names are matched after trim and uppercase in formattedField; matching values only lose
     * their leading zeros.
     */
    private static final Set<String> QUANTITY_FIELDS = Set.of(
            "QTD_PES_CALC_RND",
            "QTD-PESSOAS-DOMIC-FAM",
            "QTD-MESES-12-MESES-MEMB"
    );

    // Colunas fixas iniciais do CSV COMPLETO.
    // Mantem rastreabilidade de arquivo e posicao alem dos campos de layout.
    private static final int COL_LINE_NUMBER = 0;
    private static final int COL_REG = 1;
    private static final int COL_FAMILY_CODE = 2;
    private static final int COL_MEMBER_CODE = 3;

    /**
     * Built once in the constructor and only read afterwards, so one exporter can run export
     * several times.
     */
    private final LayoutDefinition layout;

    /**
     * Layout loading failures surface as RuntimeException here, so creating the exporter fails
     * when the resource is missing or unreadable.
     */
    public FullCsvExporter() {
        // Carrega o layout versionado no classpath.
        this.layout = LayoutDefinition.loadFromResource("/layout/layout_v6_27_fields.csv");
    }

    /**
     * Varre TXT completo e grava CSV com TODAS as colunas do layout.
     */
    public ExportSummary export(Path inputFile, Path outputFile, ProgressListener listener) {
        // Returns -1 when the size cannot be read; computeProgressRatio then reports -1 instead of
        // a ratio.
        long totalBytes = safeFileSize(inputFile);
        long processedBytes = 0;
        long lineNumber = 0;
        Set<String> uniquePeople = new HashSet<>();

        if (listener != null) {
            listener.onProgress(0, 0, "Iniciando exportacao CSV completo");
        }

        try (BufferedReader reader = Files.newBufferedReader(inputFile, INPUT_CHARSET);
             BufferedWriter writer = Files.newBufferedWriter(outputFile, CSV_CHARSET)) {

            // Cabecalho com uma unica linha (sem camada tecnica).
            writer.write(String.join(";", layout.headers()));
            writer.newLine();

            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                // Bytes are added before the line is parsed, so the ratio reported after line n
                // already includes line n.
                processedBytes += estimateLineBytes(line);

                String regType = extractRegType(line);
                String normalizedReg = normalizeReg(regType);

                // Um registro de saida POR linha original do TXT (1:1 com o arquivo).
                String[] row = new String[layout.headers().size()];
                // Every row has one cell per header; cells of fields outside this REG stay null
                // and esc writes them as empty, keeping the columns aligned.
                row[COL_LINE_NUMBER] = Long.toString(lineNumber);
                row[COL_REG] = normalizedReg;
                // Family and member codes are cut from every line, whatever its REG, so lines of
                // any REG carry them in the CSV.
                row[COL_FAMILY_CODE] = field(line, 14, 11); // CODIGO_FAMILIAR
                row[COL_MEMBER_CODE] = field(line, 25, 11); // NUMERO_MEMBRO_FAMILIA

                countPersonIfApplicable(normalizedReg, row[COL_FAMILY_CODE], row[COL_MEMBER_CODE], uniquePeople);

                // Cada REG recebe apenas os campos mapeados para ele no layout.
                List<LayoutField> regFields = layout.byReg().getOrDefault(normalizedReg, Collections.emptyList());
                // A REG with no layout entry, including "??", gets only the four fixed columns.
                for (LayoutField f : regFields) {
                    row[f.columnIndex()] = formattedField(line, f);
                }

                writer.write(joinRow(row));
                writer.newLine();

                if (listener != null && lineNumber % REPORT_EVERY == 0) {
                    listener.onProgress(lineNumber, computeProgressRatio(processedBytes, totalBytes),
                            "Exportando CSV completo (todos os REGs/campos)");
                }
            }

        } catch (IOException e) {
            // I/O errors on either file are rethrown unchecked, and the final listener call below
            // is then not made.
            throw new RuntimeException("Falha ao exportar CSV completo: " + outputFile, e);
        }

        if (listener != null) {
            // The final report always uses ratio 1, even when the file size was unknown.
            listener.onProgress(lineNumber, 1, "Exportacao concluida");
        }

        return new ExportSummary(lineNumber, uniquePeople.size());
    }

    /**
     * Only REGs 04, 05, 06, 07, 08 and 21 count; a person found on several of these lines is
     * counted once because the key is family code plus member code, such as "A|B".
     */
    private void countPersonIfApplicable(String regType, String familyCode, String memberCode, Set<String> uniquePeople) {
        if (!PERSON_REGS_FOR_COUNT.contains(regType)) {
            return; // apenas registros de dados de pessoa entram na contagem unica.
        }
        if (familyCode == null || familyCode.isBlank() || memberCode == null || memberCode.isBlank()) {
            return; // sem chave completa nao e possivel deduplicar corretamente.
        }
        uniquePeople.add(familyCode + "|" + memberCode);
    }

    /**
     * An empty line still adds its two line-break bytes.
     */
    private long estimateLineBytes(String line) {
        if (line == null || line.isEmpty()) {
            return LINE_BREAK_BYTES;
        }

        return line.length() + LINE_BREAK_BYTES;
    }

    private long safeFileSize(Path inputFile) {
        try {
            return Files.size(inputFile);
        } catch (IOException ex) {
            return -1L;
        }
    }

    /**
     * Example: 10,000 of 40,000 bytes gives 0.25; Math.min caps the ratio at 1.0 when the estimate
     * exceeds the real size.
     */
    private double computeProgressRatio(long processedBytes, long totalBytes) {
        if (totalBytes <= 0) {
            return -1;
        }

        return Math.min(1.0, (double) processedBytes / totalBytes);
    }

    /**
     * Each value passes through esc, so null cells become empty fields between separators.
     */
    private String joinRow(String[] values) {
        StringBuilder sb = new StringBuilder(4096);
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(';');
            }
            sb.append(esc(values[i]));
        }
        return sb.toString();
    }

    /**
     * Escapa valor para CSV.
     *
     * Regra extra:
     * - codigos com zero a esquerda e numeros longos IDs vao como ="0001234" para preservar no Excel.
     */
    private String esc(String value) {
        String v = value == null ? "" : value;

        if (v.isEmpty()) {
            return "";
        }

        // Caso Excel: IDs e codigos com zeros a esquerda ficam protegidos como texto.
        // Ex: 0007149203 -> ="0007149203" (evita virar 7149203).
        if (v.matches("0\\d+") || v.matches("\\d{11,}")) {
            // A lone "0" is kept as is because the pattern needs at least two digits, while the
            // eleven-digit "12345678901" becomes ="12345678901".
            return asExcelText(v);
        }

        // Values holding a separator, quote or line break are quoted with inner quotes doubled:
        // a"b;c becomes "a""b;c".
        boolean mustQuote = v.contains(";") || v.contains("\"") || v.contains("\n") || v.contains("\r");
        if (!mustQuote) {
            return v;
        }

        return "\"" + v.replace("\"", "\"\"") + "\"";
    }

    /**
     * Inner quotes are doubled as in a quoted CSV field so the formula text keeps its content.
     */
    private String asExcelText(String value) {
        String escaped = value.replace("\"", "\"\"");
        return "=\"" + escaped + "\"";
    }

    /**
     * Takes len characters from the 1-based position, cut short at line end and trimmed; a
     * 30-character line with position 25 and length 11 yields characters 25 to 30.
     */
    private String field(String line, int pos1Based, int len) {
        int start = pos1Based - 1;
        if (start < 0 || start >= line.length() || len <= 0) {
            return "";
        }

        int end = Math.min(start + len, line.length());
        return line.substring(start, end).trim();
    }

    /**
     * Checks run in a fixed order and the first match wins: money, quantity, FX-RND- prefix, then
     * date; any other value is returned as cut and trimmed.
     */
    private String formattedField(String line, LayoutField field) {
        String value = field(line, field.pos1Based(), field.length());
        if (value.isBlank()) {
            return "";
        }

        String fieldName = field.fieldName() == null ? "" : field.fieldName().trim().toUpperCase();

        if (MONEY_FIELDS.contains(fieldName)) {
            return formatMoneyValue(value);
        }

        if (QUANTITY_FIELDS.contains(fieldName)) {
            return formatIntegerValue(value);
        }

        if (fieldName.startsWith("FX-RND-")) {
            return formatRendaFaixa(value);
        }

        if (isDateField(field)) {
            return formatDateValue(value);
        }

        return value;
    }

    /**
     * Identifica campos de data por nome/descricao do layout.
     */
    private boolean isDateField(LayoutField field) {
        String name = field.fieldName() == null ? "" : field.fieldName().trim().toUpperCase();
        String description = field.description() == null ? "" : field.description().trim().toUpperCase();

        // Name prefixes DTA-, DAT-, DT- or DATA- mark a date; otherwise the description must
        // mention DDMMAAAA or DD/MM/AAAA.
        if (name.matches("^(DTA|DAT|DT|DATA)-.*")) {
            return true;
        }

        if (description.contains("DDMMAAAA") || description.contains("DD/MM/AAAA")) {
            return true;
        }

        return false;
    }

    /**
     * Converte DDMMAAAA para DD/MM/AAAA preservando campos/invalidos vazios.
     */
    private String formatDateValue(String value) {
        // Non-digits are dropped first, so 12345678 becomes 12/34/5678, while a value with other
        // than eight digits or all zeros is returned unchanged.
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        if (digits.length() != 8 || "00000000".equals(digits)) {
            return value == null ? "" : value;
        }

        return digits.substring(0, 2) + "/" + digits.substring(2, 4) + "/" + digits.substring(4, 8);
    }

    private String formatMoneyValue(String value) {
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        if (digits.isBlank()) {
            return "";
        }
        // The lookahead keeps the last zero: "000150" becomes "150" and "0000" becomes "0".
        String normalized = digits.replaceFirst("^0+(?!$)", "");
        return normalized.isBlank() ? "0" : normalized;
    }

    private String formatIntegerValue(String value) {
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        if (digits.isBlank()) {
            return "";
        }
        // Same leading-zero rule as formatMoneyValue: "007" becomes "7".
        String normalized = digits.replaceFirst("^0+(?!$)", "");
        return normalized.isBlank() ? "0" : normalized;
    }

    private String formatRendaFaixa(String value) {
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        if (digits.isBlank()) {
            return "";
        }

        String normalized = digits.replaceFirst("^0+(?!$)", "");
        if (normalized.isBlank()) {
            normalized = "0";
        }

        // Example: "03" normalizes to "3" and gets its label; a code such as "9" has no case and
        // is returned bare.
        return switch (normalized) {
            case "0" -> "0 - Sem renda";
            case "1" -> "1 - De 1 a 109";
            case "2" -> "2 - De 110 a 218";
            case "3" -> "3 - De 219 ate 1/2 salario minimo";
            case "4" -> "4 - De 1/2 salario minimo + 1 ate 1 salario minimo";
            case "5" -> "5 - De 1 salario minimo + 1 ate 2 salarios minimos";
            case "6" -> "6 - De 2 salarios minimos + 1 ate 3 salarios minimos";
            case "7" -> "7 - Acima de 3 salarios minimos";
            default -> normalized; // Sem rotulo para faixa desconhecida.
        };
    }

    /**
     * Lines shorter than 39 characters cannot hold the REG code and are marked "??".
     */
    private String extractRegType(String line) {
        if (line.length() < REG_TYPE_POS_ZERO_BASED + REG_TYPE_LEN) {
            return "??";
        }
        return line.substring(REG_TYPE_POS_ZERO_BASED, REG_TYPE_POS_ZERO_BASED + REG_TYPE_LEN).trim();
    }

    /**
     * Same rules as normalizeRegStatic, so REGs read from lines match the layout's byReg keys.
     */
    private String normalizeReg(String regType) {
        if (regType == null) {
            return "??";
        }

        String t = regType.trim();
        if (!t.matches("\\d+")) {
            return t.isEmpty() ? "??" : t;
        }

        return t.length() == 1 ? "0" + t : t;
    }
}
