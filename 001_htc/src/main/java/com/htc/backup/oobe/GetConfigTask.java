/*
 * Fetches the DM configuration model off the UI thread and reports the outcome to a
 * DMConfigurable. doInBackground starts the model fetch, blocks on its Future and returns whether
 * it completed without an exception. onPostExecute then calls onDMSuccess or onDMFailure on the UI
 * thread. The callbacks passed to fetch only log.
 */
package com.htc.backup.oobe;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.util.model.BasicModelCallbacks;
import com.htc.cs.util.model.Model;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetConfigTask extends AsyncTask<DMConfigurable, Void, Boolean> {

    static final Logger LOGGER = LoggerFactory.getLogger(GetConfigTask.class);
    /**
     * Set in doInBackground and used in onPostExecute; only the first parameter is ever taken.
     */
    private DMConfigurable config;
    private Context appContext = null;

    public GetConfigTask(Context ctx) {
        appContext = ctx;
    }

    /*
     * Gets remote configuration from the server.
     */
    @Override
    public Boolean doInBackground(DMConfigurable... params) {
        if ((params == null) || params[0] == null) {
            LOGGER.error("Interface is null");
            return false;
        }
        config = params[0];
        // Bundle.EMPTY means the fetch is started without any arguments.
        final Future<Model> future = DMConfigModelDataBinding.getAppDMConfigModel(
                appContext).fetch(Bundle.EMPTY, new BasicModelCallbacks<Model>() {

            @Override
            public void onSuccess(Model model, Bundle args) {
                LOGGER.info("Initialization success!", model.toString());
            }

            @Override
            public void onFail(Model model, Bundle args, Exception cause) {
                LOGGER.info("Config model load failed: {}", cause.toString());
            }

            @Override
            public void onCancelled(Model model, Bundle args) {
                LOGGER.info("Initialization canceled.");
            }
        });

        boolean ret = false;
        try {
            // Blocks the background thread until the fetch ends; ret stays false if the wait is
            // interrupted or the fetch throws.
            future.get();
            ret = true;
        } catch (InterruptedException e) {
            LOGGER.error("Interuppted  {} ", e.getLocalizedMessage());
        } catch (ExecutionException e) {
            LOGGER.error("Execution  {} ", e.getLocalizedMessage());
        }
        // Logged whatever the outcome.
        LOGGER.debug("good to go with DM");
        return ret;
    }

    /*
     * Notify the listener function that is has DM config info available.
     */
    @Override
    protected void onPostExecute(final Boolean ret) {
        super.onPostExecute(ret);
        // On failure the listener gets only "check log", since the cause is logged in
        // doInBackground and not passed on.
        if (ret) {
            config.onDMSuccess();
        } else {
            config.onDMFailure("check log");
        }

    }

}
