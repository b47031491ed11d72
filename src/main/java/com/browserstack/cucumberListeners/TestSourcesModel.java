/*
 * Parses registered Gherkin feature text on demand and indexes its nodes by line, so a caller can
 * go from a test case's line back to its Scenario. Sources are put into the sources map from
 * outside. getFeature and getNodeAt call parseDocument the first time a URI is asked for; that
 * call caches the GherkinDocument and a line-to-node map built by walking the feature's children.
 * Each AstNode links to its parent, and findScenario climbs those links until it meets a Scenario.
 */
package com.browserstack.cucumberListeners;

import io.cucumber.gherkin.GherkinParser;
import io.cucumber.messages.types.Envelope;
import io.cucumber.messages.types.Examples;
import io.cucumber.messages.types.Feature;
import io.cucumber.messages.types.FeatureChild;
import io.cucumber.messages.types.GherkinDocument;
import io.cucumber.messages.types.Scenario;
import io.cucumber.messages.types.Source;
import io.cucumber.messages.types.SourceMediaType;
import io.cucumber.plugin.event.TestSourceRead;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

final class TestSourcesModel {
    /**
     * Package-visible so TestSourcesModelProxy can register sources directly; keyed by feature
     * URI.
     */
    final Map<URI, TestSourceRead> sources = new HashMap<>();
    private final Map<URI, GherkinDocument> documents = new HashMap<>();
    /**
     * For each URI, maps a source line to the node declared on that line; keys are Long because
     * Gherkin locations report lines as Long.
     */
    private final Map<URI, Map<Long, AstNode>> nodesByLine = new HashMap<>();

    /**
     * Tree node holding a Gherkin element and its enclosing node; the feature node has no parent.
     */
    static class AstNode {
        private final Object value;
        private final AstNode parent;

        AstNode(Object value, AstNode parent) {
            this.value = value;
            this.parent = parent;
        }
    }

    /**
     * Walks up from a step, example row or scenario node. Returns null for a null node or for a
     * node with no Scenario above it, such as a background step.
     */
    public static Scenario findScenario(AstNode node) {
        while (node != null && !(node.value instanceof Scenario)) {
            node = node.parent;
        }
        if (node == null) {
            return null;
        }
        return (Scenario) node.value;
    }

    /**
     * Parses on first access. Returns null for a URI never registered or a source without a feature.
     */
    public Feature getFeature(URI uri) {
        if (!documents.containsKey(uri)) {
            parseDocument(uri);
        }

        if (documents.containsKey(uri)) {
            return documents.get(uri).getFeature().orElse(null);
        }

        return null;
    }

    private void parseDocument(URI uri) {
        // Returns without caching when the URI was never registered, so a call made after
        // registration still parses it.
        if (!sources.containsKey(uri)) {
            return;
        }
        String source = sources.get(uri).getSource();
        GherkinParser gparser = GherkinParser.builder().build();
        // The parser emits several envelopes; only the first one carrying a GherkinDocument is
        // kept.
        GherkinDocument document = gparser.parse(Envelope.of(new Source(
                uri.toString(),
                source,
                SourceMediaType.TEXT_X_CUCUMBER_GHERKIN_PLAIN)))
                .map(Envelope::getGherkinDocument)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst().orElse(null);
        // An empty, comment-only or unparsable source has no feature: nothing is cached for it
        if (document == null || !document.getFeature().isPresent()) {
            return;
        }
        documents.put(uri, document);
        Map<Long, AstNode> lineToNodeMap = new HashMap<>();
        Feature feature = document.getFeature().get();
        AstNode featureNode = new AstNode(feature, null);

        for (FeatureChild featureChild : feature.getChildren()) {
            addFeatureChild(lineToNodeMap, featureChild, featureNode);
        }
        nodesByLine.put(uri, lineToNodeMap);
    }

    private void addFeatureChild(Map<Long, AstNode> lineToNodeMap, FeatureChild featureChild, AstNode featureNode) {
        featureChild.getBackground().ifPresent(b -> addBackground(lineToNodeMap, b, featureNode));
        featureChild.getScenario().ifPresent(s -> addScenario(lineToNodeMap, s, featureNode));
        // Rules are indexed too and become the parent of their own backgrounds and scenarios, so
        // findScenario still reaches a scenario nested in a rule.
        featureChild.getRule().ifPresent(r -> {
            AstNode ruleNode = new AstNode(r, featureNode);
            lineToNodeMap.put(r.getLocation().getLine(), ruleNode);
            r.getChildren().forEach(ruleChild -> {
                ruleChild.getBackground().ifPresent(b -> addBackground(lineToNodeMap, b, ruleNode));
                ruleChild.getScenario().ifPresent(s -> addScenario(lineToNodeMap, s, ruleNode));
            });
        });
    }

    private void addBackground(Map<Long, AstNode> lineToNodeMap, io.cucumber.messages.types.Background background, AstNode parentNode) {
        AstNode backgroundNode = newNode(background, parentNode);
        lineToNodeMap.put(background.getLocation().getLine(), backgroundNode);

        // Background steps hang under the background node, so findScenario finds no scenario above
        // them.
        for (io.cucumber.messages.types.Step step : background.getSteps()) {
            lineToNodeMap.put(step.getLocation().getLine(), newNode(step, backgroundNode));
        }
    }

    private void addScenario(Map<Long, AstNode> lineToNodeMap, Scenario scenario, AstNode parentNode) {
        AstNode scenarioNode = newNode(scenario, parentNode);
        lineToNodeMap.put(scenario.getLocation().getLine(), scenarioNode);

        for (io.cucumber.messages.types.Step step : scenario.getSteps()) {
            lineToNodeMap.put(step.getLocation().getLine(), newNode(step, scenarioNode));
        }

        // For an outline, the header and each body row are indexed under their own lines with the
        // Examples node as parent, and that node points to the scenario; the Examples node itself
        // is not indexed.
        if (scenario.getExamples().size()>0) {
            for (Examples examples : scenario.getExamples()) {
                AstNode examplesNode = newNode(examples, scenarioNode);
                AstNode headerNode = newNode(examples.getTableHeader().get(), examplesNode);
                lineToNodeMap.put(examples.getTableHeader().get().getLocation().getLine(), headerNode);

                for (int i = 0; i < examples.getTableBody().size(); i++) {
                    AstNode bodyNode = newNode(examples.getTableBody().get(i), examplesNode);
                    lineToNodeMap.put(examples.getTableBody().get(i).getLocation().getLine(), bodyNode);
                }
            }
        }
    }

    public AstNode getNodeAt(URI uri, int line) {
        if (!nodesByLine.containsKey(uri)) {
            parseDocument(uri);
        }

        if (nodesByLine.containsKey(uri)) {
            // The int line is widened to long so the lookup matches the Long keys; an Integer key
            // would never be equal to them.
            return nodesByLine.get(uri).get((long) line);
        }

        return null;
    }

    private static AstNode newNode(Object node, AstNode parent) {
        return new AstNode(node, parent);
    }

}
