package cn.torbenia.kits.structures;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SLListTest {

    @Test
    void addsGetsAndRemovesByNameIndexHeadAndTail() throws Exception {
        SLList<String> list = new SLList<>();
        list.addToTail("b", "B");
        list.addToHead("a", "A");
        list.addToTail("c", "C");
        list.addToTail("D");
        assertThrows(StructException.class, () -> list.addToHead("b", "X"));

        assertEquals("B", list.get("b"));
        assertEquals("D", list.get(null));
        assertNull(list.get("x"));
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
        assertEquals("C", list.remove("c"));
        list.addToTail("d", "D");
        assertEquals("D", list.get("d"));
        assertEquals("D", list.remove(2));
        list.addToTail("e", "E");
        assertEquals("E", list.get(2));
        assertEquals(3, list.size());
    }
}
