/*
 * Holds one list element: an optional name that SLList matches for keyed lookup and removal, the
 * stored value, and the link to the next node, which SLList rewires directly.
 */
package cn.torbenia.kits.structures;

public class SLListNode<T> {

    public String name;
    public Object info;
    protected SLListNode<T> next;

    public SLListNode(String name, T info, SLListNode<T> next) {
        this.name = name;
        this.info = info;
        this.next = next;
    }

    public SLListNode(T info, SLListNode<T> next) {
        this(null, info, next);
    }

    public SLListNode(T info) {
        this(null, info, null);
    }

    public SLListNode<T> getNext() {
        return next;
    }
}
