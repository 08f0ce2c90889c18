/*
 * Implements DexLoader by calling a stored Method on a stored target with the file list, a
 * directory and a shared list that collects IOExceptions, then casting the return value to an
 * Object array.
 */
package plugin.multidex;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ReflectiveDexLoader
        implements DexLoader
{
    public final Object target;
    public final File dir;
    public final ArrayList<IOException> exceptions;
    public final Method method;

    public ReflectiveDexLoader(Object target, File dir, ArrayList<IOException> exceptions, Method method) {
        this.target = target;
        this.dir = dir;
        this.exceptions = exceptions;
        this.method = method;
    }

    @Override
    public Object[] load(ArrayList<File> files)
            throws IllegalAccessException, InvocationTargetException
    {
        // The method must accept these three arguments in this order. An exception it throws
        // arrives wrapped in InvocationTargetException, and a result that is not an Object array
        // fails the cast with ClassCastException.
        return (Object[])method.invoke(target, files, dir, exceptions);
    }
}
