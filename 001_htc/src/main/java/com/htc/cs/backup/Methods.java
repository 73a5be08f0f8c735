package com.htc.cs.backup;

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
 * Reflection helpers.
 * <ul>
 * <li><code>get(target, "Foo")</code> calls the getter <code>getFoo</code> on the specified target</li>
 * <li><code>set(target, "Foo", value)</code> calls the setter <code>setFoo</code> on the specified target</li>
 * <li><code>is(target, "Foo")</code> calls <code>isFoo</code> on the specified target</li>
 * <li><code>read(target, "foo")</code> reads the field called "foo" on the specified target</li>
 * <li><code>write(target, "foo", value)</code> writes the field called "foo" on the specified target</li>
 * <li><code>invoke(target, "foo")</code> invokes the function called "foo" on the specified target</li>
 * </ul>
 */
public class Methods {

	/**
	 * @param context the context in which the application is running
	 * @param className fully qualified name of the class
	 * @return the class associated with the specified class name
	 */
	public static Class<?> classOf(Context context, String className) {
		try {
			// Loads through the given context's class loader, so for a context from contextOf this
			// reaches that package's code.
			return context.getClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			// Every checked reflection failure in this class is rethrown as RuntimeException with
			// the original as cause, so callers cannot catch ClassNotFoundException or its kin
			// directly.
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}

	/**
	 * @param context the context in which the application is running
	 * @param packageName fully qualified name of the package
	 * @param className fully qualified name of the class
	 * @return the class associated with the specified class name
	 */
	public static Class<?> classOf(Context context, String packageName, String className) {
		// A null packageName loads from the caller's own class loader; otherwise each call creates
		// a new package context, which also replaces that package's application object as
		// contextOf does.
		return packageName != null ? classOf(contextOf(context, packageName), className) : classOf(context, className);
	}

	/**
	 * @param context the context in which the application is running
	 * @param packageName fully qualified name of the package
	 * @return the application context which contains the package in which the account belongs to
	 */
	public static Context contextOf(Context context, String packageName) {
		try {
			// CONTEXT_INCLUDE_CODE gives the returned context a class loader for the package's
			// classes; CONTEXT_IGNORE_SECURITY lets that code be loaded even where the platform
			// would otherwise refuse it.
			final Context context1 = context.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			// replace the package's application with one that delegates to the package context
			write(read(context1, "mPackageInfo"), "mApplication", new Application() { // LoadedApk

				// This Application is never attached to a base context, so only the methods
				// overridden below are usable, each forwarding to context1; code reaching the
				// application through mPackageInfo gets this object.
				@Override
				public boolean bindService(Intent service, ServiceConnection conn, int flags) {
					return context1.bindService(service, conn, flags);
				}

				@Override
				public Context getApplicationContext() {
					return context1;
				}

				@Override
				public ContentResolver getContentResolver() {
					return context1.getContentResolver();
				}

				@Override
				public String getPackageName() {
					return context1.getPackageName();
				}

				@Override
				public Resources getResources() {
					return context1.getResources();
				}

				@Override
				public Object getSystemService(String name) {
					return context1.getSystemService(name);
				}

				@Override
				public void unbindService(ServiceConnection conn) {
					context1.unbindService(conn);
				}
			});
			return context1;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}

	/**
	 * sets the {@code flag} in the target's field called the {@code name}
	 * @param target the object which contains a field called {@code name}
	 * @param name the variable containing the target flag field
	 * @param flag the flag to add to the target's flag field
	 * @throws RuntimeException when the target doesn't contain a definition with the specified name
	 */
	public static void flag(Object target, String name, int flag) {
		set(target, name, ((Integer) get(target, name)) | flag);
	}

	/**
	 * gets a value from a specified class's function
	 * @param target the object containing the function to retrieve the value from
	 * @param name the name of the function to invoke in order to retrieve the value on {@code target}
	 * @param args list of arguments for the function to be invoked
	 * @return the {@link Object} representation of the getter's output for the variable called {@code name}
	 */
	public static Object get(Class<?> target, String name, Object... args) {
		// A null target makes Method.invoke call a static method, e.g. get(Foo.class, "Bar") calls
		// static Foo.getBar(). Which overload runs is fixed at compile time by the argument's
		// declared type.
		return invoke(null, getDeclaredMethod(target, "get" + name, typesOf(args)), args);
	}

	/**
	 * gets a value from a specified object's function
	 * @param target the object containing the function to retrieve the value from
	 * @param name the name of the function to invoke in order to retrieve the value on {@code target}
	 * @param args list of arguments for the function to be invoked
	 * @return the {@link Object} representation of the getter's output for the variable called {@code name}
	 */
	public static Object get(Object target, String name, Object... args) {
		// Searches the runtime class up to Object, private methods included; args are typed by
		// typesOf, so get(t, "Item", 2) looks for getItem(int).
		return invoke(target, getDeclaredMethod(target.getClass(), "get" + name, typesOf(args)), args);
	}

	/**
	 * @param target the class to get the declared constructor from
	 * @param parameterTypes the list of class of constructor arguments
	 * @return the constructor which accepts the specified parameter types
	 * @throws RuntimeException when target doesn't contain a constructor with the specified parameter types
	 */
	private static Constructor<?> getDeclaredConstructor(Class<?> target, Class<?> ...parameterTypes) {
		try {
			// Exact parameter-type match only, and unlike methods and fields there is no
			// superclass search.
			return target.getDeclaredConstructor(parameterTypes);
		} catch (SecurityException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}

	/**
	 * @param target the class to get the declared field from
	 * @param name name of the field to be searched
	 * @return the declared field inside of target with the specified name
	 * @throws RuntimeException when target doesn't contain a field definition with the specified name
	 */
	private static Field getDeclaredField(Class<?> target, String name) {
		try {
			// getDeclaredField sees only fields declared on this exact class, private ones
			// included; inherited fields are reached by the recursion below.
			Field field = target.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			// Object is the last class searched, and its NoSuchFieldException is the one rethrown.
			if (Object.class.equals(target)) {
				throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
			}
			return getDeclaredField(target.getSuperclass(), name); // recurse upwards!
		}
	}

	/**
	 * @param target the object to get the declared method from
	 * @param name the name of the method to be searched in the target
	 * @param parameterTypes the list of class of method arguments
	 * @return the method associated with the specified name
	 * @throws RuntimeException when target doesn't contain a definition of the specified method name with the specified parameter types
	 */
	@SuppressWarnings("rawtypes")
	private static Method getDeclaredMethod(Class target, String name, Class<?>... parameterTypes) {
		try {
			// Parameter types must equal the declared ones exactly: a method declared with Integer
			// is not found by int.class, nor the reverse.
			Method method = target.getDeclaredMethod(name, parameterTypes);
			method.setAccessible(true);
			return method;
		} catch (SecurityException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		} catch (NoSuchMethodException e) {
			// Object is the last class searched, and its NoSuchMethodException is the one
			// rethrown.
			if (Object.class.equals(target)) {
				throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
			}
			return getDeclaredMethod(target.getSuperclass(), name, parameterTypes); // recurse upwards!
		}
	}

	/**
	 * gets an {@link Integer} value
	 * @param target the object containing the function to retrieve the value from
	 * @param name the name of the function to invoke in order to retrieve the {@link Integer} value
	 * @param args list of arguments for the function to be invoked
	 * @return the {@link Integer} type representing the value of the variable called {@code name}
	 */
	public static Integer getInteger(Object target, String name, Object... args) {
		// A getter returning another type throws ClassCastException rather than the wrapped
		// RuntimeException; a null result returns null.
		return (Integer) get(target, name, args);
	}

	/**
	 * gets an {@link String} value
	 * @param target the object containing the function to retrieve the value from
	 * @param name the name of the function to invoke in order to retrieve the {@link String} value
	 * @param args list of arguments for the function to be invoked
	 * @return the {@link String} type representing the value of the variable called {@code name}
	 */
	public static String getString(Object target, String name, Object... args) {
		return (String) get(target, name, args);
	}

	/**
	 * @param context the context in which the application is running
	 * @param packageName fully qualified name of the package
	 * @param className fully qualified name of the class
	 * @return instance of the specified className defined in packageName using the default constructor
	 */
	public static Object instanceOf(Context context, String packageName, String className) {
		Class<?> _class = classOf(context, packageName, className);
		try {
			// Class.newInstance needs a no-argument constructor this class may access, since no
			// setAccessible is done here, and exceptions thrown by the constructor itself pass
			// through unwrapped.
			return _class.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}

	/**
	 * @param context the context in which the application is running
	 * @param packageName fully qualified name of the package
	 * @param className fully qualified name of the class
	 * @return instance of the specified className defined in packageName using the specified arguments
	 */
	public static Object instanceOf(Context context, String packageName, String className, Class<?>[] parameterTypes, Object... args) {
		Class<?> _class = classOf(context, packageName, className);
		Constructor<?> constructor = getDeclaredConstructor(_class, parameterTypes);
		// Allows private constructors. Since the types come from parameterTypes, args may hold
		// null here and Class arguments are passed unchanged.
		constructor.setAccessible(true);
		try {
			return constructor.newInstance(args);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		} catch (InstantiationException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}

	/**
	 * @param context the context in which the application is running
	 * @param packageName fully qualified name of the package
	 * @param className fully qualified name of the class
	 * @return instance of the specified className defined in packageName using the specified arguments
	 */
	public static Object instanceOf(Context context, String packageName, String className, Object... args) {
		// Types must be taken before the loop below nulls Class arguments. A Class argument stands
		// for a null of that type: (String.class, 3) selects a (String, int) constructor and
		// passes (null, 3). An array passed in as args is changed in place.
		Class<?> parameterTypes[] = typesOf(args);
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof Class<?>) {
				args[i] = null;
			}
		}
		return instanceOf(context, packageName, className, parameterTypes, args);
	}

	/**
	 * @param context the context in which the application is running
	 * @param className the fully qualified name of the class to instantiate
	 * @return an instance of the specified {@code className} using the specified parameters in {@code parameterTypes}
	 */
	public static Object instanceOf(Context context, String className, Class<?>[] parameterTypes, Object... args) {
		// Same as the package overload, but loads through the given context's own class loader.
		Class<?> _class = classOf(context, className);
		Constructor<?> constructor = getDeclaredConstructor(_class, parameterTypes);
		constructor.setAccessible(true);
		try {
			return constructor.newInstance(args);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		} catch (InstantiationException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}

	/**
	 * invokes the specified {@code methodName} on {@code target} with the parameters described by {@code parameterTypes}
	 * @param clazz the class containing the function to be invoked
	 * @param methodName the name of the method to be invoked
	 * @param parameterTypes the types of parameters to expect the target to have, Note: you cannot pass NULL values to methods with this signature
	 * @param args the values of the parameters accepted by the method
	 * @return the output of the function named {@code methodName}
	 */
	public static Object invoke(Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object... args) {
		// Explicit parameterTypes allow parameters typesOf cannot express, such as Integer or a
		// supertype of the argument; the null target means the method must be static.
		return invoke(null, getDeclaredMethod(clazz, methodName, parameterTypes), args);
	}

	/**
	 * invokes the specified {@code methodName} on {@code target} with the parameters accepted by {@code args}
	 * @param clazz the class containing the function to be invoked
	 * @param methodName the name of the method to be invoked
	 * @param args the values of the parameters accepted by the method
	 * @return the output of the function named {@code methodName}
	 */
	public static Object invoke(Class<?> clazz, String methodName, Object... args) {
		return invoke(null, getDeclaredMethod(clazz, methodName, typesOf(args)), args);
	}

	/**
	 * invokes the specified {@code methodName} on {@code target} with the parameters described by {@code parameterTypes}
	 * @param target the object containing the function to be invoked
	 * @param methodName the name of the method to be invoked
	 * @param parameterTypes the types of parameters to expect the target to have, Note: you cannot pass NULL values to methods with this signature
	 * @param args the values of the parameters accepted by the method
	 * @return the output of the function named {@code methodName}
	 */
	public static Object invoke(Object target, String methodName, Class<?>[] parameterTypes, Object... args) {
		// Chosen over the Object... overload when the third argument's declared type is
		// Class<?>[].
		return invoke(target, getDeclaredMethod(target.getClass(), methodName, parameterTypes), args);
	}

	/**
	 * invokes the specified {@code methodName} on {@code target} with the parameters accepted by {@code args}
	 * @param target the object containing the function to be invoked
	 * @param methodName the name of the method to be invoked
	 * @param args the values of the parameters accepted by the method
	 * @return the output of the function named {@code methodName}
	 */
	public static Object invoke(Object target, String methodName, Object... args) {
		return invoke(target, getDeclaredMethod(target.getClass(), methodName, typesOf(args)), args);
	}

	/**
	 * invokes the specified {@code methodName} on {@code target} with the parameters accepted by {@code args}
	 * @param target the object containing the function to be invoked
	 * @param method the methodName to be invoked on target
	 * @param args the values of the parameters accepted by the method
	 * @return the output of the function named {@code methodName}
	 */
	private static Object invoke(Object target, Method method, Object... args) {
		// This runs after the types were derived, and it runs even under explicit parameterTypes,
		// so a method taking a Class value can never be passed one through these helpers.
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof Class<?>) {
				args[i] = null;
			}
		}
		try {
			// Method.invoke unboxes Integer, Long, Boolean and the like for primitive parameters;
			// a null for a primitive parameter throws IllegalArgumentException.
			return method.invoke(target, args);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		} catch (InvocationTargetException e) {
			// The invoked method's own exception is the cause of the InvocationTargetException,
			// i.e. getCause().getCause() of the rethrown exception.
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}

	/**
	 * invokes the specified {@code methodName} on {@code target} with the parameters accepted by {@code args}
	 * @param target the object containing the function to be invoked
	 * @param methodName the name of the method to be invoked
	 * @param args the values of the parameters accepted by the method
	 * @return the output of the function named {@code methodName} or NULL if the method call fails for any reason
	 */
	public static Object invokeQuietly(Class<?> target, String methodName, Object... args) {
		// Catches only Exception, so Errors still propagate. A null return cannot be told apart
		// from a failed lookup, a void method or a method that returned null.
		Object obj = null;
		try {
			obj = invoke(target, methodName, args);
		} catch (Exception e) {
			// silence!
		}
		return obj;
	}

	/**
	 * invokes the specified {@code methodName} on {@code target} with the parameters accepted by {@code args}
	 * @param target the object containing the function to be invoked
	 * @param methodName the name of the method to be invoked
	 * @param args the values of the parameters accepted by the method
	 * @return the output of the function named {@code methodName} or NULL if the method call fails for any reason
	 */
	public static Object invokeQuietly(Object target, String methodName, Object... args) {
		// A null target also ends in null, because its NullPointerException is caught here too.
		Object obj = null;
		try {
			obj = invoke(target, methodName, args);
		} catch (Exception e) {
			// silence!
		}
		return obj;
	}

	/**
	 * gets an {@link Boolean} value
	 * @param target the object containing the function to retrieve the value from
	 * @param name the name of the function to invoke in order to retrieve the {@link Boolean} value
	 * @param args list of arguments for the function to be invoked
	 * @return the {@link Boolean} type representing the value of the variable called {@code name}
	 */
	public static Boolean is(Object target, String name, Object... args) {
		// Resolved on the runtime class like invoke, e.g. is(t, "Enabled") calls isEnabled(); a
		// non-Boolean result throws ClassCastException.
		return (Boolean) invoke(target, "is" + name, args);
	}

	/**
	 * @param context the context in which the application is running
	 * @param packageName fully qualified name of the package
	 * @param className fully qualified name of the interface
	 * @param handler the handler receiving the proxy's method calls
	 * @return a proxy instance implementing the specified className defined in packageName
	 */
	public static Object proxyOf(Context context, String packageName, String className, InvocationHandler handler) {
		Class<?> clazz = classOf(context, packageName, className);
		// className must name an interface. The proxy is defined in that interface's class loader
		// rather than the caller's.
		return Proxy.newProxyInstance(clazz.getClassLoader(), new Class[] { clazz }, handler);
	}

	/**
	 * Reads a static field from a class
	 * @param clazz the class from which to read
	 * @param fieldName the name of the field to read on the specified clazz
	 * @return the value of the field
	 * @throws RuntimeException when clazz doesn't contain a definition with the name fieldName
	 */
	public static Object read(Class<?> clazz, String fieldName) {
		try {
			// Static fields only. The Class overload is picked by the argument's declared type, so
			// read(Foo.class, "x") reads static Foo.x, while a Class held in an Object variable
			// reads a field of java.lang.Class itself.
			return getDeclaredField(clazz, fieldName).get(null);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}

	/**
	 * Reads a field on an object from a class
	 * @param target the object from which to read
	 * @param fieldName the name of the field to read on the specified target
	 * @return the value of the field
	 * @throws RuntimeException when target doesn't contain a definition with the name fieldName
	 */
	public static Object read(Object target, String fieldName) {
		try {
			// Searched from the runtime class upward; primitive values come back boxed, e.g. an
			// int field as Integer.
			return getDeclaredField(target.getClass(), fieldName).get(target);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}

	/**
	 * Reads a field on a class
	 * @param clazz the object from which to read
	 * @param fieldName the name of the field to read on the specified target
	 * @return the integer value of the field {@code fieldName} in {@code target}
	 * @throws RuntimeException when target doesn't contain a definition with the name fieldName
	 */
	public static Integer readInteger(Class<?> clazz, String fieldName) {
		return (Integer) read(clazz, fieldName);
	}

	/**
	 * Reads a field on an object
	 * @param target the object from which to read
	 * @param fieldName the name of the field to read on the specified target
	 * @return the integer value of the field {@code fieldName} in {@code target}
	 * @throws RuntimeException when target doesn't contain a definition with the name fieldName
	 */
	public static Integer readInteger(Object target, String fieldName) {
		return (Integer) read(target, fieldName);
	}

	/**
	 * Reads a field on an object
	 * @param clazz the object from which to read
	 * @param fieldName the name of the field to read on the specified target
	 * @return the long integer value of the field {@code fieldName} in {@code target}
	 * @throws RuntimeException when target doesn't contain a definition with the name fieldName
	 */
	public static Long readLong(Class<?> clazz, String fieldName) {
		// Field.get boxes the value, so an int field gives Integer and fails this cast instead of
		// widening to Long.
		return (Long) read(clazz, fieldName);
	}

	/**
	 * Reads a field on an object
	 * @param target the object from which to read
	 * @param fieldName the name of the field to read on the specified target
	 * @return the long integer value of the field {@code fieldName} in {@code target}
	 * @throws RuntimeException when target doesn't contain a definition with the name fieldName
	 */
	public static Long readLong(Object target, String fieldName) {
		return (Long) read(target, fieldName);
	}

	/**
	 * Reads a field on an object from a class
	 * @param clazz the class from which to read
	 * @param fieldName the name of the field to read on the specified clazz
	 * @return the string value of the field {@code fieldName} in {@code clazz}
	 * @throws RuntimeException when clazz doesn't contain a definition with the name fieldName
	 */
	public static String readString(Class<?> clazz, String fieldName) {
		return (String) read(clazz, fieldName);
	}

	/**
	 * Reads a field on an object
	 * @param target the object from which to read
	 * @param fieldName the name of the field to read on the specified target
	 * @return the string value of the field {@code fieldName} in {@code target}
	 * @throws RuntimeException when target doesn't contain a definition with the name fieldName
	 */
	public static String readString(Object target, String fieldName) {
		return (String) read(target, fieldName);
	}

	/**
	 * sets a value in the target
	 * @param target the object to be configured
	 * @param name the variable to be configured with the new value
	 * @param value the byte value to set
	 * @throws RuntimeException when target doesn't contain a definition with the specified name
	 */
	public static void set(Object target, String name, byte value) {
		// The byte is boxed to Byte here and unboxed again by Method.invoke for the byte
		// parameter.
		invoke(target, getDeclaredMethod(target.getClass(), "set" + name, byte.class), value);
	}

	/**
	 * sets a value in the target
	 * @param target the object to be configured
	 * @param name the variable to be configured with the new value
	 * @param value the integer value to set
	 * @throws RuntimeException when target doesn't contain a definition with the specified name
	 */
	public static void set(Object target, String name, int value) {
		invoke(target, getDeclaredMethod(target.getClass(), "set" + name, int.class), value);
	}

	/**
	 * sets a value in the target
	 * @param target the object to be configured
	 * @param name the variable to be configured with the new value
	 * @param value the {@link Object} or primitive-equiv-with-wrapper value to set
	 * @throws RuntimeException when target doesn't contain a definition with the specified name
	 */
	public static void set(Object target, String name, Context context, Object value) {
		// The setter's second parameter must be exactly value's runtime class, so value must not
		// be null.
		invoke(target, getDeclaredMethod(target.getClass(), "set" + name, Context.class, value.getClass()), context, value);
	}

	/**
	 * sets a value in the target
	 * @param target the object to be configured
	 * @param name the variable to be configured with the new value
	 * @param value the {@link Object} or primitive-equiv-with-wrapper value to set
	 * @throws RuntimeException when target doesn't contain a definition with the specified name
	 */
	public static void set(Object target, String name, Object value) {
		// Looked up by value's exact runtime class, not through typesOf: set(t, "Count", 5) picks
		// the int overload at compile time, but an Integer held in an Object variable looks for
		// setCount(Integer).
		invoke(target, getDeclaredMethod(target.getClass(), "set" + name, value.getClass()), value);
	}

	/**
	 * sets a value in the target
	 * @param target the object to be configured
	 * @param name the variable to be configured with the new value
	 * @param value the boolean value to set
	 * @throws RuntimeException when target doesn't contain a definition with the specified name
	 */
	public static void set(Object target, String name, boolean value) {
		invoke(target, getDeclaredMethod(target.getClass(), "set" + name, boolean.class), value);
	}

	/**
	 * @param clazz the class to be inspected
	 * @return a string representation of the static fields of {@code clazz}
	 */
	public static String toString(Class<?> clazz) {
		// A null instance lists static fields only.
		return toString(clazz, null);
	}

	/**
	 * @param target the class to be inspected
	 * @param o the instance whose fields are listed, or null to list only static fields
	 * @return a string representation of {@code target}
	 */
	private static String toString(Class<?> target, Object o) {
		// LinkedHashMap keeps first-seen order; a later put for the same name replaces the field
		// but keeps its position.
		Map<String, Field> allFields = new LinkedHashMap<String, Field>();
		
		// Public fields including inherited ones; non-public fields of superclasses are never
		// listed.
		for (Field field : target.getFields()) {
			if (o != null || Modifier.isStatic(field.getModifiers())) {
				allFields.put(field.getName(), field);
			}
		}
		
		// Every field declared on this class itself, private ones included.
		for (Field field : target.getDeclaredFields()) {
			if (o != null || Modifier.isStatic(field.getModifiers())) {
				allFields.put(field.getName(), field);
			}
		}

		StringBuilder builder = new StringBuilder(target.getSimpleName() + "{");
		for (Field field : allFields.values()) {
			Object fieldValue;
			try {
				field.setAccessible(true);
				// Static fields are read with a null receiver even when an instance was given.
				fieldValue = field.get(Modifier.isStatic(field.getModifiers()) ? null : o);
				builder.append(field.getName()).append("=").append(fieldValue == null ? "null" : fieldValue.toString()).append(", ");
			} catch (IllegalArgumentException e) {
				throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
			}
		}
		// Drops the trailing ", ": "Foo{a=1, " has length 9, so characters 7 and 8 become "}",
		// giving "Foo{a=1}".
		return allFields.isEmpty() ? builder.append("}").toString() : builder.replace(builder.length() - 2, builder.length(), "}").toString();
	}

	/**
	 * @param target the object to be inspected
	 * @return a string representation of {@code target}
	 */
	public static String toString(Object target) {
		// Lists both instance and static fields of the runtime class.
		return toString(target.getClass(), target);
	}

	/**
	 * @param objs
	 * @return the {@link Class}es associated with {@code objs} matching an array of values which one might use to retrieve a Method using {@code getDeclaredMethod}
	 */
	@SuppressWarnings("rawtypes")
	private static Class<?>[] typesOf(Object... objs) {
		Class[] clazz = new Class[objs.length];
		for (int i = 0; i < clazz.length; i++) {
			// Elements must be non-null, since each one's class is read before any check.
			String clazzName = objs[i].getClass().getSimpleName();
			// Check order matters: a Class argument is taken as the parameter type itself; any
			// Context, HttpRequestBase, HashMap or AccountManagerCallback subclass maps to that
			// base type; Integer, Long and Boolean map to int, long and boolean; a class named
			// ObbImpl maps to its first interface; anything else keeps its exact class. E.g.
			// (activity, 3, String.class) gives (Context, int, String).
			clazz[i] = objs[i] instanceof Class<?>  ?
						(Class<?>) objs[i] : objs[i] instanceof Context ?         Context.class : objs[i] instanceof String ?         String.class : objs[i] instanceof Integer ?                 int.class :
					objs[i] instanceof Long    ?                 long.class : objs[i] instanceof Boolean ?             boolean.class : objs[i] instanceof HttpRequestBase ? HttpRequestBase.class : objs[i] instanceof HashMap ?               HashMap.class :
			objs[i] instanceof AccountManagerCallback ? AccountManagerCallback.class : 
			("ObbImpl".equals(clazzName) ? objs[i].getClass().getInterfaces()[0] : objs[i].getClass());
		}
		return clazz;
	}

	/**
	 * Removes a {@code flag} the target's field called the {@code name}
	 * @param target the object which contains a field called {@code name}
	 * @param name the variable containing the target flag field
	 * @param flag the flag to remove from the target's flag field
	 * @throws RuntimeException when the target doesn't contain a definition with the specified name
	 */
	public static void unflag(Object target, String name, int flag) {
		set(target, name, ((Integer) get(target, name)) & (~flag));
	}

	/**
	 * Writes a value to a static field from a class
	 * @param clazz the class to write to
	 * @param fieldName the name of the field to write on the specified clazz
	 * @param value the value to write to the field
	 * @throws RuntimeException when clazz doesn't contain a definition with the name fieldName
	 */
	public static <T> void write(Class<?> clazz, String fieldName, T value) {
		try {
			// Static fields only; value must be assignable to the field's type, or the
			// IllegalArgumentException is wrapped.
			getDeclaredField(clazz, fieldName).set(null, value);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}

	/**
	 * Writes a value to a field on an object
	 * @param target the object to write to
	 * @param fieldName the name of the field to write on the specified target
	 * @param value the value to write to the field identified by 'fieldName' on the specified 'target'
	 * @throws RuntimeException when target doesn't contain a definition with the name fieldName
	 */
	public static <T> void write(Object target, String fieldName, T value) {
		try {
			// Searched from the runtime class upward; contextOf relies on this to replace
			// mApplication.
			getDeclaredField(target.getClass(), fieldName).set(target, value);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("UNCHECKED: this bug should go unhandled.", e);
		}
	}
}
