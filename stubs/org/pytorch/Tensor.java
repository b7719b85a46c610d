// Stand-in for PyTorch Android's Tensor (org.pytorch; the served pytorch_android cannot load its native
// library in a JVM): a float array with its shape.
package org.pytorch;

public final class Tensor {
    private final float[] data;
    private final long[] shape;

    private Tensor(float[] data, long[] shape) {
        this.data = data;
        this.shape = shape;
    }

    public static Tensor fromBlob(float[] data, long[] shape) {
        long size = 1;
        for (long dimension : shape) {
            size *= dimension;
        }
        if (size != data.length) {
            throw new IllegalArgumentException("shape holds " + size + " values, data " + data.length);
        }
        return new Tensor(data, shape.clone());
    }

    public long[] shape() {
        return shape.clone();
    }

    public float[] getDataAsFloatArray() {
        return data.clone();
    }
}
