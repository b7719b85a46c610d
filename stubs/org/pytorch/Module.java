// Stand-in for PyTorch Android's Module (org.pytorch; the served pytorch_android cannot load its native
// library in a JVM). It cannot run TorchScript: the model file it loads is plain text, one row per
// output class of per-channel weights and a bias ("w0 w1 w2 bias", '#' starts a comment), and
// forward() scores each class linearly on the input image's per-channel means. Loading fails, as the
// real one does, when the file is missing or unreadable.
package org.pytorch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Module {
    private float[][] weights;

    private Module(float[][] weights) {
        this.weights = weights;
    }

    public static Module load(String modelPath) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(modelPath), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Could not load the model " + modelPath, e);
        }
        List<float[]> rows = new ArrayList<>();
        for (String line : lines) {
            int comment = line.indexOf('#');
            String values = (comment < 0 ? line : line.substring(0, comment)).trim();
            if (values.isEmpty()) {
                continue;
            }
            String[] parts = values.split("\\s+");
            float[] row = new float[parts.length];
            for (int i = 0; i < parts.length; i++) {
                row[i] = Float.parseFloat(parts[i]);
            }
            rows.add(row);
        }
        if (rows.isEmpty()) {
            throw new RuntimeException("The model " + modelPath + " has no classes");
        }
        return new Module(rows.toArray(new float[0][]));
    }

    /** Input: one image tensor of shape [1, C, H, W]; output: a [1, classes] tensor of scores. */
    public IValue forward(IValue... inputs) {
        if (weights == null) {
            throw new IllegalStateException("The module was destroyed");
        }
        // Only the first input is read, where the library passes every input to the scripted
        // forward method.
        Tensor input = inputs[0].toTensor();
        long[] shape = input.shape();
        int channels = (int) shape[1];
        int plane = (int) (shape[2] * shape[3]);
        float[] data = input.getDataAsFloatArray();
        float[] means = new float[channels];
        for (int c = 0; c < channels; c++) {
            double sum = 0;
            for (int i = 0; i < plane; i++) {
                sum += data[c * plane + i];
            }
            means[c] = (float) (sum / plane);
        }

        float[] scores = new float[weights.length];
        for (int k = 0; k < weights.length; k++) {
            float[] row = weights[k];
            if (row.length != channels + 1) {
                throw new IllegalStateException("Class " + k + " has " + row.length + " weights for " + channels + " channels");
            }
            float score = row[channels];
            for (int c = 0; c < channels; c++) {
                score += row[c] * means[c];
            }
            scores[k] = score;
        }
        return IValue.from(Tensor.fromBlob(scores, new long[]{1, weights.length}));
    }

    public void destroy() {
        weights = null;
    }
}
