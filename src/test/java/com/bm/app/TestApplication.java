package com.bm.app;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/** The tests' application: like any application, it has only the framework jar and its own classes. */
@SpringBootApplication
public class TestApplication {
}
