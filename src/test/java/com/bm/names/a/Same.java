/*
 * Empty Spring component sharing its simple class name with com.bm.names.b.Same.
 */
package com.bm.names.a;

import org.springframework.stereotype.Component;

@Component
public class Same {
}
