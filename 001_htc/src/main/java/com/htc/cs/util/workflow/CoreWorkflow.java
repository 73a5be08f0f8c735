/*
 * Base for workflows that keeps the application context, not the passed context.
 */
package com.htc.cs.util.workflow;

import android.content.Context;

public abstract class CoreWorkflow implements Workflow {
	protected Context appContext;

	protected CoreWorkflow(Context context) {
		this.appContext = context.getApplicationContext();
	}
}
