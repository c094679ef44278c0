package br.gov.welmerio.cadunico.app;

import java.nio.file.Path;

/**
 * Parametros de entrada/saida de uma execucao de exportacao.
 */
public record ImportRequest(Path inputTxt, Path outputCsv) {
}
