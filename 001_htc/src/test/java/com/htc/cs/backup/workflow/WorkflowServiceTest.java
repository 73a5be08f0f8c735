package com.htc.cs.backup.workflow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.htc.backup.ServiceHost;
import com.htc.cs.backup.service.model.DMConfigModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.service.model.DMConfigModelWithAppOverrides;
import com.htc.cs.dm.config.ConfigChangeEvent;
import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.dm.config.model.CoreConfigModel;
import com.htc.cs.dm.config.receiver.ChangeEventReceiverController;
import com.htc.cs.dm.config.service.IConfigManager;
import com.htc.cs.util.model.ModelRegistry;
import com.htc.cs.util.service.IServiceResponse;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkflowServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DMConfigModel config = DMConfigModel.getInstance();
    private final String baseUri = config.getBaseUri();
    private final long backupInterval = config.getBackupInterval();

    /** Stand-in for the device-management app's config service: answers with the config it holds. */
    static class DmConfigService extends IConfigManager.Stub {
        final String configJson;
        final int authorizationCode;

        DmConfigService(String configJson, int authorizationCode) {
            this.configJson = configJson;
            this.authorizationCode = authorizationCode;
        }

        @Override
        public void getAuthorization(IServiceResponse response, String appID, Bundle options) throws RemoteException {
            getConfig(response, appID, options);
        }

        @Override
        public void getConfig(IServiceResponse response, String appID, Bundle options) throws RemoteException {
            Bundle meta = new Bundle();
            meta.putString(ConfigManager.MetaKeys.CONFIG_ID, appID + "/1");
            meta.putInt(ConfigManager.MetaKeys.AUTHORIZATION_CODE, authorizationCode);
            Bundle result = new Bundle();
            result.putBundle(ConfigManager.RESULT_META, meta);
            result.putString(ConfigManager.RESULT_CONFIG_JSON, configJson);
            response.onResult(result);
        }
    }

    @Before
    public void newProcess() throws Exception {
        // A new process: the singletons still hold an earlier test's application (after the test,
        // so that the next test does not get this one's either).
        ServiceHost.forgetSingletons(RefreshConfigurationWorkflow.class, DMConfigModelWithAppOverrides.class,
                DMConfigModelDataBinding.class, ConfigManager.class, ChangeEventReceiverController.class);
        ModelRegistry.get(app).unregisterModel("app:core_config");
    }

    @After
    public void restoreConfig() throws Exception {
        // Unregisters the change-event receiver, which the next test's system no longer knows.
        CoreConfigModel.get(app).reset(Bundle.EMPTY);
        config.setBaseUri(baseUri);
        config.setBackupInterval(backupInterval);
        newProcess();
    }

    /** Plays the host: binds the DM stand-in, runs the started service on its worker thread. */
    private void refreshThroughWorkflowService(DmConfigService dm) throws Exception {
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "override.json"))) {
            w.write("{\"backupInterval\": 60000}");
        }
        Intent bind = new Intent("com.htc.cs.dm.intent.action.BIND_CORE_SERVICE").setPackage("com.htc.cs.dm");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.htc.cs.dm", "ConfigService"), dm);

        WorkflowService.startWorkflow(app, RefreshConfigurationWorkflow.class);
        Intent started = shadowOf(app).getNextStartedService();
        // IntentService hands the intent to its worker thread; the DM answers on the main thread.
        final WorkflowService service = Robolectric.buildIntentService(WorkflowService.class, started).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(started));
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
    }

    @Test
    public void refreshWorkflowBringsTheDmConfigWithTheAppOverridesOnTop() throws Exception {
        refreshThroughWorkflowService(new DmConfigService(
                "{\"baseUri\": \"https://dm-standin.example/\", \"backupInterval\": 5}", ConfigManager.AuthorizationCode.AUTHORIZED));
        assertEquals("https://dm-standin.example/", config.getBaseUri());
        assertEquals(60000, config.getBackupInterval());
    }

    @Test
    public void theConfigOfAnUnauthorizedAppIsNotUsed() throws Exception {
        refreshThroughWorkflowService(new DmConfigService("{\"baseUri\": \"https://dm-standin.example/\"}",
                ConfigManager.AuthorizationCode.UNAUTHORIZED));
        assertEquals(baseUri, config.getBaseUri());
        assertEquals(60000, config.getBackupInterval());
    }

    @Test
    public void aConfigChangeFromTheDmReachesTheNextFetch() throws Exception {
        refreshThroughWorkflowService(new DmConfigService("{\"baseUri\": \"https://dm-standin.example/\"}", ConfigManager.AuthorizationCode.AUTHORIZED));
        Intent change = new Intent(ConfigManager.ACTION_CONFIG_CHANGE).putExtra(ConfigManager.EXTRA_CHANGE_EVENT,
                ConfigChangeEvent.createUpdateEvent(app.getPackageName(), "2", "{\"baseUri\": \"https://moved.example/\"}", "h2"));
        app.sendBroadcast(change, ConfigManager.PERMISSION_SEND_CHANGE_EVENT);
        shadowOf(Looper.getMainLooper()).idle();
        for (long end = System.currentTimeMillis() + 5000; !"2".equals(CoreConfigModel.get(app).getConfigID())
                && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        Thread worker = new Thread(() -> DMConfigModelDataBinding.getAppDMConfigModel(app).fetch(Bundle.EMPTY, null));
        worker.start();
        worker.join();
        assertEquals("https://moved.example/", config.getBaseUri());
    }
}
