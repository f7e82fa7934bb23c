package com.mc.utils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Class loaders over the driver jars in <driver folder>/<type>/<version>/, one per type and version,
 * so that several versions of a driver can be used side by side. Without jars the program's own
 * class loader serves (drivers on the classpath).
 */
@Component
public class ClassLoaderManager {

    private static String driverFolder = "./drivers";

    private static final Map<String, ClassLoader> LOADERS = new ConcurrentHashMap<>();

    @Value("${mc.driver-folder:./drivers}")
    public void setDriverFolder(String folder) {
        driverFolder = folder;
        LOADERS.clear();
    }

    public static File getDriverFolder(String type) {
        return new File(driverFolder, type);
    }

    public static ClassLoader loadDriverJar(String type, String version) throws Exception {
        return LOADERS.computeIfAbsent(type + "/" + version, key -> {
            File[] jars = new File(driverFolder, key).listFiles((dir, name) -> name.endsWith(".jar"));
            if (jars == null || jars.length == 0) {
                return ClassLoaderManager.class.getClassLoader();
            }
            URL[] urls = new URL[jars.length];
            for (int i = 0; i < jars.length; i++) {
                try {
                    urls[i] = jars[i].toURI().toURL();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return new URLClassLoader(urls, ClassLoaderManager.class.getClassLoader());
        });
    }
}
