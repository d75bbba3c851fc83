package com.bm.app.api.orders;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/** Present only when test.refunds is set: a change to the orders group's controllers. */
@RestController
@ConditionalOnProperty("test.refunds")
public class RefundApi {

    /**
     * Registered only when test.refunds is set to a value other than false, and it adds a route
     * under /orders.
     */
    @PostMapping("/orders/refunds")
    public String refund(String order) {
        return order;
    }
}
