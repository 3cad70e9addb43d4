/*
 * Grants and releases locks on slash-separated subsystem paths, with one entry per locked path. An
 * acquire fails if the path is already locked, or if any ancestor or descendant path is locked
 * under a different token. When it passes, a lock update command is sent and the lock is recorded.
 * A release needs the matching token, and every refusal throws a RuntimeException.
 */
package org.galvirio.ccs.bus.locking;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.MessagingFactory;

/**
 * A subsystem that adds and removes locks.
 * <p>
 * It does not broadcast status updates.
 */
public class LockArbitrator extends Subsystem {
    
    public static void main(String[] args) {
        new LockArbitrator();
    }

    public LockArbitrator() {
        setName("LockArbitrator");
        // A period of zero goes with the class comment's statement that no status updates are
        // broadcast.
        setStatusBroadcastPeriod(0);
        // Building the object starts the subsystem, which is all main relies on.
        start();
    }

    public static class LockOwnerInfo implements Serializable {

        private static final long serialVersionUID = -4617055970681678439L;
        public String ownerSubsystem;
        public String token;
        public String target;

        public LockOwnerInfo(String ownerSubsystem, String token, String target) {
            this.ownerSubsystem = ownerSubsystem;
            this.token = token;
            this.target = target;
        }
        
        /**
         * E.g. target a/b, owner M and token t1 print as lock(a/b by M/t1).
         */
        public String toString() {
            StringBuilder b = new StringBuilder("lock(");
            b.append(target);
            b.append(" by ");
            b.append(ownerSubsystem);
            b.append("/");
            b.append(token);
            b.append(')');
            return b.toString();
        }
    }

    /**
     * Keyed by full target path; each value records the owner subsystem, token and target.
     */
    Map<String, LockOwnerInfo> locks = new HashMap<>();
    /**
     * Maps a bus master name to its key; a repeated registration replaces the earlier key.
     */
    Map<String, String> busMasterTokens = new HashMap<>();

    public void handleLockRequest(String targetSystem, String token, boolean isAcquire, String origin) {
        if (isAcquire) {
            handleLockAcquire(targetSystem, token, origin);
        } else {
            handleLockRelease(targetSystem, token, origin);
        }
    }
    

    void handleLockAcquire(String targetSystem, String token, String origin) {
        log.info("got lock request " + targetSystem + "/" + token + "/" + origin);
        LockOwnerInfo lockInfo = locks.get(targetSystem);
        
        // An exact-path lock is refused even when the token matches.
        if (lockInfo != null) {
            throw new RuntimeException("lock on " + targetSystem + " already held by " + lockInfo.ownerSubsystem);
        }
        // check none of my parents is locked
        String sys = targetSystem;
        // Walks up one level at a time: for a/b/c it checks a/b, then a. A parent held with the
        // same token is allowed.
        while (sys.contains("/")) {
            sys = sys.substring(0, sys.lastIndexOf('/'));
            lockInfo = locks.get(sys);
            if (lockInfo != null && (!lockInfo.token.equals(token))) {
                throw new RuntimeException("lock on " + sys + " already held by " + lockInfo.ownerSubsystem);
            }
        }
        // if something is locked below, throw an exception as well
        for (String locked : locks.keySet()) {
            // A locked key is below the target when it starts with the target's whole path.
            if (locked.startsWith(targetSystem + "/")) {
                lockInfo = locks.get(locked);
                // A descendant lock held with the same token does not block the acquire.
                if (!lockInfo.token.equals(token)) {
                    throw new RuntimeException("lock on " + locked + " already held by " + lockInfo.ownerSubsystem);
                }
            }
        }
        
        lockInfo = new LockOwnerInfo(origin, token, targetSystem);
        LockUpdateCommand cmd = new LockUpdateCommand(targetSystem, lockInfo, true);
        MessagingFactory mFac = MessagingFactory.getInstance().forSubsystem("LockArbitrator");
        // The update is sent before the lock is stored, so if sendCommand throws, no lock is
        // recorded.
        mFac.sendCommand(cmd);
        locks.put(targetSystem, lockInfo);
    }
    

    void handleLockRelease(String targetSystem, String token, String origin) {
        log.info("got lock release " + targetSystem + "/" + token + "/" + origin);
        LockOwnerInfo lockInfo = locks.get(targetSystem);
        // Release needs an existing lock on this exact path with an equal token; origin is not
        // compared and serves only in the log and error text.
        if (lockInfo != null && lockInfo.token.equals(token)) {
            lockInfo = locks.remove(targetSystem);
            LockUpdateCommand cmd = new LockUpdateCommand(targetSystem, lockInfo, false);
            MessagingFactory mfac = MessagingFactory.getInstance().forSubsystem("LockArbitrator");
            mfac.sendCommand(cmd);
            return;
        }
        // Reached for an unlocked path or a token mismatch.
        throw new RuntimeException("lock on " + targetSystem + " was not held by " + origin);
    }

    /**
     * Always returns true.
     */
    public boolean registerBusMaster(String busMasterName, String key) {
        log.info("new bus master " + busMasterName + "/" + key);
        busMasterTokens.put(busMasterName, key);
        return true;
    }

}
