/*
 * Runs on each progress broadcast with the instance it was registered on.
 */
package com.htc.backup.task;

import android.content.Context;

public interface TaskProgressCallback {
    public void run(Context context, TaskProgress progress);
}
