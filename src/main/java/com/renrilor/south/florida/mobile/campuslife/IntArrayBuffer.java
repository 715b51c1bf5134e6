package com.renrilor.south.florida.mobile.campuslife;

/**
 *  Growable int array; each push copies the current array into the other slot with one more element
 */

public class IntArrayBuffer {

    private int[][] buffers;
    private int currentIndex = 0;

    /**
     * Starts empty; two slots alternate so only the current array is kept.
     */
    public IntArrayBuffer() {
        buffers = new int[2][0];
    }

    public void push(int i) {
        // Each push copies into a new array one element longer, so n pushes cost O(n²) copying;
        // the old slot is released.
        int index = currentIndex == 0 ? 1 : 0;
        buffers[index] = new int[buffers[currentIndex].length + 1];
        System.arraycopy(buffers[currentIndex], 0, buffers[index], 0, buffers[currentIndex].length);
        buffers[index][buffers[index].length - 1] = i;
        buffers[currentIndex] = null;
        currentIndex = index;
    }

    public int[] getCurrent() {
        return buffers[currentIndex];
    }

    public int size() {
        return buffers[currentIndex].length;
    }
}
