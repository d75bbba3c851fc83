/*
 * Boots a sample Spring Boot web application that is also its own REST controller. It has one
 * plain GET endpoint and one POST endpoint that carries the framework's duplicate-submit
 * annotation.
 */
package com.bm.example;

import com.bm.framework.annotation.DenyDuplicateSubmit;

import java.util.Collections;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/hello")
    public Map<String, String> hello(@RequestParam(defaultValue = "world") String name) {
        // A missing name parameter falls back to "world", so a bare GET /hello returns
        // {"hello":"world"}.
        return Collections.singletonMap("hello", name);
    }

    /**
     * The duplicate-submit guard is configured here with interval 10 and the message for a
     * rejected repeat; the method body does no check of its own.
     */
    @PostMapping("/orders")
    @DenyDuplicateSubmit(interval = 10, errMsg = "order already submitted")
    public Map<String, String> order(@RequestParam String item) {
        return Collections.singletonMap("ordered", item);
    }
}
