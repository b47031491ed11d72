/*
 * Keeps the basket amount and a paid flag between the steps of one scenario. Paying prints a log
 * line, the expired-card step always throws, and the last step fails unless a payment happened.
 */
package com.browserstack.it.serenity;

import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import io.cucumber.java.en.When;

/** Steps of checkout.feature, run by Serenity-Cucumber under the agent in SerenityIT. */
public class CheckoutSteps {
    private int amount;
    private boolean paid;

    @Given("a basket worth {int}")
    public void aBasketWorth(int amount) {
        this.amount = amount;
    }

    @When("I pay")
    public void iPay() {
        // This printed line is the log message SerenityIT expects for each passed row.
        System.out.println("paying " + amount);
        paid = true;
    }

    @When("I pay with an expired card")
    public void iPayWithAnExpiredCard() {
        throw new IllegalStateException("card expired");
    }

    @Then("the order is placed")
    public void theOrderIsPlaced() {
        // paid is only set by iPay, so after the expired-card step this check would fail, though
        // that step is skipped.
        if (!paid) {
            throw new AssertionError("no order");
        }
    }
}
