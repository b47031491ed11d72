Feature: Checkout

  @payment @smoke
  Scenario Outline: Paying <amount>
    Given a basket worth <amount>
    When I pay
    Then the order is placed

    Examples:
      | amount |
      | 10     |
      | 20     |

  Scenario: Paying with an expired card
    Given a basket worth 5
    When I pay with an expired card
    Then the order is placed
