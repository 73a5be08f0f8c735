/*
 * Contract for work run with a context and argument bundle.
 */
package com.htc.cs.util.workflow;

import android.content.Context;
import android.os.Bundle;

public interface Workflow {
	WorkflowResult call(Context context, Bundle args);
}
