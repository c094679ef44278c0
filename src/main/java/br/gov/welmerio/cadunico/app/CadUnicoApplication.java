package br.gov.welmerio.cadunico.app;

import br.gov.welmerio.cadunico.export.FullCsvExporter;
import br.gov.welmerio.cadunico.export.SummaryColumnCatalog;
import br.gov.welmerio.cadunico.export.SummaryColumnDefinition;
import br.gov.welmerio.cadunico.export.SummaryCsvExporter;

import java.util.List;

/**
 * Fachada de alto nivel para disparar os dois tipos de saida.
 */
public class CadUnicoApplication {
    /**
     * Each exporter is built once per application; FullCsvExporter loads and indexes the layout
     * resource in its constructor, so that cost is paid here, not per run.
     */
    private final FullCsvExporter fullExporter = new FullCsvExporter();
    private final SummaryCsvExporter summaryExporter = new SummaryCsvExporter();

    /**
     * Gera CSV completo com campos de todos os REGs conhecidos.
     */
    public ImportResult run(ImportRequest request, ProgressListener listener) {
        // Line count and person count come from the exporter; the output path is echoed back from
        // the request unchanged.
        FullCsvExporter.ExportSummary summary = fullExporter.export(request.inputTxt(), request.outputCsv(), listener);
        return new ImportResult(summary.linesRead(), summary.peopleConsolidated(), request.outputCsv());
    }

    /**
     * Gera CSV resumo com as colunas selecionadas pelo usuario.
     */
    public ImportResult runSummary(ImportRequest request, List<SummaryColumnDefinition> selectedColumns, ProgressListener listener) {
        // The summary exporter returns FullCsvExporter.ExportSummary, so both modes report the
        // same two counters.
        FullCsvExporter.ExportSummary summary = summaryExporter.export(
                request.inputTxt(),
                request.outputCsv(),
                selectedColumns,
                listener
        );
        return new ImportResult(summary.linesRead(), summary.peopleConsolidated(), request.outputCsv());
    }

    /**
     * Catalogo de colunas disponiveis para o CSV resumo.
     */
    public List<SummaryColumnDefinition> summaryColumns() {
        // Delegates to the static catalog; nothing here filters or caches the list.
        return SummaryColumnCatalog.columns();
    }
}
