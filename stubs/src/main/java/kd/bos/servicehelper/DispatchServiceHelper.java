// Stand-in for the platform's service dispatch: calls the class registered as service.<cloud>.<app>.<name>.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.host.Metadata;

/**
 * Calls a locally registered instance in this thread, using the first public method whose name and
 * argument count match. The platform instead routes the call to the named app's service.
 */
public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = "service." + cloudId + "." + appId + "." + serviceName;
        Object service = Metadata.createOne(key);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                try {
                    return (T) m.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    continue;
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " on " + key);
    }
}
