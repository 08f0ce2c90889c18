/*
 * Contract for turning a list of files into an array of loaded objects; it lets reflective
 * invocation failures pass through.
 */
package plugin.multidex;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public interface DexLoader
{
    Object[] load(ArrayList<File> files)
            throws IllegalAccessException, InvocationTargetException;
}
