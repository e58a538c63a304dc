// Stand-in for the host platform (kd.bos): calls a service of another app registered here by (app, service
// name). Every call is recorded (calls()); an unregistered service is only logged to stderr and answers null.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.fi.ar.AutoGenerateOriginalService;

public final class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();
    private static final List<Object[]> CALLS = new ArrayList<>();

    static {
        register("ar", "AutoGenerateOriginalService", new AutoGenerateOriginalService());
    }

    private DispatchServiceHelper() {
    }

    public static void register(String appId, String serviceName, Object service) {
        SERVICES.put(appId + "/" + serviceName, service);
    }

    /** The calls made so far: {cloudId, appId, serviceName, methodName, args}. */
    public static List<Object[]> calls() {
        return CALLS;
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        CALLS.add(new Object[] {cloudId, appId, serviceName, methodName, args});
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            System.err.println("biz service not here: " + cloudId + "/" + appId + "/" + serviceName + "." + methodName
                    + Arrays.deepToString(args));
            return null;
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new KDException(e.getCause().getMessage(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new KDException(e.getMessage(), e);
                }
            }
        }
        throw new KDException("no method " + methodName + " in service " + serviceName);
    }
}
