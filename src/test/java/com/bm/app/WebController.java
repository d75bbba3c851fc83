/*
 * Test controller with one endpoint per framework feature: JSON, text and view replies, and a
 * report of what the interceptors put in the request-id, user and locale holders. It also has a
 * POST with and without the check exemptions, three duplicate-submit setups, a business exception
 * and two frequency limits.
 */
package com.bm.app;

import com.bm.framework.annotation.DenyDuplicateSubmit;
import com.bm.framework.annotation.IgnoreAccessLog;
import com.bm.framework.annotation.IgnoreCsrfCheck;
import com.bm.framework.annotation.IgnoreLoginCheck;
import com.bm.framework.annotation.IgnorePermissionCheck;
import com.bm.framework.annotation.RequestFrequencyLimit;
import com.bm.framework.exception.BusinessException;
import com.bm.framework.spring.interceptor.UserSessionHolder;
import com.bm.framework.util.http.WebRequestIdHolder;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class WebController {

    @GetMapping("/json")
    @ResponseBody
    public Map<String, Object> json() {
        return Collections.singletonMap("name", "bm");
    }

    @GetMapping("/text")
    @ResponseBody
    public String text() {
        return "hello";
    }

    /**
     * Without ResponseBody, the returned string is a view name rather than body text, unlike
     * /text.
     */
    @GetMapping("/view")
    public String view() {
        return "hello";
    }

    /** What the handler sees: request id, uid and locale. */
    @GetMapping("/whoami")
    @ResponseBody
    @IgnorePermissionCheck
    public String whoami() {
        // Joins the three values with | so that a single response shows the request id, the
        // current uid and the locale seen inside the handler.
        return WebRequestIdHolder.getWebRequestId() + "|" + UserSessionHolder.getCurrentUid() + "|" + LocaleContextHolder.getLocale();
    }

    @PostMapping("/post")
    @ResponseBody
    public String post() {
        return "ok";
    }

    /**
     * Carries all the exemptions at method level, in contrast to /post, which carries none.
     */
    @PostMapping("/post/ignored")
    @ResponseBody
    @IgnoreCsrfCheck
    @IgnoreAccessLog
    @IgnoreLoginCheck
    public String ignored() {
        return "ok";
    }

    /**
     * Sets a custom code and message, in contrast to /submit/plain, which takes only the
     * annotation's defaults.
     */
    @PostMapping("/submit")
    @ResponseBody
    @DenyDuplicateSubmit(interval = 10, errCode = -9, errMsg = "dup")
    public String submit() {
        return "ok";
    }

    @PostMapping("/submit/plain")
    @ResponseBody
    @DenyDuplicateSubmit
    public String submitPlain() {
        return "ok";
    }

    /**
     * Pairs a minutes-long interval with unlockOnComplete.
     */
    @PostMapping("/submit/unlock")
    @ResponseBody
    @DenyDuplicateSubmit(unit = TimeUnit.MINUTES, unlockOnComplete = true)
    public String submitUnlock() {
        return "ok";
    }

    @PostMapping("/fail")
    @ResponseBody
    public String fail() {
        // The exception reaches the exception advice, which answers with code -1 and the message
        // "bad input".
        throw new BusinessException("bad input");
    }

    /**
     * Configures a limit of 2 over a 3-second period, answered with code 42 and "slow down".
     */
    @GetMapping("/limited")
    @ResponseBody
    @RequestFrequencyLimit(limit = 2, period = 3, unit = TimeUnit.SECONDS, errCode = 42, errMsg = "slow down")
    public String limited() {
        return "ok";
    }

    /**
     * paramName points the limit of 1 per 3 seconds at the item path variable.
     */
    @GetMapping("/limited/{item}")
    @ResponseBody
    @RequestFrequencyLimit(limit = 1, period = 3, unit = TimeUnit.SECONDS, paramName = "item")
    public String limitedItem(@PathVariable String item) {
        return item;
    }
}
