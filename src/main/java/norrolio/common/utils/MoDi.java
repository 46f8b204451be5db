package norrolio.common.utils;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application's injector. {@link #getInjector(Context)} answers the one injector of the
 * application, whatever Context it is given (it is keyed on the application context).
 * <p>
 * {@link #getInstance(Class)} builds a class through its constructor marked {@link Inject}, or its
 * no-arg constructor when it has none, resolving each parameter the same way. An interface or
 * abstract class is first replaced by its implementation, as bound in the string resource
 * {@code MoDi_mapper} (format: see src/main/res/values/modi.xml). The injector itself supplies
 * Context and android.app.Application (both the application), java.util.concurrent.Executor (one
 * shared pool of background threads) and Ln.Print (built like any class).
 * <p>
 * Sharing rule: every class is built once and the same instance is answered to every later request
 * (services, repositories, sync adapters, CatalogController, OverlayManager...), except the classes
 * marked per-screen in {@code MoDi_mapper}: the views (views.impl.*) and the per-screen
 * controllers, which each screen wires to itself (setView, setRootLayout, listeners,
 * setActivityControlProvider/setOwnerActivity). Those are built fresh for every request, so no
 * Activity, view or listener of one screen is ever handed to another. The Context injected is
 * always the application context; a view that needs its Activity takes it from the root layout it
 * is given or from the Activity passed to it.
 */
public class MoDi {
    private static final String MAPPER_RESOURCE = "MoDi_mapper";
    private static final String PER_SCREEN_PREFIX = "new:";

    /**
     * Keyed on the application context, so every Context of one application maps to one injector.
     * Guarded by its own lock.
     */
    private static final Map<Context, MoDi> sInjectors = new HashMap<Context, MoDi>();

    private final Application mApp;
    private final Map<Class<?>, Class<?>> mBindings = new HashMap<Class<?>, Class<?>>();
    private final Set<Class<?>> mPerScreen = new HashSet<Class<?>>();
    private final Map<Class<?>, Object> mInstances = new HashMap<Class<?>, Object>();

    public static MoDi getInjector(Context context) {
        // Falls back to the given context when it has no application context.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (sInjectors) {
            MoDi injector = sInjectors.get(appContext);
            if (injector == null) {
                injector = new MoDi((Application) appContext);
                sInjectors.put(appContext, injector);
            }
            return injector;
        }
    }

    private MoDi(Application app) {
        mApp = app;
        mInstances.put(Context.class, app);
        mInstances.put(Application.class, app);
        // One pool shared by everything that injects Executor. Threads are made on demand and
        // reused.
        mInstances.put(Executor.class, Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                // Numbered names, e.g. MoDi-executor-1 and MoDi-executor-2, tell the threads apart
                // in traces.
                Thread t = new Thread(r, "MoDi-executor-" + mCount.incrementAndGet());
                // Daemon threads never keep the process alive on their own.
                t.setDaemon(true);
                return t;
            }
        }));
        // Must run after the built-in instances are in place, because the mapper may also bind
        // other classes.
        readMapper();
    }

    /**
     * Reads the bindings: entries separated by ';' or white space, each either
     * {@code Interface=Implementation} or {@code new:Class} (built fresh on every request).
     */
    private void readMapper() {
        final int id = mApp.getResources().getIdentifier(MAPPER_RESOURCE, "string", mApp.getPackageName());
        if (id == 0) {
            Ln.w("MoDi: no string resource %s, no interface bindings", MAPPER_RESOURCE);
            return;
        }
        // A separator at the start of the string yields an empty first entry, which is skipped.
        for (String entry : mApp.getString(id).split("[;\\s]+")) {
            if (entry.length() == 0) {
                continue;
            }
            try {
                if (entry.startsWith(PER_SCREEN_PREFIX)) {
                    mPerScreen.add(Class.forName(entry.substring(PER_SCREEN_PREFIX.length())));
                } else {
                    final int eq = entry.indexOf('=');
                    if (eq < 0) {
                        Ln.w("MoDi: ignoring mapper entry '%s'", entry);
                        continue;
                    }
                    mBindings.put(Class.forName(entry.substring(0, eq)), Class.forName(entry.substring(eq + 1)));
                }
            } catch (ClassNotFoundException e) {
                // A bad entry is skipped with a warning. The rest of the mapper still loads.
                Ln.w("MoDi: ignoring mapper entry '%s': class %s not found", entry, e.getMessage());
            }
        }
    }

    /**
     * Synchronized. A Java lock is reentrant, so build's recursive calls for constructor
     * parameters take it again without blocking.
     */
    public synchronized <T> T getInstance(Class<T> type) {
        Class<?> impl = type;
        // Follows chains, so A=B plus B=C resolves A to C.
        while (mBindings.containsKey(impl)) {
            impl = mBindings.get(impl);
        }
        // Marking either the requested type or its implementation as new: makes it per-screen.
        final boolean perScreen = mPerScreen.contains(type) || mPerScreen.contains(impl);

        // Shared instances are cached under the implementation, so two interfaces bound to one
        // class share one instance.
        Object instance = perScreen ? null : mInstances.get(impl);
        if (instance == null) {
            instance = build(type, impl);
            if (!perScreen) {
                // Cached only after a successful build, so a failed build is tried again on the
                // next request.
                mInstances.put(impl, instance);
            }
        }
        return type.cast(instance);
    }

    private Object build(Class<?> requested, Class<?> impl) {
        if (impl.isInterface() || Modifier.isAbstract(impl.getModifiers())) {
            throw new IllegalStateException("MoDi: no implementation bound to " + requested.getName()
                    + " in " + MAPPER_RESOURCE);
        }
        Constructor<?> ctor = null;
        // The first @Inject constructor in declaration order wins.
        for (Constructor<?> c : impl.getDeclaredConstructors()) {
            if (c.isAnnotationPresent(Inject.class)) {
                ctor = c;
                break;
            }
        }
        try {
            if (ctor == null) {
                ctor = impl.getDeclaredConstructor();
            }
            // Lets private constructors be used.
            ctor.setAccessible(true);
            final Class<?>[] paramTypes = ctor.getParameterTypes();
            final Object[] params = new Object[paramTypes.length];
            for (int i = 0; i < paramTypes.length; i++) {
                params[i] = getInstance(paramTypes[i]);
            }
            if (Ln.isVerboseEnabled()) {
                Ln.v("MoDi: building %s for %s", impl.getName(), requested.getName());
            }
            return ctor.newInstance(params);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("MoDi: " + impl.getName() + " has neither an @Inject nor a no-arg constructor", e);
        } catch (InvocationTargetException e) {
            // Carries the constructor's own exception as the cause, not the reflection wrapper.
            throw new IllegalStateException("MoDi: constructing " + impl.getName() + " failed", e.getCause());
        } catch (InstantiationException e) {
            throw new IllegalStateException("MoDi: cannot construct " + impl.getName(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("MoDi: cannot construct " + impl.getName(), e);
        }
    }
}
