/*
 * Serializable holder of the logged-in user's numeric id and locale, with Lombok accessors and
 * both no-arg and all-args constructors.
 */
package com.bm.framework.spring.interceptor;

import java.io.Serializable;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 当前登录用户会话:用户id与语言,由应用的登录回调创建
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserSession implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;

    private Locale localeLanguage;
}
