@shop
Feature: Shop
  Buying things online.

  Background:
    Given the shop is open

  Scenario Outline: Buying <item>
    When I buy 2 "<item>"
    Then the basket holds:
      | item   | count |
      | <item> | 2     |

    Examples:
      | item  |
      | apple |
      | pear  |

  @receipt
  Scenario: Printing the receipt
    When I print the receipt
      """
      Thank you
      """
    Then the receipt is signed
