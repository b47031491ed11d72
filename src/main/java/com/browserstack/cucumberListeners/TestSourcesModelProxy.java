/*
 * Wraps a TestSourcesModel, registering each feature source with it while keeping its own copy of
 * the raw text for keyword lookup. getScenarioDefinition combines the model's line index with
 * findScenario to turn a test case line into its Scenario.
 */
package com.browserstack.cucumberListeners;

import io.cucumber.gherkin.GherkinDialect;
import io.cucumber.gherkin.GherkinDialectProvider;
import io.cucumber.messages.types.Feature;
import io.cucumber.messages.types.Scenario;
import io.cucumber.plugin.event.TestSourceRead;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class TestSourcesModelProxy {

    private final TestSourcesModel model;
    private final Map<URI, TestSourceRead> sources = new HashMap<>();

    public TestSourcesModelProxy() {
        model = new TestSourcesModel();
    }

    public void addTestSourceReadEvent(URI uri, TestSourceRead event) {
        sources.put(uri, event);
        model.sources.put(uri, event);
    }

    public Feature getFeature(URI uri) {
        return model.getFeature(uri);
    }

    public Scenario getScenarioDefinition(URI uri, int line) {
        TestSourcesModel.AstNode astNode = model.getNodeAt(uri, line);
        return TestSourcesModel.findScenario(astNode);
    }

    /**
     * Splits the source on newlines, reads the 1-based line and trims it, then returns the first
     * step keyword of the feature's language that prefixes that text. Returns "" when the feature
     * is unknown or nothing matches. A line past the end of the file throws.
     */
    public String getKeywordFromSource(URI uri, int line) {
        Feature feature = getFeature(uri);
        if (feature != null) {
            String source = Objects.requireNonNull(sources.get(uri)).getSource();
            String[] lines = source.split("\n");
            String lineText = lines[line - 1].trim();
            GherkinDialect dialect = new GherkinDialectProvider(feature.getLanguage()).getDefaultDialect();
            for (String keyword : dialect.getStepKeywords()) {
                if (lineText.startsWith(keyword)) {
                    return keyword;
                }
            }
        }
        return "";
    }
}
