package com.htc.backup.cleanup;

import android.accounts.AccountManagerCallback;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * The Class Methods.
 */
@SuppressWarnings("rawtypes")
public class Methods {


	/**
	 * To string.
	 *
	 * @param object the object
	 * @return the string
	 */
	public static String toString(Object object) {
		// Includes both instance and static fields of the object's runtime class.
		return toString(object.getClass(), object);
	}


	/**
	 * To string.
	 *
	 * @param clazz the clazz
	 * @return the string
	 */
	public static String toString(Class<?> clazz) {
		return toString(clazz, null);
	}

	/**
	 * Proxy of.
	 *
	 * @param context the context
	 * @param packageName fully qualified name of the package
	 * @param interfaceClassName the interface class name
	 * @param handler the handler
	 * @return the object
	 */
	public static Object proxyOf(Context context, String packageName, String interfaceClassName, InvocationHandler handler) {
		Class clazz = classOf(context, packageName, interfaceClassName);
		// The proxy is defined in the interface's class loader, which can see the interface.
		return Proxy
				.newProxyInstance(clazz.getClassLoader(), new Class[] { clazz }, handler);
	}

	/**
	 * Instance of.
	 *
	 * @param context the context
	 * @param packageName fully qualified name of the package
	 * @param className the class name
	 * @return the object
	 */
	public static Object instanceOf(Context context, String packageName, String className) {
		Class clazz = classOf(context, packageName, className);

		try {
			// Needs a nullary constructor accessible from this class. Unlike the other overloads,
			// nothing is made accessible here.
			return clazz.newInstance();
		}
		catch (InstantiationException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}

	/**
	 * Instance of.
	 *
	 * @param context the context
	 * @param packageName fully qualified name of the package
	 * @param className the class name
	 * @param constructorParams the constructor params
	 * @return the object
	 */
	public static Object instanceOf(Context context, String packageName, String className, Object... constructorParams) {

		// Types must be taken before the Class markers are nulled below. The caller's array is
		// modified in place.
		Class[] constructorParamTypes = typesOf(constructorParams);
		for (int i = 0; i < constructorParams.length; i++) {
			if (constructorParams[i] instanceof Class) {
				constructorParams[i] = null;
			}
		}

		return instanceOf(context, packageName, className, constructorParamTypes, constructorParams);
	}

	/**
	 * Instance of.
	 *
	 * @param context the context
	 * @param packageName fully qualified name of the package
	 * @param className the class name
	 * @param constructorParamTypes the constructor param types
	 * @param constructorParams the constructor params
	 * @return the object
	 */
	public static Object instanceOf(Context context, String packageName, String className, Class[] constructorParamTypes,
			Object... constructorParams) {

		Class clazz = classOf(context, packageName, className);

		Constructor constructor = getDeclaredConstructor(clazz, constructorParamTypes);
		// Allows non-public constructors.
		constructor.setAccessible(true);

		try {
			return constructor.newInstance(constructorParams);
		}
		catch (IllegalArgumentException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
		catch (InstantiationException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
		catch (InvocationTargetException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}

	public static Object instanceOf(Context context, String className, Class[] constructorParamTypes,
			Object... constructorParams) {

		// Loads through the given context's own class loader, with no package context involved.
		Class clazz = classOf(context, className);

		Constructor constructor = getDeclaredConstructor(clazz, constructorParamTypes);
		constructor.setAccessible(true);

		try {
			return constructor.newInstance(constructorParams);
		}
		catch (IllegalArgumentException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
		catch (InstantiationException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
		catch (InvocationTargetException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}

	/**
	 * Context of.
	 *
	 * @param context the context
	 * @param packageName fully qualified name of the package
	 * @return the context
	 */
	public static Context contextOf(Context context, String packageName) {
		try {
			// CONTEXT_INCLUDE_CODE gives the package context a class loader for that package's
			// code. CONTEXT_IGNORE_SECURITY allows this regardless of the caller's security. A
			// missing package is rethrown unchecked. Each call builds a fresh context.
			final Context c = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY
					| Context.CONTEXT_INCLUDE_CODE);

			// Replaces mApplication in the package context's mPackageInfo with a stub. The stub is
			// never attached to a base context, so only the overridden methods below are usable,
			// and each of them forwards to c.
			Object packageInfo = read(c, "mPackageInfo");
			write(packageInfo, "mApplication", new Application() {

				@Override
				public Context getApplicationContext() {
					return c;
				}

				@Override
				public ContentResolver getContentResolver() {
					return c.getContentResolver();
				}

				@Override
				public Object getSystemService(String name) {
					return c.getSystemService(name);
				}
				
				@Override
				public String getPackageName() {
					return c.getPackageName();
				}
				
				@Override
				public Resources getResources() {
					return c.getResources();
				}
				
				@Override
				public boolean bindService(Intent service,
						ServiceConnection conn, int flags) {
					return c.bindService(service, conn, flags);
				}
				
				@Override
				public void unbindService(ServiceConnection conn) {
					c.unbindService(conn);
				}
			});

			return c;
		}
		catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}

	/**
	 * Class of.
	 *
	 * @param context the context
	 * @param packageName fully qualified name of the package
	 * @param className the class name
	 * @return the class
	 */
	public static Class<?> classOf(Context context, String packageName, String className) {
		// A null packageName loads through the caller's own class loader. Otherwise the class
		// is loaded from the named package's code.
		return packageName != null ? classOf(contextOf(context, packageName), className) : classOf(context, className);
	}

	/**
	 * Class of.
	 *
	 * @param context the context
	 * @param className the class name
	 * @return the class
	 */
	public static Class<?> classOf(Context context, String className) {
		try {
			return context.getClassLoader().loadClass(className);
		}
		catch (ClassNotFoundException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}

	/**
	 * Invokes the "is" method for the given name.
	 *
	 * @param object the object
	 * @param fieldName the field name
	 * @param params the params
	 * @return the boolean
	 */
	public static Boolean is(Object object, String fieldName, Object... params) {
		// Resolved on the object's runtime class, so is(obj, "Enabled") calls isEnabled(). A
		// non-Boolean result throws ClassCastException.
		return (Boolean) invoke(object, "is" + fieldName, params);
	}

	/**
	 * Invokes the getter for the given name.
	 *
	 * @param object the object
	 * @param fieldName the field name
	 * @param params the params
	 * @return the object
	 */
	public static Object get(Object object, String fieldName, Object... params) {
		// "get" is prefixed verbatim, so fieldName must be capitalised: get(obj, "Name") calls
		// getName(). Extra params select an overload through typesOf.
		return invoke(object, getDeclaredMethod(object.getClass(), "get" + fieldName, Methods.typesOf(params)), params);
	}

	/**
	 * Invokes the static getter for the given name.
	 *
	 * @param clazz the clazz
	 * @param fieldName the field name
	 * @param params the params
	 * @return the object
	 */
	public static Object get(Class<?> clazz, String fieldName, Object... params) {
		// Static getter, called with no receiver.
		return invoke(null, getDeclaredMethod(clazz, "get" + fieldName, Methods.typesOf(params)), params);
	}

	/**
	 * Gets the string.
	 *
	 * @param object the object
	 * @param fieldName the field name
	 * @param params the params
	 * @return the string
	 */
	public static String getString(Object object, String fieldName, Object... params) {
		return (String) get(object, fieldName, params);
	}


	/**
	 * Gets the integer.
	 *
	 * @param object the object
	 * @param fieldName the field name
	 * @param params the params
	 * @return the integer
	 */
	public static Integer getInteger(Object object, String fieldName, Object... params) {
		return (Integer) get(object, fieldName, params);
	}


	/**
	 * Invokes the setter for the given name.
	 *
	 * @param object the object
	 * @param methodName the method name
	 * @param context the context
	 * @param arg the arg
	 */
	public static void set(Object object, String methodName, Context context, Object arg) {
		// The first parameter is matched as Context whatever the runtime subclass. arg must be
		// non-null and match its declared type exactly.
		invoke(object, getDeclaredMethod(object.getClass(), "set" + methodName, Context.class, arg.getClass()), context, arg);
	}


	/**
	 * Invokes the setter for the given name.
	 *
	 * @param object the object
	 * @param methodName the method name
	 * @param arg the arg
	 */
	public static void set(Object object, String methodName, byte arg) {
		// The byte is boxed for the call and unboxed by Method.invoke. The setter must take a
		// primitive byte.
		invoke(object, getDeclaredMethod(object.getClass(), "set" + methodName, byte.class), arg);
	}

	/**
	 * Invokes the setter for the given name.
	 *
	 * @param object the object
	 * @param methodName the method name
	 * @param arg the arg
	 */
	public static void set(Object object, String methodName, int arg) {
		invoke(object, getDeclaredMethod(object.getClass(), "set" + methodName, int.class), arg);
	}
	
	/**
	 * Invokes the setter for the given name.
	 *
	 * @param object the object
	 * @param methodName the method name
	 * @param arg the arg
	 */
	public static void set(Object object, String methodName, boolean arg) {
		invoke(object, getDeclaredMethod(object.getClass(), "set" + methodName, boolean.class), arg);
	}

	/**
	 * Invokes the setter for the given name.
	 *
	 * @param object the object
	 * @param methodName the method name
	 * @param arg the arg
	 */
	public static void set(Object object, String methodName, Object arg) {
		// Matched by arg's exact runtime class. arg must be non-null, and a setter declared with a
		// supertype or a primitive is not found.
		invoke(object, getDeclaredMethod(object.getClass(), "set" + methodName, arg.getClass()), arg);
	}

	/**
	 * Flag.
	 *
	 * @param object the object
	 * @param methodName the method name
	 * @param flag the flag
	 */
	public static void flag(Object object, String methodName, int flag) {
		set(object, methodName, (Integer) get(object, methodName) | flag);
	}


	/**
	 * Unflag.
	 *
	 * @param object the object
	 * @param methodName the method name
	 * @param flag the flag
	 */
	public static void unflag(Object object, String methodName, int flag) {
		set(object, methodName, (Integer) get(object, methodName) & ~flag);
	}

	/**
	 * Read.
	 *
	 * @param clazz the clazz
	 * @param fieldName the field name
	 * @return the object
	 */
	public static Object read(Class<?> clazz, String fieldName) {
		try {
			// The field must be static, since null is passed as the receiver.
			return getDeclaredField(clazz, fieldName).get(null);
		}
		catch (IllegalArgumentException iae) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", iae);
		}
		catch (IllegalAccessException iae) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", iae);
		}
	}

	/**
	 * Read.
	 *
	 * @param object the object
	 * @param fieldName the field name
	 * @return the object
	 */
	public static Object read(Object object, String fieldName) {
		try {
			// Looked up from the object's runtime class, so a field hidden by a subclass resolves
			// to the subclass's field.
			return getDeclaredField(object.getClass(), fieldName).get(object);
		}
		catch (IllegalArgumentException iae) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", iae);
		}
		catch (IllegalAccessException iae) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", iae);
		}
	}


	/**
	 * Read long.
	 *
	 * @param clazz the clazz
	 * @param fieldName the field name
	 * @return the long
	 */
	public static Long readLong(Class<?> clazz, String fieldName) {
		// Primitive fields come back boxed. A field of another type throws ClassCastException.
		return (Long) read(clazz, fieldName);
	}

	public static Integer readInteger(Class<?> clazz, String fieldName) {
		return (Integer) read(clazz, fieldName);
	}

	public static String readString(Class<?> clazz, String fieldName) {
		return (String) read(clazz, fieldName);
	}

	/**
	 * Read long.
	 *
	 * @param object the object
	 * @param fieldName the field name
	 * @return the long
	 */
	public static Long readLong(Object object, String fieldName) {
		return (Long) read(object, fieldName);
	}

	public static Integer readInteger(Object object, String fieldName) {
		return (Integer) read(object, fieldName);
	}


	public static String readString(Object object, String fieldName) {
		return (String) read(object, fieldName);
	}

	/**
	 * Write.
	 *
	 * @param <T> the generic type
	 * @param object the object
	 * @param fieldName the field name
	 * @param value the value
	 */
	public static <T> void write(Object object, String fieldName, T value) {
		try {
			// The value must be assignable to the field. A primitive field takes its boxed value;
			// otherwise IllegalArgumentException is rethrown unchecked.
			getDeclaredField(object.getClass(), fieldName).set(object, value);
		}
		catch (IllegalArgumentException iae) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", iae);
		}
		catch (IllegalAccessException iae) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", iae);
		}
	}

	/**
	 * Write.
	 *
	 * @param <T> the generic type
	 * @param clazz the clazz
	 * @param fieldName the field name
	 * @param value the value
	 */
	public static <T> void write(Class<?> clazz, String fieldName, T value) {
		try {
			// The field must be static, since null is passed as the receiver.
			getDeclaredField(clazz, fieldName).set(null, value);
		}
		catch (IllegalArgumentException iae) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", iae);
		}
		catch (IllegalAccessException iae) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", iae);
		}
	}

	/**
	 * Invoke quietly, ignoring any failure.
	 *
	 * @param object the object
	 * @param methodName the method name
	 * @param params the params
	 * @return the object
	 */
	public static Object invokeQuietly(Object object, String methodName, Object... params) {
		Object ret = null;
		try {
			ret = invoke(object, methodName, params);
		}
		catch (Exception e) {
			// ignore
		}
		return ret;
	}

	/**
	 * Invoke quietly, ignoring any failure.
	 *
	 * @param clazz the clazz
	 * @param methodName the method name
	 * @param params the params
	 * @return the object
	 */
	public static Object invokeQuietly(Class<?> clazz, String methodName, Object... params) {
		Object ret = null;
		try {
			// Every exception, including one thrown by the target, is discarded. So null means
			// failure as well as a null or void result.
			ret = invoke(clazz, methodName, params);
		}
		catch (Exception e) {
			// ignore
		}
		return ret;
	}

	/**
	 * Invoke.
	 *
	 * @param object the object
	 * @param methodName the method name
	 * @param paramTypes the param types
	 * @param params the params
	 * @return the object
	 */
	public static Object invoke(Object object, String methodName, Class[] paramTypes, Object... params) {
		// Explicit paramTypes bypass typesOf, for cases where the declared types differ from the
		// arguments' runtime classes. Class markers in params are still passed as null.
		return invoke(object, getDeclaredMethod(object.getClass(), methodName, paramTypes), params);
	}
	
	/**
	 * Invoke.
	 *
	 * @param clazz the clazz
	 * @param methodName the method name
	 * @param paramTypes the param types
	 * @param params the params
	 * @return the object
	 */
	public static Object invoke(Class<?> clazz, String methodName, Class[] paramTypes, Object... params) {
		return invoke(null, getDeclaredMethod(clazz, methodName, paramTypes), params);
	}

	/**
	 * Invoke.
	 *
	 * @param object the object
	 * @param methodName the method name
	 * @param params the params
	 * @return the object
	 */
	public static Object invoke(Object object, String methodName, Object... params) {
		// Types come from typesOf(params), so the target must declare exactly those types. For
		// example, invoke(obj, "setId", 5) finds setId(int) but not setId(Integer).
		return invoke(object, getDeclaredMethod(object.getClass(), methodName, typesOf(params)), params);
	}

	/**
	 * Invoke.
	 *
	 * @param clazz the clazz
	 * @param methodName the method name
	 * @param params the params
	 * @return the object
	 */
	public static Object invoke(Class<?> clazz, String methodName, Object... params) {
		// No receiver is passed, so the method found must be static.
		return invoke(null, getDeclaredMethod(clazz, methodName, typesOf(params)), params);
	}


	/**
	 * Invoke.
	 *
	 * @param object the object
	 * @param method the method
	 * @param params the params
	 * @return the object
	 */
	private static Object invoke(Object object, Method method, Object... params) {
		// a Class argument only names the parameter type and is passed as null
		for (int i = 0; i < params.length; i++) {
			if (params[i] instanceof Class) {
				params[i] = null;
			}
		}

		// params was rewritten in place above, so a caller reusing the array sees null where it
		// passed Class markers. Every reflective failure, including an exception thrown by the
		// target itself, is rethrown unchecked with the cause attached.
		try {
			return method.invoke(object, params);
		}
		catch (IllegalArgumentException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
		catch (InvocationTargetException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}


	/**
	 * Types of.
	 *
	 * @param objects the objects
	 * @return the class[]
	 */
	private static Class[] typesOf(Object... objects) {
		// Elements must be non-null, because getClass() is called on each one first. To pass null,
		// pass the parameter's Class instead. It becomes the type here and null at the call.
		Class[] clazzes = new Class[objects.length];
		for (int i = 0; i < clazzes.length; i++) {
			String clazzName = objects[i].getClass().getSimpleName();
			// Boxed Integer, Long and Boolean map to int, long and boolean, so only primitive
			// parameters match them. Context, HttpRequestBase, HashMap and AccountManagerCallback
			// values map to that base type. An object whose simple class name is "ObbImpl" maps to
			// its first interface. Anything else uses its exact runtime class, so a parameter
			// declared as a supertype is not found. Example: ("a", 3, true) gives {String, int,
			// boolean}.
			clazzes[i] = objects[i] instanceof Class ? (Class) objects[i] : 
				objects[i] instanceof Context ? Context.class : 
					objects[i] instanceof String ? String.class : 
						objects[i] instanceof Integer ? int.class : 
							objects[i] instanceof Long ? long.class : 
								objects[i] instanceof Boolean ? boolean.class :
									objects[i] instanceof HttpRequestBase ? HttpRequestBase.class : 
										objects[i] instanceof HashMap ? HashMap.class : 
											objects[i] instanceof AccountManagerCallback ? AccountManagerCallback.class :
												"ObbImpl".equals(clazzName) ? objects[i].getClass().getInterfaces()[0] : 
													objects[i].getClass();
		}
		return clazzes;
	}



	/**
	 * Gets the declared constructor.
	 *
	 * @param clazz the clazz
	 * @param paramTypes the param types
	 * @return the declared constructor
	 */
	private static Constructor<?> getDeclaredConstructor(Class<?> clazz, Class<?>... paramTypes) {
		try {
			// Constructors are not inherited, so only clazz itself is searched, with exact
			// parameter types.
			return clazz.getDeclaredConstructor(paramTypes);
		}
		catch (SecurityException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
		catch (NoSuchMethodException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}

	/**
	 * Gets the declared method, searching superclasses too.
	 *
	 * @param clazz the clazz
	 * @param methodName the method name
	 * @param paramTypes the param types
	 * @return the declared method
	 */
	private static Method getDeclaredMethod(Class<?> clazz, String methodName, Class<?>... paramTypes) {
		try {
			// Only an exact parameter-type match is accepted. A declaration on clazz wins over one
			// on a superclass. The search walks getSuperclass() up to Object and does not search
			// interfaces.
			Method method = clazz.getDeclaredMethod(methodName, paramTypes);
			// Lets private and protected methods be called.
			method.setAccessible(true);
			return method;
		}
		catch (SecurityException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
		catch (NoSuchMethodException e) {
			if (Object.class.equals(clazz)) {
				throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
			}
			return getDeclaredMethod(clazz.getSuperclass(), methodName, paramTypes);
		}
	}

	/**
	 * Gets the declared field, searching superclasses too.
	 *
	 * @param clazz the clazz
	 * @param name the name
	 * @return the declared field
	 */
	private static Field getDeclaredField(Class<?> clazz, String name) {
		try {
			// Same search as getDeclaredMethod: clazz first, then each superclass up to Object.
			Field field = clazz.getDeclaredField(name);
			// Lets private fields be read and written.
			field.setAccessible(true);
			return field;
		}
		catch (NoSuchFieldException e) {
			if (Object.class.equals(clazz)) {
				throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
			}
			return getDeclaredField(clazz.getSuperclass(), name);
		}
	}

	/**
	 * To string.
	 *
	 * @param clazz the clazz
	 * @param object the object
	 * @return the string
	 */
	private static String toString(Class<?> clazz, Object object) {
		// Fields are keyed by name in insertion order. Public fields, including inherited ones,
		// come first, then all fields declared on clazz. A name seen in both keeps its first
		// position.
		Map<String, Field> fields = new LinkedHashMap<String, Field>();

		for (Field field : clazz.getFields()) {
			// With no instance, only static fields can be read.
			if (object != null || Modifier.isStatic(field.getModifiers()))
				fields.put(field.getName(), field);
		}
		for (Field field : clazz.getDeclaredFields()) {
			if (object != null || Modifier.isStatic(field.getModifiers()))
				fields.put(field.getName(), field);
		}

		StringBuilder sb = new StringBuilder(clazz.getSimpleName() + "{");
		for (Field field : fields.values()) {
			try {
				field.setAccessible(true);
				// Static fields are read without a receiver, so they work whether or not object is
				// null.
				Object value = field.get(Modifier.isStatic(field.getModifiers()) ? null : object);

				sb.append(field.getName()).append("=").append(value == null ? "null" : value.toString()).append(", ");
			}
			catch (IllegalArgumentException iae) {
				throw new RuntimeException("UNCHECKED: this bug should go unhandled.", iae);
			}
			catch (IllegalAccessException iae) {
				throw new RuntimeException("UNCHECKED: this bug should go unhandled.", iae);
			}
		}
		// Replaces the trailing ", " with "}". For example, "Foo{a=1, b=2, " becomes "Foo{a=1,
		// b=2}".
		return (fields.isEmpty() ? sb.append("}") : sb.replace(sb.length() - 2, sb.length(), "}")).toString();
	}

}
