/*
 * Receives the OrderInfo list once an order request finishes.
 */
package com.evrira.pharmacy.model;

import java.util.ArrayList;

public interface OrderDelegate {
    void onOrderFinished(ArrayList<OrderInfo> completedList);
}
