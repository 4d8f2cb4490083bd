/*
 * An empty base class with no fields or methods, which BufferNode extends.
 */
package com.obretor.util;

public class Node {
}
