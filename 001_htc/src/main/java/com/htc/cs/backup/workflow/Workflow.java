package com.htc.cs.backup.workflow;

import android.content.Context;
import android.os.Bundle;

/**
 * Defines the interface for implementing a workflow.<br/>
 * Workflows define the procedure or algorithm for a specific task within the system.<br/>
 * Each workflow implementation should provide a private constructor and expose a public static <code>get(Context)</code> method, as
 * demonstrated by
 * <pre>
 * {@code
 * public class MyInitWorkflow implements Workflow {
 *    private MyInitWorkflow() { ... }
 *    public static MyInitWorkflow get(Context context) {
 *        MyInitWorkflow instance = new MyInitWorkflow();
 *        return instance;
 *    }
 * }
 * }
 * </pre>
 * Workflows are scheduled for execution using the static <code>WorkflowService.startWorkflow(Context, Class<? extends Workflow>)</code> or
 * <code>WorkflowService.startWorkflow(Context, Class<? extends Workflow>, Bundle)</code> method.
 * @see WorkflowService
 */
public interface Workflow {

	/**
	 * Executes the workflow.
	 * @param context the running context
	 * @param args any arguments required to execute the workflow
	 */
	public void execute(Context context, Bundle args);

}
