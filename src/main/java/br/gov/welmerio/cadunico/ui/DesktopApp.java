/*
 * Builds a JavaFX desktop window that converts a chosen TXT file into a CSV, either with every
 * field or with a user-picked set of summary columns. The column definitions come from the
 * application object, are wrapped in checkbox options, and feed a filtered, sorted list view;
 * named selection profiles are kept in an ordered map and persisted through the preset store.
 * Export runs on a daemon worker thread whose progress and message are bound to the progress bar
 * and status label, and the UI is locked until the task succeeds or fails. Startup order matters:
 * columns must exist before profiles are loaded and before the panel builds its REG choices.
 */
package br.gov.welmerio.cadunico.ui;

import br.gov.welmerio.cadunico.app.CadUnicoApplication;
import br.gov.welmerio.cadunico.app.ImportRequest;
import br.gov.welmerio.cadunico.app.ImportResult;
import br.gov.welmerio.cadunico.export.SummaryColumnDefinition;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Main window; all state lives in instance fields that are touched only on the JavaFX thread,
 * except the fields the worker task reads.
 */
public class DesktopApp extends Application {
    /**
     * Canonical name of the built-in profile; it is always recomputed from the column definitions
     * and is never read from storage.
     */
    private static final String DEFAULT_PROFILE_NAME = "PADRÃO";
    /**
     * Older spellings that are accepted as aliases of the built-in profile name,
     * case-insensitively, and are folded into it on load.
     */
    private static final String LEGACY_DEFAULT_PROFILE_NAME = "PADRAO";
    private static final String LEGACY_BASE_DEFAULT_PROFILE_NAME = "PADRAO_BASE1";

    private final CadUnicoApplication app = new CadUnicoApplication();
    private final SummaryPresetStore presetStore = new SummaryPresetStore();

    /**
     * Every column definition paired with its checkbox state; export and profiles read this full
     * list, not the filtered view, so hidden columns still count.
     */
    private final ObservableList<ColumnOption> allColumnOptions = FXCollections.observableArrayList();
    /**
     * Profile name to selected column keys; insertion order becomes the combo order, with the
     * built-in profile put first by loadPresets.
     */
    private final Map<String, Set<String>> presets = new LinkedHashMap<>();

    /**
     * Source file for the next export; stays null until a file is chosen, which keeps the export
     * button disabled.
     */
    private File inputFile;

    private Label status;
    private Label modeHint;
    private ProgressBar progress;
    private Button selectButton;
    private Button exportButton;

    private ToggleButton modeCompleteButton;
    private ToggleButton modeSummaryButton;

    private VBox summaryPanel;
    private TextField searchField;
    private ComboBox<String> sortCombo;
    private ComboBox<String> regCombo;
    private ComboBox<String> presetCombo;
    private TextField presetNameField;

    private ListView<ColumnOption> columnListView;
    private FilteredList<ColumnOption> filteredColumns;
    private SortedList<ColumnOption> sortedColumns;

    /**
     * True while a worker task runs; refreshExportButtonState reads it so checkbox listeners
     * firing mid-run cannot re-enable export.
     */
    private boolean processingActive;

    /**
     * Columns are loaded before profiles because loadPresets derives the built-in profile from
     * them, and both must exist before buildSummaryPanel fills the REG and profile combos. The
     * mode listener is attached only after the initial selection, so updateModeUi does not run
     * before summaryPanel exists.
     */
    @Override
    public void start(Stage stage) {
        initializeSummaryColumns();
        loadPresets();

        status = new Label("Selecione o arquivo TXT para iniciar.");
        status.getStyleClass().add("status-label");

        modeHint = new Label("Modo completo: exporta todos os campos do leiaute.");
        modeHint.getStyleClass().add("status-label");

        progress = new ProgressBar(0);
        progress.setMaxWidth(Double.MAX_VALUE);

        selectButton = new Button("Selecionar TXT");
        selectButton.getStyleClass().add("primary-button");

        modeCompleteButton = new ToggleButton("Completo");
        modeSummaryButton = new ToggleButton("Personalizado");
        modeCompleteButton.getStyleClass().add("primary-button");
        modeSummaryButton.getStyleClass().add("primary-button");
        ToggleGroup modeGroup = new ToggleGroup();
        modeCompleteButton.setToggleGroup(modeGroup);
        modeSummaryButton.setToggleGroup(modeGroup);
        modeCompleteButton.setSelected(true);
        // Prevent unselecting the current active mode by clicking it again.
        modeCompleteButton.addEventFilter(MouseEvent.MOUSE_PRESSED, evt -> {
            if (modeCompleteButton.isSelected()) {
                evt.consume();
            }
        });
        modeSummaryButton.addEventFilter(MouseEvent.MOUSE_PRESSED, evt -> {
            if (modeSummaryButton.isSelected()) {
                evt.consume();
            }
        });

        exportButton = new Button("Exportar");
        exportButton.setDisable(true);
        exportButton.getStyleClass().add("primary-button");

        selectButton.setOnAction(evt -> chooseInputFile(stage));
        exportButton.setOnAction(evt -> runProcessing(stage));
        // Second guard against an empty toggle group: if selection is cleared by any other route,
        // the old mode is reselected and the listener returns early, leaving the next event to
        // refresh the UI.
        modeGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == null && oldVal != null) {
                oldVal.selectedProperty().set(true);
                return;
            }
            updateModeUi();
        });

        HBox modeButtons = new HBox(8, modeCompleteButton, modeSummaryButton);
        modeButtons.setAlignment(Pos.CENTER_LEFT);

        FlowPane actions = new FlowPane(10, 10, selectButton, modeButtons, exportButton);
        actions.setAlignment(Pos.CENTER_LEFT);

        VBox top = new VBox(8, actions, status, modeHint);
        top.setPadding(new Insets(14, 14, 6, 14));

        Label leiauteInfo = new Label("Leiaute 6_27 para conversão do arquivo do cad_único.");
        leiauteInfo.getStyleClass().add("leiaute-label");
        leiauteInfo.setWrapText(false);

        summaryPanel = buildSummaryPanel();
        summaryPanel.setVisible(false);
        // Unmanaged as well as invisible so the hidden panel takes no layout space in complete
        // mode.
        summaryPanel.setManaged(false);
        summaryPanel.setMaxHeight(Double.MAX_VALUE);

        VBox center = new VBox(10, leiauteInfo, summaryPanel);
        center.setAlignment(Pos.TOP_LEFT);
        center.setPadding(new Insets(4, 14, 0, 14));
        center.setFillWidth(true);
        // Lets the column list grow with the window, since the panel is the only growing child of
        // the center box.
        VBox.setVgrow(summaryPanel, Priority.ALWAYS);

        ImageView logoPref = loadLogo("/logos/prefeitura_toledo.png", 122);
        ImageView logoTi = loadLogo("/logos/ti_logo.png", 112);

        VBox centerProgress = new VBox(8, progress);
        centerProgress.setAlignment(Pos.CENTER);
        centerProgress.setPadding(new Insets(0, 16, 0, 16));
        centerProgress.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(centerProgress, Priority.ALWAYS);

        HBox bottom = new HBox(12, logoPref, centerProgress, logoTi);
        bottom.setAlignment(Pos.CENTER);
        bottom.setPadding(new Insets(6, 0, 0, 0));

        Label footer = new Label("© 2026 - Departamento de Tecnologia da Informação - Municipio Exemplo - CNPJ 00.000.000/0000-00");
        footer.getStyleClass().add("footer-label");
        footer.setWrapText(true);
        footer.setMaxWidth(Double.MAX_VALUE);
        footer.setAlignment(Pos.CENTER);
        footer.setTextAlignment(TextAlignment.CENTER);

        VBox bottomContainer = new VBox(8, bottom, footer);
        bottomContainer.setAlignment(Pos.CENTER);
        bottomContainer.setPadding(new Insets(0, 14, 10, 14));

        BorderPane root = new BorderPane();
        root.setTop(top);
        root.setCenter(center);
        root.setBottom(bottomContainer);

        Scene scene = new Scene(root, 1280, 740);
        // getResource returning null here would fail with a NullPointerException, so the
        // stylesheet must be on the classpath.
        scene.getStylesheets().add(getClass().getResource("/styles/app.css").toExternalForm());

        stage.setTitle("Municipio Exemplo - Conversor CadUnico");
        stage.setScene(scene);
        stage.setMinWidth(1220);
        stage.setMinHeight(680);
        // Sets the initial panel visibility, hint text and export state once every control exists.
        updateModeUi();
        stage.show();
    }

    /**
     * Cancelling the dialog leaves the previous file and status unchanged; only a real choice
     * updates the state and rechecks the export button.
     */
    private void chooseInputFile(Stage stage) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Selecionar arquivo BMM TXT");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo TXT", "*.txt"));
        File chosen = fc.showOpenDialog(stage);
        if (chosen != null) {
            inputFile = chosen;
            showStatusInfo("Arquivo selecionado: " + inputFile.getName());
            refreshExportButtonState();
        }
    }

    /**
     * Creates the search, sort, REG and profile controls and wires their listeners; it assigns the
     * fields that refreshColumnFilters and refreshSortOrder read, so both are called at the end to
     * apply the initial values.
     */
    private VBox buildSummaryPanel() {
        Label title = new Label("Configuração personalizada");
        title.getStyleClass().add("leiaute-label");

        searchField = new TextField();
        searchField.setPromptText("Pesquisar coluna por nome...");
        searchField.setPrefWidth(280);
        searchField.setMaxWidth(320);

        sortCombo = new ComboBox<>(FXCollections.observableArrayList("A-Z", "Z-A"));
        sortCombo.setValue("A-Z");
        sortCombo.setPrefWidth(110);

        regCombo = new ComboBox<>();
        regCombo.setPrefWidth(130);
        // The REG choices are fixed at build time from the already loaded column options.
        regCombo.setItems(FXCollections.observableArrayList(buildRegOptions()));
        regCombo.setValue("Todos");

        FlowPane filters = new FlowPane(8, 8,
                new Label("Busca:"), searchField,
                new Label("Ordem:"), sortCombo,
                new Label("REG:"), regCombo);
        filters.setAlignment(Pos.CENTER_LEFT);

        presetCombo = new ComboBox<>();
        presetCombo.setPrefWidth(180);
        // Profiles were loaded in start, so the combo gets its items and a default value right
        // away.
        refreshPresetCombo();

        presetNameField = new TextField();
        presetNameField.setPromptText("Nome do perfil");
        presetNameField.setPrefWidth(170);

        Button applyPresetButton = new Button("Aplicar perfil");
        Button savePresetButton = new Button("Salvar perfil");
        Button deletePresetButton = new Button("Excluir perfil");
        Button selectAllButton = new Button("Selecionar tudo");
        Button clearSelectionButton = new Button("Limpar seleção");
        Button resetDefaultButton = new Button("Voltar ao padrão");

        applyPresetButton.setOnAction(evt -> applyPreset(presetCombo.getValue()));
        savePresetButton.setOnAction(evt -> saveCurrentAsPreset());
        deletePresetButton.setOnAction(evt -> deletePreset(presetCombo.getValue()));
        selectAllButton.setOnAction(evt -> allColumnOptions.forEach(o -> o.selectedProperty().set(true)));
        clearSelectionButton.setOnAction(evt -> allColumnOptions.forEach(o -> o.selectedProperty().set(false)));
        // Restores the definition defaults directly rather than going through the stored built-in
        // profile entry.
        resetDefaultButton.setOnAction(evt -> applySelection(defaultSelectionKeys()));

        FlowPane presetRow = new FlowPane(8, 8,
                new Label("Perfil:"), presetCombo, applyPresetButton,
                presetNameField, savePresetButton, deletePresetButton,
                selectAllButton, clearSelectionButton, resetDefaultButton);
        presetRow.setAlignment(Pos.CENTER_LEFT);

        // The list view shows a sorted view of a filtered view of allColumnOptions; changing the
        // predicate or comparator reshapes only what is displayed.
        filteredColumns = new FilteredList<>(allColumnOptions, item -> true);
        sortedColumns = new SortedList<>(filteredColumns);
        columnListView = new ListView<>(sortedColumns);
        columnListView.setMinHeight(220);
        columnListView.setPrefHeight(Region.USE_COMPUTED_SIZE);
        columnListView.setMaxHeight(Double.MAX_VALUE);
        columnListView.setPlaceholder(new Label("Nenhuma coluna encontrada para o filtro atual."));
        VBox.setVgrow(columnListView, Priority.ALWAYS);
        // CheckBoxListCell ties each checkbox to the option's selectedProperty, so clicks in the
        // list change the option itself and trigger its export-button listener.
        columnListView.setCellFactory(CheckBoxListCell.forListView(ColumnOption::selectedProperty, new StringConverter<>() {
            @Override
            public String toString(ColumnOption item) {
                if (item == null) {
                    return "";
                }
                // Display text is the label followed by the REG, e.g. label "Nome" with reg "2"
                // shows "Nome   [REG 2]".
                return item.definition().label() + "   [REG " + item.definition().reg() + "]";
            }

            @Override
            public ColumnOption fromString(String string) {
                // Cells are never edited as text, so only the toString direction is used.
                return null;
            }
        }));

        searchField.textProperty().addListener((obs, oldV, newV) -> refreshColumnFilters());
        regCombo.valueProperty().addListener((obs, oldV, newV) -> refreshColumnFilters());
        sortCombo.valueProperty().addListener((obs, oldV, newV) -> refreshSortOrder());

        refreshColumnFilters();
        refreshSortOrder();

        VBox panel = new VBox(8, title, filters, presetRow, columnListView);
        panel.setPadding(new Insets(8, 0, 0, 0));
        panel.setFillWidth(true);
        return panel;
    }

    /**
     * Shows the column panel only in custom mode, swaps the hint text and rechecks export, because
     * the column requirement applies only in that mode.
     */
    private void updateModeUi() {
        boolean summaryMode = isSummaryMode();
        summaryPanel.setVisible(summaryMode);
        summaryPanel.setManaged(summaryMode);
        exportButton.setText("Exportar");
        if (modeHint != null) {
            modeHint.setText(summaryMode
                    ? "Modo personalizado: selecione e filtre as colunas antes de exportar."
                    : "Modo completo: exporta todos os campos do leiaute.");
        }
        refreshExportButtonState();
    }

    /**
     * False until the toggle buttons exist, so early calls treat the window as complete mode.
     */
    private boolean isSummaryMode() {
        if (modeSummaryButton != null && modeSummaryButton.isSelected()) {
            return true;
        }
        return false;
    }

    /**
     * Validates, asks for the output path, then hands the work to a background task; all UI state
     * it needs is captured before the worker starts.
     */
    private void runProcessing(Stage stage) {
        if (inputFile == null) {
            return;
        }

        boolean summaryMode = isSummaryMode();
        // Taken on the JavaFX thread so the worker uses a fixed list and never reads checkbox
        // state.
        List<SummaryColumnDefinition> selectedSummaryColumns = summaryMode ? selectedSummaryColumns() : List.of();

        // Export is normally disabled with no columns checked; this re-check also warns with a
        // dialog in case the button was still enabled.
        if (summaryMode && selectedSummaryColumns.isEmpty()) {
            showStatusError("Selecione ao menos uma coluna.");
            showWarning(stage, "Selecione ao menos uma coluna");
            refreshExportButtonState();
            return;
        }

        FileChooser fcOut = new FileChooser();
        fcOut.setTitle("Salvar arquivo CSV");
        fcOut.setInitialFileName(summaryMode ? "resultado-cadunico-personalizado.csv" : "resultado-cadunico-completo.csv");
        fcOut.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        File out = fcOut.showSaveDialog(stage);
        // Cancelling the save dialog aborts before any UI is locked.
        if (out == null) {
            return;
        }

        // Keys kept in definition order; the same set is persisted by the worker and then placed
        // in the in-memory map on success.
        Set<String> selectedKeys = summaryMode ? selectedSummaryColumns.stream()
                .map(SummaryColumnDefinition::key)
                .collect(Collectors.toCollection(LinkedHashSet::new)) : Set.of();

        // Locking the select button also keeps inputFile fixed while the worker reads it.
        disableUiForProcessing(true);
        progress.setProgress(0);
        showStatusInfo(summaryMode ? "Processando arquivo personalizado..." : "Processando arquivo completo...");

        // The progress callback passes a line count, a ratio and a message; a negative ratio
        // updates only the message, so the bar keeps its last value.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                updateProgress(0, 1);
                // Both paths are taken as absolute so the request does not depend on the working
                // directory.
                ImportRequest request = new ImportRequest(Path.of(inputFile.getAbsolutePath()), Path.of(out.getAbsolutePath()));
                ImportResult result = summaryMode
                        ? app.runSummary(request, selectedSummaryColumns, (lines, progressRatio, message) -> {
                    if (progressRatio >= 0) {
                        updateProgress(progressRatio, 1);
                    }
                    updateMessage(message + " - linhas: " + lines);
                })
                        : app.run(request, (lines, progressRatio, message) -> {
                    if (progressRatio >= 0) {
                        updateProgress(progressRatio, 1);
                    }
                    updateMessage(message + " - linhas: " + lines);
                });
                if (summaryMode) {
                    // Persisted from the worker thread, and only after the export call returned
                    // without throwing.
                    presetStore.saveLastSelection(selectedKeys);
                }

                updateProgress(1, 1);
                // Becomes the status text through the binding once the task completes.
                updateMessage("Concluído. Pessoas: " + result.peopleConsolidated() + " | Saída: " + result.outputPath().getFileName());
                return null;
            }
        };

        // While bound, the label and bar cannot be set directly, which is why both handlers unbind
        // before any setText or setProgress.
        status.textProperty().bind(task.messageProperty());
        progress.progressProperty().bind(task.progressProperty());

        // Runs on the JavaFX thread; the last-used profile is refreshed in memory to match what
        // the worker just saved, then the CSV is opened.
        task.setOnSucceeded(e -> {
            status.textProperty().unbind();
            progress.progressProperty().unbind();
            progress.setProgress(1);
            disableUiForProcessing(false);
            if (summaryMode) {
                presets.put(SummaryPresetStore.lastUsedPresetName(), new LinkedHashSet<>(selectedKeys));
                refreshPresetCombo();
                presetCombo.setValue(SummaryPresetStore.lastUsedPresetName());
            }
            openOutputFile(out, status);
        });

        // Resets the bar to zero and shows the exception message; the file and selection stay as
        // they were so the user can retry.
        task.setOnFailed(e -> {
            status.textProperty().unbind();
            progress.progressProperty().unbind();
            progress.setProgress(0);
            String msg = task.getException() == null ? "Erro no processamento" : task.getException().getMessage();
            showStatusError("Erro: " + msg);
            disableUiForProcessing(false);
        });

        // Daemon so an export still running does not keep the JVM alive after the window closes.
        Thread worker = new Thread(task, "cadunico-worker");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Flips the processing flag first so the export button check at the end sees the new value.
     */
    private void disableUiForProcessing(boolean processing) {
        processingActive = processing;
        selectButton.setDisable(processing);
        modeCompleteButton.setDisable(processing);
        modeSummaryButton.setDisable(processing);
        if (summaryPanel != null) {
            summaryPanel.setDisable(processing);
        }
        refreshExportButtonState();
    }

    /**
     * Each option starts with its definition default and gets a listener so any checkbox change
     * refreshes the export button; loadPresets later overwrites these values with the built-in
     * profile.
     */
    private void initializeSummaryColumns() {
        allColumnOptions.clear();
        for (SummaryColumnDefinition def : app.summaryColumns()) {
            ColumnOption option = new ColumnOption(def, def.defaultSelected());
            option.selectedProperty().addListener((obs, oldVal, newVal) -> refreshExportButtonState());
            allColumnOptions.add(option);
        }
    }

    private List<String> buildRegOptions() {
        List<String> regs = allColumnOptions.stream()
                .map(o -> o.definition().reg())
                .filter(Objects::nonNull)
                .distinct()
                .sorted((a, b) -> {
                    boolean aNum = a.matches("\\d+");
                    boolean bNum = b.matches("\\d+");
                    if (aNum && bNum) {
                        return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
                    }
                    if (aNum) {
                        return -1;
                    }
                    if (bNum) {
                        return 1;
                    }
                    return a.compareToIgnoreCase(b);
                })
                .toList();
        List<String> options = new ArrayList<>();
        options.add("Todos");
        options.addAll(regs);
        return options;
    }

    /**
     * Rebuilds the list predicate from the search text and REG choice; both are read once here so
     * the predicate uses a fixed snapshot until the next change.
     */
    private void refreshColumnFilters() {
        String query = normalize(searchField == null ? "" : searchField.getText());
        String reg = regCombo == null ? "Todos" : regCombo.getValue();

        filteredColumns.setPredicate(item -> {
            if (item == null) {
                return false;
            }
            boolean regMatch = reg == null
                    || "Todos".equalsIgnoreCase(reg)
                    || item.definition().reg().equalsIgnoreCase(reg);
            if (!regMatch) {
                return false;
            }

            if (query.isBlank()) {
                return true;
            }
            // Search covers label, key and REG together in upper case, so " nis " matches a label
            // containing "Nis"; only case and outer whitespace are normalized.
            String hay = normalize(item.definition().label() + " " + item.definition().key() + " " + item.definition().reg());
            return hay.contains(query);
        });
    }

    /**
     * Orders the view by label ignoring case, reversed for "Z-A"; exported column order is
     * unaffected and follows allColumnOptions.
     */
    private void refreshSortOrder() {
        Comparator<ColumnOption> comparator = Comparator.comparing(o -> o.definition().label(), String.CASE_INSENSITIVE_ORDER);
        if ("Z-A".equalsIgnoreCase(sortCombo == null ? "" : sortCombo.getValue())) {
            comparator = comparator.reversed();
        }
        sortedColumns.setComparator(comparator);
    }

    /**
     * Null becomes an empty string, which the filter treats as no search.
     */
    private String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Reads the full option list in definition order, including options hidden by the current
     * filter.
     */
    private List<SummaryColumnDefinition> selectedSummaryColumns() {
        return allColumnOptions.stream()
                .filter(o -> o.selectedProperty().get())
                .map(ColumnOption::definition)
                .toList();
    }

    private boolean hasSelectedSummaryColumns() {
        return allColumnOptions.stream().anyMatch(o -> o.selectedProperty().get());
    }

    /**
     * Built-in selection: keys of definitions flagged as default, kept in definition order.
     */
    private Set<String> defaultSelectionKeys() {
        return allColumnOptions.stream()
                .filter(o -> o.definition().defaultSelected())
                .map(o -> o.definition().key())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Sets every option, so keys absent from the set are cleared and unknown keys are ignored;
     * null clears all.
     */
    private void applySelection(Set<String> selectedKeys) {
        Set<String> normalized = selectedKeys == null ? Set.of() : selectedKeys;
        for (ColumnOption option : allColumnOptions) {
            option.selectedProperty().set(normalized.contains(option.definition().key()));
        }
        refreshExportButtonState();
    }

    /**
     * The built-in profile is put first from the definitions; stored entries with a blank name, no
     * keys, or a built-in alias are skipped so they cannot replace it. Last-used aliases are
     * folded into one name, and names that match after trimming overwrite earlier ones. Only the
     * stored profile map is read, and the selection always starts from the built-in profile.
     */
    private void loadPresets() {
        presets.clear();
        presets.put(DEFAULT_PROFILE_NAME, defaultSelectionKeys());

        SummaryPresetStore.PresetSnapshot snapshot = presetStore.load();
        snapshot.presets().forEach((name, keys) -> {
            if (name == null || name.isBlank() || keys == null || keys.isEmpty()) {
                return;
            }

            String normalizedName = normalizeProfileName(name);
            if (isDefaultProfileName(normalizedName)) {
                return;
            }

            if (SummaryPresetStore.isLastUsedPresetName(normalizedName)) {
                presets.put(SummaryPresetStore.lastUsedPresetName(), new LinkedHashSet<>(keys));
                return;
            }

            presets.put(normalizedName, new LinkedHashSet<>(keys));
        });
        applySelection(presets.getOrDefault(DEFAULT_PROFILE_NAME, Set.of()));
    }

    /**
     * Reloads the items from the map and keeps the current choice if it still exists, else falls
     * back to the built-in profile, else the first entry. The value is normalized so an alias such
     * as "padrao" still matches "PADRÃO".
     */
    private void refreshPresetCombo() {
        if (presetCombo == null) {
            return;
        }
        String currentValue = normalizeProfileName(presetCombo.getValue());
        presetCombo.setItems(FXCollections.observableArrayList(presets.keySet()));
        if (currentValue != null && presetCombo.getItems().contains(currentValue)) {
            presetCombo.setValue(currentValue);
        } else if (presetCombo.getItems().contains(DEFAULT_PROFILE_NAME)) {
            presetCombo.setValue(DEFAULT_PROFILE_NAME);
        } else if (!presetCombo.getItems().isEmpty()) {
            presetCombo.setValue(presetCombo.getItems().get(0));
        }
    }

    /**
     * Blank names do nothing; a missing or empty profile reports an error without touching the
     * current selection.
     */
    private void applyPreset(String presetName) {
        String normalizedName = normalizeProfileName(presetName);
        if (normalizedName == null || normalizedName.isBlank()) {
            return;
        }

        Set<String> keys = presets.get(normalizedName);
        if (keys == null || keys.isEmpty()) {
            showStatusError("Perfil sem colunas selecionadas.");
            return;
        }
        applySelection(keys);
        presetCombo.setValue(normalizedName);
        showStatusInfo("Perfil aplicado: " + normalizedName);
    }

    /**
     * A typed name wins; with none, the profile shown in the combo is overwritten. Built-in and
     * last-used profiles are refused in both paths, and an empty selection is refused. The whole
     * map, including the built-in entry that loadPresets skips on reload, is persisted with the
     * saved name.
     */
    private void saveCurrentAsPreset() {
        String typedName = presetNameField == null ? "" : presetNameField.getText();
        // Trimmed so " Saúde " is stored as "Saúde".
        String targetName = typedName == null ? "" : typedName.trim();
        if (targetName.isBlank()) {
            String currentProfile = normalizeProfileName(presetCombo == null ? null : presetCombo.getValue());
            if (isSystemProfileName(currentProfile) || currentProfile == null || currentProfile.isBlank()) {
                showStatusError("Não é possível editar perfil de sistema. Insira um nome para criar um novo.");
                showWarning(null, "Não é possível editar perfil de sistema. Insira um nome para criar um novo.");
                return;
            }
            targetName = currentProfile;
        }
        if (isSystemProfileName(targetName)) {
            showStatusError("Não é possível editar perfil de sistema. Insira um nome para criar um novo.");
            showWarning(null, "Não é possível editar perfil de sistema. Insira um nome para criar um novo.");
            return;
        }
        Set<String> selected = selectedSummaryColumns().stream()
                .map(SummaryColumnDefinition::key)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        if (selected.isEmpty()) {
            showStatusError("Selecione ao menos uma coluna antes de salvar o perfil.");
            return;
        }

        presets.put(targetName, selected);
        presetStore.save(new SummaryPresetStore.PresetSnapshot(new LinkedHashMap<>(presets), targetName));
        refreshPresetCombo();
        presetCombo.setValue(targetName);
        if (presetNameField != null) {
            presetNameField.clear();
        }

        showStatusInfo("Perfil salvo: " + targetName);
    }

    /**
     * Refuses blank, system and unknown names; after removal the map is persisted and the combo
     * and checkboxes return to the built-in profile.
     */
    private void deletePreset(String presetName) {
        String normalizedName = normalizeProfileName(presetName);
        if (normalizedName == null || normalizedName.isBlank()) {
            showStatusError("Selecione um perfil para excluir.");
            return;
        }
        if (isSystemProfileName(normalizedName)) {
            showStatusError("Não é possível excluir perfil de sistema.");
            showWarning(null, "Não é possível excluir perfil de sistema.");
            return;
        }

        if (!presets.containsKey(normalizedName)) {
            showStatusError("Perfil não encontrado: " + normalizedName);
            return;
        }

        presets.remove(normalizedName);
        presetStore.save(new SummaryPresetStore.PresetSnapshot(new LinkedHashMap<>(presets), DEFAULT_PROFILE_NAME));
        refreshPresetCombo();
        presetCombo.setValue(DEFAULT_PROFILE_NAME);
        applySelection(presets.getOrDefault(DEFAULT_PROFILE_NAME, Set.of()));
        showStatusInfo("Perfil excluído: " + normalizedName);
    }

    /**
     * Case-insensitive match against the current and both older built-in names; null or blank is
     * never a built-in name.
     */
    private boolean isDefaultProfileName(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        return DEFAULT_PROFILE_NAME.equalsIgnoreCase(name)
                || LEGACY_DEFAULT_PROFILE_NAME.equalsIgnoreCase(name)
                || LEGACY_BASE_DEFAULT_PROFILE_NAME.equalsIgnoreCase(name);
    }

    /**
     * System profiles are the built-in one and the last-used one; neither can be saved over or
     * deleted from this window.
     */
    private boolean isSystemProfileName(String name) {
        return isDefaultProfileName(name) || SummaryPresetStore.isLastUsedPresetName(name);
    }

    /**
     * Null stays null and blank becomes empty; any built-in alias maps to the canonical name, e.g.
     * "padrao_base1" gives "PADRÃO", and last-used aliases map to the store's name.
     */
    private String normalizeProfileName(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return trimmed;
        }
        if (isDefaultProfileName(trimmed)) {
            return DEFAULT_PROFILE_NAME;
        }
        if (SummaryPresetStore.isLastUsedPresetName(trimmed)) {
            return SummaryPresetStore.lastUsedPresetName();
        }
        return trimmed;
    }

    /**
     * Export is enabled only when no task runs, a file is chosen, and, in custom mode, at least
     * one column is checked. The null check covers calls from checkbox listeners and loadPresets
     * before the button exists.
     */
    private void refreshExportButtonState() {
        if (exportButton == null) {
            return;
        }
        boolean hasInput = inputFile != null;
        boolean hasColumns = !isSummaryMode() || hasSelectedSummaryColumns();
        exportButton.setDisable(processingActive || !hasInput || !hasColumns);
    }

    /**
     * Removes the error style before showing the text, so an earlier error does not colour an info
     * message.
     */
    private void showStatusInfo(String message) {
        if (status == null) {
            return;
        }
        status.getStyleClass().remove("status-error");
        status.setText(message);
    }

    /**
     * The style class is added at most once so repeated errors do not stack duplicates.
     */
    private void showStatusError(String message) {
        if (status == null) {
            return;
        }
        if (!status.getStyleClass().contains("status-error")) {
            status.getStyleClass().add("status-error");
        }
        status.setText(message);
    }

    /**
     * Blocks until the dialog is closed; with a null stage the alert has no owner window.
     */
    private void showWarning(Stage stage, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        if (stage != null) {
            alert.initOwner(stage);
        }
        alert.setTitle("Atenção");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Always returns a view of a fixed square size, so a missing image leaves an empty space and
     * does not shift the layout. The image loads in the background, scaled to the requested height
     * with its ratio kept.
     */
    private ImageView loadLogo(String resourcePath, double fitHeight) {
        ImageView view = new ImageView();
        view.setFitHeight(fitHeight);
        view.setFitWidth(fitHeight);
        view.setPreserveRatio(true);
        view.setSmooth(true);
        view.setCache(true);

        URL resource = getClass().getResource(resourcePath);
        if (resource == null) {
            return view;
        }

        Image image = new Image(resource.toExternalForm(), 0, fitHeight, true, true, true);
        view.setImage(image);
        return view;
    }

    /**
     * Opening is skipped silently when the platform cannot open files; any exception is appended
     * to the current status text.
     */
    private void openOutputFile(File outputFile, Label statusLabel) {
        // Desktop.open never returns when called on the JavaFX thread under GTK, so it runs on its
        // own daemon thread and a failure is reported back on the JavaFX thread.
        Thread opener = new Thread(() -> {
            try {
                if (!Desktop.isDesktopSupported()) {
                    return;
                }
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.OPEN)) {
                    desktop.open(outputFile);
                }
            } catch (Exception ex) {
                // Label changes must happen on the JavaFX thread, hence runLater from this helper
                // thread.
                Platform.runLater(() -> statusLabel.setText(statusLabel.getText() + " | Não foi possível abrir automaticamente: " + ex.getMessage()));
            }
        }, "cadunico-open-output");
        opener.setDaemon(true);
        opener.start();
    }

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Pairs an immutable column definition with a mutable observable checkbox state; the list
     * cells and the export check both work on that property.
     */
    private static final class ColumnOption {
        private final SummaryColumnDefinition definition;
        private final BooleanProperty selected;

        private ColumnOption(SummaryColumnDefinition definition, boolean selected) {
            this.definition = definition;
            this.selected = new SimpleBooleanProperty(selected);
        }

        public SummaryColumnDefinition definition() {
            return definition;
        }

        public BooleanProperty selectedProperty() {
            return selected;
        }
    }
}
