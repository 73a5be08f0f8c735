/*
 * Declares callbacks for success, or for failure with a dialog name, of a DM step.
 */
package com.htc.backup.oobe;

public interface DMConfigurable {
    public void onDMSuccess();
    public void onDMFailure(String dialog_name);
}
