package com.htc.cs.backup.workflow;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.backup.service.model.AppException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a service for executing a workflow asynchronously on a separate worker thread.<br/>
 * Use the {@link #startWorkflow(Context, Class, Bundle)} method to initate workflow execution from within your UI logic.
 */
public class WorkflowService extends IntentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowService.class);

    /**
     * The action and the two extra keys tie getExecuteWorkflowIntent to onHandleIntent. Change
     * them on both sides together.
     */
    private static final String EXECUTE_WORKFLOW_ACTION = "com.htc.cs.action.EXECUTE_WORKFLOW";
    private static final String WORKFLOW_CLASSNAME_EXTRA_KEY = "workflowClassName";
    private static final String WORKFLOW_ARGS_BUNDLE_EXTRA_KEY = "workflowArgs";

    /**
     * IntentService needs a public no-argument constructor so the system can instantiate it. The
     * string names the worker thread.
     */
    public WorkflowService() {
        super("Workflow Service");
    }

    /**
     * Executes the specified workflow within the calling thread.
     * @param workflowClassName the workflow class name
     * @param workflowArgs the workflow arguments, may be empty or null
     * @see Workflow
     */
    private void executeWorkflow(String workflowClassName, Bundle workflowArgs) {
        // This is reached when the intent has no class-name extra. The exception is caught and
        // logged in onHandleIntent.
        if(TextUtils.isEmpty(workflowClassName)) {
            throw new IllegalArgumentException("Must specify a workflow classname!");
        }

        Workflow workflow;
        try {
            workflow = getWorkflow(workflowClassName, this);
            LOGGER.info("Executing workflow [{}] with args: {}", workflow.getClass().getSimpleName(), workflowArgs);

            // This runs on the IntentService worker thread, one intent at a time. Only
            // AppException is caught here; anything else propagates to onHandleIntent.
            workflow.execute(this, workflowArgs);
        } catch (AppException e) {
            LOGGER.error("Exception executing workflow: {}", e);
        }
    }

    /**
     * Generates an intent to execute the specified workflow.<br/>
     * Use this method to create an intent you can use if you want to schedule the workflow execution.
     * @param context the application context
     * @param workflowClass the workflow class
     * @param workflowArgs the workflow arguments, may be null to indicate none
     * @return the intent
     */
    public static Intent getExecuteWorkflowIntent(Context context, Class<? extends Workflow> workflowClass, Bundle workflowArgs) {

        Intent intent = new Intent(context, WorkflowService.class);
        intent.setAction(EXECUTE_WORKFLOW_ACTION);
        // The binary class name is stored so that Class.forName can load it later. Renaming or
        // moving a workflow class makes intents already queued with the old name fail with
        // AppException.
        intent.putExtra(WORKFLOW_CLASSNAME_EXTRA_KEY, workflowClass.getName());
        // A null argument bundle becomes an empty one, so workflows started through this intent
        // receive a non-null Bundle.
        intent.putExtra(WORKFLOW_ARGS_BUNDLE_EXTRA_KEY, workflowArgs == null ? new Bundle() : workflowArgs);

        return intent;
    }

    /**
     * Instantiates the specified workflow instance.
     * @param workflowClassName the workflow class name
     * @param context the application context
     * @return the workflow instance
     * @throws AppException if an error occurs instantiating the workflow instance
     * @see Workflow
     */
    @SuppressWarnings("unchecked")
    private Workflow getWorkflow(String workflowClassName, Context context) throws AppException {
        // Attempt to resolve the specified class name into a class definition
        Class<? extends Workflow> workflowClass;
        try {
            // This cast is unchecked and verifies nothing. A class that does not implement
            // Workflow is rejected only further down, after its get(Context) has run.
            workflowClass = (Class<? extends Workflow>) Class.forName(workflowClassName);
        } catch (ClassNotFoundException e) {
            LOGGER.error("Workflow class [{}] not found", workflowClassName);
            throw new AppException("Workflow class [" + workflowClassName + "] not found", e);
        }

        // Obtain a reference to the static get(Context) method
        Method method;
        try {
            // getMethod finds only public methods, so get must be public, and its parameter type
            // must be exactly Context.
            method = workflowClass.getMethod("get", Context.class);
        } catch (NoSuchMethodException e) {
            LOGGER.error("Workflow class [{}] has no static get(Context) method", workflowClass);
            throw new AppException("Workflow class [" + workflowClassName + "] has no static get(Context) method", e);
        }

        // Invoke the static get(Context) method
        Object instance;
        try {
            // A null target is accepted only because get is static. An exception thrown inside get
            // arrives wrapped in InvocationTargetException.
            instance = method.invoke(null, context);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Invoking workflow static method [{}]: illegal argument", method);
            throw new AppException("Invoking workflow static method [" + method + "]: illegal argument", e);
        } catch (IllegalAccessException e) {
            LOGGER.error("Invoking workflow static method [{}]: illegal access", method);
            throw new AppException("Invoking workflow static method [" + method + "]: illegal access", e);
        } catch (InvocationTargetException e) {
            LOGGER.error("The workflow static method [{}] raised an exception: {}", method, e);
            throw new AppException("The workflow static method [" + method + "] raised an exception", e);
        } catch (SecurityException e) {
            LOGGER.error("Invoking workflow static method [{}]: security exception", method);
            throw new AppException("Invoking workflow static method [" + method + "]: security exception", e);
        }

        // Make sure it is a Workflow instance
        if ( !Workflow.class.isAssignableFrom(workflowClass)) {
            throw new AppException("Workflow class [" + workflowClass.getName() + "] does not implement the [" + Workflow.class.getName() + "] interface.");
        }

        return (Workflow) instance;
    }

    /**
     * Convenience method initiate workflow execution with no arguments.
     * @param context the application context
     * @param workflowClass the workflow class
     */
    public static void startWorkflow(Context context, Class<? extends Workflow> workflowClass) {
        startWorkflow(context, workflowClass, null);
    }

    /**
     * Starts the desired workflow execution in an asynchronous manner.
     * @param context the application context
     * @param workflowClass the workflow class
     * @param args the optional arguments to pass to the workflow during execution, null for none
     */
    public static void startWorkflow(Context context, Class<? extends Workflow> workflowClass, Bundle args) {

        Intent intent = getExecuteWorkflowIntent(context, workflowClass, args);
        LOGGER.info("Starting workflow: class={} args={}", workflowClass.getSimpleName(), args);
        // This returns at once. The workflow runs later on the service's worker thread.
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();

        // Catching Throwable keeps one failing workflow from stopping the service process. Queued
        // intents behind it are still handled.
        try {
            if(EXECUTE_WORKFLOW_ACTION.equals(action)) {
                // Get the workflow identifier and arguments
                String workflowClassName = intent.getStringExtra(WORKFLOW_CLASSNAME_EXTRA_KEY);
                Bundle workflowArgs = intent.getParcelableExtra(WORKFLOW_ARGS_BUNDLE_EXTRA_KEY);

                executeWorkflow(workflowClassName, workflowArgs);
            } else {
                LOGGER.error("Unknown action: {}", action);
            }
        } catch (Throwable e) {
            LOGGER.error("Uncaught throwable whilst attempting to process workflow service intent", e);
        }
    }

}
