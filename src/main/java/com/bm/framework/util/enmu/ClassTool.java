/*
 * Defines classes and packages in any class loader by calling ClassLoader's protected defineClass,
 * definePackage and getPackages reflectively. The Method handles are looked up once in the static
 * initializer and made accessible there. defineClass first defines the package of the class name,
 * then picks the overload with or without a ProtectionDomain. The define calls are static
 * synchronized, so only one runs at a time. Reflection failures are unwrapped to their cause and
 * rethrown as RuntimeException, and writeFile separately stores class bytes as a .class file in a
 * directory tree that mirrors the package.
 */
package com.bm.framework.util.enmu;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;

public class ClassTool {

    /**
     * Set once by the static initializer; every public method of this class depends on them.
     */
    private static Method defineClass1, defineClass2, definePackage, getPackages;

    static {
        try {
            // The lookup runs inside doPrivileged so permission checks apply to this class rather
            // than to its callers. A checked failure is rethrown as RuntimeException, which makes
            // class initialization fail.
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    Class cl = Class.forName("java.lang.ClassLoader");

                    getPackages = cl.getDeclaredMethod("getPackages");
                    getPackages.setAccessible(true);

                    // The eight-argument form takes the name, the spec title, version and vendor,
                    // the implementation title, version and vendor, and a seal base URL.
                    definePackage = cl.getDeclaredMethod("definePackage", new Class[] { String.class, String.class,
                            String.class, String.class, String.class, String.class, String.class, URL.class });
                    definePackage.setAccessible(true);

                    // Offset-and-length variant without a domain, chosen when no ProtectionDomain
                    // is given.
                    defineClass1 = cl.getDeclaredMethod("defineClass", new Class[] { String.class, byte[].class,
                            int.class, int.class });
                    defineClass1.setAccessible(true);

                    defineClass2 = cl.getDeclaredMethod("defineClass", new Class[] { String.class, byte[].class,
                            int.class, int.class, ProtectionDomain.class });
                    defineClass2.setAccessible(true);
                    return null;
                }
            });

        } catch (PrivilegedActionException pae) {

            throw new RuntimeException("cannot initialize ClassTool", pae.getException());
        }
    }

    /**
     * For "a.b.Foo" the package "a.b" is defined first; a class with no dot in its name skips that
     * step. The whole byte array is passed with offset 0 and length bytes.length.
     */
    public static Class defineClass(String className, byte[] bytes, ClassLoader loader, ProtectionDomain domain) {
        if (loader == null) {
            loader = getContextClassLoader();
        }

        int i = className.lastIndexOf('.');
        if (i != -1) {
            String pname = className.substring(0, i);
            definePackage(pname, loader);
        }

        Method method;
        Object[] args;
        if (domain == null) {
            method = defineClass1;
            args = new Object[] { className, bytes, 0, bytes.length };
        } else {
            method = defineClass2;
            args = new Object[] { className, bytes, 0, bytes.length, domain };
        }
        return defineClass0(method, loader, args);
    }

    /**
     * InvocationTargetException carries the loader's own error, such as LinkageError for a
     * duplicate definition or ClassFormatError, and it is unwrapped so callers see it as the
     * cause. RuntimeExceptions thrown by invoke pass through unchanged.
     */
    private static synchronized Class defineClass0(Method method, ClassLoader loader, Object[] args) {
        Throwable cause = null;
        try {
            return (Class) method.invoke(loader, args);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (InvocationTargetException ex) {
            cause = ex.getCause();
            if (cause == null)
                cause = ex;
        } catch (IllegalAccessException ex) {
            cause = ex.getCause();
            if (cause == null)
                cause = ex;
        }
        throw new RuntimeException(cause);
    }

    public static synchronized void definePackage(String name, ClassLoader loader) {
        Throwable cause = null;
        try {
            // Only the name is supplied; every spec, implementation and seal attribute is null.
            definePackage.invoke(loader, new Object[] { name, null, null, null, null, null, null, null });
            return;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (InvocationTargetException ex) {
            cause = ex.getCause();
            if (cause == null)
                cause = ex;
            else if (cause instanceof IllegalArgumentException) {
                // the package has already been defined.
                return;
            }

        } catch (IllegalAccessException ex) {
            cause = ex.getCause();
            if (cause == null)
                cause = ex;
        }
        throw new RuntimeException(cause);
    }

    public static Package[] getPackages() {

        ClassLoader loader = getContextClassLoader();
        return getPackages(loader);
    }

    public static Package[] getPackages(ClassLoader loader) {
        // Calling getClass on the loader only forces a NullPointerException for a null loader
        // before reflection is tried.
        loader.getClass();

        Throwable cause = null;
        try {
            return (Package[]) getPackages.invoke(loader);
        } catch (InvocationTargetException ex) {
            cause = ex.getCause();
            if (cause == null)
                cause = ex;
        } catch (IllegalAccessException ex) {
            cause = ex.getCause();
            if (cause == null)
                cause = ex;
        }
        throw new RuntimeException(cause);
    }

    /**
     * A null path uses the directory of the context loader's root resource, trying "/" then "."; a
     * given path gets a trailing slash. Dots in the class name become directories, e.g. a.b.Foo
     * under /out/ is written to /out/a/b/Foo.class.
     */
    public static void writeFile(String className, byte[] bytes, String path) throws IOException {

        if (path == null) {
            ClassLoader loader = getContextClassLoader();
            URL url = loader.getResource("/");
            if (url == null)
                url = loader.getResource(".");
            if (url != null)
                path = url.getPath();
        } else {
            // Expects a non-empty path, since charAt(-1) would throw for "".
            char last = path.charAt(path.length() - 1);
            if (last != '/')
                path += '/';
        }
        assert path != null;
        String fileName = className.replace('.', '/');
        fileName = path + fileName + ".class";

        int pos = fileName.lastIndexOf("/");
        // pos > 0 skips a file at the filesystem root; mkdirs creates any missing parent
        // directories and does nothing if they already exist.
        if (pos > 0) {
            String dir = fileName.substring(0, pos);
            if (!dir.equals(".")) {
                File tmpFile = new File(dir);
                tmpFile.mkdirs();
            }
        }

        FileOutputStream fos = null;
        DataOutputStream out = null;
        BufferedOutputStream bos = null;
        try {
            fos = new FileOutputStream(fileName);
            bos = new BufferedOutputStream(fos);
            out = new DataOutputStream(bos);

            out.write(bytes, 0, bytes.length);
        } finally {
            // close flushes first, and closes the streams beneath even when the flush fails
            if (out != null) {
                out.close();
            }
            if (bos != null) {
                bos.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    static ClassLoader getContextClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }
}
