/*
 * Registers a class-file transformer that hands the defining loader of every class outside the
 * java/ packages to the extractor held by ServiceManager. processJarInfo then finds that loader's
 * jar locations and queues them on the JarInfoCollectorService. URLClassLoaders are tracked by
 * hash code together with their last reported URL count, so they are reported again only when they
 * gain URLs. Other loaders are recorded once in a set and read through reflection according to
 * their app-server type, or through the class path for the system loader. Both tracking structures
 * are concurrent and share one size cap, and nothing is collected until init registers the
 * transformer.
 */
package java.com.chronon.apm.jarinfo;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.libs.com.google.common.collect.Maps;
import java.com.chronon.apm.libs.com.google.common.collect.Sets;
import java.com.chronon.apm.utils.ReflectionUtils;
import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * This class is responsible to process class loaders and extract their jar files
 */
public class ClsLoaderJarInfoExtractor {

    /**
     * Cap on the combined number of loaders in both tracking structures. Once it is reached,
     * processJarInfo ignores every loader, including known URLClassLoaders that have gained URLs.
     */
    private static final int MAX_CLASS_LOADER_COUNT = 10000;

    /**
     * Maps a URLClassLoader's hashCode to the number of URLs it had when last reported. Loaders
     * with equal hash codes share one entry.
     */
    private final ConcurrentMap<Integer, Integer> clsLoaderToUrlCntMap = Maps.newConcurrentMap();
    /**
     * Hash codes of non-URL loaders already inspected, so each is handled only on its first class
     * load even if it later gains jars.
     */
    private final Set<Integer> nonURLClsLoaders = Sets.newSetFromMap(Maps.<Integer, Boolean>newConcurrentMap());
    private final JarInfoCollectorService jarInfoCollectorService;

    public ClsLoaderJarInfoExtractor(final JarInfoCollectorService jarInfoCollectorService) {
        this.jarInfoCollectorService = jarInfoCollectorService;
    }

    public void init(final Instrumentation inst) {
        startTransformer(inst);
    }

    private static void startTransformer(final Instrumentation inst) {
        // The transformer returns null, so class bytes are left unchanged and the transformer only
        // observes loaders. It is never removed.
        inst.addTransformer(new ClassFileTransformer() {

            @Override
            public byte[] transform(final ClassLoader loader, final String className,
                    final Class<?> classBeingRedefined, final ProtectionDomain protectionDomain,
                    final byte[] classfileBuffer) {

                if (!className.startsWith("java/")) {
                    ServiceManager.INSTANCE.getClassloaderJarExtractor().processJarInfo(loader);
                }

                return null;
            }
        });
    }

    private boolean isUnderLimit() {
        return (clsLoaderToUrlCntMap.size() + nonURLClsLoaders.size()) < MAX_CLASS_LOADER_COUNT;
    }

    /**
     * Processes the given classloader's jar info
     * @param loader the given classloader object
     */
    public void processJarInfo(final ClassLoader loader) {
        try {
            // A null loader means the bootstrap loader, which is skipped.
            if (loader == null || !isUnderLimit()) {
                return;
            }

            if (loader instanceof URLClassLoader) {
                handleURLClassLoader((URLClassLoader) loader);
            }
            else {
                // isNewLoader marks the loader as seen before any handling, so a loader whose
                // handler finds nothing or throws is never retried.
                if (isNewLoader(loader)) {
                    // Since Java 9 the class path's loader is no URLClassLoader: its jars are those
                    // of the class path.
                    if (loader == ClassLoader.getSystemClassLoader()) {
                        // Splits the class path on the platform separator, ':' or ';'.
                        jarInfoCollectorService.addFilePaths(System.getProperty("java.class.path").split(File.pathSeparator));
                        return;
                    }
                    // A null type means an unrecognised loader class. That loader stays recorded
                    // as seen and is skipped from then on.
                    AppServerClassLoaders loaderType =
                            AppServerClassLoaders.getNonUrlType(loader.getClass().getCanonicalName());
                    if (loaderType == null) {
                        return;
                    }
                    switch (loaderType) {
                        case JBOSS_6:
                            handleJboss6(loader);
                            break;
                        case JBOSS_7:
                            handleJboss7(loader);
                            break;
                        case WEBSHPERE_8:
                            handleWebshpere8(loader);
                            break;
                        case WEBLOGIC:
                            handleWeblogic(loader);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        catch (Exception e) {
            // Exceptions from reflection or from the handlers are swallowed after a warning, so
            // the class load that triggered the call continues.
            Log.logger.warn("Unable to read 3rd party jar information from class loader.");
        }
    }

    /**
     * Returns true only the first time a hash code is seen, and records it.
     * sun.reflect.DelegatingClassLoader instances are never recorded and always return false.
     */
    private boolean isNewLoader(final ClassLoader loader) {
        boolean newLoader = false;

        if (!"sun.reflect.DelegatingClassLoader".equals(loader.getClass().getCanonicalName())) {
            int key = loader.hashCode();
            if (!nonURLClsLoaders.contains(key)) {
                nonURLClsLoaders.add(key);
                newLoader = true;
            }
        }

        return newLoader;
    }

    private void handleWeblogic(final ClassLoader loader) {
        // Reads the loader's class path through a restricted method and splits it on ':'.
        Object stringParamsObject = ReflectionUtils.callRestrictedMethod(loader, "getClassPath");
        if (stringParamsObject != null) {
            String classPath = stringParamsObject.toString();
            String[] jars = classPath.split(":");
            jarInfoCollectorService.addFilePaths(jars);
        }
    }

    private void handleWebshpere8(final ClassLoader loader) {
        // The result is used only when it is a String array.
        Object pathsObject = ReflectionUtils.callRestrictedMethod(loader, "getPaths");
        if (pathsObject != null) {
            if (pathsObject instanceof String[]) {
                String[] paths = (String[]) pathsObject;
                jarInfoCollectorService.addFilePaths(paths);
            }
        }
    }

    private void handleJboss7(
            final ClassLoader loader) throws IllegalArgumentException,
            IllegalAccessException,
            InvocationTargetException, SecurityException, NoSuchMethodException {
        List<URL> urls = new ArrayList<URL>();
        // Only a module whose class is org.jboss.modules.Module is read; anything else yields no
        // URLs.
        Object module = ReflectionUtils.callPublicMethod(loader, "getModule");
        if (module != null && "org.jboss.modules.Module".equals(module.getClass().getCanonicalName())) {
            Object paths = ReflectionUtils.callPublicMethod(module, "getExportedPaths");
            if (paths != null && paths instanceof Set<?>) {
                processJboss7Paths((Set<String>) paths, module, urls);
                if (!urls.isEmpty()) {
                    jarInfoCollectorService.addUrls(urls.toArray(new URL[urls.size()]));
                }
            }
        }
    }


    /**
     * Collects the URLs returned by getExportedResources for each exported path, skipping any path
     * that is a prefix of the last kept path or starts with it. For example, with iteration order
     * "a", "a/b", "c", the path "a/b" is skipped and "c" becomes the last kept path. Paths are
     * compared only with the last kept one, so the result depends on the Set's iteration order.
     */
    private static void processJboss7Paths(final Set<String> paths,
            final Object module,
            final List<URL> urlContainer)
            throws SecurityException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Method exportedResource = module.getClass().getMethod("getExportedResources", String.class);
        String last = null;
        for (String current: paths) {

            if (last == null) {
                last = current;
            }
            else {
                if (current.startsWith(last)
                        || last.startsWith(current)) {
                    continue;
                }
                last = current;
            }

            Object urlObject = exportedResource.invoke(module, current);
            if (urlObject != null) {
                // The result is cast to an Enumeration of URLs without a check; a different type
                // throws and is caught in processJarInfo.
                Enumeration<URL> allURLS = (Enumeration<URL>) urlObject;
                while (allURLS.hasMoreElements()) {
                    urlContainer.add(allURLS.nextElement());
                }
            }
        }
    }

    private void handleJboss6(final ClassLoader loader) throws IllegalArgumentException,
            IllegalAccessException,
            InvocationTargetException, SecurityException, NoSuchMethodException {
        // Reads the private policy field and that object's roots array. The toURL method is looked
        // up on the first root's class and applied to every root.
        Object classLoaderPolicy = ReflectionUtils.fetchRestrictedField(loader, "policy");
        if (classLoaderPolicy != null) {
            Object virtualFiles = ReflectionUtils.fetchRestrictedField(classLoaderPolicy, "roots");
            if (virtualFiles != null && virtualFiles instanceof Object[]) {
                Object[] files = (Object[]) virtualFiles;
                if (files.length > 0) {
                    URL[] urls = new URL[files.length];
                    Method toURLMethod = files[0].getClass().getMethod("toURL");
                    for (int i = 0; i < files.length; i++) {
                        urls[i] = (URL) toURLMethod.invoke(files[i]);
                    }
                    jarInfoCollectorService.addUrls(urls);
                }
            }
        }
    }

    /**
     * Reports all URLs when the loader is first seen or when its URL count has grown. For example,
     * a loader first seen with 3 URLs sends 3 and stores 3. Later with 5, it sends all 5,
     * including the first 3, and stores 5. With 5 again it sends nothing. Repeated jars are
     * filtered later by JarVersionExtractor.
     */
    private void handleURLClassLoader(final URLClassLoader urlLoader) {
        int key = urlLoader.hashCode();
        URL[] urls = urlLoader.getURLs();
        Integer count = clsLoaderToUrlCntMap.get(key);

        if (urls != null && (count == null || urls.length > count.intValue())) {
            jarInfoCollectorService.addUrls(urls);
            clsLoaderToUrlCntMap.put(key, urls.length);
        }
    }

}
