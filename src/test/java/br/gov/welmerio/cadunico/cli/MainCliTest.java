/*
 * Calls the command-line entry point with System.out redirected into a buffer. It checks the
 * printed counts and the CSV written from the sample, and it checks that a missing output argument
 * prints the usage text and creates nothing.
 */
package br.gov.welmerio.cadunico.cli;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainCliTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The real stream is kept at construction so that restoreOut can put it back after each test.
     */
    private final PrintStream originalOut = System.out;

    @TempDir
    Path tmp;

    @BeforeEach
    void captureOut() {
        // Auto-flush makes each println reach the buffer before out.toString() is read.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restoreOut() {
        System.setOut(originalOut);
    }

    @Test
    void writesFullCsvAndPrintsCounts() throws Exception {
        Path input = Path.of(getClass().getResource("/cadunico_exemplo.txt").toURI());
        Path csv = tmp.resolve("saida.csv");

        MainCli.main(new String[]{input.toString(), csv.toString()});

        String printed = out.toString();
        assertTrue(printed.contains("Linhas lidas: 18"), printed);
        assertTrue(printed.contains("Pessoas consolidadas: 2"), printed);
        assertTrue(printed.contains("Saida completa: " + csv), printed);
        // The file has 19 lines: one header plus one row for each of the 18 input lines. It is
        // read as windows-1252.
        assertEquals(19, Files.readAllLines(csv, Charset.forName("windows-1252")).size());
    }

    @Test
    void missingOutputPathPrintsUsageAndWritesNothing() {
        MainCli.main(new String[]{tmp.resolve("entrada.txt").toString()});

        assertTrue(out.toString().startsWith("Uso: java -jar cadunico-java-1.0.0.jar <arquivo_txt> <saida_csv>"));
        // The temporary directory must still be empty after the usage path.
        assertEquals(0, tmp.toFile().list().length);
    }
}
