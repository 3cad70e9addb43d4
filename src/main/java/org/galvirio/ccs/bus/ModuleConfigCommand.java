package org.galvirio.ccs.bus;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.framework.ModuleRegistry;

/**
 * sets configuration parameters on a module, as :
 * <p> 
 * dest="subsystem/modulename" 
 * <p> put("paramname",value)
 * <p> "modulename/paramName" is also accepted, in which case modulename is taken
 * relative to the module named in dest (or used as is when dest names no module).
 * Some .setParam(value) methods have side effects.
 */
public class ModuleConfigCommand extends Command {

    private static final long serialVersionUID = -7939715381472174640L;
    
    Map<String,Object> configParams = new HashMap<String,Object>();

    public  Object put(String aKey, Object value) {
        return configParams.put(aKey, value);
    }

    public  void putAll(Map<String,? extends Object> map) {
        configParams.putAll(map);
    }


    @Override
    public Object execute(CommandExecutor s) {
        if (!(s instanceof ModuleRegistry)) {
            String err = "subsystem "+s+" is not a ModularSubsystem, cannot execute "+this;
            log.error(err);
            throw new RuntimeException(err); 
        }
        String destModuleName= destination.contains("/")?destination.substring(destination.indexOf('/')+1):null;
        for (Map.Entry<String, Object> e : configParams.entrySet()) {
            String p;
            String m;
            if (e.getKey().contains("/")) {
                int i =e.getKey().indexOf('/');
                m=e.getKey().substring(0,i);
                p=e.getKey().substring(i+1);
                if (destModuleName!=null)
                  m=destModuleName+"/"+m;
            } else {
                m = destModuleName;
                p=e.getKey();
            }
            log.debug("config set "+m +" : "+p+" <- "+e.getValue());
            Module module = ((ModuleRegistry) s).getModule(m);
            try {
                BeanUtils.setProperty(module, p, e.getValue());
            } catch (IllegalAccessException ex) {
                log.error(ex);
                throw new RuntimeException(ex);
            } catch (InvocationTargetException ex) {
                log.error(ex);
                throw new RuntimeException(ex);
            }
        }
        return null;
    }

}
