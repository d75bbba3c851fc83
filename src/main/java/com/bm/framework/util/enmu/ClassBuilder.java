/*
 * Turns a Javassist CtClass into a live Class by serializing it with toBytecode and defining it
 * through ClassTool. The class goes into a chosen loader, by default the current thread's context
 * loader. The shorter overloads pass null for the loader and the protection-domain source.
 */
package com.bm.framework.util.enmu;

import java.io.IOException;
import java.security.ProtectionDomain;

import javassist.CannotCompileException;
import javassist.CtClass;

public class ClassBuilder {

    /**
     * domainSrc only lends its ProtectionDomain to the new class; with null, ClassTool uses the
     * defineClass overload without a domain. toBytecode freezes ctc so it cannot be modified
     * afterwards, and its IOException is rethrown as CannotCompileException.
     */
    public static Class loadCtClass(CtClass ctc, ClassLoader loader, Class domainSrc) throws CannotCompileException {

        if (loader == null) {
            loader = getContextClassLoader();
        }

        ProtectionDomain domain = null;
        if (domainSrc != null) {
            domain = domainSrc.getProtectionDomain();
        }

        try {
            return ClassTool.defineClass(ctc.getName(), ctc.toBytecode(), loader, domain);
        } catch (IOException ex) {
            throw new CannotCompileException(ex);
        }
    }

    public static Class loadCtClass(CtClass ctc, ClassLoader loader) throws CannotCompileException {
        return loadCtClass(ctc, loader, null);
    }

    public static Class loadCtClass(CtClass ctc) throws CannotCompileException {
        return loadCtClass(ctc, null, null);
    }

    static ClassLoader getContextClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }
}
