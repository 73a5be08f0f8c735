/*
 * Looks up the IBuildInfo for a package by reflection. The class name is built from the package
 * name, the class is loaded, its public get(Context) method is found, that method is called
 * statically and the result is cast. Each failure along the way is logged, and an anonymous
 * BuildInfo is returned in its place, so callers always get an object.
 */
package com.htc.cs.env;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A helper class that finds and loads the correct {@code BuildInfo} class specific to a given package.
 * @hide
 */
public class BuildInfoFinder {
    
    private static final String TAG = BuildInfoFinder.class.getSimpleName();
    
    private BuildInfoFinder() {
    }
    
    public static IBuildInfo getBuildInfo(Context context, String packageName) {
        // For example, package "com.example.app" gives "com.example.app.BuildInfo".
        String buildInfoClassName = packageName + ".BuildInfo";
        Class<?> buildInfoClass;
        try {
            // Class.forName(String) uses the class loader of BuildInfoFinder, so only classes
            // visible to that loader are found.
            buildInfoClass = Class.forName(buildInfoClassName);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Build info class ["+ buildInfoClassName + "] not found");
            return BuildInfo.getAnonymousBuildInfo();
        }
        Method getter;
        try {
            // getMethod matches only public methods, including inherited ones, whose single
            // parameter is exactly Context.
            getter = buildInfoClass.getMethod("get", Context.class);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Build info class ["+ buildInfoClass.getSimpleName() + "] has no static get(Context) method", e);
            return BuildInfo.getAnonymousBuildInfo();
        }
        Object buildInfoObject;
        try {
            // A null receiver is what a static call needs. Exceptions thrown inside get arrive
            // wrapped in InvocationTargetException.
            buildInfoObject = getter.invoke(null, context);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invoking build info static method ["+ getter + "]: illegal argument", e);
            return BuildInfo.getAnonymousBuildInfo();
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Invoking build info static method ["+ getter + "]: illegal access", e);
            return BuildInfo.getAnonymousBuildInfo();
        } catch (InvocationTargetException e) {
            Log.e(TAG, "The build info static method ["+ getter + "] raised an exception", e);
            return BuildInfo.getAnonymousBuildInfo();
        } catch (SecurityException e) {
            Log.e(TAG, "Invoking workflow static method ["+ getter + "]: security exception", e);
            return BuildInfo.getAnonymousBuildInfo();
        }
        
        // Make sure the build info class implements the {@link IBuildInfo} interface.
        IBuildInfo buildInfo;
        // The check runs on the class after get has already been invoked, so the method runs even
        // when its result is then discarded.
        if (!IBuildInfo.class.isAssignableFrom(buildInfoClass)) {
            Log.e(TAG, "Build info class ["+ buildInfoClass.getName() +"] does not implement the ["+ IBuildInfo.class.getName() + "] interface.");
            buildInfo = BuildInfo.getAnonymousBuildInfo();
        } else {
            buildInfo = (IBuildInfo) buildInfoObject;
        }

        return buildInfo;
    }
    
    public static IBuildInfo getMyBuildInfo(Context context) {
        // Resolves the caller's own package, for example "com.example.app.BuildInfo".
        return getBuildInfo(context, context.getPackageName());
    }
}
