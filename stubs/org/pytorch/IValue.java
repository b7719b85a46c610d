// Stand-in for PyTorch Android's IValue (org.pytorch; the served pytorch_android cannot load its native
// library in a JVM): a value passed to or returned from a module, here only a tensor.
package org.pytorch;

public class IValue {
    private final Tensor tensor;

    private IValue(Tensor tensor) {
        this.tensor = tensor;
    }

    public static IValue from(Tensor tensor) {
        return new IValue(tensor);
    }

    public Tensor toTensor() {
        return tensor;
    }
}
