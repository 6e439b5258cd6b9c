/*
 * Provides a growable array of Value objects whose logical length len may be shorter than the
 * backing array. It keeps nested sequences' reference counts in step with storage: storing a
 * KIND_SEQ value with a non-null seqVal increments that sequence's refCount, and overwriting,
 * removing or clearing it calls release() on the value. Every mutating method follows this rule,
 * so counts stay balanced only if stores go through these methods. The class also carries a cached
 * regex ID and a stack of regex IDs to free.
 */
package eu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Euphorix-Sequenz: ein wachsendes Value-Array, das die Referenzzähler
 * enthaltener Sequenzen selbst verwaltet.
 */
public final class Sequence {
    /** Gemeinsamer, unveränderlicher Startpuffer für alle leeren Instanzen. */
    private static final Value[] EMPTY_DATA = new Value[0];

    /** Value.kind für Sequenz-Werte. */
    private static final int K_SEQ = Value.KIND_SEQ;

    /**
     * Only indices below len hold elements; removals null out vacated slots, and slots that were
     * never used are null from allocation.
     */
    Value[]      data;  // internal array (grows by 1.5x; may be longer than len)
    int          len;   // logical length — number of valid elements
    /**
     * Counts how many sequence slots reference this sequence; the containing sequences maintain it
     * through the methods below.
     */
    public int   refCount  = 0;
    public int   regexId   = -1;      // cached compiled regex ID (-1 = not yet compiled)
    /** Regex-IDs dieser Sequenz, die beim Release freigegeben werden sollen. */
    public List<Integer> cleanupRids = null;

    public Sequence() {
        data = EMPTY_DATA;
        len  = 0;
    }

    public Sequence(int capacity) {
        // A zero or negative capacity shares the empty buffer, and the first add then grows it to
        // 8.
        data = capacity > 0 ? new Value[capacity] : EMPTY_DATA;
        len  = 0;
    }

    /** Erzeugt eine Sequenz der Länge `size`, deren Inhalt mit `fill` gefüllt ist. */
    public Sequence(int size, Value fill) {
        if (size <= 0) {
            data = EMPTY_DATA;
            len  = 0;
        } else {
            data = new Value[size];
            len  = size;
            java.util.Arrays.fill(data, fill);
            // The same fill value occupies size slots, so a nested fill sequence gains size
            // references, e.g. +3 for size 3.
            if (fill.kind == K_SEQ && fill.seqVal != null) {
                fill.seqVal.refCount += size;
            }
        }
    }

    public Sequence(Sequence other) {
        // The copy keeps the cached regex ID, but cleanupRids starts as null.
        this.regexId = other.regexId;
        int n = other.len;
        this.len = n;
        if (n == 0) {
            this.data = EMPTY_DATA;
            return;
        }
        // Nur die vorhandenen Elemente kopieren, nicht die Restkapazität.
        Value[] src = other.data;
        Value[] dst = new Value[n];
        System.arraycopy(src, 0, dst, 0, n);
        // Each nested sequence is now referenced from both the source and the copy, so each one
        // gains one count.
        for (int i = 0; i < n; i++) {
            Value v = dst[i];
            if (v.kind == K_SEQ && v.seqVal != null) v.seqVal.refCount++;
        }
        this.data = dst;
    }

    // ── Size / Capacity ───────────────────────────────────────────────────────

    public int length()  { return len; }
    public int size()    { return len; }
    public boolean isEmpty() { return len == 0; }

    public void ensureCapacity(int minCapacity) {
        if (minCapacity <= data.length) return;
        // Growth is by 1.5x with a floor of 8: an empty buffer becomes 8, then 12, then 18, unless
        // minCapacity demands more.
        int newCap = Math.max(minCapacity, Math.max(8, data.length + (data.length >>> 1)));
        data = java.util.Arrays.copyOf(data, newCap);
    }

    // ── Element access ────────────────────────────────────────────────────────

    public Value get(int index) {
        // Reads the backing array directly; callers keep index below len.
        return data[index];
    }

    public void set(int index, Value newVal) {
        // Incrementing before releasing means that storing a sequence over a slot already holding
        // it never lets its count drop in between.
        if (newVal.kind == K_SEQ && newVal.seqVal != null) newVal.seqVal.refCount++;
        Value oldVal = data[index];
        data[index] = newVal;
        if (oldVal != null && oldVal.kind == K_SEQ && oldVal.seqVal != null) oldVal.release();
    }

    public void setElement(int index, Value newVal) {
        // Writes at or past the end extend the sequence. For example, with len 2 and index 5,
        // slots 2 to 4 become Value.NONE, the value lands at 5 and len becomes 6.
        if (index == len) {
            add(newVal);
        } else if (index > len) {
            ensureCapacity(index + 1);
            while (len < index) {
                data[len++] = Value.NONE; 
            }
            add(newVal);
        } else {
            set(index, newVal);
        }
    }

    // ── Adding elements ───────────────────────────────────────────────────────

    public void add(Value val) {
        if (val.kind == K_SEQ && val.seqVal != null) val.seqVal.refCount++;
        // The buffer grows only when full, so len always stays within capacity.
        if (len == data.length) ensureCapacity(len + 1);
        data[len++] = val;
    }

    public void addElement(Value val) { add(val); }

    public void add(int index, Value val) {
        if (val.kind == K_SEQ && val.seqVal != null) val.seqVal.refCount++;
        if (len == data.length) ensureCapacity(len + 1);
        // Shifts the tail right by one to open the slot; an index equal to len simply appends.
        if (index < len)
            System.arraycopy(data, index, data, index + 1, len - index);
        data[index] = val;
        len++;
    }

    public void insertElement(int index, Value val) { add(index, val); }

    public void addAll(Sequence other) {
        int otherLen = other.len;
        if (otherLen == 0) return;
        ensureCapacity(len + otherLen);
        Value[] src = other.data;
        // The references are copied first and then counted, one increment per nested sequence
        // taken from other.
        System.arraycopy(src, 0, data, len, otherLen);
        for (int i = 0; i < otherLen; i++) {
            Value v = src[i];
            if (v.kind == K_SEQ && v.seqVal != null) v.seqVal.refCount++;
        }
        len += otherLen;
    }

    public void addAll(int index, Sequence other) {
        int otherLen = other.len;
        if (otherLen == 0) return;
        ensureCapacity(len + otherLen);
        // Moves the tail right by otherLen to open a gap for the inserted block.
        if (index < len)
            System.arraycopy(data, index, data, index + otherLen, len - index);
        Value[] src = other.data;
        System.arraycopy(src, 0, data, index, otherLen);
        for (int i = 0; i < otherLen; i++) {
            Value v = src[i];
            if (v.kind == K_SEQ && v.seqVal != null) v.seqVal.refCount++;
        }
        len += otherLen;
    }

    public void insertAll(int index, Sequence other) { addAll(index, other); }

    /** Replaces [fromIndex..toIndex) with the contents of replacement. */
    public void replaceRange(int fromIndex, int toIndex, Sequence replacement) {
        // When a sequence replaces part of itself, the removal would change the source, so a
        // temporary copy is used instead.
        Sequence rep = replacement == this ? new Sequence(this) : replacement;
        removeRange(fromIndex, toIndex);
        addAll(fromIndex, rep);
        // Clearing the temporary copy releases the extra counts it took in the copy constructor.
        if (rep != replacement) rep.clear();
    }

    // ── Removing elements ─────────────────────────────────────────────────────

    public void removeRange(int fromIndex, int toIndex) {
        if (fromIndex >= toIndex) return;
        // Release references held in [fromIndex..toIndex)
        for (int i = fromIndex; i < toIndex; i++) {
            Value old = data[i];
            if (old != null && old.kind == K_SEQ && old.seqVal != null) {
                old.release();
            }
        }
        int numMoved = len - toIndex;
        if (numMoved > 0)
            System.arraycopy(data, toIndex, data, fromIndex, numMoved);
        int newLen = len - (toIndex - fromIndex);
        // Clear tail so old refs are GC-eligible
        java.util.Arrays.fill(data, newLen, len, null);
        len = newLen;
    }

    public void removeAt(int index) {
        Value old = data[index];
        int numMoved = len - index - 1;
        if (numMoved > 0)
            System.arraycopy(data, index + 1, data, index, numMoved);
        data[--len] = null;  // clear deleted slot to avoid stale references / GC roots
        // The removed value is released only after the array has been compacted.
        if (old != null && old.kind == K_SEQ && old.seqVal != null) {
            old.release();
        }
    }

    public void clear() {
        for (int i = 0; i < len; i++) {
            Value old = data[i];
            if (old != null && old.kind == K_SEQ && old.seqVal != null) {
                old.release();
            }
            data[i] = null; // Clear element to avoid memory leak
        }
        len = 0;
    }

    /** Returns an unmodifiable copy of the elements as {@code List<Value>}. */
    public List<Value> rawList() {
        // The list is a snapshot of the first len elements; the Value objects are shared, and no
        // counts change.
        return Collections.unmodifiableList(Arrays.asList(Arrays.copyOf(data, len)));
    }

    public void addCleanupRid(int rid) {
        // The list is created on first use with room for two IDs.
        if (cleanupRids == null) cleanupRids = new ArrayList<>(2);
        cleanupRids.add(rid);
    }

    public int popCleanupRid() {
        // IDs come back in last-in, first-out order, and -1 means none are left.
        if (cleanupRids == null || cleanupRids.isEmpty()) return -1;
        return cleanupRids.remove(cleanupRids.size() - 1);
    }
}
