package br.gov.welmerio.cadunico.export;

import java.util.List;

/**
 * Coluna disponivel para o CSV resumo (personalizado).
 *
 * key: identificador estavel gravado nos perfis; label: cabecalho do CSV resumo e texto da lista;
 * reg: REG de origem com dois digitos; sourceHeaders: cabecalhos do CSV completo em ordem de
 * prioridade; defaultSelected: faz parte do perfil PADRÃO.
 */
public record SummaryColumnDefinition(
        String key,
        String label,
        String reg,
        List<String> sourceHeaders,
        DerivedKind derivedKind,
        boolean defaultSelected
) {

    /** Forma de montar o valor: direto da primeira fonte preenchida ou derivado de varias fontes. */
    public enum DerivedKind {
        /**
         * DIRETO reads a single source. The other two combine every listed source, and in the
         * catalog each one is named like the column key that uses it.
         */
        DIRETO,
        DEFICIENCIAS,
        ENDERECO_COMPLETO
    }
}
