/*
 * Test controller annotated at class level with IgnoreCsrfCheck and IgnoreLoginCheck, exposing one
 * POST endpoint that returns "open".
 */
package com.bm.app;

import com.bm.framework.annotation.IgnoreCsrfCheck;
import com.bm.framework.annotation.IgnoreLoginCheck;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@IgnoreCsrfCheck
@IgnoreLoginCheck
public class IgnoredController {

    @PostMapping("/open")
    public String open() {
        return "open";
    }
}
