/*
 * Applies the same interlock as the other constraint aspect, but binds the advice to every method
 * annotated Guarded instead of only to open. The latch modules are set first, and init turns them
 * into two rules. Each guarded call is checked against every rule and throws on the first rule
 * whose condition module is not in state CLOSE. Otherwise the call proceeds. The rules name only
 * open, so close and any other guarded method pass straight through.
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
public class TConstraintAspect {
    
    protected static Logger log = Logger.getLogger("org.galvirio.ccs.bus");

    class Constraint {

        Module guardedModule;
        String guardedMethod;

        Module conditionModule;
        String conditionProperty;
        Object conditionValue;
    }

    /**
     * Shared by all instances of the aspect. Constraint does not override equals, so repeated init
     * calls add duplicate entries, and every entry is checked.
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

    /**
     * Must run after both setters, because each rule stores the latch reference held at this
     * point.
     */
    public void init() {
        log.debug("pointcut initialized");
        Constraint c;

        c = new Constraint();
        c.guardedModule = latchA;
        c.guardedMethod = "open";
        c.conditionModule = latchB;
        c.conditionProperty = "state";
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
    public void pointcutOpen() {
    }
    
    /**
     * Matches execution of any method carrying Guarded, for example open and close of
     * GuardedActuatorForTest.
     */
    @Pointcut("execution(@org.galvirio.ccs.framework.Guarded * *.*(..))")
    public void pointcutGuarded() {
    }

    /**
     * Runs around the guarded method itself. Rules are matched on the method name taken from the
     * signature, so a call of close never equals "open".
     */
    @Around("pointcutGuarded()")
    public Object checkConstraints(ProceedingJoinPoint pjp) throws Throwable {
        Object target = pjp.getTarget();
        String methName = pjp.getSignature().getName();
        log.debug("pointcut activated on " + target + " " + methName);
        log.debug(constraints.size());

        for (Constraint c : constraints) {
            log.debug(c.guardedModule + " " + target + " : " + (target == c.guardedModule));
            if (target == c.guardedModule && methName.equals(c.guardedMethod)) {
                // check the condition property of the other module
                Object val = BeanUtils.getProperty(c.conditionModule, c.conditionProperty);
                if (!val.equals(c.conditionValue))
                    throw new RuntimeException("operation " + methName + " on " + target + " forbidden");
            }
        }

        return pjp.proceed();
    }
}
