/*
 * Simulates a two-position actuator whose open and close start a timed move on a background
 * thread. Each synchronized call checks the current state, sets MOVING and returns at once. After
 * motionTimeMillis, the thread sets the target state under the same lock.
 */
package org.galvirio.ccs.framework.test;

import org.galvirio.ccs.framework.Guarded;
import org.galvirio.ccs.framework.Module;

public class GuardedActuatorForTest extends Module {
   private static final long serialVersionUID = -3038008065010618058L;

   enum State { OPEN, CLOSE, MOVING }

   /**
    * Volatile so that getState, which is not synchronized, sees the update made by the background
    * thread.
    */
   volatile State state = State.CLOSE;

   int motionTimeMillis = 1000;

   @Override
   public void initModule() {
      log.info("init guarded " + name);
   }

   public int getMotionTimeMillis() {
      return motionTimeMillis;
   }

   public void setMotionTimeMillis(int motionTimeMillis) {
      this.motionTimeMillis = motionTimeMillis;
   }

   public State getState() {
      return state;
   }

   @Guarded
   public synchronized void open() {
      // A call is also refused while the state is MOVING, so a second open during a move throws.
      if (state != State.CLOSE) {
         log.error("Trying to open while not CLOSE");
         throw new RuntimeException("Trying to open while not CLOSE");
      }
      moveTo(State.OPEN);
   }

   @Guarded
   public synchronized void close() {
      if (state != State.OPEN) {
         log.error("Trying to close while not OPEN");
         throw new RuntimeException("Trying to close while not OPEN");
      }
      moveTo(State.CLOSE);
   }

   protected synchronized void moveTo(final State target) {
      state = State.MOVING;
      log.info("GuardedActuator " + name + " MOVING");
      final String actName = name;

      Runnable r = new Runnable() {
         @Override
         public void run() {
            try {
               // With the default of 1000, an open at time zero leaves the state MOVING for about
               // a second, then OPEN. An interrupt ends the wait early but still applies the
               // target state.
               Thread.sleep(motionTimeMillis);
            } catch (InterruptedException e) {
               log.warn("interrupted sleep", e);
            }
            synchronized (GuardedActuatorForTest.this) {

               state = target;
               log.info("GuardedActuator " + actName + " " + target);
            }
         }
      };
      new Thread(r).start();
   }
}
