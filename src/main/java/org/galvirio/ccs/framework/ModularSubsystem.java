/*
 * Builds a subsystem from an XML descriptor. An XSL stylesheet turns the descriptor into Spring
 * bean definitions, and a GenericApplicationContext built from them becomes the module registry,
 * both through this class and through a static registry installed on Module. Construction loads
 * the definitions, hands this subsystem to the "context" bean and creates every bean. doStart then
 * names, starts and records each Module bean, and postStart starts their ticking. checkHardware
 * and shutdown work only on the modules doStart recorded.
 */
package org.galvirio.ccs.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.galvirio.ccs.HardwareException;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.utilities.logging.Logger;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;

/**
 * Sets up a framework of Modules, from a XML configuration file.
 *
 */
public class ModularSubsystem extends Subsystem implements ModuleRegistry   {

	protected static Logger log = Logger.getLogger("lsst.ccs.framework");
        
	/**
	 * Filled only by doStart, in bean definition order; before doStart, checkHardware and shutdown
	 * find no modules.
	 */
	private ArrayList<Module> listModules = new ArrayList<Module>();
	
	
        GenericApplicationContext appCtx;
        String xmlConfigFile;
	/**
	 * Creates a ModularSubsystem by reading a XML file descriptor and instantiating all the modules.
	 * @param configFile the xml configuration file
	 */
	public ModularSubsystem(String configFile) {
		super();
		initFromXML(configFile);
	}
        public String getXmlConfigFile() {
            return xmlConfigFile;
        }
        protected void initFromXML(String configFile) {
          log.info("*------------------------------- Start init");
          this.xmlConfigFile=configFile;
          try {
            TransformerFactory tFactory = TransformerFactory.newInstance();
                        // The stylesheet is read from the classpath, and its stream is closed once
                        // the Transformer has been built from it.
                        InputStream xsl2spring = getClass().getResourceAsStream("/org/galvirio/ccs/framework/xsl/desc2spring.xsl");
            Transformer transformer = tFactory.newTransformer(new StreamSource(xsl2spring));
            xsl2spring.close();
            // The transform output reaches the bean reader through a connected pipe, so writing
            // happens on a separate thread; piped streams used from a single thread can deadlock
            // once the buffer fills.
            PipedOutputStream pipeOut = new PipedOutputStream();
            PipedInputStream pipeIn = new PipedInputStream(pipeOut);
            Resource resource = new InputStreamResource(pipeIn);
            appCtx = new GenericApplicationContext();
            // This static registry is replaced on each construction, and its getters cast the bean
            // directly, unlike this class's getModule and getConfigurable, which return null for a
            // bean of the wrong type.
            Module.registry = new ModuleRegistry() {
                @Override
                public Module getModule(String moduleName) {
                    return (Module) appCtx.getBean(moduleName);
                }

                @Override
                public Configurable getConfigurable(String name) {
                    return (Configurable) appCtx.getBean(name);
                }

                @Override
                public void aliasModule(String alias, Configurable module) {
                    if (module instanceof Module)
                      appCtx.registerAlias(((Module)module).getName(), alias);
                }
            };
            XmlBeanDefinitionReader rdr = new XmlBeanDefinitionReader(appCtx);
            // XSD validation applies to the Spring XML produced by the stylesheet.
            rdr.setValidationMode(XmlBeanDefinitionReader.VALIDATION_XSD) ;
            // the configuration file is turned into a Spring bean definition through the pipe
            new Thread() {
              public void run() {
                try (InputStream in = FrameworkUtils.getConfigFileInputStream(xmlConfigFile)) {
		    StreamSource ss = new StreamSource(in);
		    // Closing pipeOut after the transform gives the reader its end of stream.
		    transformer.transform(ss,new StreamResult(pipeOut));
                    pipeOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // closed, the empty pipe fails the reader instead of keeping it waiting
                    try { pipeOut.close(); } catch (IOException ex) { }
                }
              }
            }.start();
            log.info("*------------------------------ Start bean definitions");
                // This blocks while reading pipeIn until the transform thread writes to the pipe
                // or closes it.
                rdr.loadBeanDefinitions(resource);
                // Beans can be fetched only after refresh, which must follow loading the
                // definitions.
                appCtx.refresh();
                    
                // The generated definitions must hold a bean named "context" of type Context, and
                // its subsystem name becomes this subsystem's name.
                Context ctx = (Context) appCtx.getBean("context");
                setName(ctx.getSubsystemName());
                ctx.setSubsystem(this);
                log.info("Start bean instanciation");
                for (String beanName : appCtx.getBeanDefinitionNames()) {
                    log.info("instanciate bean "+beanName);
                    // getBean on every definition forces each bean to be created during
                    // construction rather than at first lookup.
                    appCtx.getBean(beanName);
                    
                }
                log.info("end modular subsystem creation");
          } catch (BeanDefinitionStoreException e) {
            log.error("error instanciating ModularSubsystem", e);
            throw new RuntimeException(e);
          } catch (TransformerConfigurationException e) {
            log.error("error instanciating ModularSubsystem", e);
            throw new RuntimeException(e);
          } catch (TransformerFactoryConfigurationError e) {
            log.error("error instanciating ModularSubsystem", e);
            throw new RuntimeException(e);
          } catch (IOException e) {
            log.error("error instanciating ModularSubsystem", e);
            throw new RuntimeException(e);
          }
        }
		
	/* (non-Javadoc)
	 * @see org.galvirio.ccs.Subsystem#doStart()
	 */
	@Override
	public void doStart() {
		for (String beanName : appCtx.getBeanDefinitionNames()) {
                    Object bean = appCtx.getBean(beanName);
                    if (bean instanceof Module) {
                        log.debug("starting module "+beanName);
                        ((Module) bean).setName(beanName);
                        ((Module) bean).start();
                        listModules.add((Module)bean);
                    }
                }
	}             
	
	/**
	 * kicks off all the modules. To be run after all modules are started.
	 */
	@Override
        public void postStart() {
            // This loops over the definitions again, so ticking begins only after every module was
            // started in doStart.
            for (String beanName : appCtx.getBeanDefinitionNames()) {
                    Object bean = appCtx.getBean(beanName);
                    if (bean instanceof Module) {
                        log.debug("module "+beanName+" alive");
                        ((Module) bean).startTicking();
                    }
            
	    }
        }

	
	@Override
	public void checkHardware() throws HardwareException {
	    HardwareException excList=null;
	    for (Module module:listModules)
		try {module.checkHardware();} catch (Exception exc) {excList = new HardwareException(exc, excList);}
	    if (excList!=null) throw excList;
	}

	/* (non-Javadoc)
	 * @see org.galvirio.ccs.framework.ModuleRegistry#getModule(java.lang.String)
	 */
	@Override
        public Module getModule(String name) {
            // Spring throws for an unknown bean name; a bean that exists but is not a Module gives
            // null.
            Object res = appCtx.getBean(name);
            if (res instanceof Module)
                return (Module) res;
            else
                return null;
        }

        @Override
        public Configurable getConfigurable(String name) {
            Object res = appCtx.getBean(name);
            if (res instanceof Configurable)
                return (Configurable) res;
            else
                return null;
        }
    
        /* (non-Javadoc)
         * @see org.galvirio.ccs.framework.ModuleRegistry#aliasModule(java.lang.String, org.galvirio.ccs.framework.Configurable)
         */
        @Override
        public void aliasModule(String alias, Configurable module) {
            if (module instanceof Module)    
              appCtx.registerAlias(((Module)module).getName(), alias);
        }
	/**
	 * shutdowns all modules then the subsystem
	 */
	@Override
	public void shutdown() {
		log.info("Subsystem "+getName()+" shutdown starting");
		// The flag is set before any module is stopped.
		this.shuttingDown=true;
		for (Module module:listModules) {
			// Only modules recorded by doStart get shutdownNow, and this happens before the
			// subsystem's own shutdown.
			module.shutdownNow();
		}
		super.shutdown();
	}
	
public static void main(String[] args) throws Exception {
	System.out.println("MAIN SUBSYSTEM");
        // args[0] is the path of the XML descriptor.
        ModularSubsystem sys = new ModularSubsystem(args[0]);
        sys.start();
	    
	}
}
