/*
 * Registers handlers with Cucumber's event publisher for feature reads, test-case start and
 * finish, and step start and finish. Each event goes on to TestCaseListener, and step events also
 * go to CucumberUtilityMethods.
 */
package com.browserstack.cucumberListeners;

import com.browserstack.utils.CucumberUtilityMethods;

import io.cucumber.plugin.ConcurrentEventListener;
import io.cucumber.plugin.event.EventPublisher;
import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.TestCaseFinished;
import io.cucumber.plugin.event.TestCaseStarted;
import io.cucumber.plugin.event.TestSourceRead;
import io.cucumber.plugin.event.TestStepFinished;
import io.cucumber.plugin.event.TestStepStarted;

/**
 * The Cucumber plugin a run names in its options
 * (plugin = "com.browserstack.cucumberListeners.BrowserStackCucumberPlugin"): hands Cucumber's
 * events to TestCaseListener and CucumberUtilityMethods on the thread that runs the scenario.
 */
public class BrowserStackCucumberPlugin implements ConcurrentEventListener {

    @Override
    public void setEventPublisher(EventPublisher publisher) {
        publisher.registerHandlerFor(TestSourceRead.class, TestCaseListener::featureStartedHandler);
        publisher.registerHandlerFor(TestCaseStarted.class, TestCaseListener::caseStartedHandler);
        publisher.registerHandlerFor(TestCaseFinished.class, TestCaseListener::caseFinishedHandler);
        publisher.registerHandlerFor(TestStepStarted.class, event -> {
            TestCaseListener.stepStartedHandler(event);
            // Only Gherkin steps pass the scenario name on. Hooks, which are not
            // PickleStepTestSteps, reach TestCaseListener alone.
            if (event.getTestStep() instanceof PickleStepTestStep) {
                CucumberUtilityMethods.testStepStartedListener(event.getTestCase().getName());
            }
        });
        publisher.registerHandlerFor(TestStepFinished.class, event -> {
            TestCaseListener.stepFinishedHandler(event);
            // Unlike step starts, every finished step goes to both, hooks included.
            CucumberUtilityMethods.testStepFinishedListener(event);
        });
    }
}
