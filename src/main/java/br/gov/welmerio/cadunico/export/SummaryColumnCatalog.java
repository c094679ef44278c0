/*
 * Defines the fixed list of columns that the summary CSV can offer, in display order. Each column
 * has a two-digit REG and one or more headers of the full CSV that it reads from. Most entries are
 * built by direct(), where the source header is both the key and the only source. The address and
 * disabilities entries each list eight source headers and a derived kind, so their value is
 * assembled from several fields. The first ten entries are flagged as defaultSelected, which forms
 * the default profile, and columns() hands every caller this same list.
 */
package br.gov.welmerio.cadunico.export;

import java.util.List;

/**
 * Catalogo fixo das colunas do CSV resumo, na ordem de exibicao.
 */
public final class SummaryColumnCatalog {

    /**
     * List.of makes the catalog immutable and rejects null entries. FullCsvExporterTest checks
     * that every key is unique, every source header exists in the full CSV header and every reg
     * has exactly two digits. Any new entry must keep all three rules.
     */
    private static final List<SummaryColumnDefinition> COLUMNS = List.of(
            // Identificacao (perfil PADRÃO).
            direct("CODIGO_FAMILIAR", "Código familiar", "01", true),
            direct("NUMERO_MEMBRO_FAMILIA", "Número do membro", "04", true),
            direct("NOM-PESSOA", "Nome da pessoa", "04", true),
            direct("NUM-NIS-PESSOA-ATUAL", "NIS", "04", true),
            direct("NUM-CPF-PESSOA", "CPF", "05", true),
            direct("DTA-NASC-PESSOA", "Data de nascimento", "04", true),
            direct("COD-SEXO-PESSOA", "Sexo", "04", true),
            direct("COD-PARENTESCO-RF-PESSOA", "Parentesco com o RF", "04", true),
            new SummaryColumnDefinition("ENDERECO_COMPLETO", "Endereço completo", "01", List.of(
                    "NOM-LOCALIDADE-FAM",
                    "NOM-TIP-LOGRADOURO-FAM",
                    "NOM-TITULO-LOGRADOURO-FAM",
                    "NOM-LOGRADOURO-FAM",
                    "NUM-LOGRADOURO-FAM",
                    "DES-COMPLEMENTO-FAM",
                    "DES-COMPLEMENTO-ADIC-FAM",
                    "NUM-CEP-LOGRADOURO-FAM"
            ), SummaryColumnDefinition.DerivedKind.ENDERECO_COMPLETO, true),
            direct("VLR-RENDA-MEDIA-FAM", "Renda média da família", "03", true),

            // Familia: controle do cadastro.
            direct("COD-EST-CADASTRAL-FAM", "Estado cadastral da família", "01", false),
            direct("IND-CADASTRO-VALIDO-FAM", "Cadastro válido", "01", false),
            direct("COD-CONDICAO-CADASTRO-FAM", "Condição do cadastro", "01", false),
            direct("COD-MODALIDADE-FAM", "Modalidade da operação", "01", false),
            direct("COD-FORMA-COLETA-FAM", "Forma de coleta", "01", false),

            // Pessoa.
            direct("COD-RACA-COR-PESSOA", "Raça ou cor", "04", false),
            direct("COD-LOCAL-NASCIMENTO-PESSOA", "Local de nascimento", "04", false),
            direct("COD-EST-CADASTRAL-MEMB", "Estado cadastral da pessoa", "04", false),
            direct("IND-TRANSGENERO", "Pessoa trans ou travesti", "04", false),
            direct("IND-IDENTIDADE-GENERO", "Informou identidade de gênero", "04", false),
            direct("NU-TIPO-IDENTIDADE-GENERO", "Identidade de gênero", "04", false),
            direct("COD-DEFICIENCIA-MEMB", "Tem deficiência", "06", false),
            new SummaryColumnDefinition("DEFICIENCIAS", "Deficiências", "06", List.of(
                    "IND-DEF-CEGUEIRA-MEMB",
                    "IND-DEF-BAIXA-VISAO-MEMB",
                    "IND-DEF-SURDEZ-PROFUNDA-MEMB",
                    "IND-DEF-SURDEZ-LEVE-MEMB",
                    "IND-DEF-FISICA-MEMB",
                    "IND-DEF-MENTAL-MEMB",
                    "IND-DEF-SINDROME-DOWN-MEMB",
                    "IND-DEF-TRANSTORNO-MENTAL-MEMB"
            ), SummaryColumnDefinition.DerivedKind.DEFICIENCIAS, false),
            direct("COD-SABE-LER-ESCREVER-MEMB", "Sabe ler e escrever", "07", false),
            direct("IND-FREQUENTA-ESCOLA-MEMB", "Frequenta escola", "07", false),
            direct("COD-CURSO-FREQUENTA-MEMB", "Curso que frequenta", "07", false),
            direct("COD-CURSO-FREQUENTOU-PESSOA-MEMB", "Curso mais elevado que frequentou", "07", false),
            direct("COD-TRABALHOU-MEMB", "Trabalhou na semana passada", "08", false),
            direct("COD-AFASTADO-TRAB-MEMB", "Afastado do trabalho", "08", false),
            direct("COD-AGRICULTURA-TRAB-MEMB", "Trabalho na agricultura", "08", false),
            direct("COD-PRINCIPAL-TRAB-MEMB", "Função principal no trabalho", "08", false),
            direct("COD-TRABALHO-12-MESES-MEMB", "Trabalhou nos últimos 12 meses", "08", false),

            // Transferencia e representante legal.
            direct("COD-SEXO-MEMBT", "Sexo do membro transferido", "17", false),
            direct("COD-RACA-COR-MEMBT", "Raça ou cor do membro transferido", "17", false),
            direct("COD-EST-CADASTRAL-ATUAL-MEMBT", "Estado cadastral do membro transferido", "17", false),
            direct("COD-EST-CADASTRAL-ATUAL-FAMT", "Estado cadastral da família de origem", "17", false),
            direct("COD-SEXO-RL", "Sexo do representante legal", "18", false)
    );

    /**
     * The class only exposes static data, so it has no instances.
     */
    private SummaryColumnCatalog() {
    }

    /**
     * Returns the shared immutable list, so callers cannot reorder or extend the catalog. The list
     * order is the order in which columns are shown.
     */
    public static List<SummaryColumnDefinition> columns() {
        return COLUMNS;
    }

    /** Coluna simples cuja chave e o proprio cabecalho de origem no CSV completo. */
    private static SummaryColumnDefinition direct(String sourceHeader, String label, String reg, boolean defaultSelected) {
        // The key equals the source header, so saved profiles store the full-CSV header name. For
        // example, direct("NUM-CPF-PESSOA", "CPF", "05", true) yields the key NUM-CPF-PESSOA with
        // the single source [NUM-CPF-PESSOA] and the DIRETO kind.
        return new SummaryColumnDefinition(sourceHeader, label, reg, List.of(sourceHeader),
                SummaryColumnDefinition.DerivedKind.DIRETO, defaultSelected);
    }
}
