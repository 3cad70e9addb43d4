package org.galvirio.ccs.utilities.dispatch;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Hands out tokens and runs the invoker registered for a token when the call back for that token
 * arrives (once), optionally completing a Future with the invoker's result.
 */
public class InvocationDispenser {

    private static class Registration {
        final Invoker invoker;
        final CompletableFuture<Object> future;

        Registration(Invoker invoker, CompletableFuture<Object> future) {
            this.invoker = invoker;
            this.future = future;
        }
    }

    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();

    /**
     * @return a new token, unique across JVMs
     */
    public String generateToken() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return a Future completed with the invoker's result (or its exception) at call back
     */
    public Future<Object> registerFuture(String token, Invoker invoker) {
        CompletableFuture<Object> future = new CompletableFuture<>();
        registrations.put(token, new Registration(invoker, future));
        return future;
    }

    public void register(String token, Invoker invoker) {
        registrations.put(token, new Registration(invoker, null));
    }

    public boolean isTokenUsed(String token) {
        return registrations.containsKey(token);
    }

    /**
     * Runs the invoker registered for the token and forgets it; does nothing for an unknown or
     * already used token.
     */
    public void callBack(String token, Object... args) throws Exception {
        Registration registration = registrations.remove(token);
        if (registration == null) {
            return;
        }
        try {
            Object result = registration.invoker.invoke(args);
            if (registration.future != null) {
                registration.future.complete(result);
            }
        } catch (Exception e) {
            if (registration.future != null) {
                registration.future.completeExceptionally(e);
            }
            throw e;
        }
    }

    /**
     * Forgets the registration for the token, cancelling its Future.
     */
    public void dumpTask(String token) {
        Registration registration = registrations.remove(token);
        if (registration != null && registration.future != null) {
            registration.future.cancel(false);
        }
    }
}
