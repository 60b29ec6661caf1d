/*
 * Part of the ARouter stand-in: finds the @Route classes on the class path and the @Autowired
 * fields of a class. Both annotations are kept in class files only (not visible by reflection),
 * so the class files are read: the RuntimeInvisibleAnnotations of the class and of its fields.
 */
package com.alibaba.android.arouter.launcher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RouteTable {

    private static final String ROUTE = "Lcom/alibaba/android/arouter/facade/annotation/Route;";
    private static final String AUTOWIRED = "Lcom/alibaba/android/arouter/facade/annotation/Autowired;";
    private static final byte[] ROUTE_BYTES = ROUTE.getBytes();

    /** path -> class name, read once per process: the class path does not change. */
    private static Map<String, String> routes;
    private static ClassLoader loader;

    private RouteTable() {
    }

    static synchronized int load(ClassLoader classLoader) {
        loader = classLoader;
        if (routes == null) {
            Map<String, String> found = new HashMap<>();
            // Only directory entries of the class path are scanned, so route classes packed in jar
            // files are never found.
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                File dir = new File(entry);
                if (dir.isDirectory()) scan(dir, dir.getPath().length() + 1, found);
            }
            routes = found;
        }
        return routes.size();
    }

    static synchronized Class<?> find(String path) {
        String name = routes == null ? null : routes.get(path);
        if (name == null) return null;
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** field name -> the name given in @Autowired ("" when none), for the fields declared in c. */
    static Map<String, String> autowiredFields(Class<?> c) {
        Map<String, String> out = new LinkedHashMap<>();
        ClassLoader cl = c.getClassLoader() != null ? c.getClassLoader() : loader;
        try (InputStream in = cl.getResourceAsStream(c.getName().replace('.', '/') + ".class")) {
            if (in == null) return out;
            ClassInfo info = ClassInfo.read(in.readAllBytes());
            for (Map.Entry<String, Map<String, Map<String, Object>>> f : info.fieldAnnotations.entrySet()) {
                Map<String, Object> a = f.getValue().get(AUTOWIRED);
                if (a != null) out.put(f.getKey(), String.valueOf(a.getOrDefault("name", "")));
            }
        } catch (IOException ignored) {
            // no class file: nothing to inject
        }
        return out;
    }

    private static void scan(File dir, int rootLength, Map<String, String> found) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f, rootLength, found);
            } else if (f.getName().endsWith(".class")) {
                try {
                    byte[] bytes = Files.readAllBytes(f.toPath());
                    if (!contains(bytes, ROUTE_BYTES)) continue;
                    Map<String, Object> route = ClassInfo.read(bytes).classAnnotations.get(ROUTE);
                    if (route != null && route.get("path") != null) {
                        String name = f.getPath().substring(rootLength);
                        name = name.substring(0, name.length() - 6).replace(File.separatorChar, '.');
                        found.put((String) route.get("path"), name);
                    }
                } catch (IOException | RuntimeException ignored) {
                    // unreadable class file: not a route
                }
            }
        }
    }

    private static boolean contains(byte[] data, byte[] what) {
        outer:
        for (int i = 0; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    /** The annotations of a class file (visible and invisible), with their string/number values. */
    static final class ClassInfo {
        final Map<String, Map<String, Object>> classAnnotations = new HashMap<>();
        final Map<String, Map<String, Map<String, Object>>> fieldAnnotations = new LinkedHashMap<>();
        private Object[] pool;

        static ClassInfo read(byte[] bytes) throws IOException {
            ClassInfo info = new ClassInfo();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            in.readInt();
            in.readUnsignedShort();
            in.readUnsignedShort();
            info.readPool(in);
            in.readUnsignedShort();
            in.readUnsignedShort();
            in.readUnsignedShort();
            int interfaces = in.readUnsignedShort();
            for (int i = 0; i < interfaces; i++) in.readUnsignedShort();
            int fields = in.readUnsignedShort();
            for (int i = 0; i < fields; i++) {
                in.readUnsignedShort();
                String name = (String) info.pool[in.readUnsignedShort()];
                in.readUnsignedShort();
                Map<String, Map<String, Object>> annotations = new HashMap<>();
                info.readAttributes(in, annotations);
                info.fieldAnnotations.put(name, annotations);
            }
            int methods = in.readUnsignedShort();
            for (int i = 0; i < methods; i++) {
                in.readUnsignedShort();
                in.readUnsignedShort();
                in.readUnsignedShort();
                info.readAttributes(in, null);
            }
            info.readAttributes(in, info.classAnnotations);
            return info;
        }

        private void readPool(DataInputStream in) throws IOException {
            int count = in.readUnsignedShort();
            pool = new Object[count];
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case 1: pool[i] = in.readUTF(); break;
                    case 3: pool[i] = in.readInt(); break;
                    case 4: pool[i] = in.readFloat(); break;
                    case 5: pool[i] = in.readLong(); i++; break;
                    case 6: pool[i] = in.readDouble(); i++; break;
                    case 7: case 8: case 16: case 19: case 20: in.readUnsignedShort(); break;
                    case 15: in.readUnsignedByte(); in.readUnsignedShort(); break;
                    case 9: case 10: case 11: case 12: case 17: case 18: in.readInt(); break;
                    default: throw new IOException("bad constant pool tag " + tag);
                }
            }
        }

        private void readAttributes(DataInputStream in, Map<String, Map<String, Object>> annotations) throws IOException {
            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                String name = (String) pool[in.readUnsignedShort()];
                int length = in.readInt();
                if (annotations != null && ("RuntimeInvisibleAnnotations".equals(name)
                        || "RuntimeVisibleAnnotations".equals(name))) {
                    int n = in.readUnsignedShort();
                    for (int j = 0; j < n; j++) {
                        String type = (String) pool[in.readUnsignedShort()];
                        annotations.put(type, readPairs(in));
                    }
                } else {
                    in.skipBytes(length);
                }
            }
        }

        private Map<String, Object> readPairs(DataInputStream in) throws IOException {
            Map<String, Object> values = new HashMap<>();
            int pairs = in.readUnsignedShort();
            for (int k = 0; k < pairs; k++) {
                String key = (String) pool[in.readUnsignedShort()];
                values.put(key, readValue(in));
            }
            return values;
        }

        private Object readValue(DataInputStream in) throws IOException {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 'e': in.readUnsignedShort(); return pool[in.readUnsignedShort()];
                case '@': in.readUnsignedShort(); return readPairs(in);
                case '[': {
                    int n = in.readUnsignedShort();
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < n; i++) list.add(readValue(in));
                    return list;
                }
                default: return pool[in.readUnsignedShort()];
            }
        }
    }
}
