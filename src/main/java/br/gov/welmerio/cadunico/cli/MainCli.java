/*
 * Command-line entry that runs the full CSV export from an input text file to an output path, then
 * prints the line count and distinct-person count.
 */
package br.gov.welmerio.cadunico.cli;

import br.gov.welmerio.cadunico.app.CadUnicoApplication;
import br.gov.welmerio.cadunico.app.ImportRequest;
import br.gov.welmerio.cadunico.app.ImportResult;

import java.nio.file.Path;

/**
 * Entrada de linha de comando para gerar apenas o CSV completo.
 */
public class MainCli {
    public static void main(String[] args) {
        // With fewer than two arguments only the usage text is printed; any arguments after the
        // second are ignored.
        if (args.length < 2) {
            System.out.println("Uso: java -jar cadunico-java-1.0.0.jar <arquivo_txt> <saida_csv>");
            return;
        }

        ImportRequest request = new ImportRequest(Path.of(args[0]), Path.of(args[1]));
        CadUnicoApplication app = new CadUnicoApplication();
        // A null listener makes the exporter skip every progress report.
        ImportResult result = app.run(request, null);

        System.out.println("Processo finalizado.");
        System.out.println("Linhas lidas: " + result.linesRead());
        System.out.println("Pessoas consolidadas: " + result.peopleConsolidated());
        System.out.println("Saida completa: " + result.outputPath());
    }
}
