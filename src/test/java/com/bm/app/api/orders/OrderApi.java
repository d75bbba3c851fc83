/*
 * Test controller in the orders package, with a GET by path id and a POST whose item comes from an
 * unannotated request parameter; both echo their input.
 */
package com.bm.app.api.orders;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OrderApi {

    @GetMapping("/orders/{id}")
    public String order(@PathVariable String id) {
        return id;
    }

    @PostMapping("/orders")
    public String create(String item) {
        return item;
    }
}
