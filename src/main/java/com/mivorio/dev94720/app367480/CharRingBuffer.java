/*
 * Double-ended queue of chars in a fixed power-of-two array, where head is the index of the first
 * char and size is the count held. Every index wraps with & mask. Adding to a full buffer never
 * grows it: addLast drops the oldest char, and addFirst overwrites the last char. The buffer
 * therefore keeps the most recent chars, whose suffix endsWith can test.
 */
package com.mivorio.dev94720.app367480;

import java.util.NoSuchElementException;

public final class CharRingBuffer
{
    final char[] buffer;
    int head;
    int size;
    int mask;

    public CharRingBuffer(int capacity)
    {
        // Round the capacity up to a power of two (at least 4) so indices can wrap with a mask.
        if (capacity < 4) {
            capacity = 4;
        } else {
            // The shifts smear bits to the right. For example, capacity 5 gives n=4, the shifts
            // turn it into 7, and 7+1 gives 8. An exact power such as 8 stays 8.
            int n = (capacity - 1);
            n |= n >>> 1;
            n |= n >>> 2;
            n |= n >>> 4;
            n |= n >>> 8;
            capacity = (n |= n >>> 16) + 1;
        }
        this.buffer = new char[capacity];
        this.mask = (this.buffer.length - 1);
    }

    /**
     * Returns the number of free slots, not the number of chars held. For example, 3 chars stored
     * in 8 slots gives 5.
     */
    public final int length() {
        return this.buffer.length - this.size;
    }

    public final void addFirst(char c) {
        // When the buffer is full, head-1 is the slot of the last char, so that char is
        // overwritten and size stays at capacity.
        this.head = (this.head - 1 & this.mask);
        this.buffer[this.head] = c;
        if (this.size != this.buffer.length) {
            this.size += 1;
        }
    }

    public final boolean endsWith(CharSequence sequence) {
        boolean result = false;
        if (this.size >= sequence.length())
        {
            int count = sequence.length();
            // For example, with head 6, size 4, capacity 8 and a sequence of length 2, start is 8,
            // which masks to 0, the slot of the second-last char.
            int start = this.head + (this.size - sequence.length());
            for (int k = 0; k < count; k++) {
                if (this.buffer[(start + k & this.mask)] != sequence.charAt(k)) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    public final boolean endsWith(char[] chars) {
        boolean result = false;
        if (this.size >= chars.length)
        {
            int count = chars.length;
            int start = this.head + (this.size - chars.length);
            for (int k = 0; k < count; k++) {
                if (this.buffer[(start + k & this.mask)] != chars[k]) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    public final char removeFirst() {
        if (this.size == 0) {
            throw new NoSuchElementException();
        }
        char c = this.buffer[this.head];
        this.head = (this.head + 1 & this.mask);
        this.size -= 1;
        return c;
    }

    public final boolean addLast(char c) {
        int tail = this.head + this.size & this.mask;
        this.buffer[tail] = c;
        // In a full buffer the write just replaced the oldest char, so head moves on to the new
        // oldest char.
        if (this.size == this.buffer.length) {
            this.head = (this.head + 1 & this.mask);
        } else {
            this.size += 1;
        }
        return true;
    }

    public final char peekFirst() {
        return this.size == 0 ? '\000' : this.buffer[this.head];
    }

    public final char peekLast() {
        return this.size == 0 ? '\000' : this.buffer[(this.head + this.size - 1 & this.mask)];
    }

    @Override
    public final String toString() {
        char[] chars = new char[this.size];
        if (this.size > 0)
        {
            int tail = this.head + this.size & this.mask;
            // For example, with capacity 8, head 6 and size 4, tail is 2, so the wrapped branch
            // copies slots 6 and 7 and then slots 0 and 1.
            if (this.head < tail) {
                System.arraycopy(this.buffer, this.head, chars, 0, this.size);
            } else if (this.head == 0) {
                System.arraycopy(this.buffer, 0, chars, 0, this.size);
            } else if (this.head >= tail)
            {
                int firstPart = this.buffer.length - this.head;
                System.arraycopy(this.buffer, this.head, chars, 0, firstPart);
                System.arraycopy(this.buffer, 0, chars, firstPart, tail);
            }
        }
        return new String(chars);
    }
}
