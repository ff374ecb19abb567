/*
 * Keeps a singly linked list of values, each with an optional string name, and tracks both ends so
 * adding at either end takes constant time. Every method that changes the list takes the fair
 * reentrant lock through lock() and releases it on each path out, including before a throw.
 * Lookups by name or index and size walk the chain from head without taking the lock. Keyed adds
 * scan the whole list first and refuse a name already present, with null matching null. Removals
 * by name or position hand the first node to removeHead and otherwise relink the predecessor,
 * moving tail back when the tail itself goes.
 */
package cn.torbenia.kits.structures;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SLList<T> {

    /**
     * First node, or null when the list is empty; isEmpty tests only this field.
     */
    private SLListNode<T> head;
    /**
     * Last node; it is the same node as head in a one-node list and null whenever head is null.
     */
    private SLListNode<T> tail = null;

    /**
     * Fair lock made in the constructor, so waiting threads get it roughly in arrival order; being
     * reentrant lets remove(String) call removeHead while holding it.
     */
    private Lock objLocker;

    /**
     * Tries to take the lock at once, then waits up to 2 seconds, then as long as it takes, so the
     * caller always holds it. An interruption while waiting is kept for the caller.
     */
    private boolean lock() {
        try {
            if (objLocker.tryLock())
                return true;
            if (objLocker.tryLock(2, TimeUnit.SECONDS))
                return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Reached after an interruption or after the 2-second wait runs out; this blocks without
        // limit, so the result is always true.
        objLocker.lock();
        return true;
    }

    private void unlock() {
        objLocker.unlock();
    }

    public SLList() {
        this.head = null;
        objLocker = new ReentrantLock(true);
    }

    public boolean isEmpty() {
        return (this.head == null);
    }

    /**
     * Adds an unnamed node with no duplicate check, so several nodes with a null name can exist;
     * on an empty list the new node is also the tail.
     */
    public void addToHead(T info) {

        this.lock();

        this.head = new SLListNode<T>(info, this.head);
        if (this.tail == null)
            this.tail = this.head;

        this.unlock();

    }

    /**
     * Null key counts as equal to a null name, so a keyed add with a null key fails if any unnamed
     * node from addToHead(T) or addToTail(T) is present.
     */
    public void addToHead(String key, T info) throws StructException {
        this.lock();
        SLListNode<T> old = this.head;

        while (old != null) {
            if ((null == old.name && null == key) || (null != old.name && old.name.equals(key))) {
                // No finally block releases the lock, so it must be released here before throwing.
                this.unlock();
                throw new StructException("Node has exist with name [" + key + "]");
            }
            old = old.next;
        }

        this.head = new SLListNode<T>(key, info, this.head);
        if (this.tail == null)
            this.tail = this.head;

        this.unlock();
    }

    public void addToTail(T info) {

        this.lock();

        if (!this.isEmpty()) {
            this.tail.next = new SLListNode<T>(info);
            this.tail = this.tail.next;
        } else
            this.head = this.tail = new SLListNode<T>(info);

        this.unlock();

    }

    public void addToTail(String key, T info) throws StructException {

        this.lock();
        SLListNode<T> old = this.head;

        while (old != null) {
            if ((null == old.name && null == key) || (null != old.name && old.name.equals(key))) {
                this.unlock();
                throw new StructException("Node has exist with name [" + key + "]");
            }
            old = old.next;
        }

        if (!this.isEmpty()) {
            this.tail.next = new SLListNode<T>(key, info, null);
            this.tail = this.tail.next;
        } else
            this.head = this.tail = new SLListNode<T>(key, info, null);

        this.unlock();

    }

    /**
     * Returns the stored info, or null when empty; a null result does not tell an empty list from
     * a stored null.
     */
    public Object removeHead() {

        this.lock();

        if (null == this.head) {
            this.unlock();
            return null;
        }

        Object info = this.head.info;

        // Nodes do not override equals, so this is an identity check that the head is the only
        // node.
        if (this.head.equals(this.tail))
            this.tail = this.head = null;
        else
            this.head = this.head.next;

        this.unlock();

        return info;
    }

    public Object removeTail() {

        this.lock();

        if (null == this.head || null == this.tail) {
            this.unlock();
            return null;
        }

        SLListNode<T> old = this.head;

        Object info = this.tail.info;

        if (old.equals(this.tail))
            this.tail = this.head = null;
        else {
            // Stops at the node before tail; for A->B->C it stops at B, which becomes the tail
            // with its next cleared.
            while (old.next != null && !old.next.equals(this.tail))
                old = old.next;

            this.tail = old;
            this.tail.next = null;
        }

        this.unlock();

        return info;
    }

    /**
     * Removes the first node whose name matches key and returns its info, or null when nothing
     * matches.
     */
    public Object remove(String key) {

        SLListNode<T> preOld = null;

        this.lock();

        SLListNode<T> old = this.head;

        if (null == old) {
            this.unlock();
            return null;
        }

        // A match at the head goes through removeHead (the lock is reentrant), which updates the
        // head and tail fields.
        if ((null == this.head.name && null == key) || (null != this.head.name && this.head.name.equals(key))) {
            Object info = this.removeHead();
            this.unlock();
            return info;
        }

        // Looks one node ahead so the predecessor is at hand for relinking.
        while (old.next != null) {
            if ((null == old.next.name && null == key) || (null != old.next.name && old.next.name.equals(key))) {//Matched
                preOld = old;
                break;
            }//Matched
            old = old.next;
        }

        if (null == preOld) {
            this.unlock();
            return null;
        }

        old = preOld.next;
        preOld.next = old.next;
        // Moving tail back keeps later addToTail calls linking onto a node that is still in the
        // list.
        if (old.equals(this.tail))
            this.tail = preOld;

        this.unlock();

        return old.info;
    }

    /**
     * Index is zero-based; an index at or past size returns null. For A->B->C with index 2 the
     * loop stops at B, C is unlinked and B becomes tail.
     */
    public Object remove(int index) {
        SLListNode<T> preOld = null;
        SLListNode<T> old = this.head;
        int i = 0;

        this.lock();

        if (index >= this.size()) {
            this.unlock();
            return null;
        }

        // Index 0 has no predecessor; removeHead updates the head and tail fields.
        if (index == 0) {
            // Released first because removeHead takes the lock again itself.
            this.unlock();
            return this.removeHead();
        }

        while (i < index - 1) {
            old = old.next;
            i++;
        }//Found it

        preOld = old;
        old = preOld.next;
        preOld.next = old.next;
        if (old.equals(this.tail))
            this.tail = preOld;

        this.unlock();

        return old.info;
    }

    public Object get(String key) {
        SLListNode<T> old = this.head;

        while (null != old) {
            if ((null == old.name && null == key) || (null != old.name && old.name.equals(key)))
                break;
            old = old.next;
        }//Got it

        if (null == old)
            return null;

        return old.info;
    }

    /**
     * The size check walks the whole list once before the walk to the index.
     */
    public Object get(int index) {
        SLListNode<T> old = this.head;

        if (index >= this.size())
            return null;

        int i = 0;

        while (i < index) {
            old = old.next;
            i++;
        }//Found it

        return old.info;
    }

    /**
     * Counts nodes by walking the chain on each call; no count is stored.
     */
    public int size() {

        int size = 0;

        SLListNode<T> old = this.head;

        while (null != old) {
            old = old.next;
            size++;
        }

        return size;
    }

    /**
     * Returns the first node itself, so callers can walk the chain through getNext.
     */
    public SLListNode<T> getHead() {
        return head;
    }
}
