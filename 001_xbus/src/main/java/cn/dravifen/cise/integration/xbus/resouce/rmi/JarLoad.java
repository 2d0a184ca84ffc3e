/*
 * Runs one public method of a class read from a jar file on disk, through a class loader made for
 * this call and closed right after it.
 */
package cn.dravifen.cise.integration.xbus.resouce.rmi;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 从外部JAR包中加载类并调用其方法
 */
public class JarLoad {

	/**
	 * 加载jarPath中的类className，调用其方法methodName（静态方法直接调用，否则在新建的实例上调用），返回方法的结果
	 */
	public Object invokeMethodOfClassInExtJarFile(String jarPath, String className, String methodName, Class[] paramTypes, Object[] args) throws Exception {
		URL[] jarUrls = { new File(jarPath).toURI().toURL() };
		// The parent is this class's loader, so parameter types the caller passes resolve to the
		// same Class objects inside the jar's code.
		URLClassLoader classLoader = new URLClassLoader(jarUrls, getClass().getClassLoader());
		try {
			Class cls = Class.forName(className, true, classLoader);
			Method method = cls.getMethod(methodName, paramTypes);
			Object target = null;
			// Instance methods need a no-argument constructor; a fresh object is built for every
			// call, so no state carries over between calls.
			if (!Modifier.isStatic(method.getModifiers())) {
				target = cls.getDeclaredConstructor().newInstance();
			}
			return method.invoke(target, args);
		} finally {
			// The loader is closed even when loading or invoking throws.
			classLoader.close();
		}
	}
}
