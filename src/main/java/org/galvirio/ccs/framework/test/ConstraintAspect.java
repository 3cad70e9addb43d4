/*
 * Guards the open method of GuardedActuatorForTest with an interlock between two modules. The two
 * modules are injected through the latch setters. init then records that each module may open only
 * while the other one's state reads CLOSE. The around advice checks those rules before each call
 * and throws instead of proceeding when a rule fails. The setters must run before init, because
 * init copies whatever the static latch fields hold at that moment.
 */
package org.galvirio.ccs.framework.test;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.galvirio.ccs.framework.Module;

@Aspect
public class ConstraintAspect {

   protected static Logger log = Logger.getLogger("lsst.ccs.bus");

   /**
    * One interlock rule: a call of guardedMethod on guardedModule is allowed only while
    * conditionProperty of conditionModule equals conditionValue.
    */
   class Constraint {
      Module guardedModule;
      String guardedMethod;

      Module conditionModule;
      String conditionProperty;
      Object conditionValue;
   }

   /**
    * Static, so every instance of the aspect shares these rules. Constraint keeps identity
    * equality, so each call of init adds two more entries.
    */
   static Set<Constraint> constraints = new HashSet<Constraint>();

   static Module latchA;

   static Module latchB;


   public void setLatchA(Module theLatchA) {
      log.debug("setting latchA " + theLatchA);
      latchA = theLatchA;
   }

   public Module getLatchA() {
      return latchA;
   }

   public void setLatchB(Module theLatchB) {
      log.debug("setting latchB " + theLatchB);
      latchB = theLatchB;
   }

   public Module getLatchB() {
      return latchB;
   }

   public void init() {
      log.debug("pointcut initialized");
      Constraint c;

      c = new Constraint();
      c.guardedModule = latchA;
      c.guardedMethod = "open";
      c.conditionModule = latchB;
      c.conditionProperty = "state";
      // BeanUtils.getProperty returns the property as a String, so the enum state is compared by
      // its name: State.CLOSE reads as "CLOSE".
      c.conditionValue = "CLOSE"; // TODO: use enums for reflected states
      constraints.add(c);

      c = new Constraint();
      c.guardedModule = latchB;
      c.guardedMethod = "open";
      c.conditionModule = latchA;
      c.conditionProperty = "state";
      c.conditionValue = "CLOSE";
      constraints.add(c);

      log.debug(constraints.size());
   }

   @Pointcut("execution(* org.galvirio.ccs.framework.test.GuardedActuatorForTest.open(..))")
   public void pointcutOpen() {}

   @Around("pointcutOpen()")
   public Object checkConstraints(ProceedingJoinPoint pjp) throws Throwable {
      Object target = pjp.getTarget();
      String methName = pjp.getSignature().getName();
      log.debug("pointcut activated on " + target + " " + methName);
      log.debug(constraints.size());

      for (Constraint c : constraints) {
         log.debug(c.guardedModule + " " + target + " : " + (target == c.guardedModule));
         // Modules are matched by reference. For example, if open is called on latchA while latchB
         // is MOVING, the value "MOVING" differs from "CLOSE" and the call is refused before open
         // runs.
         if (target == c.guardedModule && methName.equals(c.guardedMethod)) {
            // check the condition property of the other module
            Object val = BeanUtils.getProperty(c.conditionModule, c.conditionProperty);
            if (!val.equals(c.conditionValue)) throw new RuntimeException("operation " + methName + " on " + target + " forbidden");
         }
      }

      return pjp.proceed();
   }
}
