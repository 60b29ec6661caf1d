package cn.com.talletia.commonutils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

/**
 * Robolectric as the host of an app that ends its own process: Runtime.exit called from
 * AppConfigUtils or Apps.kt ends no JVM, the host records its status in the system property
 * {@link #EXIT_STATUS} (shared by the sandbox and the runner) and the app goes on as if a new
 * process had started it.
 */
public class ProcessHostRunner extends RobolectricTestRunner {
    public static final String EXIT_STATUS = "host.exit.status";

    public ProcessHostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        List<Interceptor> all = new ArrayList<>(super.findInterceptors());
        all.add(new ExitInterceptor());
        return all;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedClass("cn.com.talletia.commonutils.AppConfigUtils")
                .addInstrumentedClass("cn.com.talletia.framework.data.utils.AppsKt").build();
    }

    public static void exit(Runtime runtime, int status) {
        System.setProperty(EXIT_STATUS, String.valueOf(status));
    }

    public static final class ExitInterceptor extends Interceptor {
        public ExitInterceptor() {
            super(new MethodRef(Runtime.class, "exit"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> {
                exit((Runtime) value, (Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(ProcessHostRunner.class, "exit",
                    MethodType.methodType(void.class, Runtime.class, int.class));
        }
    }
}
