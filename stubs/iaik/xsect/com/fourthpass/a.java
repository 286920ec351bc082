/*
 * Stand-in for the one member of the vendor library's reflection helper that the fragments call
 * (its other parts are not available).
 */
package iaik.xsect.com.fourthpass;

import java.lang.reflect.Method;

public class a {

    /** The named method of clazz, made callable; one that cannot be is reported as missing. */
    public static Method b(Class clazz, String name, Class[] parameterTypes) throws NoSuchMethodException {
        Method method = clazz.getDeclaredMethod(name, parameterTypes);
        if (!method.trySetAccessible()) {
            throw new NoSuchMethodException(clazz.getName() + "." + name + " is not accessible.");
        }
        return method;
    }
}
