package com.htc.backup;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service for providing a BackupTransport to the backup system.
 */
public class BackupTransportService extends Service {
  /**
   * Static, so one Transport is shared across service instances.
   */
  private static Transport sTransport = null;

  /** Called by the system to obtain the IBinder for the Transport */
  @Override
  public IBinder onBind(Intent intent) {
      // Relies on onCreate having created the Transport before any bind.
      return sTransport.getBinder();
  }

    @Override
    public void onCreate() {
        if (sTransport == null) {
            sTransport = new Transport(this);
        }
    }
}
