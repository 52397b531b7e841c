#!/usr/bin/env python3
"""Rebuilds the small CatBoost models (*.cbm) from their JSON descriptions, with flatc (Debian
package flatbuffers-compiler) and cbm.fbs, and the pipeline zips that the model holders serve.
The outputs are committed, so neither the build nor CI runs this."""
import json, os, struct, subprocess, tempfile, zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
JETENRY = "com.jetbrains.ml.preprocessors.JetEnryFeatureExtractorFactory"
CLEANER = "com.jetbrains.ml.preprocessors.MissingValuesCleanerFactory"
# module, resource, model, model type, payload of the JetEnry preprocessing (None: no preprocessing)
HOLDERS = [
    ("010_trigger", "kotlin-cloud-0.zip", "clf", "classifier", None),
    ("011_kotlin", "cloud-kotlin-0.0.1.zip", "clf", "classifier", None),
    ("012_kotlin", "kotlin-cloud-0.zip", "clf", "classifier", None),
    ("013_model", "trigger_model_pipeline.zip", "clf", "classifier", None),
    ("014_models", "catboost_jetenry_model.zip", "prompt", "classifier", {"pretokenize_input": True}),
    ("015_ranking", "model_pipeline.zip", "reg", "ranker", None),
    ("016_jetenry", "model_pipeline_2.zip", "code", "classifier", {"pretokenize_input": False}),
]


def cbm(model):
    """The binary model: "CBM1", the flatbuffer's size (uint32, little-endian), the flatbuffer."""
    with tempfile.TemporaryDirectory() as tmp:
        subprocess.run(["flatc", "--no-warnings", "-b", "-o", tmp, "cbm.fbs", model + ".json"], cwd=HERE, check=True)
        with open(os.path.join(tmp, model + ".bin"), "rb") as f:
            data = f.read()
    return b"CBM1" + struct.pack("<I", len(data)) + data


def component(name, data):
    return {"name": name, "version": "0", "data": data}


def pipeline(path, model, model_type, payload, factory=JETENRY):
    files = {
        "manifest.json": {"version": "0"},
        "base_model/metadata.json": component("catboost", {"model_type": model_type}),
        "base_model/model.cbm": cbm(model),
        "info/metadata.json": component("info", {}),
        "info/info.json": {"model": model},
    }
    if payload is not None:
        files["preprocessing/metadata.json"] = component("preprocessing", {"factory": factory, "payload": "payload.json"})
        files["preprocessing/payload.json"] = payload
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with zipfile.ZipFile(path, "w") as z:
        for name, content in files.items():
            z.writestr(zipfile.ZipInfo(name, (1980, 1, 1, 0, 0, 0)), content if isinstance(content, bytes) else json.dumps(content))


for model in ["reg", "clf", "cat"]:
    with open(os.path.join(ROOT, "019_tools/src/test/resources", model + ".cbm"), "wb") as f:
        f.write(cbm(model))
for module, resource, model, model_type, payload in HOLDERS:
    pipeline(os.path.join(ROOT, module, "src/main/resources", resource), model, model_type, payload)
# The pipeline of the manual run in 019's ModelPipelineKt.kt: a nullable boolean foo and an int bar.
rule = {"add_undefined": False, "nan_is_missing": False, "infinity_is_missing": False}
pipeline(os.path.join(ROOT, "018_preprocessors/src/test/resources/test-pipeline.zip"), "reg", "regressor",
         {"rules": {"foo": dict(rule, default=False, add_undefined=True), "bar": dict(rule, default=0)}}, CLEANER)
