/*
 * Tests SLList, whose entries may carry a name: adds at head and tail, lookups and removals by
 * name, index, head and tail, and how its lock orders concurrent calls. The concurrency test takes
 * the private ReentrantLock objLocker by reflection and holds it in whileLockHeld until all
 * submitted calls queue on it, so each call then runs under the lock against the list as the
 * earlier ones left it.
 */
package cn.torbenia.kits.structures;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import static org.junit.jupiter.api.Assertions.*;

class SLListTest {

    @Test
    void addsGetsAndRemovesByNameIndexHeadAndTail() throws Exception {
        SLList<String> list = new SLList<>();
        list.addToTail("b", "B");
        list.addToHead("a", "A");
        list.addToTail("c", "C");
        list.addToTail("D");
        // A name already present is refused at either end.
        assertThrows(StructException.class, () -> list.addToHead("b", "X"));

        assertEquals("B", list.get("b"));
        // The entry added without a name is the one a null name finds.
        assertEquals("D", list.get(null));
        assertNull(list.get("x"));
        // Indexes count from the head of a, b, c, D; 4 is past the last index 3, so null.
        assertEquals("C", list.get(2));
        assertNull(list.get(4));

        assertEquals("B", list.remove("b"));
        assertEquals("A", list.remove("a"));
        assertNull(list.remove("x"));
        assertEquals("D", list.removeTail());
        assertEquals("C", list.removeHead());
        assertTrue(list.isEmpty());
    }

    @Test
    void removeZeroTakesTheHeadAlsoOnAOneNodeList() {
        SLList<String> list = new SLList<>();
        list.addToTail("x");
        list.addToTail("y");
        // With two nodes and then one, index 0 takes the head; the list must then be empty and
        // usable again.
        assertEquals("x", list.remove(0));
        assertEquals("y", list.get(0));
        assertEquals("y", list.remove(0));
        assertTrue(list.isEmpty());
        list.addToTail("z");
        assertEquals("z", list.get(0));
    }

    @Test
    void addToTailAfterRemovingTheLastNodeStaysReachable() throws Exception {
        SLList<String> list = new SLList<>();
        list.addToTail("a", "A");
        list.addToTail("b", "B");
        list.addToTail("c", "C");
        // Removing the last node, by name here and by index below, must leave the tail at the new
        // last node, so later tail adds are found by name and at index 2.
        assertEquals("C", list.remove("c"));
        list.addToTail("d", "D");
        assertEquals("D", list.get("d"));
        assertEquals("D", list.remove(2));
        list.addToTail("e", "E");
        assertEquals("E", list.get(2));
        assertEquals(3, list.size());
    }

    @Test
    void operationsThatWaitForTheLockActOnTheListAsItIsWhenTheyGetIt() throws Exception {
        SLList<String> list = new SLList<>();
        // The lock is private; reflection lets the test hold it while other threads line up.
        Field field = SLList.class.getDeclaredField("objLocker");
        field.setAccessible(true);
        ReentrantLock lock = (ReentrantLock) field.get(list);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // Two adds of one name: the second must see the first.
            Future<?>[] adds = whileLockHeld(lock, pool, () -> { list.addToTail("k", "1"); return null; },
                    () -> { list.addToHead("k", "2"); return null; });
            // Each add is submitted as a Callable, so a thrown exception reaches get as an
            // ExecutionException; exactly one of the two adds of k must fail.
            int failed = 0;
            for (Future<?> add : adds)
                try { add.get(); } catch (ExecutionException e) { failed++; }
            assertEquals(1, failed);
            assertEquals(1, list.size());

            // Two removals of the one node: one gets it, the other finds the list empty.
            Future<?>[] removals = whileLockHeld(lock, pool, list::removeHead, list::removeTail);
            Object first = removals[0].get(), second = removals[1].get();
            // Whichever removal got the node returns "1"; the other must get null.
            assertEquals("1", first == null ? second : first);
            assertTrue(first == null || second == null);
            assertTrue(list.isEmpty());
            assertNull(list.remove("k"));

            // An interrupted caller still waits for the lock instead of changing the list without it.
            Future<?>[] interrupted = whileLockHeld(lock, pool, () -> {
                // The interrupt flag is set before addToTail; the add must still wait for the lock
                // and succeed, and Thread.interrupted returning true shows the flag survived it.
                Thread.currentThread().interrupt();
                list.addToTail("i");
                return Thread.interrupted();
            });
            assertEquals(true, interrupted[0].get());
            assertEquals("i", list.get(0));
        } finally {
            // Interrupts any call still running if an assertion failed early.
            pool.shutdownNow();
        }
    }

    /** Starts the calls while the test holds the list's lock, and releases it once all wait for it. */
    @SafeVarargs
    private static Future<?>[] whileLockHeld(ReentrantLock lock, ExecutorService pool, Callable<Object>... calls)
            throws InterruptedException {
        Future<?>[] futures = new Future<?>[calls.length];
        lock.lock();
        try {
            for (int i = 0; i < calls.length; i++)
                futures[i] = pool.submit(calls[i]);
            // Waits at most 200 × 10 ms = 2 s for every call to queue on the lock, then releases
            // it whether or not they all did.
            for (int n = 0; n < 200 && lock.getQueueLength() < calls.length; n++)
                Thread.sleep(10);
        } finally {
            lock.unlock();
        }
        return futures;
    }
}
