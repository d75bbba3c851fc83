/*
 * Test controller in the users package with two GET endpoints that both return the text of an
 * empty JSON array.
 */
package com.bm.app.api.users;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserApi {

    @GetMapping("/users")
    public String users() {
        return "[]";
    }

    @GetMapping("/accounts")
    public String accounts() {
        return "[]";
    }
}
