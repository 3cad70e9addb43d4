/*
 * Turns asynchronous bus commands into blocking calls, futures or logged fire-and-forget sends.
 * Every send first ensures the command has a correlation id, then registers a callback under that
 * id with the dispenser. The listener added in the constructor completes that callback when a
 * reply or ack with the same id arrives. Normal calls complete on the reply or on a negative ack,
 * which becomes a CommandRejectedException. Ack-only calls complete on the first ack and ignore
 * replies.
 */
package org.galvirio.ccs.bus.utils;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandAck;
import org.galvirio.ccs.bus.CommandListener;
import org.galvirio.ccs.bus.CommandRejectedException;
import org.galvirio.ccs.bus.CommandReply;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.NegativeAck;
import org.galvirio.ccs.utilities.dispatch.InvocationDispenser;
import org.galvirio.ccs.utilities.dispatch.Invoker;

// ok, this should not be used for "major" commands that might take
// a while to execute.
public class SynchronousCommandAgent  {
	/**
	 * Holds the pending callbacks by correlation id, shared by the send methods and the listener.
	 */
	private InvocationDispenser dispenser = new InvocationDispenser();
	private MessagingFactory fac;
	public static final Logger CURLOG = Logger.getLogger("org.galvirio.ccs.core.bus.utils");
	/**
	 * Returns its first argument unchanged, e.g. invoke(reply) yields reply.
	 */
	Invoker dummyInvoker  = new Invoker() {
		@Override
		public Object invoke(Object... args) throws Exception {
			return args[0];
		}
	};
	
	/**
	 * Used by invokeAsync, so an asynchronous result only ends up in the INFO log and the invoker
	 * returns null.
	 */
	Invoker dumpInvoker =  new Invoker() {
		@Override
		public Object invoke(Object... args) throws Exception {
            CURLOG.log(Level.INFO,
                    " async command return " + Arrays.toString(args));
			return null;
		}
	};
    /**
     * The correlation ids of the pending getAckForCommand calls: their replies are ignored and
     * any ack completes the call.
     */
    private final Set<String> ackOnlyIds = ConcurrentHashMap.newKeySet();
	/**
	 * Incoming commands are ignored; only replies and acks matter here.
	 */
	CommandListener commmandListener = new CommandListener(){
		@Override
		public void onCommand(Command m) {
		}

		@Override
		public void onReply(CommandReply r) {
		    // A reply to an ack-only call is dropped so it cannot complete that call in place of
		    // the ack.
		    if(ackOnlyIds.contains(r.getCorrelId())) {
		        return;
		    }
            String correlId = r.getCorrelId();
            // see if anything to do:
            if (dispenser.isTokenUsed(correlId)) {
                Object res = r.getReply();
                try {
                    dispenser.callBack(correlId, res);
                } catch (Exception e) {
                    CURLOG.log(Level.SEVERE, "", e);
                }
            }
        }
	
		@Override
		public void onAck(CommandAck a) {
		    // Any ack, positive or negative, completes an ack-only call with the ack object
		    // itself; the rejection conversion below is not reached for these ids.
		    if(ackOnlyIds.contains(a.getCorrelId())) {
                String correlId = a.getCorrelId();
                // see if anything to do:
                if (dispenser.isTokenUsed(correlId)) {
                    try {
                        dispenser.callBack(correlId, a);
                    } catch (Exception e) {
                        CURLOG.log(Level.SEVERE, "", e);
                    }
                }
                return;                
		    }
		    // For normal calls positive acks are ignored; only a negative ack completes the call
		    // early, as a CommandRejectedException that invokeIt then throws.
		    if(a instanceof NegativeAck) {
		        String correlId = a.getCorrelId();
		        CommandRejectedException rejection = new CommandRejectedException((NegativeAck) a);
		        
                // see if anything to do:
                if (dispenser.isTokenUsed(correlId)) {
                    try {
                        dispenser.callBack(correlId, rejection);
                    } catch (Exception e) {
                        CURLOG.log(Level.SEVERE, "", e);
                    }
                }

		    }
		}
	};
	
	public SynchronousCommandAgent(MessagingFactory fac) {
		this.fac = fac;	
		// The listener is added once per agent, so replies are matched only while this factory
		// delivers them.
		fac.addCommandListener(commmandListener);		
	}
	
	public CommandListener getCommmandListener(){
		return commmandListener;
	}

	public Object invoke(Command command,long millisTimeout) throws Exception{	    
		return invokeIt(false, command, millisTimeout);
	}

    private Object invokeIt(boolean ackOnly, Command command, long millisTimeout) throws Exception {
        String correlId = command.getCorrelId();
        // An existing correlation id is kept; otherwise one is generated and written to the
        // command so the reply can be matched.
        if (correlId == null) {
            correlId = dispenser.generateToken();
            command.setCorrelId(correlId);
        }
        if (ackOnly) {
            // Added before sending so that even a fast ack is routed as ack-only.
            ackOnlyIds.add(correlId);
        }
        // Registered before sendCommand so a quick reply already finds its id pending.
        Future<Object> future = dispenser.registerFuture(correlId, dummyInvoker);
        fac.sendCommand(command);
        Object res = null;
        try {
            res = future.get(millisTimeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException exc) {
            // clean up pending Future
            dispenser.dumpTask(correlId);
            throw exc;
        } finally {
            // Runs on every exit, including timeout and interruption, so the id does not stay
            // ack-only.
            ackOnlyIds.remove(correlId);
        }
        // A rejection delivered as an Exception value is thrown here instead of returned.
        if (res instanceof Exception) {
            throw (Exception) res;
        }
        return res;
    }   
    
    /**
     * Returns once the first ack arrives, with no wait for the reply.
     */
    public Object getAckForCommand(Command command,long millisTimeout) throws Exception{
        return invokeIt(true, command,millisTimeout);
    }

	/**
	 * The caller owns the Future. A rejection arrives as a CommandRejectedException value and is
	 * not thrown. The Future completes with the reply, as for invoke.
	 */
	public Future<Object> invokeFuture(Command command){
		// see if already has correlID, generate one if not
		 String correlId = command.getCorrelId();
		 if (correlId == null) {
	            correlId = dispenser.generateToken();
	            command.setCorrelId(correlId);
	     }
		 // Works like invokeIt without ack-only routing or a timeout; the caller decides how long
		 // to wait.
		 Future<Object> future = dispenser.registerFuture(correlId, dummyInvoker);
		 fac.sendCommand(command);
		 return future;
	}
	
	public String invokeAsync(Command command){
		 String correlId = command.getCorrelId();
		 if (correlId == null) {
	            correlId = dispenser.generateToken();
	            command.setCorrelId(correlId);
	     }
		 // No Future is kept; the returned id is the only way to match the logged result with this
		 // send.
		 dispenser.register(correlId, dumpInvoker);
		 fac.sendCommand(command);
		 return correlId;
	}	
}
