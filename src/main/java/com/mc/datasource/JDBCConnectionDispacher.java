/*
 * Builds, once when the class loads, a registry that maps each datasource type name to one
 * connector instance, then hands those instances out by name or by the "type" entry of a
 * datasource info map. The static block scans com.mc.datasource and its subpackages for annotated
 * classes, creates each through its no-argument constructor and keys it by the annotation value in
 * lowercase. Lookups trim and lowercase their input the same way, so every caller asking for a
 * type gets the same shared instance.
 */
package com.mc.datasource;

import com.mc.datasource.annotation.DatasourceType;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * Finds the connector of a datasource type among the classes marked with @DatasourceType.
 */
public class JDBCConnectionDispacher {

    private static final Map<String, JDBCConnectionI> CONNECTIONS = new HashMap<>();

    static {
        // Passing false turns off Spring's default stereotype filters, so only the annotation
        // filter added next selects classes.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(DatasourceType.class));
        for (BeanDefinition definition : scanner.findCandidateComponents("com.mc.datasource")) {
            try {
                Class<?> c = Class.forName(definition.getBeanClassName());
                // Keys are lowercased, so two classes whose values differ only in case share one
                // key and the one scanned later replaces the other.
                CONNECTIONS.put(c.getAnnotation(DatasourceType.class).value().toLowerCase(),
                        (JDBCConnectionI) c.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                // A reflective failure here aborts class initialization, so every later use of
                // this class fails too.
                throw new IllegalStateException(e);
            }
        }
    }

    public static JDBCConnectionI getJDBCConnection(String type) {
        // Example: " MySQL " is looked up as "mysql"; a null type and an unregistered name both
        // end in the exception below.
        JDBCConnectionI connection = type == null ? null : CONNECTIONS.get(type.trim().toLowerCase());
        if (connection == null) {
            throw new IllegalArgumentException("Unsupported datasource type: " + type);
        }
        return connection;
    }

    public static JDBCConnectionI getJDBCConnection(Map datasourceInfo) {
        // The "type" entry must be a String, or the cast throws ClassCastException; a missing
        // entry or null map is reported as unsupported.
        return getJDBCConnection(datasourceInfo == null ? null : (String) datasourceInfo.get("type"));
    }
}
