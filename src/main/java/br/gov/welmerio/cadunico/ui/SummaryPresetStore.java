package br.gov.welmerio.cadunico.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Guarda os perfis de colunas do modo personalizado entre execucoes.
 *
 * Arquivo texto UTF-8 em ~/.cadunico-java/perfis-personalizado.txt, uma linha por registro com
 * campos separados por TAB: "selecionado" e o nome do perfil selecionado, ou "perfil", o nome e
 * as chaves das colunas na ordem.
 */
public class SummaryPresetStore {
    /**
     * Reserved profile name that every saveLastSelection overwrites. isLastUsedPresetName also
     * matches it regardless of case and accents.
     */
    private static final String LAST_USED_PRESET_NAME = "ÚLTIMA SELEÇÃO";
    private static final String SELECTED_TAG = "selecionado";
    private static final String PRESET_TAG = "perfil";

    /**
     * The path is read from user.home when the store is created, so changing the property affects
     * only stores created afterwards.
     */
    private final Path file = Path.of(System.getProperty("user.home"), ".cadunico-java", "perfis-personalizado.txt");

    public record PresetSnapshot(Map<String, Set<String>> presets, String selectedPreset) {
    }

    /**
     * Sem arquivo, ou com arquivo ilegivel, devolve um snapshot vazio.
     */
    public PresetSnapshot load() {
        Map<String, Set<String>> presets = new LinkedHashMap<>();
        String selected = null;
        if (!Files.isRegularFile(file)) {
            return new PresetSnapshot(presets, null);
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Names and keys must not contain TAB or line breaks, or they would split into
                // extra fields or lines on the next load. Lines with an unknown tag or fewer than
                // two fields are skipped, and a later "selecionado" line wins. A repeated profile
                // name keeps its first position but takes the last key list. A "perfil" line with
                // no keys loads as an empty set.
                String[] parts = line.split("\t");
                if (parts.length >= 2 && SELECTED_TAG.equals(parts[0])) {
                    selected = parts[1];
                } else if (parts.length >= 2 && PRESET_TAG.equals(parts[0])) {
                    presets.put(parts[1], new LinkedHashSet<>(Arrays.asList(parts).subList(2, parts.length)));
                }
            }
        } catch (IOException e) {
            // A read error discards the profiles parsed so far instead of returning a partial
            // snapshot.
            return new PresetSnapshot(new LinkedHashMap<>(), null);
        }
        return new PresetSnapshot(presets, selected);
    }

    /**
     * Substitui todo o conteudo gravado pelos perfis do snapshot.
     */
    public void save(PresetSnapshot snapshot) {
        List<String> lines = new ArrayList<>();
        if (snapshot.selectedPreset() != null) {
            lines.add(SELECTED_TAG + "\t" + snapshot.selectedPreset());
        }
        snapshot.presets().forEach((name, keys) -> {
            List<String> fields = new ArrayList<>(List.of(PRESET_TAG, name));
            fields.addAll(keys);
            lines.add(String.join("\t", fields));
        });
        try {
            Files.createDirectories(file.getParent());
            // Without options the file is created or truncated, so profiles left out of the
            // snapshot are removed.
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Falha ao salvar perfis em " + file, e);
        }
    }

    /**
     * Grava a selecao da ultima exportacao personalizada, mantendo os demais perfis.
     */
    public void saveLastSelection(Set<String> keys) {
        // Read, change and write back. An existing ÚLTIMA SELEÇÃO entry keeps its position and
        // only its keys change, and the selection always moves to it.
        Map<String, Set<String>> presets = new LinkedHashMap<>(load().presets());
        presets.put(LAST_USED_PRESET_NAME, new LinkedHashSet<>(keys));
        save(new PresetSnapshot(presets, LAST_USED_PRESET_NAME));
    }

    public static String lastUsedPresetName() {
        return LAST_USED_PRESET_NAME;
    }

    /**
     * Aceita o nome canonico em qualquer caixa e a grafia sem acentos.
     */
    public static boolean isLastUsedPresetName(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        return stripAccents(name.trim()).equalsIgnoreCase(stripAccents(LAST_USED_PRESET_NAME));
    }

    private static String stripAccents(String value) {
        // NFD splits "Ã" into "A" plus a combining mark, and removing \p{M} leaves "A". So "
        // última seleção " and "ULTIMA SELECAO" both match.
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
