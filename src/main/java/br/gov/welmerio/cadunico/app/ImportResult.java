package br.gov.welmerio.cadunico.app;

import java.nio.file.Path;

/**
 * Resultado final consolidado da exportacao.
 */
public record ImportResult(long linesRead, long peopleConsolidated, Path outputPath) {
}
