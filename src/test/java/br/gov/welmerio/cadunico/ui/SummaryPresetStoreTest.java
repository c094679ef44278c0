/*
 * Before each test, user.home is pointed at a temporary directory, so the store's file is created
 * there, and afterwards the property is restored. The tests cover loading when no file exists and
 * a save/load round trip that keeps insertion order, accents and the selected profile. They also
 * check that saveLastSelection replaces only its own entry, and which spellings of the last-used
 * name are accepted.
 */
package br.gov.welmerio.cadunico.ui;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SummaryPresetStoreTest {
    private String originalHome;

    @TempDir
    Path home;

    @BeforeEach
    void pointHomeAtTemp() {
        originalHome = System.getProperty("user.home");
        // This must happen before any store is built, because the file path is computed from
        // user.home when the store is constructed.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", originalHome);
    }

    private static Set<String> keys(String... keys) {
        // LinkedHashSet keeps argument order, so copies made with List.copyOf can check key order.
        return new LinkedHashSet<>(List.of(keys));
    }

    @Test
    void missingFileLoadsAsEmpty() {
        SummaryPresetStore.PresetSnapshot snapshot = new SummaryPresetStore().load();
        assertTrue(snapshot.presets().isEmpty());
        assertNull(snapshot.selectedPreset());
    }

    @Test
    void roundTripKeepsOrderAccentsAndSelection() {
        Map<String, Set<String>> presets = new LinkedHashMap<>();
        presets.put("Saúde", keys("NOM-PESSOA", "DEFICIENCIAS", "CODIGO_FAMILIAR"));
        presets.put("Educação básica", keys("COD-CURSO-FREQUENTA-MEMB", "NOM-PESSOA"));
        new SummaryPresetStore().save(new SummaryPresetStore.PresetSnapshot(presets, "Educação básica"));

        SummaryPresetStore.PresetSnapshot loaded = new SummaryPresetStore().load();
        // Profile order survives because the store writes lines in map order and reads them back
        // into a LinkedHashMap.
        assertEquals(List.of("Saúde", "Educação básica"), List.copyOf(loaded.presets().keySet()));
        assertEquals(List.of("NOM-PESSOA", "DEFICIENCIAS", "CODIGO_FAMILIAR"), List.copyOf(loaded.presets().get("Saúde")));
        assertEquals("Educação básica", loaded.selectedPreset());
    }

    @Test
    void lastSelectionKeepsTheOtherProfiles() {
        SummaryPresetStore store = new SummaryPresetStore();
        // A single-entry Map.of is used so that the saved order is still well defined.
        store.save(new SummaryPresetStore.PresetSnapshot(Map.of("Meu perfil", keys("NOM-PESSOA")), "Meu perfil"));
        store.saveLastSelection(keys("CODIGO_FAMILIAR", "NOM-PESSOA"));
        // The second call overwrites the first. Putting an existing key keeps its position, so the
        // last-used entry stays after "Meu perfil".
        store.saveLastSelection(keys("NUM-CPF-PESSOA"));

        Map<String, Set<String>> loaded = store.load().presets();
        assertEquals(List.of("Meu perfil", SummaryPresetStore.lastUsedPresetName()), List.copyOf(loaded.keySet()));
        assertEquals(keys("NOM-PESSOA"), loaded.get("Meu perfil"));
        assertEquals(keys("NUM-CPF-PESSOA"), loaded.get(SummaryPresetStore.lastUsedPresetName()));
    }

    @Test
    void lastUsedNameAcceptsItsSpellingsOnly() {
        String name = SummaryPresetStore.lastUsedPresetName();
        assertTrue(SummaryPresetStore.isLastUsedPresetName(name));
        assertTrue(SummaryPresetStore.isLastUsedPresetName(" " + name.toLowerCase() + " "));
        // Accents are removed through NFD decomposition, so the unaccented upper-case spelling
        // matches too.
        assertTrue(SummaryPresetStore.isLastUsedPresetName("ULTIMA SELECAO"));
        assertFalse(SummaryPresetStore.isLastUsedPresetName(null));
        assertFalse(SummaryPresetStore.isLastUsedPresetName("  "));
        // Any other name, even an accented profile name, is rejected.
        assertFalse(SummaryPresetStore.isLastUsedPresetName("PADRÃO"));
    }
}
