/*
 * Runs one method on a Configurable found through a ModuleRegistry executor, named by the text
 * after the first "/" of the destination, or "main" when there is no "/". The constructor only
 * stores the method name and arguments. execute looks up the target and then takes one of two
 * paths. When isUnParsed() is true, the method string is read as a whole command line. Otherwise
 * MethodUtils.invokeMethod is called with the stored params. Reflection failures are logged and
 * rethrown as RuntimeException, with the invoked method's own exception unwrapped.
 */
package org.galvirio.ccs.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.MethodUtils;
import org.galvirio.ccs.framework.Configurable;
import org.galvirio.ccs.framework.ModuleRegistry;
import org.galvirio.ccs.utilities.tracers.Tracer;

/**
 * invokes a method with the given parameters on the configurable named
 * after the "/" in dest, or on the "main" configurable when dest has no "/".
 */
public class ModuleInvokerCommand extends Command {

    private static final long serialVersionUID = 968478338587037799L;

    String method;

    Object[] params;

    public ModuleInvokerCommand(String method,Object... params) {
        // The trace runs only when assertions are enabled, and there a false return would throw
        // AssertionError.
        assert Tracer.trace("creating "+method+" "+Arrays.toString(params));
        this.method = method;
        this.params=params;
    }

    
    public String getMethod() {
        return method;
    }

    public Object[] getParams() {
        return params;
    }


    public Object execute(CommandExecutor s) {

        assert Tracer.trace("entering execute");
        log.trace("executing command "+this);
        if (!(s instanceof ModuleRegistry)) { 
            String err = "Subsystem "+s+" is not a ModularSubsystem, cannot execute "+this;
            log.error(err);
            throw new RuntimeException(err); 
        }
        Configurable configurable =null; 
        String configurableName = "main";
        if (!destination.contains("/")) {
            configurable = ((ModuleRegistry) s).getConfigurable(configurableName);
        } else {
            // Only the first "/" splits: "subsys/filter" gives "filter" and "a/b/c" gives "b/c".
            configurableName = destination.substring(destination.indexOf("/") + 1);
            configurable = ((ModuleRegistry) s).getConfigurable(configurableName);
        }
        
        // The registry can return null, as ModularSubsystem.getConfigurable does for a bean that
        // is not Configurable.
        if (configurable == null)
            throw new IllegalArgumentException(" no such configurable "+configurableName);
        try {
            log.trace("executing now " + method + " for Configurable " + configurable);
            // On this path params is ignored and every argument comes from the words of method.
            if (isUnParsed()) return invokeCommandLine(configurable);
            return MethodUtils.invokeMethod(configurable, method, params);
        } catch (NoSuchMethodException e) {
            log.error(e);
            throw new RuntimeException("bad command " + method+ " parameters or parameter types.", e);
        } catch (IllegalAccessException e) {
            log.error(e);
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // The cause is the exception thrown by the target method itself, so that is what gets
            // logged and wrapped rather than the reflection wrapper.
            log.error(e.getCause());
            throw new RuntimeException(e.getCause());
        }
    }

    // method holds a whole command line: its first word names a public method, the other words are
    // its arguments, converted to the parameter types.
    private Object invokeCommandLine(Object target) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Trimming keeps words[0] from being empty, so " move  12" gives ["move","12"]; a blank
        // line gives [""] and ends in NoSuchMethodException.
        String[] words = method.trim().split("\\s+");
        for (Method m : target.getClass().getMethods()) {
            // The first public method with a matching name and parameter count wins, so overloads
            // with the same count are not told apart by type.
            if (m.getName().equals(words[0]) && m.getParameterCount() == words.length - 1) {
                Object[] args = new Object[words.length - 1];
                // Each word is converted to its declared type, e.g. "12" becomes an Integer for an
                // int parameter.
                for (int i = 0; i < args.length; i++) args[i] = ConvertUtils.convert(words[i + 1], m.getParameterTypes()[i]);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(words[0] + " with " + (words.length - 1) + " arguments");
    }

}
