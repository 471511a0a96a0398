/*
 * Pairs a fixed-size int array with a count that starts at zero.
 */
package Hockey;

final class IntBuffer {
    int[] values;
    int count = 0;

    IntBuffer(int capacity) {
        values = new int[capacity];
    }
}
