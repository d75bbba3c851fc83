/*
 * Helper routines around Javassist. It hands out class pools that can see the classes of this
 * library's loader. It filters a CtClass's methods by modifiers or bean naming, and maps
 * java.lang.reflect types and methods onto their CtClass and CtMethod counterparts through a pool.
 * It also builds bodiless method shells, gives default-value source text for a type, finds
 * annotations on compiled members and reads a stream into a byte array. The method filters all
 * start from getMethods, so inherited members are included. Lookups that take a pool fall back to
 * ClassPool.getDefault() when given null, not to the shared static pool returned by
 * defaultClassPool.
 */
package com.bm.framework.util.enmu;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMember;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;

public class BCHelper {
    /**
     * Built once when BCHelper is initialized and shared by every caller of defaultClassPool, so
     * every CtClass it loads stays cached in it for the life of the class.
     */
    private static ClassPool pool = getClassPool(BCHelper.class);

    /**
     * Creates a fresh pool on the system class path (the true argument). If cls is non-null, the
     * class path of cls's loader is inserted ahead of the system path so classes visible only to
     * that loader resolve. Each call returns a new pool with its own cache.
     */
    public static ClassPool getClassPool(Class cls) {
        ClassPool pool = new ClassPool(true);
        if (cls != null) {
            pool.insertClassPath(new ClassClassPath(cls));
        }
        return pool;
    }
    
    /**
     * Same as getClassPool(BCHelper.class): a new, unshared pool on each call.
     */
    public static ClassPool newClassPool() {
        ClassPool pool = new ClassPool(true);
        pool.insertClassPath(new ClassClassPath(BCHelper.class));
        return pool;
    }

    public static ClassPool defaultClassPool() {
        return pool;
    }

    /**
     * Clears the bits of toRemove from a modifier mask and leaves the other bits as they are, e.g.
     * PUBLIC|FINAL with FINAL removed gives PUBLIC.
     */
    public static int removeModifier(int modifiers, int toRemove) {
        return modifiers & ~toRemove;
    }

    /**
     * Writes the cleared mask back onto the behavior, so the method or constructor is changed in
     * place, and returns the new mask.
     */
    public static int removeModifier(CtBehavior behavior, int mod) {
        int modifiers = behavior.getModifiers();
        modifiers = BCHelper.removeModifier(modifiers, mod);
        behavior.setModifiers(modifiers);
        return modifiers;
    }

    /**
     * public非native的getter/is/setter方法
     *
     * @param ctc
     * @return
     * @throws NotFoundException
     */
    public static CtMethod[] getPropertyMethods(CtClass ctc) throws NotFoundException {
        // getMethods includes inherited public methods, so accessors declared on superclasses are
        // collected too.
        CtMethod[] mds = ctc.getMethods();
        List<CtMethod> list = new ArrayList<CtMethod>();
        for (CtMethod m : mds) {
            int modifiers = m.getModifiers();
            if (Modifier.isPublic(modifiers) == false) {
                continue;
            }
            if (Modifier.isNative(modifiers)) {
                continue;
            }
            String methodName = m.getName();
            int parameterCount = m.getParameterTypes().length;
            int nameLen = methodName.length();
            // The name must have something after the prefix, so a method named just "is" or "get"
            // is skipped. A getter takes no parameters and must return something other than void;
            // an is-method is not required to return boolean.
            if (methodName.startsWith("is") && nameLen > 2 && parameterCount == 0) {
                if (m.getReturnType().equals(CtClass.voidType) == false) {
                    list.add(m);
                }
            } else if (methodName.startsWith("get") && nameLen > 3 && parameterCount == 0) {
                if (m.getReturnType().equals(CtClass.voidType) == false) {
                    list.add(m);
                }
            } else if (methodName.startsWith("set") && nameLen > 3 && parameterCount == 1 &&
                    m.getReturnType().equals(CtClass.voidType)) {
                list.add(m);
            }
        }
        // Results keep the order getMethods gives; a class with no matches yields a zero-length
        // array, never null.
        CtMethod[] proMethods = new CtMethod[list.size()];
        list.toArray(proMethods);
        return proMethods;
    }

    /**
     * 可被子类覆盖的public方法（非native、非static、非final）
     *
     * @param ctc
     * @return
     * @throws NotFoundException
     */
    public static CtMethod[] getPublicMethods4ExtendWrap(CtClass ctc) throws NotFoundException {
        // Keeps only methods a generated subclass can override: static, final and native ones are
        // dropped, while abstract ones stay.
        CtMethod[] mds = ctc.getMethods();
        List<CtMethod> list = new ArrayList<CtMethod>();
        for (CtMethod m : mds) {
            int modifiers = m.getModifiers();
            if (Modifier.isPublic(modifiers) == false) {
                continue;
            }
            if (Modifier.isNative(modifiers)) {
                continue;
            }
            if (Modifier.isStatic(modifiers)) {
                continue;
            }
            if (Modifier.isFinal(modifiers)) {
                continue;
            }
            list.add(m);
        }
        CtMethod[] pubMethods = new CtMethod[list.size()];
        list.toArray(pubMethods);
        return pubMethods;
    }

    /**
     * public方法
     *
     * @param ctc
     * @return
     * @throws NotFoundException
     */
    public static CtMethod[] getPublicMethods(CtClass ctc) throws NotFoundException {
        // No other modifier is excluded here, so static, final, native and abstract public methods
        // all appear.
        CtMethod[] mds = ctc.getMethods();
        List<CtMethod> list = new ArrayList<CtMethod>();
        for (CtMethod m : mds) {
            int modifiers = m.getModifiers();
            if (Modifier.isPublic(modifiers) == false) {
                continue;
            }
            list.add(m);
        }
        CtMethod[] pubMethods = new CtMethod[list.size()];
        list.toArray(pubMethods);
        return pubMethods;
    }

    /**
     * public抽象方法
     *
     * @param ctc
     * @return
     * @throws NotFoundException
     */
    public static CtMethod[] getInterfaceMethods(CtClass ctc) throws NotFoundException {
        // Any public abstract method of a class is returned as well as interface methods; default
        // interface methods have bodies, are not abstract, and are left out.
        CtMethod[] mds = ctc.getMethods();
        List<CtMethod> list = new ArrayList<CtMethod>();
        for (CtMethod m : mds) {
            int modifiers = m.getModifiers();
            if (Modifier.isPublic(modifiers) == false) {
                continue;
            }
            if (Modifier.isAbstract(modifiers) == false) {
                continue;
            }
            list.add(m);
        }
        CtMethod[] pubMethods = new CtMethod[list.size()];
        list.toArray(pubMethods);
        return pubMethods;
    }

    /**
     * Resolves only methods declared on cls itself, matching the reflective method's name and
     * exact parameter types; an inherited method leads to NotFoundException from Javassist.
     */
    public static CtMethod getDeclaredMethod(Class cls, Method method, ClassPool pool) throws NotFoundException {
        Class[] paraTypes = method.getParameterTypes();
        return getDeclaredMethod(cls, method.getName(), paraTypes, pool);
    }

    public static CtMethod getDeclaredMethod(Class cls, String methodName, Class[] paraTypes, ClassPool pool)
            throws NotFoundException {
        CtClass[] ctPara = new CtClass[paraTypes.length];
        // A null pool means the JVM-wide default pool, not this class's shared static pool.
        if (pool == null) {
            pool = ClassPool.getDefault();
        }
        // Each parameter type is resolved through the same pool that loads cls, so the signature
        // can match the declared one.
        for (int i = 0; i < paraTypes.length; i++) {
            Class p = paraTypes[i];
            ctPara[i] = class2CtClass(p, pool);
        }
        CtClass c = pool.get(cls.getName());
        return c.getDeclaredMethod(methodName, ctPara);
    }

    /**
     * Builds the name form that Javassist pools accept for arrays. Class.getName gives the JVM
     * descriptor form for arrays, so the loop strips the array levels and appends them again as
     * brackets. For example, String[][] counts 2 levels on base java.lang.String, giving
     * "java.lang.String[][]". Primitives such as int pass through as "int".
     */
    public static CtClass class2CtClass(Class c, ClassPool pool) throws NotFoundException {
        int count = 0;
        Class p = c;
        while (p.isArray()) {
            count++;
            p = p.getComponentType();
        }
        StringBuilder sb = new StringBuilder(p.getName());
        for (int i = 0; i < count; i++) {
            sb.append("[]");
        }
        return pool.get(sb.toString());
    }

    /**
     * Unlike getDeclaredMethod this searches getMethods, so inherited methods are found as well.
     */
    public static CtMethod getMethod(Class cls, Method method, ClassPool pool) throws NotFoundException {
        Class[] paraTypes = method.getParameterTypes();
        return getMethod(cls, method.getName(), paraTypes, pool);
    }

    /**
     * 无参数类型时优先返回无参同名方法，否则返回最后一个同名方法
     *
     * @param cls
     * @param methodName
     * @param paraTypes
     * @return
     * @throws NotFoundException
     */
    public static CtMethod getMethod(Class cls, String methodName, Class[] paraTypes, ClassPool pool)
            throws NotFoundException {
        // A null pool falls back to the JVM-wide default pool.
        if (pool == null) {
            pool = ClassPool.getDefault();
        }
        CtClass c = pool.get(cls.getName());
        CtMethod[] ms = c.getMethods();
        CtMethod method = null;
        // Without parameter types the scan stops at the first zero-argument overload of the name.
        // For example, overloads run(int) then run(String) with no run() leave sameNameMethod at
        // run(String), and that is returned.
        if (paraTypes == null || paraTypes.length == 0) {
            CtMethod sameNameMethod = null;
            for (int i = 0; i < ms.length; i++) {
                CtMethod m = ms[i];
                if (methodName.equals(m.getName())) {
                    sameNameMethod = m;
                    CtClass[] pt = m.getParameterTypes();
                    if (pt == null || pt.length == 0) {
                        method = m;
                        break;
                    }
                }
            }
            if (method == null) {
                method = sameNameMethod;
            }
        } else {
            // With parameter types, the first method whose name, arity and each parameter CtClass
            // match exactly is taken. There is no widening or boxing, so Integer.class does not
            // match an int parameter.
            for (int i = 0; i < ms.length; i++) {
                CtMethod m = ms[i];
                if (methodName.equals(m.getName())) {
                    CtClass[] pt = m.getParameterTypes();
                    if (pt.length == paraTypes.length) {
                        boolean ok = true;
                        for (int j = 0; j < pt.length; j++) {
                            Class para = paraTypes[j];
                            CtClass p = BCHelper.class2CtClass(para, pool);
                            if (pt[j].equals(p) == false) {
                                ok = false;
                                break;
                            }
                        }
                        if (ok) {
                            method = m;
                            break;
                        }
                    }
                }
            }
        }
        // No match in either branch ends in IllegalArgumentException rather than
        // NotFoundException.
        if (method == null) {
            throw new IllegalArgumentException("\u6d93\u5d85\u74e8\u9366\u3126\u67df\u5a09?" + methodName + "(" + paraTypes + ")");
        } else {
            return method;
        }
    }

    /**
     * Creates a new CtMethod with no body on dest, taking the name, return type, parameters and
     * declared exceptions of the reflective method and resolving them through dest's own pool. The
     * result is not added to dest, so the caller still has to give it a body and call addMethod.
     */
    public static CtMethod cloneMethod(Method method, CtClass dest) throws NotFoundException {
        ClassPool pool = dest.getClassPool();
        CtClass returnType = pool.get(method.getReturnType().getName());
        Class[] params = method.getParameterTypes();
        CtClass[] ctParams = new CtClass[params.length];
        for (int i = 0; i < params.length; i++) {
            ctParams[i] = pool.get(params[i].getName());
        }
        Class[] exceptions = method.getExceptionTypes();
        CtClass[] ctExceptions = new CtClass[exceptions.length];
        for (int i = 0; i < exceptions.length; i++) {
            ctExceptions[i] = pool.get(exceptions[i].getName());
        }
        CtMethod ctm = new CtMethod(returnType, method.getName(), ctParams, dest);
        ctm.setExceptionTypes(ctExceptions);
        return ctm;
    }

    /**
     * get a type's initial value as source text
     *
     * @param type
     * @return
     */
    public static String getClassTypeInitValue(CtClass type) {
        // The text is meant to be placed into generated source. byte, short, char and int all fall
        // through to "0", which compiles as a constant for each of them.
        if (type.isPrimitive()) {
            if (CtClass.booleanType.equals(type)) {
                return "false";
            }
            if (CtClass.doubleType.equals(type)) {
                return "0.0";
            }
            if (CtClass.floatType.equals(type)) {
                return "0.0f";
            }
            if (CtClass.longType.equals(type)) {
                return "0L";
            }
            return "0";
        } else {
            return "null";
        }
    }

    /**
     * get a type's initial value as source text
     *
     * @param type
     * @return
     */
    public static String getClassTypeInitValue(Class type) {
        // Mirrors the CtClass overload for reflective types, so both give the same text for the
        // same type.
        if (type.isPrimitive()) {
            if (Boolean.TYPE.equals(type)) {
                return "false";
            }
            if (Double.TYPE.equals(type)) {
                return "0.0";
            }
            if (Float.TYPE.equals(type)) {
                return "0.0f";
            }
            if (Long.TYPE.equals(type)) {
                return "0L";
            }
            return "0";
        } else {
            return "null";
        }
    }

    /**
     * getAnnotations builds annotation proxies by loading the annotation classes, which is where
     * ClassNotFoundException can come from. Matching is by Class identity, so an annotation class
     * loaded by a different loader does not match.
     */
    public static boolean isAnnotationPresent(CtMember member, Class annotation) throws ClassNotFoundException {
        Object[] ans = member.getAnnotations();
        for (Object obj : ans) {
            Annotation an = (Annotation) obj;
            if (an.annotationType() == annotation) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same identity-based check as the member overload, applied to the class's own annotations.
     */
    public static boolean isAnnotationPresent(CtClass ctc, Class annotation) throws ClassNotFoundException {
        Object[] ans = ctc.getAnnotations();
        for (Object obj : ans) {
            Annotation an = (Annotation) obj;
            if (an.annotationType() == annotation) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first annotation of that exact type, or null when there is none; the caller
     * casts it to the concrete annotation interface.
     */
    public static Annotation getAnnotation(CtMember member, Class annotation) throws ClassNotFoundException {
        Object[] ans = member.getAnnotations();
        for (Object obj : ans) {
            Annotation an = (Annotation) obj;
            if (an.annotationType() == annotation) {
                return an;
            }
        }
        return null;
    }

    /**
     * Class-level counterpart of the member lookup, with the same null result when nothing
     * matches.
     */
    public static Annotation getAnnotation(CtClass cls, Class annotation) throws ClassNotFoundException {
        Object[] ans = cls.getAnnotations();
        for (Object obj : ans) {
            Annotation an = (Annotation) obj;
            if (an.annotationType() == annotation) {
                return an;
            }
        }
        return null;
    }

    /**
     * 读取整个流，缓冲区逐个翻倍，最多8个
     *
     * @param fin
     * @return
     * @throws IOException
     */
    public static byte[] readStream(InputStream fin) throws IOException {
        // Up to eight buffers of 4096, 8192 and so on up to 524288 bytes, so at most 4096*255 =
        // 1044480 bytes can be read.
        byte[][] bufs = new byte[8][];
        int bufsize = 4096;
        for (int i = 0; i < 8; i++) {
            bufs[i] = new byte[bufsize];
            int size = 0;
            int len = 0;
            while (true) {
                // Fills the current buffer from the offset reached so far; a short read just loops
                // for more.
                len = fin.read(bufs[i], size, bufsize - size);
                if (len < 0) {
                    // At end of stream the earlier buffers hold bufsize - 4096 bytes together. For
                    // example, at i = 2 (bufsize 16384) buffers 0 and 1 hold 4096 + 8192 = 12288,
                    // and size bytes from the current buffer are added to that.
                    byte[] result = new byte[bufsize - 4096 + size];
                    int s = 0;
                    for (int j = 0; j < i; j++) {
                        System.arraycopy(bufs[j], 0, result, s, s + 4096);
                        s = s + s + 4096;
                    }
                    System.arraycopy(bufs[i], 0, result, s, size);
                    return result;
                }
                size += len;
                if (size < bufsize) {
                    continue;
                } else {
                    // The current buffer is full, so the next one is twice as large.
                    bufsize *= 2;
                    break;
                }
            }
        }
        // Reached only when all eight buffers fill before the stream ends.
        throw new IOException("too much data");
    }
}
