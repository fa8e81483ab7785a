# Makes the tiny test models: each answers a fixed output (whatever the image) in the shape its
# detector reads; the rows are in the letterboxed input's pixels. Run: /usr/bin/python3 make_models.py
import numpy as np
from onnx import TensorProto, helper, numpy_helper, save

def model(name, size, rows):
    out = np.array(rows, dtype=np.float32)
    nodes = [helper.make_node("ReduceMax", ["images"], ["m"], keepdims=0),
             helper.make_node("Mul", ["m", "zero"], ["z"]), helper.make_node("Add", ["rows", "z"], ["output"])]
    graph = helper.make_graph(nodes, name, [helper.make_tensor_value_info("images", TensorProto.FLOAT, [1, size, size, 3])],
                              [helper.make_tensor_value_info("output", TensorProto.FLOAT, list(out.shape))],
                              [numpy_helper.from_array(out, "rows"), numpy_helper.from_array(np.float32(0), "zero")])
    save(helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], ir_version=7), name + ".onnx")

def full(cx, cy, w, h, obj, cls, p):  # cx, cy, w, h, objectness, 16 class scores (DetectionLabel.FullLabel)
    return [cx, cy, w, h, obj] + [p if i == cls else 0.01 for i in range(16)]

PRINTED, HANDWRITING, FORMULA, GEOMETRY = 14, 15, 13, 1
model("full", 480, [full(240, 110, 400, 20, .9, PRINTED, .95), full(242, 111, 400, 20, .8, PRINTED, .9),
                    full(300, 110, 60, 16, .9, FORMULA, .9), full(240, 200, 300, 24, .9, HANDWRITING, .9),
                    full(380, 300, 120, 100, .9, GEOMETRY, .9), full(240, 400, 100, 16, .9, FORMULA, .9),
                    full(100, 100, 50, 50, .1, PRINTED, .9)])
# cx, cy, w, h, objectness, other, topic
model("topic", 480, [[240, 150, 440, 160, .9, .05, .95], [240, 340, 440, 150, .9, .05, .9],
                     [245, 155, 440, 160, .7, .05, .9], [240, 450, 100, 20, .3, .1, .9]])
# batched: cx, cy, w, h, objectness, four corners clockwise from the top-left
model("textarea", 320, [[[160, 160, 280, 220, .9, 20, 50, 300, 60, 290, 270, 30, 265],
                         [160, 160, 100, 100, .2, 110, 110, 210, 110, 210, 210, 110, 210]]])
