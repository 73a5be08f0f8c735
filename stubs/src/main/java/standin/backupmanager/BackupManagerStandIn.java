// Stand-in for the host's backup manager service (the hidden IBackupManager in BackupManager.sService), which Robolectric does not play.
package standin.backupmanager;

import android.app.backup.BackupManager;
import android.app.backup.IBackupManager;
import android.app.backup.IRestoreObserver;
import android.app.backup.IRestoreSession;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps what a backup manager keeps for the calls the apps make through
 * BackupManager.sService: the registered transports and the current one, the enabled and
 * auto-restore flags, the packages marked changed, the backup passes asked for and the restores
 * asked for. Binding the transport and running a pass or a restore through it stays with the
 * one who plays the host: it reads passes() and restores(). Any other call answers null, false
 * or 0.
 */
public class BackupManagerStandIn implements InvocationHandler {

    /** A restore asked for through a restore session; the host runs it and tells the observer. */
    public static class Restore {
        public final String transport;
        public final long token;
        public final List<String> packages;
        public final IRestoreObserver observer;

        Restore(String transport, long token, String[] packages, IRestoreObserver observer) {
            this.transport = transport;
            this.token = token;
            this.packages = Arrays.asList(packages);
            this.observer = observer;
        }
    }

    private final Set<String> transports = new LinkedHashSet<String>();
    private String currentTransport;
    private boolean enabled = true;
    private boolean autoRestore = true;
    private boolean serviceActive = true;
    private final Set<String> changed = new LinkedHashSet<String>();
    private final List<List<String>> passes = new ArrayList<List<String>>();
    private final List<Restore> restores = new ArrayList<Restore>();
    private final IBackupManager service;

    private BackupManagerStandIn(String current, String... registered) {
        transports.addAll(Arrays.asList(registered));
        transports.add(current);
        currentTransport = current;
        service = (IBackupManager) Proxy.newProxyInstance(IBackupManager.class.getClassLoader(),
                new Class<?>[] { IBackupManager.class }, this);
    }

    /**
     * Puts a new backup manager, with the given transports registered and {@code current}
     * selected, into BackupManager.sService, where BackupManager.checkServiceBinder keeps it and
     * the apps read it.
     */
    public static BackupManagerStandIn install(String current, String... registered) {
        BackupManagerStandIn standIn = new BackupManagerStandIn(current, registered);
        BackupManager.sService = standIn.service;
        return standIn;
    }

    public IBackupManager service() {
        return service;
    }

    /** The packages of each backup pass asked for by backupNow while backup was enabled. */
    public List<List<String>> passes() {
        return passes;
    }

    public List<Restore> restores() {
        return restores;
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (name.equals("selectBackupTransport")) {
            // Like the host: an unregistered transport is refused with null, else the previous one.
            if (!transports.contains(args[0])) {
                return null;
            }
            String previous = currentTransport;
            currentTransport = (String) args[0];
            return previous;
        } else if (name.equals("getCurrentTransport")) {
            return currentTransport;
        } else if (name.equals("setBackupEnabled")) {
            enabled = (Boolean) args[0];
        } else if (name.equals("isBackupEnabled")) {
            return enabled;
        } else if (name.equals("setAutoRestore")) {
            autoRestore = (Boolean) args[0];
        } else if (name.equals("isBackupServiceActive")) {
            return serviceActive;
        } else if (name.equals("setBackupServiceActive")) {
            serviceActive = (Boolean) args[1];
        } else if (name.equals("dataChanged")) {
            changed.add((String) args[0]);
        } else if (name.equals("clearBackupData")) {
            // The package's data on that transport is dropped, so its next pass is a full one.
            if (transports.contains(args[0])) {
                changed.add((String) args[1]);
            }
        } else if (name.equals("backupNow")) {
            if (enabled) {
                passes.add(new ArrayList<String>(changed));
                changed.clear();
            }
        } else if (name.equals("beginRestoreSessionForUser")) {
            String transport = args[2] != null ? (String) args[2] : currentTransport;
            return transports.contains(transport) ? newRestoreSession(transport) : null;
        } else if (name.equals("toString")) {
            return "BackupManagerStandIn{current=" + currentTransport + ", enabled=" + enabled + "}";
        } else if (name.equals("hashCode")) {
            return System.identityHashCode(proxy);
        } else if (name.equals("equals")) {
            return proxy == args[0];
        }
        return defaultValue(method.getReturnType());
    }

    private IRestoreSession newRestoreSession(final String transport) {
        InvocationHandler session = new InvocationHandler() {
            private boolean ended;

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("restorePackages")) {
                    if (ended) {
                        return -1;
                    }
                    synchronized (BackupManagerStandIn.this) {
                        restores.add(new Restore(transport, (Long) args[0], (String[]) args[2],
                                (IRestoreObserver) args[1]));
                    }
                    return 0;
                } else if (name.equals("endRestoreSession")) {
                    ended = true;
                } else if (name.equals("hashCode")) {
                    return System.identityHashCode(proxy);
                } else if (name.equals("equals")) {
                    return proxy == args[0];
                }
                return defaultValue(method.getReturnType());
            }
        };
        return (IRestoreSession) Proxy.newProxyInstance(IRestoreSession.class.getClassLoader(),
                new Class<?>[] { IRestoreSession.class }, session);
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == long.class) {
            return 0L;
        }
        return null;
    }
}
