/*
 * Records what a scenario bought and the receipt text it printed. It then checks them against the
 * expected basket table and the receipt's ending.
 */
package com.browserstack.it.steps;

import static org.testng.Assert.assertEquals;

import com.browserstack.it.HubDrivers;

import io.cucumber.java.Before;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import io.cucumber.java.en.When;

import java.util.List;
import java.util.Map;


/** Steps of shop.feature, each scenario on its own Windows Chrome session of the hub stand-in. */
public class ShopSteps {
    private String bought;
    private int count;
    private String receipt;

    @Before
    public void openSession() throws Exception {
        // The returned driver is neither stored nor quit here; opening it is what gives each
        // scenario its own session.
        HubDrivers.windowsChrome();
    }

    @Given("the shop is open")
    public void theShopIsOpen() {
    }

    @When("I buy {int} {string}")
    public void iBuy(int count, String item) {
        this.count = count;
        this.bought = item;
    }

    @Then("the basket holds:")
    public void theBasketHolds(List<Map<String, String>> rows) {
        // Only the first table row is compared. Its count cell is parsed as an integer, so a
        // non-numeric cell throws NumberFormatException.
        assertEquals(rows.get(0).get("item"), bought);
        assertEquals(Integer.parseInt(rows.get(0).get("count")), count);
    }

    /**
     * The parameter beyond the step expression receives the step's doc string argument.
     */
    @When("I print the receipt")
    public void iPrintTheReceipt(String text) {
        receipt = text;
    }

    @Then("the receipt is signed")
    public void theReceiptIsSigned() {
        // Passes only when the receipt text ends with "Signed", matching case exactly.
        if (!receipt.endsWith("Signed")) {
            throw new AssertionError(); // a failure with no message
        }
    }
}
