/*
 * Tells the user required permissions are missing and sends them to the app's system settings page
 * to grant them. getPermissionGroupName builds the list of readable group labels from the groups
 * named in Launcher.PERMISSION_GROUPS; onCreateDialog formats those labels into the message and,
 * after opening settings, reports "noPermissionsOk" to the host activity, which must implement
 * DialogFragmentResponseCallback.
 */
package com.htc.backup.oobe;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.net.Uri;
import android.os.Bundle;

import com.htc.backup.R;
import com.htc.lib1.cc.widget.HtcAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoPermissionsDialog extends DialogFragment  {

    static final Logger LOGGER = LoggerFactory.getLogger(NoPermissionsDialog.class);
    /**
     * Only the value 1 adds a title, message and button; any other count leaves the builder empty.
     */
    private int mButtonCount = 1;
    
    /**
     * Used when the framework recreates the fragment; the count is not stored in arguments, so a
     * recreated dialog falls back to 1.
     */
    public NoPermissionsDialog(){
    }

    public NoPermissionsDialog(int buttonCount){
        mButtonCount = buttonCount;
    }

    /**
     * Walks every permission group known to the package manager and keeps the labels of those
     * listed in Launcher.PERMISSION_GROUPS, in package manager order; returns an empty list when
     * none match.
     */
    public static List<String> getPermissionGroupName(Context context) {
        List<PermissionGroupInfo> groups = context.getPackageManager().getAllPermissionGroups(0);
        List<String> permissionNames = new ArrayList<>();
        for (PermissionGroupInfo groupInfo : groups) {
            if (Launcher.PERMISSION_GROUPS.contains(groupInfo.name)) {
                LOGGER.debug("groups={}, name={}", 
                        groupInfo.loadLabel(context.getPackageManager()), groupInfo.name);
                permissionNames.add(groupInfo.loadLabel(context.getPackageManager()).toString());
            }
        }
        return permissionNames;
    }
    
    /**internal use method to open the application detail screen*/
    final void openAppDetail() {
        String pkgName = getActivity().getPackageName();
        try {
            // Opens this app's own details page via a package: URI; if no activity handles that
            // action, falls back to the general application list.
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");

            intent.setData(Uri.parse("package:" + pkgName)); 
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            LOGGER.error("ActivityNotFoundException={}" ,anfe);
            Intent intent2 = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
            startActivity(intent2);
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getActivity().onBackPressed();
    }
    
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(getActivity());

        List<String> mPermissionsList = getPermissionGroupName(getActivity().getApplicationContext());
        String permissionNames [] = mPermissionsList.toArray(new String[mPermissionsList.size()]);
        // Labels fill the format placeholders in order; String.format ignores surplus labels but
        // throws MissingFormatArgumentException if there are fewer labels than placeholders.
        String permMessage = String.format(getString(R.string.perms_summary_without_perms),
                   (Object[])permissionNames);

        if (mButtonCount == 1) {
            builder.setTitle(R.string.perms_dialog_title_error)
                    .setMessage("\n" + permMessage + "\n")
                    .setPositiveButton(R.string.perms_turn_on,
                       new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                LOGGER.debug("Dismissing no permission dialog");
                                // Settings is launched before the host is told, and the cast fails
                                // with ClassCastException if the activity lacks
                                // DialogFragmentResponseCallback.
                                openAppDetail();
                                ((DialogFragmentResponseCallback) getActivity()).onDialogDismiss("noPermissionsOk");
                                dialog.dismiss();
                            }
                        });
        }
        
        // Neither back nor an outside tap closes the dialog, so the button is the user's only way
        // out.
        setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
