/*
 * Bridges a script VM to plain Java objects through numeric handles, runs shell commands as child
 * processes, and exposes their three standard streams as numeric channel ids. Classes come from
 * one shared URLClassLoader that loadJar extends and resolveClass searches. Objects, classes and
 * listener proxies are stored in a handle registry. Calls arrive as lists of Value, pick the best
 * public constructor or method by scoring each argument against the parameter types, are converted
 * with toJavaObject, and their results come back through toEuphoriaValue. Most failures are caught
 * and turned into handle 0, -1 or false instead of being thrown.
 */
package eu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Platform-generic Java Interop bridge.
 * Manages a dynamic ClassLoader for loading external JARs, keeps a registry
 * of object handles, resolves methods using coercion heuristics, manages
 * java.lang.reflect.Proxy event listeners, and handles custom byte-stream
 * pipes for subprocesses.
 */
public final class JavaInterop {

    // ── Native Java Classloader & Registry ─────────────────────────────

    private static final List<URL> JAR_URLS = new CopyOnWriteArrayList<>();
    /**
     * JAR_URLS is only consulted to skip a jar that is already added; the loader itself only ever
     * grows, because URLClassLoader cannot drop a URL.
     */
    private static final JarLoader DYNAMIC_LOADER = new JarLoader();

    /** One loader for every jar, so classes and objects of a jar loaded earlier stay usable. */
    private static final class JarLoader extends URLClassLoader {
        /**
         * The parent is the loader of this class, so by the usual parent-first delegation,
         * platform classes and the bridge's own types resolve there before any added jar is
         * searched.
         */
        JarLoader() { super(new URL[0], JavaInterop.class.getClassLoader()); }
        /**
         * Exposes the protected addURL so loadJar can extend the search path of the live loader
         * instead of building a new one.
         */
        void add(URL url) { addURL(url); }
    }

    /**
     * Handles count up from a nonzero start, so 0 stays free to mean null or failure everywhere in
     * this class.
     */
    private static final AtomicLong NEXT_OBJECT_ID = new AtomicLong(0x10000000L);
    /**
     * Maps handle to object; nothing shown here removes an entry, so a handle stays valid once it
     * is handed out.
     */
    private static final Map<Long, Object> OBJECT_REGISTRY = new ConcurrentHashMap<>();
    /**
     * Keyed by identity rather than equals, so two equal but distinct objects get separate
     * handles, while one object registered twice gets its first handle back.
     */
    private static final Map<Object, Long> REVERSE_OBJECT_REGISTRY =
            Collections.synchronizedMap(new IdentityHashMap<>());

    // ── Pipe Support ──────────────────────────────────────────────────

    public enum PipeType {
        STDIN, STDOUT, STDERR
    }

    /**
     * Pairs a process with the stream that one channel id refers to; pipeExec creates three of
     * these per process, all sharing one ProcessPipe.
     */
    public record PipeChannel(ProcessPipe pipe, PipeType type) {}

    /**
     * Holds one child process and its streams; the constructor starts the stdout and stderr pumps
     * at once, so output is drained even before anyone calls pipeRead.
     */
    public static final class ProcessPipe {
        final long pid;
        final Process process;
        final OutputStream stdin;
        final InputStream stdout;
        final InputStream stderr;
        /**
         * Unbounded queues holding one boxed Byte per element, so the pump's put never blocks and
         * the child never stalls on a full pipe.
         */
        final BlockingQueue<Byte> stdoutQueue = new LinkedBlockingQueue<>();
        final BlockingQueue<Byte> stderrQueue = new LinkedBlockingQueue<>();
        /**
         * Set by the pumps when their stream ends; pipeRead uses them together with an empty queue
         * to report end of stream.
         */
        final AtomicBoolean stdoutEof = new AtomicBoolean(false);
        final AtomicBoolean stderrEof = new AtomicBoolean(false);

        public ProcessPipe(Process process) {
            this.process = process;
            this.pid = process.pid();
            this.stdin = process.getOutputStream();
            this.stdout = process.getInputStream();
            this.stderr = process.getErrorStream();

            // Start virtual threads to pump data from InputStreams into the BlockingQueues
            Thread.ofVirtual().name("pipe-stdout-" + pid).start(() -> {
                try {
                    byte[] buf = new byte[4096];
                    int n;
                    // read returns -1 once the child closes its output; an IOException, for
                    // example after pipeClose closes this stream, ends the loop through the catch
                    // instead.
                    while ((n = stdout.read(buf)) != -1) {
                        for (int i = 0; i < n; i++) {
                            stdoutQueue.put(buf[i]);
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    // Set in finally, so a reader waiting in pipeRead is released after an error
                    // as well as after a normal end of stream.
                    stdoutEof.set(true);
                }
            });

            // Mirrors the stdout pump for the error stream, feeding stderrQueue and stderrEof.
            Thread.ofVirtual().name("pipe-stderr-" + pid).start(() -> {
                try {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = stderr.read(buf)) != -1) {
                        for (int i = 0; i < n; i++) {
                            stderrQueue.put(buf[i]);
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    stderrEof.set(true);
                }
            });
        }
    }

    private static final AtomicLong NEXT_PIPE_ID = new AtomicLong(0x20000000L);
    private static final Map<Long, PipeChannel> OPEN_PIPE_CHANNELS = new ConcurrentHashMap<>();
    private static final Map<Long, ProcessPipe> MANAGED_PROCESSES = new ConcurrentHashMap<>();

    /**
     * Volatile because listener proxies read it from whatever thread fires the event, and they
     * must see the VM most recently set.
     */
    private static volatile VM activeVm;

    public static void setActiveVm(VM vm) {
        activeVm = vm;
    }

    public static VM getActiveVm() {
        return activeVm;
    }

    private JavaInterop() {
    }

    // ── JAR Loading ───────────────────────────────────────────────────

    public static synchronized boolean loadJar(String jarPath) {
        // Synchronized so the duplicate check and both adds happen as one step; a blank or missing
        // path, or a path that fails to become a URL, returns false.
        if (jarPath == null || jarPath.isBlank()) return false;
        try {
            Path p = Path.of(jarPath).toAbsolutePath();
            if (!Files.exists(p)) return false;
            URL url = p.toUri().toURL();
            // The path is made absolute first, so relative and absolute spellings of one jar give
            // the same URL and are added only once.
            if (!JAR_URLS.contains(url)) {
                JAR_URLS.add(url);
                DYNAMIC_LOADER.add(url);
            }
            // Also returns true when the jar was already loaded.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ── Class Resolution Helpers ────────────────────────────────────────

    public static Class<?> resolveClass(Object classOrName) throws ClassNotFoundException {
        // Accepts a Class, a class name, or a registry handle; anything else, including an unknown
        // handle, ends in ClassNotFoundException.
        if (classOrName instanceof Class<?> c) {
            return c;
        }
        if (classOrName instanceof String s) {
            try {
                // Passing true runs static initializers on first load; the dynamic loader sees
                // both the parent classpath and every added jar.
                return Class.forName(s, true, DYNAMIC_LOADER);
            } catch (ClassNotFoundException e) {
                // Heuristic: Try prepending common package names if no dots
                if (!s.contains(".")) {
                    // A bare name such as "JButton" is tried as java.lang.JButton first, then as
                    // javax.swing.JButton, where it is found; the first package that works wins.
                    for (String pkg : List.of("java.lang.", "javax.swing.", "java.awt.", "java.awt.event.", "javax.swing.event.")) {
                        try {
                            return Class.forName(pkg + s, true, DYNAMIC_LOADER);
                        } catch (ClassNotFoundException ignore) {
                        }
                    }
                }
                // Rethrows the exception from the name as given, not one from a prefixed retry.
                throw e;
            }
        }
        // For a handle, a registered Class is returned as is and any other object gives its
        // runtime class.
        if (classOrName instanceof Long id) {
            Object obj = OBJECT_REGISTRY.get(id);
            if (obj instanceof Class<?> c) return c;
            if (obj != null) return obj.getClass();
        }
        throw new ClassNotFoundException("Invalid class reference: " + classOrName);
    }

    /**
     * Stores the class straight into the forward map without the reverse map, so each call returns
     * a fresh handle even for the same class; 0 means not found.
     */
    public static Value findClass(String className) {
        try {
            Class<?> c = resolveClass(className);
            long id = NEXT_OBJECT_ID.getAndIncrement();
            OBJECT_REGISTRY.put(id, c);
            return Value.fromInt(id);
        } catch (ClassNotFoundException e) {
            return Value.fromInt(0);
        }
    }

    /**
     * Null maps to handle 0; otherwise the object gets the handle it already has, or a new one
     * recorded in both maps.
     */
    public static long registerObject(Object obj) {
        if (obj == null) return 0;
        Long existing = REVERSE_OBJECT_REGISTRY.get(obj);
        if (existing != null) return existing;
        long id = NEXT_OBJECT_ID.getAndIncrement();
        OBJECT_REGISTRY.put(id, obj);
        REVERSE_OBJECT_REGISTRY.put(obj, id);
        return id;
    }

    public static Object getObject(long handle) {
        // Handle 0 is null by convention; an unknown handle also gives null.
        if (handle == 0) return null;
        return OBJECT_REGISTRY.get(handle);
    }

    // ── Listener Creation ───────────────────────────────────────────────

    public static Value createListener(Object classOrName, int routineId) {
        try {
            Class<?> ifaceClass = resolveClass(classOrName);
            // Only interfaces can be proxied, so a class reference yields handle 0.
            if (!ifaceClass.isInterface()) return Value.fromInt(0);

            // Uses the dynamic loader so interfaces that come from added jars are visible to the
            // proxy class.
            Object proxy = Proxy.newProxyInstance(
                DYNAMIC_LOADER,
                new Class<?>[]{ifaceClass},
                (p, method, mArgs) -> {
                    String mName = method.getName();
                    // toString, hashCode and equals are answered locally, giving identity
                    // semantics so the proxy works as a key in listener lists and maps.
                    if ("toString".equals(mName)) return "EuphoriaListenerProxy[" + routineId + "]";
                    if ("hashCode".equals(mName)) return System.identityHashCode(p);
                    if ("equals".equals(mName)) return p == (mArgs != null && mArgs.length > 0 ? mArgs[0] : null);

                    // Read on every call, so a listener created before setActiveVm still reaches
                    // the VM that is active when the event fires; with none set the call returns
                    // null.
                    VM vm = activeVm;
                    if (vm != null) {
                        List<Value> euArgs = new ArrayList<>();
                        if (mArgs != null) {
                            for (Object ma : mArgs) {
                                // An event is passed as a handle to its source, not as the event
                                // object; other arguments go through toEuphoriaValue, which may
                                // register them too.
                                if (ma instanceof EventObject eo && eo.getSource() != null) {
                                    euArgs.add(Value.fromInt(registerObject(eo.getSource())));
                                } else {
                                    euArgs.add(toEuphoriaValue(ma));
                                }
                            }
                        }
                        Value ret = vm.invokeRoutine(routineId, euArgs);
                        // The routine's result is converted to the interface method's return type,
                        // so a void method gets null whatever the routine returned.
                        return toJavaObject(ret, method.getReturnType());
                    }
                    return null;
                }
            );
            // The proxy is registered like any object, and that handle is what the script passes
            // to add...Listener calls.
            return Value.fromInt(registerObject(proxy));
        } catch (Throwable t) {
            return Value.fromInt(0);
        }
    }

    // ── Invocation Methods ──────────────────────────────────────────────

    public static Value newObject(Object classOrName, List<Value> args) {
        // Only public constructors whose arity equals the argument count are considered; any
        // exception, including one thrown by the constructor, gives handle 0.
        try {
            Class<?> cls = resolveClass(classOrName);
            Constructor<?> best = null;
            int bestScore = -1;
            for (Constructor<?> ctor : cls.getConstructors()) {
                if (ctor.getParameterCount() == args.size()) {
                    int score = scoreMethod(ctor.getParameterTypes(), args);
                    // Strictly greater keeps the first of equally scored constructors, and since
                    // bestScore starts at -1, any compatible score, even 0 for a no-argument
                    // constructor, is accepted.
                    if (score > bestScore) {
                        bestScore = score;
                        best = ctor;
                    }
                }
            }
            // Null here means no constructor had the right arity or every candidate scored -1.
            if (best == null) return Value.fromInt(0);

            Object[] javaArgs = convertArgs(args, best.getParameterTypes());
            Object instance = best.newInstance(javaArgs);
            return Value.fromInt(registerObject(instance));
        } catch (Throwable t) {
            return Value.fromInt(0);
        }
    }

    public static Value callStatic(Object classOrName, String methodName, List<Value> args) {
        try {
            Class<?> cls = resolveClass(classOrName);
            // Looks only at public static methods; the result is converted back with
            // toEuphoriaValue, so a void method yields 0.
            Method method = findBestMethod(cls, methodName, args, true);
            if (method == null) return Value.fromInt(0);

            Object[] javaArgs = convertArgs(args, method.getParameterTypes());
            Object result = method.invoke(null, javaArgs);
            return toEuphoriaValue(result);
        } catch (Throwable t) {
            return Value.fromInt(0);
        }
    }

    public static Value callMethod(long handle, String methodName, List<Value> args) {
        try {
            Object target = getObject(handle);
            if (target == null) return Value.fromInt(0);

            // A Class handle is searched for methods declared on that class itself, not on
            // java.lang.Class.
            Class<?> cls = (target instanceof Class<?> c) ? c : target.getClass();
            Method method = findBestMethod(cls, methodName, args, false);

            if (method == null) {
                // If it's a class, maybe they intended a static call?
                if (target instanceof Class) {
                    // When no instance method matches, a Class handle falls back to that class's
                    // public static methods.
                    method = findBestMethod(cls, methodName, args, true);
                    if (method != null) {
                        Object[] javaArgs = convertArgs(args, method.getParameterTypes());
                        Object result = method.invoke(null, javaArgs);
                        return toEuphoriaValue(result);
                    }
                }
                return Value.fromInt(0);
            }

            Object[] javaArgs = convertArgs(args, method.getParameterTypes());
            Object result = method.invoke(target, javaArgs);
            return toEuphoriaValue(result);
        } catch (Throwable t) {
            return Value.fromInt(0);
        }
    }

    public static Value getField(Object targetOrClass, String fieldName) {
        try {
            // A name string reads a public static field; a handle reads a static field of a
            // registered Class or an instance field of any other object; other inputs give 0.
            if (targetOrClass instanceof String s) {
                Class<?> cls = resolveClass(s);
                // getField finds public fields only, inherited ones included; a private field
                // throws and ends in 0.
                Field f = cls.getField(fieldName);
                return toEuphoriaValue(f.get(null));
            }
            if (targetOrClass instanceof Long h) {
                Object obj = getObject(h);
                if (obj instanceof Class<?> cls) {
                    Field f = cls.getField(fieldName);
                    return toEuphoriaValue(f.get(null));
                }
                if (obj != null) {
                    Field f = obj.getClass().getField(fieldName);
                    return toEuphoriaValue(f.get(obj));
                }
            }
            return Value.fromInt(0);
        } catch (Throwable t) {
            return Value.fromInt(0);
        }
    }

    public static boolean setField(Object targetOrClass, String fieldName, Value val) {
        try {
            // Same target rules as getField; the new value is coerced to the field's declared
            // type, and false means the target was not found or the set threw.
            if (targetOrClass instanceof String s) {
                Class<?> cls = resolveClass(s);
                Field f = cls.getField(fieldName);
                f.set(null, toJavaObject(val, f.getType()));
                return true;
            }
            if (!(targetOrClass instanceof Long h)) return false;
            Object obj = getObject(h);
            if (obj instanceof Class<?> cls) {
                Field f = cls.getField(fieldName);
                f.set(null, toJavaObject(val, f.getType()));
                return true;
            }
            if (obj == null) return false;
            Field f = obj.getClass().getField(fieldName);
            f.set(obj, toJavaObject(val, f.getType()));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static Value toStringVal(long handle) {
        Object obj = getObject(handle);
        // Returns the string "null" for handle 0 or an unknown handle, instead of the handle 0 the
        // other accessors return.
        if (obj == null) return Value.fromString("null");
        return Value.fromString(obj.toString());
    }

    // ── Type Coercion Engine ────────────────────────────────────────────

    public static Value toEuphoriaValue(Object obj) {
        // Null, false and 0 all become the integer 0, so the script side cannot tell them apart.
        if (obj == null) return Value.fromInt(0);
        if (obj instanceof Boolean b) return Value.fromInt(b ? 1 : 0);
        // Every integral wrapper widens to a long-valued int; Float and Double become f64.
        if (obj instanceof Byte || obj instanceof Short || obj instanceof Integer || obj instanceof Long) {
            return Value.fromInt(((Number) obj).longValue());
        }
        if (obj instanceof Float || obj instanceof Double) {
            return Value.fromF64(((Number) obj).doubleValue());
        }
        // A char becomes its code value, for example 'A' becomes 65.
        if (obj instanceof Character c) return Value.fromInt(c);
        if (obj instanceof String s) return Value.fromString(s);
        if (obj instanceof byte[] bytes) return Value.fromRawBytes(bytes);
        // Collections and object arrays are converted element by element and recursively; a
        // primitive array other than byte[] is not an Object[] and falls through to registration
        // as a handle.
        if (obj instanceof Collection<?> col) {
            Sequence seq = new Sequence(col.size());
            int i = 0;
            for (Object item : col) {
                seq.setElement(i++, toEuphoriaValue(item));
            }
            return Value.fromSeq(seq);
        }
        if (obj instanceof Object[] arr) {
            Sequence seq = new Sequence(arr.length);
            for (int i = 0; i < arr.length; i++) {
                seq.setElement(i, toEuphoriaValue(arr[i]));
            }
            return Value.fromSeq(seq);
        }
        // Register other objects and return their handle
        return Value.fromInt(registerObject(obj));
    }

    public static Object toJavaObject(Value v, Class<?> targetType) {
        // The order of checks matters: primitives are handled before the zero-is-null rule, so 0
        // passed to a boolean or int parameter becomes false or 0, not null.
        if (v == null || v.isNone()) return null;
        if (targetType == void.class || targetType == Void.class) return null;
        // Handle primitive and wrapper types directly
        if (targetType == boolean.class || targetType == Boolean.class) {
            // Any nonzero value counts as true.
            return v.toIntCoerce() != 0;
        }
        if (targetType == byte.class || targetType == Byte.class) {
            // Narrowing keeps only the low bits, so 300 becomes the byte 44 and 70000 becomes the
            // short 4464.
            return (byte) v.toIntCoerce();
        }
        if (targetType == short.class || targetType == Short.class) {
            return (short) v.toIntCoerce();
        }
        if (targetType == int.class || targetType == Integer.class) {
            return (int) v.toIntCoerce();
        }
        if (targetType == long.class || targetType == Long.class) {
            return v.toIntCoerce();
        }
        if (targetType == float.class || targetType == Float.class) {
            return (float) v.asF64();
        }
        if (targetType == double.class || targetType == Double.class) {
            return v.asF64();
        }
        if (targetType == char.class || targetType == Character.class) {
            return (char) v.toIntCoerce();
        }
        // For any other class, 0 is the null handle.
        if (v.isInt() && v.asInt() == 0) {
            return null;
        }
        if (targetType == String.class || targetType == CharSequence.class) {
            // Runs after the zero check, so an integer 0 for a String parameter becomes null, not
            // "0".
            return v.toUtf8String();
        }

        // Handle byte[] specially
        if (targetType == byte[].class) {
            // Each element keeps its low eight bits; a non-sequence value gives an empty array
            // rather than null.
            if (v.isSeq()) {
                Sequence s = v.asSeq();
                byte[] b = new byte[s.size()];
                for (int i = 0; i < s.size(); i++) {
                    b[i] = (byte) s.get(i).toIntCoerce();
                }
                return b;
            }
            return new byte[0];
        }

        // Handle registered object IDs
        if (v.isInt() && OBJECT_REGISTRY.containsKey(v.asInt())) {
            // Because this runs before the Object case, an integer equal to a live handle is
            // passed as the registered object whenever the target is Object, even if a number was
            // meant.
            Object reg = OBJECT_REGISTRY.get(v.asInt());
            if (targetType.isInstance(reg) || targetType == Object.class) {
                return reg;
            }
        }

        // Builds a new ArrayList and converts each element with Object as the target, so nested
        // handles and numbers follow the Object rules.
        if ((targetType == List.class || targetType == Collection.class) && v.isSeq()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < v.asSeq().size(); i++) list.add(toJavaObject(v.asSeq().get(i), Object.class));
            return list;
        }

        // Coerce to target type
        if (targetType == Object.class) {
            // For an Object parameter, an int stays a number, an f64 stays a double, and a
            // sequence is read as UTF-8 text.
            if (v.isInt()) return v.asInt();
            if (v.isF64()) return v.asF64();
            if (v.isSeq()) return v.toUtf8String();
        }

        // Any type not matched above, such as an interface given a non-handle value, arrives as
        // null.
        return null; // Fallback
    }

    private static Object[] convertArgs(List<Value> args, Class<?>[] paramTypes) {
        // Pads missing arguments with NONE, which toJavaObject turns into null; callers here
        // always pass matching counts.
        Object[] res = new Object[paramTypes.length];
        for (int i = 0; i < paramTypes.length; i++) {
            Value v = (i < args.size()) ? args.get(i) : Value.NONE;
            res[i] = toJavaObject(v, paramTypes[i]);
        }
        return res;
    }

    private static int scoreMethod(Class<?>[] paramTypes, List<Value> args) {
        // Higher is a better match and -1 means incompatible; each argument adds points by how
        // directly its Value kind fits the parameter type.
        if (paramTypes.length != args.size()) {
            return -1;
        }
        int score = 0;
        for (int i = 0; i < paramTypes.length; i++) {
            Class<?> pt = paramTypes[i];
            Value v = args.get(i);

            if (v.isInt()) {
                long val = v.asInt();
                // Is it a registered object?
                if (OBJECT_REGISTRY.containsKey(val)) {
                    // A live handle whose object fits the parameter scores 100, above any numeric
                    // fit, so passing an object handle selects the overload that takes that
                    // object.
                    Object reg = OBJECT_REGISTRY.get(val);
                    if (pt.isInstance(reg)) {
                        score += 100;
                        continue;
                    }
                }
                // For a plain integer, int ranks above long, boolean, short/byte, floating types
                // and Object; any other type rejects the candidate.
                if (pt == int.class || pt == Integer.class) score += 50;
                else if (pt == long.class || pt == Long.class) score += 45;
                else if (pt == boolean.class || pt == Boolean.class) score += 40;
                else if (pt == short.class || pt == Short.class || pt == byte.class || pt == Byte.class) score += 30;
                else if (pt == double.class || pt == Double.class || pt == float.class || pt == Float.class) score += 20;
                else if (pt == Object.class) score += 10;
                else return -1;
            } else if (v.isF64()) {
                // An f64 fits double best, then float, then Object; it never matches an integer
                // parameter.
                if (pt == double.class || pt == Double.class) score += 50;
                else if (pt == float.class || pt == Float.class) score += 45;
                else if (pt == Object.class) score += 10;
                else return -1;
            } else if (v.isSeq()) {
                // A sequence prefers String or CharSequence, then byte[], then List or Collection,
                // then Object.
                if (pt == String.class || pt == CharSequence.class) score += 50;
                else if (pt == byte[].class) score += 45;
                else if (pt == List.class || pt == Collection.class) score += 30;
                else if (pt == Object.class) score += 10;
                else return -1;
            }
        }
        // For arguments (5, "abc"), (int, String) scores 50+50=100, (long, byte[]) scores
        // 45+45=90, and (int, Object) scores 50+10=60, so the first wins.
        return score;
    }

    private static Method findBestMethod(Class<?> cls, String name, List<Value> args, boolean isStatic) {
        Method best = null;
        int bestScore = -1;
        // getMethods lists public methods, inherited ones included, in no set order, so among tied
        // scores the pick depends on that order.
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name)) continue;
            if (Modifier.isStatic(m.getModifiers()) != isStatic) continue;
            if (m.getParameterCount() != args.size()) continue;

            int score = scoreMethod(m.getParameterTypes(), args);
            // Strictly greater keeps the first candidate met at a given score; a non-negative
            // score is needed to be chosen at all.
            if (score > bestScore) {
                bestScore = score;
                best = m;
            }
        }
        return best;
    }

    // ── Pipe Implementation ─────────────────────────────────────────────

    public static Value pipeExec(String cmd) {
        try {
            // The command runs through the platform shell, cmd.exe when os.name contains "win" and
            // /bin/sh otherwise, so quoting and pipes follow that shell's rules.
            boolean isWin = System.getProperty("os.name", "").toLowerCase().contains("win");
            ProcessBuilder pb = isWin
                    ? new ProcessBuilder("cmd.exe", "/c", cmd)
                    : new ProcessBuilder("/bin/sh", "-c", cmd);

            // Starting the ProcessPipe also starts its stdout and stderr pumps, before any id is
            // handed out.
            Process proc = pb.start();
            ProcessPipe pp = new ProcessPipe(proc);

            // Three consecutive ids are drawn, so the first call yields the base value, base+1 and
            // base+2 for stdin, stdout and stderr.
            long inFd = NEXT_PIPE_ID.getAndIncrement();
            long outFd = NEXT_PIPE_ID.getAndIncrement();
            long errFd = NEXT_PIPE_ID.getAndIncrement();

            OPEN_PIPE_CHANNELS.put(inFd, new PipeChannel(pp, PipeType.STDIN));
            OPEN_PIPE_CHANNELS.put(outFd, new PipeChannel(pp, PipeType.STDOUT));
            OPEN_PIPE_CHANNELS.put(errFd, new PipeChannel(pp, PipeType.STDERR));
            MANAGED_PROCESSES.put(pp.pid, pp);

            // The result is the sequence {stdin id, stdout id, stderr id, pid}; the pid is what
            // pipeKill takes.
            Sequence s = new Sequence(4);
            s.setElement(0, Value.fromInt(inFd));
            s.setElement(1, Value.fromInt(outFd));
            s.setElement(2, Value.fromInt(errFd));
            s.setElement(3, Value.fromInt(pp.pid));
            return Value.fromSeq(s);
        } catch (IOException e) {
            // -1, not a sequence, signals that the process could not be started.
            return Value.fromInt(-1);
        }
    }

    public static Value pipeRead(long fd, int count) {
        PipeChannel chan = OPEN_PIPE_CHANNELS.get(fd);
        // An unknown id or a non-positive count gives an empty sequence at once.
        if (chan == null || count <= 0) return Value.emptySeq();

        // Only STDERR channels read the error queue; every other channel type reads the stdout
        // queue.
        BlockingQueue<Byte> q = (chan.type == PipeType.STDERR)
                ? chan.pipe.stderrQueue
                : chan.pipe.stdoutQueue;
        AtomicBoolean eof = (chan.type == PipeType.STDERR)
                ? chan.pipe.stderrEof
                : chan.pipe.stdoutEof;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Wait for the first byte, polling with a timeout until the reader reaches end of
            // stream, which may come after the child has exited
            while (baos.size() == 0 && !eof.get()) {
                // Blocks in two-second slices until one byte arrives or the pump reports end of
                // stream, so a silent but running child keeps the caller waiting.
                Byte first = q.poll(2000, TimeUnit.MILLISECONDS);
                if (first != null) {
                    baos.write(first);
                    break;
                }
            }
            // Read as many bytes up to count immediately
            while (baos.size() < count) {
                // After the first byte, a gap of 20 ms with no data ends the read early; if the
                // child has written 10 bytes and count is 4, four are returned and six stay queued
                // for the next call.
                Byte b = q.poll(20, TimeUnit.MILLISECONDS);
                if (b == null) break;
                baos.write(b);
            }
        } catch (InterruptedException ignored) {
        }

        byte[] bytes = baos.toByteArray();
        // An empty sequence means end of stream only when the pump is finished and nothing is left
        // queued.
        if (bytes.length == 0 && eof.get() && q.isEmpty()) {
            return Value.emptySeq(); // EOF
        }
        return Value.fromRawBytes(bytes);
    }

    public static Value pipeWrite(long fd, Value bytesVal) {
        PipeChannel chan = OPEN_PIPE_CHANNELS.get(fd);
        // Writing is allowed only on a STDIN channel; any other id gives -1.
        if (chan == null || chan.type != PipeType.STDIN) return Value.fromInt(-1);

        byte[] b;
        if (bytesVal.isSeq()) {
            Sequence s = bytesVal.asSeq();
            b = new byte[s.size()];
            for (int i = 0; i < s.size(); i++) {
                // Each element is cut to its low eight bits, so 300 is sent as 44 and -1 as 255.
                b[i] = (byte) s.get(i).toIntCoerce();
            }
        } else if (bytesVal.isInt()) {
            // A single integer is written as one byte; any other Value kind writes nothing and
            // returns 0.
            b = new byte[] { (byte) bytesVal.asInt() };
        } else {
            return Value.fromInt(0);
        }

        try {
            chan.pipe.stdin.write(b);
            // Flushed on every write so the child sees the data without waiting for a buffer to
            // fill.
            chan.pipe.stdin.flush();
            // Returns the number of bytes written.
            return Value.fromInt(b.length);
        } catch (IOException e) {
            return Value.fromInt(-1);
        }
    }

    public static Value pipeClose(long fd) {
        // The id is removed before closing, so a second close of the same id returns -1.
        PipeChannel chan = OPEN_PIPE_CHANNELS.remove(fd);
        if (chan == null) return Value.fromInt(-1);

        try {
            if (chan.type == PipeType.STDIN) {
                // Closing stdin sends end of input to the child; closing stdout or stderr makes
                // the matching pump's read fail and set its end-of-stream flag.
                chan.pipe.stdin.close();
            } else {
                (chan.type == PipeType.STDOUT ? chan.pipe.stdout : chan.pipe.stderr).close();
            }
            // With its last channel closed, the process is no longer kept.
            if (OPEN_PIPE_CHANNELS.values().stream().noneMatch(c -> c.pipe == chan.pipe)) MANAGED_PROCESSES.remove(chan.pipe.pid);
            // The child process is not stopped here; it keeps running until it exits or pipeKill
            // is called.
            return Value.fromInt(0);
        } catch (IOException e) {
            return Value.fromInt(-1);
        }
    }

    public static void pipeKill(long pid, int signal) {
        // Removes the process from the managed map, so a later close of its last channel finds
        // nothing left to remove.
        ProcessPipe pp = MANAGED_PROCESSES.remove(pid);
        if (pp != null) {
            pp.process.destroyForcibly();
        } else {
            // A pid not started by pipeExec is looked up among the operating system's processes
            // and force-killed if it exists.
            ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
        }
    }
}
