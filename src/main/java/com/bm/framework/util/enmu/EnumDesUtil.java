/*
 * Gives a bean a display copy that carries text descriptions of its enum-like fields.
 * addEnumDesField generates, defines and caches, once per source class, a Javassist subclass with
 * an extra public String field for each IEnumDesc or IEnumLocaleDesc field. addEnumDes
 * instantiates that subclass, copies the bean's properties into it and writes each field's
 * description into the matching field. A failure in that second step is logged and the original
 * object is returned instead.
 */
package com.bm.framework.util.enmu;

import com.bm.framework.mybatis.IEnumDesc;
import com.bm.framework.mybatis.IEnumLocaleDesc;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtNewConstructor;
import javassist.Modifier;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * Builds a subclass of a bean with a public String field "<name>Name" for each IEnumDesc or
 * IEnumLocaleDesc field and fills it with the enum description.
 */
public class EnumDesUtil {

	private final static Logger logger = LoggerFactory.getLogger(EnumDesUtil.class);

	/**
	 * Keyed by the source class's fully qualified name; entries are never removed.
	 */
	private final static ConcurrentHashMap<String, Class<?>> cache = new ConcurrentHashMap<>();

	/**
	 * 判断field是否存在
	 * 
	 * @param clazz
	 * @param fieldName
	 *            field名称
	 * @return
	 */
	private static boolean isContainField(Class<?> clazz, String fieldName) {
		// Looks only at fields declared directly on clazz, so an inherited field with that name is
		// not found here.
		try {
			clazz.getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			return false;
		}
		return true;
	}

	/**
	 * 为class类添加字段
	 * 
	 * @param clazz
	 * @return
	 * @throws Exception
	 */
	public static synchronized <T> Class<?> addEnumDesField(Class<T> clazz) throws Exception {

		// The method is synchronized so the cache check, the generation and the cache put act as
		// one step, and two threads cannot both generate and define the same class name.
		String className = clazz.getName();
		// 先从缓存里找找看有没有相应的类，有就直接返回
		Class<?> destClass = cache.get(className);
		if (null != destClass) {
			return destClass;
		}

		// getAllFields includes inherited fields, so a superclass's enum fields also get a Name
		// field.
		Field[] fields = FieldUtils.getAllFields(clazz);

		ClassPool pool = BCHelper.defaultClassPool();

		// The shared pool must be able to find the source class. The subclass is named
		// className$Ext1, and because its constructor calls super(), the source class must be
		// non-final with a no-argument constructor accessible to the subclass.
		CtClass superCtClass = pool.get(className);
		CtClass ctDest = pool.makeClass(className + "$Ext" + 1, superCtClass);

		CtConstructor con = CtNewConstructor.defaultConstructor(ctDest);
		con.setBody("{ super(); }");
		ctDest.addConstructor(con);

		for (Field f : fields) {

			if (IEnumDesc.class.isAssignableFrom(f.getType()) || IEnumLocaleDesc.class.isAssignableFrom(f.getType())) {

				f.setAccessible(true);

				CtClass cc = pool.get("java.lang.String");

				// 检测field是否已经存在
				String fieldName = f.getName() + "Name";
				// A clash, e.g. an existing statusName next to a field status, stops generation
				// with IllegalArgumentException and nothing is cached.
				if (isContainField(clazz, fieldName)) {
					throw new IllegalArgumentException("class包含同名field");
				}

				CtField newField = new CtField(cc, fieldName, ctDest);
				newField.setModifiers(Modifier.PUBLIC);
				ctDest.addField(newField);
			}
		}

		// Defined in the context class loader with no protection domain, then cached so later
		// calls reuse it.
		destClass = ClassBuilder.loadCtClass(ctDest);
		cache.put(className, destClass);

		return destClass;
	}

	/**
	 * 填充指定bean的枚举描述字段，不需要传入locale
	 * 
	 * @param <T>
	 * @param obj
	 * @return
	 */
	public static <T> T addEnumDes(T obj) {
		return addEnumDes(obj, null);
	}

	/**
	 * 填充指定bean的枚举描述字段
	 * 
	 * @param <T>
	 * @param obj
	 * @return
	 */
	public static <T> T addEnumDes(T obj, Locale locale) {
		Class<?> clazz = obj.getClass();
		// The same getAllFields list that drove field creation drives filling, so each matching
		// field finds its Name field on the generated class.
		Field[] fields = FieldUtils.getAllFields(clazz);
		T destObj = null;
		try {
			Class<?> destClass = addEnumDesField(clazz);
			// Relies on the generated no-argument constructor.
			destObj = (T) destClass.newInstance();

			// Spring copies only properties that have a getter on obj and a setter on destObj;
			// because destObj's class extends obj's, every such property carries over, while
			// fields without accessors keep their defaults.
			BeanUtils.copyProperties(obj, destObj);
			for (Field f : fields) {
				f.setAccessible(true);

				/*
				 * <pre> locale不为null，尝试使用IEnumLocaleDesc，根据locale来获取枚举的描述，但不进行降级
				 * 如果locale为null， 如果IEnumDesc.class.isAssignableFrom(f.getType() 为真
				 * ，则使用IEnumDesc来获取枚举的描述
				 * </pre>
				 */
				if (IEnumLocaleDesc.class.isAssignableFrom(f.getType()) && (locale != null)) {

					IEnumLocaleDesc des = (IEnumLocaleDesc) f.get(obj);
					// A null enum value leaves the Name field null.
					if (null != des) {

						Field fd = destClass.getDeclaredField(f.getName() + "Name");
						fd.setAccessible(true);
						fd.set(destObj, des.getDesc(locale));
					}
				} else if (IEnumDesc.class.isAssignableFrom(f.getType())) {
					IEnumDesc des = (IEnumDesc) f.get(obj);
					if (null != des) {
						Field fd = destClass.getDeclaredField(f.getName() + "Name");
						fd.setAccessible(true);
						fd.set(destObj, des.getDesc());
					}
				}
			}
		} catch (Exception e) {
			// Any reflection, generation or copy failure returns the untouched original object
			// rather than a partly filled copy.
			logger.error("添加枚举中文描述失败", e);
			return obj;
		}
		return destObj;
	}
}
