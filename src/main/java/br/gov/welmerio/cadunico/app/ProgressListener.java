package br.gov.welmerio.cadunico.app;

/**
 * Callback para acompanhar progresso da exportacao.
 */
public interface ProgressListener {
    /**
     * progress is -1 when the input size could not be read, otherwise between 0 and 1.
     */
    void onProgress(long lineNumber, double progress, String message);
}
