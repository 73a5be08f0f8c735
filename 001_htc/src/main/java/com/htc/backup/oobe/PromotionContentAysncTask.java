/*
 * Runs the BackupSettings statistics collection on a background thread, then passes the result to
 * setContentForBackupPromotion on the UI thread, replacing the dash placeholders.
 */
package com.htc.backup.oobe;

import android.os.AsyncTask;

class PromotionContentAysncTask extends AsyncTask<Void, Void, PromotionContent> {
    final BackupSettings settings;

    PromotionContentAysncTask(final BackupSettings settings) {
        this.settings = settings;
    }

    @Override
    protected PromotionContent doInBackground(Void... arg0) {
        return settings.getContentForBackupPromotion(settings.getApplicationContext());
    }

    @Override
    protected void onPostExecute(PromotionContent result) {
        settings.setContentForBackupPromotion(result);
    }
}
