package org.galvirio.ccs.bus.utils;

import java.io.Closeable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.galvirio.ccs.bus.LogEvent;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.utilities.logging.IsLoggableDelegate;
import org.galvirio.ccs.utilities.logging.LogManagement;
import org.galvirio.ccs.utilities.logging.LogPropertiesLoader;
import org.galvirio.ccs.utilities.logging.TextFormatter;
import org.galvirio.ccs.utilities.tracers.Tracer;

/**
 * A java.util.logging handler that forwards records to the bus as LogEvents, sent on one daemon
 * thread. After a failure it stops publishing.
 */
public class LogBusHandler extends Handler implements Closeable {
    
    /** 
     * Convenience instance that can be used to enable/disable all bus logging
     */
    protected static IsLoggableDelegate isLoggableDelegate = new IsLoggableDelegate();

    
    protected MessagingFactory fac;    
    protected boolean panicState = false;
    protected boolean closed = false;
    protected String subSystemName;    
    // single thread executor to remove problems with interleaved threads.
  protected ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {

    @Override
    public Thread newThread(Runnable r) {
      Thread res = new Thread(r,"logbusHandlerExecutor");
      // Daemon, so queued log sends never keep the JVM alive.
      res.setDaemon(true);
      return res;
    }
  });
    
    /** Set once the "starting log bus" event has been sent by setLevel. */
    protected volatile boolean logBusInitialized = false; 
    
    public LogBusHandler(String subsystemName, MessagingFactory fac) {
        this.fac = fac;
        this.subSystemName = subsystemName;
        init();
    }
    
    public LogBusHandler() {
        init();
    }
    
    public void setMessagingFactory(MessagingFactory fac) {
        if(this.fac == null) {
            // Only the first factory is kept, and a factory given to the constructor is never
            // replaced.
            this.fac = fac;
            subSystemName = fac.getSubsystemName();
        }
    }
    
    private void init() {
        // Setting WARNING first triggers the "starting log bus" event. The property level, or
        // WARNING if none is set, then replaces it. With the no-argument constructor the factory
        // is still null here, so that event is dropped but the flag is still set.
        setLevel(Level.WARNING);
        String className = this.getClass().getCanonicalName();
        Formatter formatter = LogPropertiesLoader.loaderGetFormatterProperty(className+".formatter", new TextFormatter());
        setFormatter(formatter);
        Level level = LogPropertiesLoader.loaderGetLevelProperty(className+".level", Level.WARNING);
        setLevel(level);
    }
    
    public boolean inPanicState() {
        return panicState;
    }
    
    public void setPanicState(boolean panicState) {
        this.panicState = panicState;
    }

    /**
     * @return the subSystemName
     */
    public String getSubSystemName() {
        return subSystemName;
    }
    

    @Override
    public synchronized void publish(final LogRecord record) {

        assert Tracer.trace(" busHandler publish request : [" + this.getLevel() + "] " + this.getFormatter().format(record));

        if (closed) {

            return;

        }

        Level curLevel = record.getLevel();

        // A record with no level is treated as SEVERE, and the record itself is changed to match.
        if (curLevel == null) {

            curLevel = Level.SEVERE;

            record.setLevel(curLevel);

        }

        // a severe record carrying a LogEvent is reported to the error manager instead of the bus
        if(curLevel.equals(Level.SEVERE)){
          
          Object objects[] = record.getParameters();
          
          if(objects != null && objects.length > 0) {
            
            Object object = objects[0];
            
            // A SEVERE record whose first parameter is a LogEvent goes only to the error manager,
            // never to the bus. A Throwable that is not an Exception is passed to the error
            // manager as null.
            if (object instanceof LogEvent) {

              Throwable th = record.getThrown();

              ErrorManager errorManager = LogManagement.ERROR_MANAGER;
              
              errorManager.error("suspected panic for: " + object, th instanceof Exception?(Exception)th:null, ErrorManager.WRITE_FAILURE);

              return;
              
            }
            
          }
        }
        
        // we will publish to the bus only if no error has been encountered yet.

        if (!inPanicState()) {
            if (isLoggable(record)) {
                try {
                    assert Tracer.trace(" busHandler publishing: [" + this.getLevel() + "] " + record);
                    
                    // The event is built on the caller's thread, so it carries the logging
                    // thread's name, not the executor's.
                    final LogEvent event = generateLogEvent(record);

                    // put log handling on our executor to solve race conditions
                    executor.submit(new Callable<Object>() {

                      @Override
                      public Object call() throws Exception {

                        assert Tracer.trace(" busHandler sending log: " + event);

                        sendLogEvent(event);
                        
                        return null;

                      }
                      
                    });

                    
                } catch (Throwable th) {
                  
                    // A failure while building or submitting the event sets panic state. No record
                    // is published after that until setPanicState(false). Exceptions thrown later
                    // by sendLogEvent on the executor stay in the discarded Future and never reach
                    // this catch.
                    setPanicState(true);
                    
                    ErrorManager errorManager = LogManagement.ERROR_MANAGER;
                    
                    errorManager.error("suspected panic for: " + th.toString(), th instanceof Exception?(Exception)th:null, ErrorManager.WRITE_FAILURE);
                    
                }

            }

        }

    }
    
    public void flush() {
    }

    @Override
    public synchronized void close() throws SecurityException {
        // New publishes stop. The executor is shut down, so its thread ends once the sends
        // already queued have run.
        closed = true;
        executor.shutdown();
    }

    /**
     * A record is loggable only if both this handler's level and the
     * shared delegate accept it.
     */
    @Override
    public boolean isLoggable(LogRecord record) {
        if(super.isLoggable(record)) {
            if(isLoggableDelegate.isLoggable(record)) { 
                return true;
            }
        }
        return false;
    }
    
    /** On the first call with a level other than OFF, sends a "starting log bus" event. */
    public void setLevel(Level level) {
        if(!logBusInitialized){
            // OFF sets the level without sending the event and leaves the flag clear, so a later
            // non-OFF level still sends it. The start event is sent directly, not through the
            // executor.
            if(level.equals(Level.OFF)){    // the check for level OFF is a shortcut for those cases
                super.setLevel(level);      // where logging is turned off from the beginning.
                return;
            }
            LogRecord record = new LogRecord(Level.INFO,"starting log bus");
            sendLogEvent(generateLogEvent(record));
            logBusInitialized = true;
        }
        super.setLevel(level);
    }
    
    void sendLogEvent(LogEvent event) {
        // Without a factory, the event is dropped.
        if(fac != null) {
            fac.sendLogEvent(event);
        }
    }
    
    LogEvent generateLogEvent(LogRecord record) {
        String threadName = Thread.currentThread().getName();
        String loggerName = record.getLoggerName();
        // Gives "Class#method"; a missing part shows as "null".
        String sourceName = record.getSourceClassName()+ "#" + record.getSourceMethodName();
        String formattedDetail;
        Formatter formatter = getFormatter();
        if(formatter != null) {
            formattedDetail = getFormatter().format(record);
        } else {
            // Without a formatter, the record's own toString is used.
            formattedDetail = String.valueOf(record);
        }
        String levelString = String.valueOf(record.getLevel());
        return new LogEvent(threadName, loggerName, sourceName, formattedDetail,levelString);
    }

}
