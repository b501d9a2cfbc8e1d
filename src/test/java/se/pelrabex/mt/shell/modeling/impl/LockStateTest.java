/*
 * Checks LockState against a model header proxy that records the name of every method called on it
 * and returns null. This shows that taking and giving back the lock each reach the model exactly
 * once, and that reading the state does not reach it at all.
 */
package se.pelrabex.mt.shell.modeling.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTModelHeader;

/**
 * The edit lock lasts the chosen duration and is given back on release.
 */
class LockStateTest {

    @Test
    void lockLastsTheChosenDuration() {
        List<String> calls = new ArrayList<>();
        MTModelHeader model = (MTModelHeader) Proxy.newProxyInstance(MTModelHeader.class.getClassLoader(),
                new Class<?>[] {MTModelHeader.class}, (p, m, a) -> {
                    calls.add(m.getName());
                    return null;
                });
        LockState lock = new LockState(model);
        // A fresh lock is not held and has made no call on the model.
        assertFalse(lock.isLocked());

        lock.aquireLock(LockState.LockDuration.HOUR_1);
        assertTrue(lock.isLocked());
        long remaining = lock.getRemainingTime();
        // One hour is 3,600,000 ms. The lower bound of 59 minutes allows for time passing between
        // acquiring and reading.
        assertTrue(remaining > 59 * 60_000L && remaining <= 60 * 60_000L, "remaining " + remaining);
        // Four hours is 4 × 60 × 60,000 = 14,400,000 ms.
        assertEquals(4 * 60 * 60_000L, LockState.LockDuration.HOURS_4.getMillis());

        lock.releaseLock();
        assertFalse(lock.isLocked());
        // Once released, no time remains.
        assertEquals(0, lock.getRemainingTime());
        // Only lock and releaseLock appear, in that order, so isLocked and getRemainingTime answer
        // without asking the model.
        assertEquals(List.of("lock", "releaseLock"), calls);
    }
}
