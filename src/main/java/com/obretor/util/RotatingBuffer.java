package com.obretor.util;

/**
 * a thread safe buffer which contains objects for processing
 */
public class RotatingBuffer {
	public Integer lock = new Integer(0);
	public Object[] items;
	public int head = 0;
	public int tail = 0;
	
	/**
	 * creates a buffer of size 10
	 */
	public RotatingBuffer() {
		this(10);
	}
	
	/**
	 * Creates an empty buffer of a given size. The buffer's capacity grows on demand
	 */
	public RotatingBuffer(int initialSize) {
		items = new Object[initialSize];
	}
	
	public void clear() {
		synchronized (lock) {
			tail = head = 0;
			// Clearing keeps the capacity, so the buffer takes items again.
			items = new Object[items.length];
		}
	}
	
	public void add(Object item) {
		synchronized (lock) {
			// One slot always stays empty so head equal to tail means empty.
			int t = tail + 1;
			if (t == items.length) {
				t = 0;
			}
			if (t == head) {//collection size needs to be increased
				// Doubling copies items in order from head, e.g. capacity 4 with 3 items becomes 8
				// with head 0 and tail 4.
				Object[] newArray = new Object[items.length * 2];
				int count = 0;
				t = head;
				while (t != tail) {
					newArray[count++] = items[t++];
					if (t == items.length) {
						t = 0;
					}
				}

				items = newArray;
				head = 0;
				tail = count;
				items[tail++] = item;
			} else {
				items[tail] = item;
				tail = t;
			}
		}
	}
	
	/**
	 * atomically removes one element from the buffer
	 * @return an object from the buffer, or null if the buffer is empty
	 */
	public Object poll() {
		synchronized (lock) {
			if (head == tail) {
				return null;
			}
			Object o = items[head];
			items[head] = null;
			if (++head == items.length) {
				head = 0;
			}
			return o;
		}
	}
	
	/**
	 * @return the number of objects in the buffer at the moment
	 */
	public int size() {
		synchronized (lock) {
			// Wrapped case, e.g. length 10, head 8, tail 2 gives 4.
			return tail < head ? (items.length - head + tail) : tail - head;
		}
	}
}
