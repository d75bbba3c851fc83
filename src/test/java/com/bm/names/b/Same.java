/*
 * Empty Spring component sharing its simple class name with com.bm.names.a.Same.
 */
package com.bm.names.b;

import org.springframework.stereotype.Component;

@Component
public class Same {
}
