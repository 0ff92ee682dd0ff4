/* Stand-in of the platform's OpenAPI gateway: finds the app's @ApiController classes, routes a
 * path to its @ApiPostMapping method and binds JSON fields to parameter names (a file is given as
 * "@path"). */
package kd.bos.host;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BiFunction;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.OpenApiFile;

public class Gateway {
    private static List<String> appClasses;

    static synchronized List<String> appClasses() throws Exception {
        if (appClasses != null) {
            return appClasses;
        }
        appClasses = new ArrayList<>();
        Enumeration<URL> roots = Gateway.class.getClassLoader().getResources("kd/ai");
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("jar".equals(root.getProtocol())) {
                Enumeration<JarEntry> entries = ((JarURLConnection) root.openConnection()).getJarFile().entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith("kd/ai/") && name.endsWith(".class") && !name.contains("$")) {
                        appClasses.add(name.replace('/', '.').substring(0, name.length() - 6));
                    }
                }
            } else {
                File dir = new File(root.toURI());
                String base = dir.getAbsolutePath().substring(0, dir.getAbsolutePath().length() - "kd/ai".length());
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(dir.toPath())) {
                    files.map(java.nio.file.Path::toString).filter(f -> f.endsWith(".class") && !f.contains("$"))
                            .forEach(f -> appClasses.add(f.substring(base.length(), f.length() - 6).replace(File.separatorChar, '.')));
                }
            }
        }
        return appClasses;
    }

    static Class<?> appClass(String name) throws Exception {
        if (name.contains(".")) {
            return Class.forName(name);
        }
        for (String c : appClasses()) {
            if (c.endsWith("." + name)) {
                return Class.forName(c);
            }
        }
        throw new ClassNotFoundException(name);
    }

    public static Object post(String path, JSONObject json) throws Exception {
        for (String c : appClasses()) {
            Class<?> type = Class.forName(c);
            if (type.getAnnotation(ApiController.class) == null) {
                continue;
            }
            for (Method m : type.getMethods()) {
                ApiPostMapping mapping = m.getAnnotation(ApiPostMapping.class);
                if (mapping != null && mapping.value().equals(path)) {
                    return invoke(m, (i, p) -> json.get(p.getName()));
                }
            }
        }
        throw new IllegalArgumentException("no OpenAPI endpoint " + path);
    }

    /** Calls a method on a new instance of its class (none for a static one), each parameter bound
     * from the raw JSON value that the given lookup finds for it (by position and parameter). */
    static Object invoke(Method m, BiFunction<Integer, Parameter, Object> raw) throws Exception {
        Parameter[] params = m.getParameters();
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = bind(raw.apply(i, params[i]), params[i]);
        }
        Object target = Modifier.isStatic(m.getModifiers()) ? null : m.getDeclaringClass().getDeclaredConstructor().newInstance();
        return m.invoke(target, values);
    }

    static Object bind(Object raw, Parameter param) throws Exception {
        if (param.getType() == OpenApiFile.class && raw instanceof String && ((String) raw).startsWith("@")) {
            return Console.readFile(((String) raw).substring(1));
        }
        return Console.cast(raw, param.getParameterizedType());
    }
}
